/*
 * Home tab that shows the home web page in an X5 WebView, set up the same way as the course tab: a
 * JavaScript bridge named myObj, cancellation of pages with certificate errors, and a session sync
 * on every load-progress update. onResume loads the home page only when the view has no URL yet
 * and the user is logged in, and reloads the current page on each resume after that. Unlike the
 * course tab, the view stays visible when the user is logged out.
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
import app.web.jsbridge.HomeJsBridge
import app.util.rx.initWebView

class HomeFragment : BaseFragment() {

    lateinit var webView: WebView

    override fun getContentLayoutId(): Int {
        return R.layout.fragment_main
    }

    override fun initWidget(root: View) {
        super.initWidget(root)
        webView = root.findViewById(R.id.webView)
        initWebView()
    }

    private fun initWebView(){
        webView.initWebView()
        webView.addJavascriptInterface(HomeJsBridge(this@HomeFragment), "myObj")
        webView.webViewClient = HomeSslWebViewClient()
        webView.webChromeClient = HomeProgressChromeClient()
    }

    inner class HomeSslWebViewClient : WebViewClient() {
        // Pages with certificate errors are not loaded
        override fun onReceivedSslError(view: WebView, handler: SslErrorHandler, error: SslError?) {
            handler.cancel()
        }
    }

    inner class HomeProgressChromeClient : WebChromeClient() {
        override fun onProgressChanged(view: WebView, newProgress: Int) {
            super.onProgressChanged(view, newProgress)
            CookieHelper.syncSessionToWebView(view)
        }
    }

    override fun onResume() {
        super.onResume()
        setStatusBar();
        val url = webView.url
        // If the user is logged out and nothing has been loaded yet, the view stays empty, and no
        // page is fetched until a later resume with a logged-in user.
        if (url.isNullOrEmpty() && AccountTracker.isLoggedIn()) {
            webView.loadUrl("https://app-host.example/h5/tch.html#/home")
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
