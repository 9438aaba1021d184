package com.syrivik.teacher.model.api.account

/**
 * 找回密码参数
 */
class UpdatePsdModel(
    val mobile: String,
    val code: String,
    val password: String,
    val confirmPassword: String
) {

    // 四项都不为空才算完整；两次密码是否一致由调用方和服务端检查
    fun isComplete(): Boolean =
        mobile.isNotEmpty() && code.isNotEmpty() && password.isNotEmpty() && confirmPassword.isNotEmpty()
}
