package com.syrivik.teacher

/**
 * 升级后首次启动时发出（粘性），携带当前登录状态
 */
class APPVersionEvent(val isLogin: Boolean)
