package com.syrivik.teacher.model.card.protocol

/**
 * 协议条目，value 为协议页面的路径
 */
class ProtocolCard(var value: String = "")
