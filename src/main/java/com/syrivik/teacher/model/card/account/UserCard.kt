/*
 * Both classes give every field an empty default, so a card built without arguments holds an empty
 * session id, phone and status.
 */
package com.syrivik.teacher.model.card.account

/**
 * 登录 / 注册成功后返回的用户信息
 */
class UserCard(
    var sid: String = "",
    var info: InfoBean = InfoBean()
) {

    class InfoBean(
        // 手机号
        var mblNo: String = "",
        // 审核状态 "0".."6"
        var examineStatus: String = ""
    )
}
