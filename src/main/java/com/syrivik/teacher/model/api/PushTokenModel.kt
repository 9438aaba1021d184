package com.syrivik.teacher.model.api

/**
 * 推送设备号入库参数
 */
class PushTokenModel(val token: String)
