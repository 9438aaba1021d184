package com.syrivik.teacher.model.card

/**
 * 带数据的通用返回，字段与 [CommonCard] 相同，data 为具体的数据类型。
 *
 * data 只在成功时由服务端给出；失败的返回里没有 data，此时不要读取它。
 */
class BaseCard<T : Any> {
    var rspCd: String = ""
    var rspInf: String = ""
    var responseTm: String = ""
    /**
     * Reading data from a response that had none throws UninitializedPropertyAccessException.
     */
    lateinit var data: T

    /**
     * Only the exact code TRAN0000 counts as success.
     */
    val isSuccess: Boolean
        get() = "TRAN0000" == rspCd
}
