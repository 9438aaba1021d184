/*
 * Shows the splash screen's ad URL in a WebView under a toolbar, then hands off to the privacy or
 * main screen, or hands off at once when no URL is set. Toolbar navigation and the back key step
 * back through web history and leave once it is empty, while the close button leaves directly.
 */
package com.syrivik.teacher.ui.activity.web

import android.graphics.Bitmap
import android.view.View

import com.tencent.smtt.export.external.interfaces.SslError
import com.tencent.smtt.export.external.interfaces.SslErrorHandler
import com.tencent.smtt.sdk.WebChromeClient
import com.tencent.smtt.sdk.WebView
import com.tencent.smtt.sdk.WebViewClient
import com.syrivik.teacher.R
import com.syrivik.teacher.base.ToolbarActivity
import com.syrivik.teacher.ui.activity.MainActivity
import com.syrivik.teacher.ui.activity.guide.SplashActivity
import com.syrivik.teacher.ui.activity.privacy.PrivacyActivity

import app.util.rx.PreferenceStore
import app.util.rx.initWebView
import kotlinx.android.synthetic.main.activity_push.*
import org.jetbrains.anko.startActivity

class PushWebViewActivity : ToolbarActivity() {

    private var webChromeClient: WebChromeClient = ProgressWebChromeClient()
    /**
     * Copies the page title into the toolbar when each load starts and cancels any load that hits
     * a certificate error.
     */
    private var webViewClient: WebViewClient = object : WebViewClient() {

        override fun onPageStarted(view: WebView, url: String?, favicon: Bitmap?) {
            super.onPageStarted(view, url, favicon)
            tv_title.text = view.title
        }

        override fun onReceivedSslError(view: WebView?, handler: SslErrorHandler?, error: SslError?) {
            handler?.cancel()
        }
    }

    override fun getContentLayoutId() = R.layout.activity_push

    override fun initWidget() {
        super.initWidget()
        initWebView()
    }

    override fun initData() {
        super.initData()
        val webUrl = SplashActivity.adUrl
        // Null and empty both skip the web page and go straight to the next screen.
        if (webUrl.isNullOrEmpty()) {
            startActivity()
        } else {
            webview.loadUrl(webUrl)
        }
    }

    override fun setListener() {
        super.setListener()
        toolbar.setNavigationOnClickListener {
            goBackWeb()
        }
        iv_close.setOnClickListener {
            startActivity()
        }
    }

    private fun initWebView() {
        webview.initWebView()
        webview.webChromeClient = webChromeClient
        webview.webViewClient = webViewClient
    }

    override fun onBackPressed() {
        goBackWeb()
    }

    private fun goBackWeb() {
        if (webview.canGoBack()) {
            webview.goBack()
            // Once the user has stepped back inside the page, the close button offers a way out
            // without walking back through all history.
            iv_close.visibility = View.VISIBLE
        } else {
            startActivity()
        }
    }

    private fun startActivity() {
        // A missing flag reads as false, so until it is stored as true the user is sent to
        // PrivacyActivity.
        if (!PreferenceStore.getBoolean("IS_SIGN_PRIVACY", false)) {
            startActivity<PrivacyActivity>()
        } else {
            startActivity<MainActivity>()
        }
        // Finishing takes this page off the back stack, so going back from the next screen does
        // not return here.
        finish()
    }

    override fun onDestroy() {
        super.onDestroy()
        webview.removeAllViews()
        webview.destroy()
    }
}
