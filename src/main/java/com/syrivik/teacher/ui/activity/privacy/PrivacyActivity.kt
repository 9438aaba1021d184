/*
 * Shows the privacy policy in a web view and keeps a consent dialog in front until the user
 * agrees. During data setup it asks PrivacyHelper for a PrivacyCard, passing this activity as the
 * callback. On success it loads the card's URL and hands the card's content to the dialog as an
 * argument. On failure it opens the dialog anyway and loads a URL saved in preferences instead.
 * The back key and the toolbar's navigation button reopen the dialog rather than leaving. Agreeing
 * stores a flag in preferences, starts SplashActivity and closes this screen.
 */
package com.syrivik.teacher.ui.activity.privacy

import android.annotation.SuppressLint
import android.content.pm.ApplicationInfo
import android.os.Build
import android.os.Bundle
import android.view.View
import com.gyf.immersionbar.ImmersionBar
import com.tencent.smtt.export.external.interfaces.SslError
import com.tencent.smtt.export.external.interfaces.SslErrorHandler
import com.tencent.smtt.sdk.WebChromeClient
import com.tencent.smtt.sdk.WebSettings
import com.tencent.smtt.sdk.WebView
import com.tencent.smtt.sdk.WebViewClient
import com.syrivik.teacher.R
import com.syrivik.teacher.base.Activity
import app.datasource.DataSource
import app.data.remote.PrivacyHelper
import com.syrivik.teacher.model.card.protocol.PrivacyCard
import com.syrivik.teacher.ui.activity.guide.SplashActivity
import app.privacy.dialog.DialogPrivacyFragment
import app.util.rx.PreferenceStore
import org.jetbrains.anko.internals.AnkoInternals
import kotlinx.android.synthetic.main.activity_privacy.*
import kotlinx.coroutines.launch

@SuppressLint("CheckResult")
class PrivacyActivity : Activity(), DataSource.Callback<PrivacyCard> {

    override fun getContentLayoutId(): Int = R.layout.activity_privacy

    /**
     * Created on first use and then reused, so each openPrivacyDialog call deals with this one
     * instance instead of adding another.
     */
    private val mPrivacyFragment: DialogPrivacyFragment by lazy {
        DialogPrivacyFragment()
    }

    /**
     * Filled only in onDataLoaded. When loading fails, this code sets no arguments on the dialog,
     * so it opens without PRIVACY_CONTENT.
     */
    private val bundle = Bundle()

    override fun initWidget() {
        super.initWidget()
        ImmersionBar.with(this).statusBarColor(R.color.white).init()
        initWebView()
        webView.webViewClient = webViewClient
        webView.webChromeClient = webChromeClient
    }

    override fun initData() {
        super.initData()
        // Runs in the activity's coroutine scope, with the activity passed as the DataSource
        // callback that receives the card or the failure message.
        launch {
            PrivacyHelper.getPrivacyInfo(this@PrivacyActivity)
        }
    }

    override fun setListener() {
        super.setListener()
        toolbar.setNavigationOnClickListener {
            onBackClick()
        }
    }

    override fun onDataLoaded(t: PrivacyCard) {
        webView.loadUrl(t.url)
        bundle.putString("PRIVACY_CONTENT", t.content)
        mPrivacyFragment.arguments = bundle
        openPrivacyDialog()
    }

    override fun onDataNotAvailable(msg: String) {
        openPrivacyDialog()
        webView.loadUrl(PreferenceStore.getString("PRIVACY_PROTOCOL"))
    }

    @SuppressLint("NewApi")
    private fun initWebView() {
        // Remote debugging of page content is turned on only when the app is built as debuggable.
        WebView.setWebContentsDebuggingEnabled(applicationInfo.flags and ApplicationInfo.FLAG_DEBUGGABLE != 0)
        val webSettings = webView.settings
        webSettings.javaScriptEnabled = true
        webSettings.javaScriptCanOpenWindowsAutomatically = true
        webSettings.domStorageEnabled = true
        webView.isHorizontalScrollBarEnabled = false//水平不显示小方块
        webView.isVerticalScrollBarEnabled = false //垂直不显示小方块

        webView.x5WebViewExtension?.setScrollBarFadingEnabled(false)
        webSettings.useWideViewPort = true
        webSettings.loadWithOverviewMode = true
        webSettings.setSupportZoom(true)
        webSettings.builtInZoomControls = true
        webSettings.displayZoomControls = false
        webSettings.cacheMode = WebSettings.LOAD_NO_CACHE //加载器的缓存模式

        webSettings.allowFileAccess = false
        webSettings.domStorageEnabled = true
        webSettings.textSize = WebSettings.TextSize.NORMAL
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            webSettings.mixedContentMode = android.webkit.WebSettings.MIXED_CONTENT_ALWAYS_ALLOW
        }
    }

    fun onAgreeClick() {
        view.visibility = View.VISIBLE
        // Consent is saved before this screen leaves, so it still holds after the screen finishes.
        PreferenceStore.putBoolean("IS_SIGN_PRIVACY", true)
        AnkoInternals.internalStartActivity(this, SplashActivity::class.java, emptyArray())
        finish()
    }

    /**
     * Back never closes this screen. It only brings the consent dialog back.
     */
    override fun onBackPressed() {
        onBackClick()
    }

    private fun onBackClick() {
        openPrivacyDialog()
    }

    // The request's answer can arrive after the screen has stopped, so state loss is allowed
    private fun openPrivacyDialog() {
        val ft = supportFragmentManager.beginTransaction()
        // A dialog that is already added may have been hidden, so it is shown again. Adding the
        // same fragment a second time would throw.
        if (mPrivacyFragment.isAdded) {
            ft.show(mPrivacyFragment)
            ft.commitAllowingStateLoss()
        } else {
            ft.add(mPrivacyFragment, "PrivacyActivity")
            ft.commitAllowingStateLoss()
        }
    }

    private val webChromeClient: WebChromeClient = object : WebChromeClient() {
        override fun onProgressChanged(view: WebView, newProgress: Int) {}
    }

    private val webViewClient = object : WebViewClient() {
        override fun onReceivedSslError(view: WebView, handler: SslErrorHandler, error: SslError) {
            // Any certificate error stops the page load instead of continuing.
            handler.cancel()
        }
    }

}
