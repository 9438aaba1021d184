package com.syrivik.teacher.model.card.protocol

/**
 * 隐私政策：页面地址、文字内容以及当前账号是否已签署
 */
class PrivacyCard(
    var url: String = "",
    var content: String = "",
    var isSignPrivacy: Boolean = false
)
