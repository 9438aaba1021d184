/*
 * Pushes the session id held by AccountTracker into the Tencent X5 WebView layer, either into page
 * localStorage or as a "sid" cookie on a URL, and can wipe all cookies. The cookie methods follow
 * a fixed order: create the CookieSyncManager, change CookieManager, then sync. That order keeps
 * the sync manager in place before getInstance() is called. syncSessionToWebView only touches the
 * page currently loaded in the given WebView.
 */
package app.data.remote

import android.text.TextUtils
import app.common.AccountTracker
import com.tencent.smtt.sdk.CookieManager
import com.tencent.smtt.sdk.CookieSyncManager
import com.tencent.smtt.sdk.WebView
import com.syrivik.teacher.APP

object CookieHelper {

    /**
     * 使用本地存储同步 session
     *
     * @param webView
     */
    fun syncSessionToWebView(webView: WebView) {
        val KEY_SID = "_sid_token"
        val sid = AccountTracker.getSid()
        // An empty sid removes the stored key instead of writing a blank token, so a logged-out
        // page finds no key at all.
        if (TextUtils.isEmpty(sid))
            webView.evaluateJavascript("window.localStorage.removeItem('$KEY_SID');", null)
        else webView.evaluateJavascript("window.localStorage.setItem('$KEY_SID','$sid');", null)
    }

    /**
     * 使用cookie同步session
     */
    fun syncCookies(url: String) {
        val sid = AccountTracker.getSid()
        // With no sid, nothing is written and any cookies already stored for the url stay as they
        // were.
        if (sid.isNotEmpty()) {
            // Created first so that CookieSyncManager.getInstance() further down has an instance
            // to return.
            CookieSyncManager.createInstance(APP.instance)
            val cookieManager = CookieManager.getInstance()
            cookieManager.setAcceptCookie(true)
            cookieManager.setCookie(url, "sid=" + sid)
            CookieSyncManager.getInstance().sync()
        }
    }

    /**
     * 清除cookie
     */
    fun clearCookies() {
        CookieSyncManager.createInstance(APP.instance)
        val cookieManager = CookieManager.getInstance()
        // Drops every stored cookie, not just the sid cookie set by syncCookies.
        cookieManager.removeAllCookie()
        CookieSyncManager.getInstance().sync()
    }

}
