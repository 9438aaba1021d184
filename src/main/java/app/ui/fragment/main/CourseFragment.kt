/*
 * Course tab that shows the course-list web page in an X5 WebView and refreshes it on each resume
 * while the user is logged in. initWidget finds the view and sets it up with a JavaScript bridge,
 * a client that cancels pages with certificate errors, and a progress client that pushes the
 * session to the view. onResume hides the page when the user is logged out, loads the list the
 * first time a logged-in user arrives, and otherwise reloads the current page.
 */
package app.ui.fragment.main

import android.view.View

import com.gyf.immersionbar.ImmersionBar
import com.tencent.smtt.export.external.interfaces.SslError
import com.tencent.smtt.export.external.interfaces.SslErrorHandler
import com.tencent.smtt.sdk.WebChromeClient
import com.tencent.smtt.sdk.WebView
import com.tencent.smtt.sdk.WebViewClient
import com.syrivik.teacher.R

import app.common.AccountTracker
import app.common.base.BaseFragment
import app.data.remote.CookieHelper
import app.web.jsbridge.CourseJsBridge
import app.util.rx.initWebView

class CourseFragment : BaseFragment() {


    lateinit var webView: WebView

    override fun getContentLayoutId(): Int {
        return R.layout.fragment_course
    }

    override fun initWidget(root: View) {
        super.initWidget(root)
        webView = root.findViewById(R.id.webView)
        initWebView()
    }

    private fun initWebView(){
        webView.initWebView()
        // Page scripts reach CourseJsBridge under the name myObj.
        webView.addJavascriptInterface(CourseJsBridge(this@CourseFragment), "myObj")
        webView.webViewClient = CourseSslWebViewClient()
        webView.webChromeClient = CourseProgressChromeClient()
    }

    inner class CourseSslWebViewClient : WebViewClient() {
        // Pages with certificate errors are not loaded
        override fun onReceivedSslError(view: WebView, handler: SslErrorHandler, error: SslError?) {
            handler.cancel()
        }
    }

    inner class CourseProgressChromeClient : WebChromeClient() {
        override fun onProgressChanged(view: WebView, newProgress: Int) {
            super.onProgressChanged(view, newProgress)
            // This runs on every progress update, so the session is synced many times during a
            // single page load, not just once.
            CookieHelper.syncSessionToWebView(view)
        }
    }

    override fun onResume() {
        super.onResume()
        setStatusBar();
        // Logged-out users see no web content. The view is only hidden, so it keeps its last page
        // and shows it again after login.
        webView.visibility = if (AccountTracker.isLoggedIn()) View.VISIBLE else View.GONE
        val url = webView.url
        if (url.isNullOrEmpty() && AccountTracker.isLoggedIn()) {
            webView.loadUrl("https://app-host.example/h5/tch.html#/courseList")
        }
        // The URL is read again after a possible first load
        if (!webView.url.isNullOrEmpty() && AccountTracker.isLoggedIn()) {
            webView.reload()
        }
    }


    private fun setStatusBar(){
        ImmersionBar.with(this)
            .statusBarColor(R.color.colorPrimary)
            .statusBarDarkFont(false)
            .init()
    }
}
