package com.syrivik.teacher.model.card.account

/**
 * 账号注册状态
 */
class RegisterStatusCard(var isRegistered: Boolean = false)
