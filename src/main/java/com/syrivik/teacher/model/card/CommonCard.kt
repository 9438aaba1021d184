/*
 * Holds one response's code, message, time and data as strings, each empty until set.
 */
package com.syrivik.teacher.model.card

class CommonCard {
    var rspCd: String = ""
    var rspInf: String = ""
    var responseTm: String = ""
    var data: String = ""

    /**
     * Needs an exact match, so an empty or differently cased code counts as failure.
     */
    val isSuccess: Boolean
        get() = "TRAN0000" == rspCd

    override fun toString(): String {
        return "CommonCard{" +
                "rspCd='" + rspCd + '\'' +
                ", rspInf='" + rspInf + '\'' +
                ", responseTm='" + responseTm + '\'' +
                ", data='" + data + '\'' +
                '}'
    }
}
