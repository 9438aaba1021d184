/*
 * Shows a message page in a WebView inside a fragment. initWidget finds the WebView and sets up a
 * JavaScript bridge plus SSL and progress callbacks. Each onResume then sets the status bar and
 * shows the view only while an account is logged in. It loads the page when nothing is loaded yet
 * and reloads it otherwise.
 */
package app.ui.fragment.main

import android.view.View
import app.web.jsbridge.MessageJsInterface
import app.common.base.BaseFragment
import app.common.AccountTracker
import app.data.remote.CookieHelper
import app.util.rx.initWebView
import com.gyf.immersionbar.ImmersionBar
import com.tencent.smtt.export.external.interfaces.SslError
import com.tencent.smtt.export.external.interfaces.SslErrorHandler
import com.tencent.smtt.sdk.WebChromeClient
import com.tencent.smtt.sdk.WebView
import com.tencent.smtt.sdk.WebViewClient
import com.syrivik.teacher.R

class MessageFragment : BaseFragment() {

    /**
     * Assigned in initWidget; as with any lateinit property, reading it before then throws
     * UninitializedPropertyAccessException.
     */
    private lateinit var mWebView: WebView

    override fun onDestroyView() {
        super.onDestroyView()
    }

    override fun getContentLayoutId(): Int {
        return R.layout.fragment_message
    }

    override fun initWidget(root: View) {
        super.initWidget(root)

        mWebView = root.findViewById(R.id.webView)
        initWebView()
    }

    private fun initWebView() {
        mWebView.initWebView()

        // Page scripts reach MessageJsInterface through the global name myObj, and the fragment
        // itself is handed to that object.
        mWebView.addJavascriptInterface(MessageJsInterface(this), "myObj")
        mWebView.webViewClient = MyWebViewClient()
        mWebView.webChromeClient = MyWebChromeClient()
    }

    override fun onResume() {
        super.onResume()

        setStatusBar()

        // When logged out the view is set to GONE and takes no layout space, and neither branch
        // below loads or reloads the page.
        if (AccountTracker.isLoggedIn()) {
            mWebView.visibility = View.VISIBLE
        } else {
            mWebView.visibility = View.GONE
        }

        // A null or empty url means nothing has been loaded yet, so the fixed message page is
        // loaded.
        if (mWebView.url.isNullOrEmpty() && AccountTracker.isLoggedIn()) {
            mWebView.loadUrl("https://tutoring.example/h5/tch.html#/msgForTch")
        }

        // Once a page is loaded, every resume while logged in reloads it to refresh its content.
        if (!mWebView.url.isNullOrEmpty() && AccountTracker.isLoggedIn()) {
            mWebView.reload()
        }
    }

    private fun setStatusBar() {
        ImmersionBar.with(this)
            .statusBarColor(R.color.colorPrimary)
            .statusBarDarkFont(false)
            .init()
    }

    inner class MyWebViewClient : WebViewClient() {
        override fun onReceivedSslError(
            view: WebView,
            handler: SslErrorHandler,
            error: SslError?
        ) {
            // Any certificate error cancels the load instead of proceeding.
            handler.cancel()
        }
    }

    inner class MyWebChromeClient : WebChromeClient() {
        override fun onProgressChanged(view: WebView, newProgress: Int) {
            super.onProgressChanged(view, newProgress)
            // Runs on every progress step, so the session cookies are pushed into the WebView
            // again and again while a page loads.
            CookieHelper.syncSessionToWebView(view)
        }
    }
}
