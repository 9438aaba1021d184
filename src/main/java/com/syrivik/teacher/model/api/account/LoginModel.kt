package com.syrivik.teacher.model.api.account

/**
 * 登录参数
 */
class LoginModel(val mobile: String, val password: String) {

    // 手机号和密码都不为空才算完整
    fun isComplete(): Boolean = mobile.isNotEmpty() && password.isNotEmpty()
}
