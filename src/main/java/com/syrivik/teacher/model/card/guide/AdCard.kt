package com.syrivik.teacher.model.card.guide

/**
 * 启动页广告：点击跳转地址和图片地址，都可能为空
 */
class AdCard(
    var adUrl: String? = null,
    var adImage: String? = null
)
