// Stand-in for Umeng share's PlatformConfig (com.umeng.socialize), which no registry serves here: only the members this app calls.
package com.umeng.socialize

/** Keeps the keys the app registers for the share and sign-in platforms. */
object PlatformConfig {
    var weixinAppId: String? = null
        private set
    var weixinAppSecret: String? = null
        private set

    @JvmStatic
    fun setWeixin(appId: String, appSecret: String) {
        weixinAppId = appId
        weixinAppSecret = appSecret
    }
}
