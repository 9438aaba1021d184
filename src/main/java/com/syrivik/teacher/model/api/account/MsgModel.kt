package com.syrivik.teacher.model.api.account

/**
 * 短信验证码参数
 */
class MsgModel(val tel: String)
