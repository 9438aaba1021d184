// Stand-in for Umeng share's PlatformConfig (com.umeng.socialize), which no registry serves here: only the members this app calls.
package com.umeng.socialize

/** The share and sign-in platforms are not here: the keys the app registers go nowhere. */
object PlatformConfig {
    fun setWeixin(appId: String, appSecret: String) {}
}
