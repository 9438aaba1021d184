/*
 * Shows a course replay page full screen in an X5 WebView, loading the URL passed in the intent.
 * Window setup hides the status bar and keeps the screen on, widget setup wires a script bridge
 * and two clients, and data setup loads the page. The page closes the screen through the bridge,
 * and the chrome client copies the app session into the WebView as loading progresses.
 */
package com.syrivik.teacher.ui.activity.web

import android.graphics.PixelFormat
import android.view.Window
import android.view.WindowManager
import android.webkit.JavascriptInterface

import com.tencent.smtt.export.external.interfaces.SslError
import com.tencent.smtt.export.external.interfaces.SslErrorHandler
import com.tencent.smtt.sdk.WebChromeClient
import com.tencent.smtt.sdk.WebView
import com.tencent.smtt.sdk.WebViewClient
import com.syrivik.teacher.R
import com.syrivik.teacher.base.Activity

import app.data.remote.CookieHelper
import app.util.rx.initWebView
import app.web.jsbridge.JsInterface
import kotlinx.android.synthetic.main.activity_course_replay.*

/**
 * 课程回放页面
 */
class CourseReplayActivity : Activity() {

    companion object {
        /**
         * Intent extra key under which callers must pass the replay URL.
         */
        const val URL_KEY = "URL"
    }

    override fun getContentLayoutId() = R.layout.activity_course_replay

    override fun initWindows() {
        super.initWindows()
        hideStatusBar()
    }

    override fun initWidget() {
        super.initWidget()
        window.setFormat(PixelFormat.TRANSLUCENT)
        webView.initWebView()
        // Page script reaches ReplayInterface under the name myObj, so calling
        // myObj.gobackAction() closes this screen.
        webView.addJavascriptInterface(ReplayInterface(), "myObj")
        webView.webViewClient = MyWebViewClient()
        webView.webChromeClient = MyWebChromeClient()
    }

    override fun initData() {
        super.initData()
        val replayUrl = intent.getStringExtra(URL_KEY)
        webView.loadUrl(replayUrl)
    }

    private fun hideStatusBar() {
        // Android only accepts requestWindowFeature before the content view is set, so this method
        // must run before that point.
        requestWindowFeature(Window.FEATURE_NO_TITLE)
        window.setFlags(
            WindowManager.LayoutParams.FLAG_FULLSCREEN,
            WindowManager.LayoutParams.FLAG_FULLSCREEN
        )
        window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
    }

    override fun onDestroy() {
        super.onDestroy()
        webView.removeAllViews()
        webView.destroy()
    }

    /**
     * js*结束返回按钮交互
     */
    inner class ReplayInterface : JsInterface(this@CourseReplayActivity) {

        @JavascriptInterface
        fun gobackAction() {
            finish()
        }
    }

    inner class MyWebViewClient : WebViewClient() {

        override fun onReceivedSslError(view: WebView, handler: SslErrorHandler, error: SslError?) {
            // Cancelling aborts the load of any page whose certificate check fails, so such a
            // replay never shows.
            handler.cancel()
        }
    }

    /**
     * 加载进度webChromeClient
     */
    inner class MyWebChromeClient : WebChromeClient() {
        override fun onProgressChanged(view: WebView, newProgress: Int) {
            super.onProgressChanged(view, newProgress)
            // Runs on every progress step, so the session is copied into the WebView several times
            // during one page load.
            CookieHelper.syncSessionToWebView(view)
        }
    }
}
