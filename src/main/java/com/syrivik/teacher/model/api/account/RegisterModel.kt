package com.syrivik.teacher.model.api.account

/**
 * 教师注册参数
 */
class RegisterModel(val mobile: String, val password: String, val code: String) {

    // 手机号、密码、验证码都不为空才算完整
    fun isComplete(): Boolean =
        mobile.isNotEmpty() && password.isNotEmpty() && code.isNotEmpty()
}
