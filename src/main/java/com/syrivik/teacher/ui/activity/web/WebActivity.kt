/*
 * Hosts the page named by the WEB_URL extra in a WebView that has a JavaScript bridge named myObj,
 * and handles the page's file-chooser requests through ChoosePicDialog. The pending ValueCallback
 * is answered at most once, by onPicChosen(). The answer is the gallery result from request 1 in
 * onActivityResult, a camera Uri from a UriWrapper event, or null on a cancel or a Reserved event.
 * The activity registers on EventBus in initWidget() and unregisters in onDestroy(). An
 * EmptyMarker event reloads the page. Back walks the page history before it closes the screen.
 */
package com.syrivik.teacher.ui.activity.web

import android.app.Activity.RESULT_OK
import android.content.Intent
import android.net.Uri
import app.choosepic.ChoosePicDialog
import app.common.EmptyMarker
import app.common.Reserved
import app.common.UriWrapper
import app.data.remote.CookieHelper
import app.util.rx.initWebView
import app.web.jsbridge.WebInterface
import com.syrivik.teacher.R
import com.syrivik.teacher.base.Activity
import com.tencent.smtt.export.external.interfaces.SslError
import com.tencent.smtt.export.external.interfaces.SslErrorHandler
import com.tencent.smtt.sdk.ValueCallback
import com.tencent.smtt.sdk.WebChromeClient
import com.tencent.smtt.sdk.WebView
import com.tencent.smtt.sdk.WebViewClient
import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode

/**
 * 通用网页界面，打开 extra "WEB_URL" 指向的页面
 */
class WebActivity : Activity() {

    lateinit var webView: WebView

    /**
     * 网页选择图片时的回调，选完或取消后置空
     */
    private var mFilePathCallback: ValueCallback<Array<Uri>>? = null

    override fun getContentLayoutId(): Int = R.layout.activity_web

    override fun initWidget() {
        super.initWidget()
        EventBus.getDefault().register(this)
        webView = findViewById(R.id.webView)
        webView.initWebView()
        webView.addJavascriptInterface(WebInterface(this), "myObj")
        webView.webViewClient = object : WebViewClient() {
            // Any certificate error cancels the request, so that page does not load.
            override fun onReceivedSslError(view: WebView, handler: SslErrorHandler, error: SslError?) {
                handler.cancel()
            }
        }
        webView.webChromeClient = object : WebChromeClient() {
            override fun onProgressChanged(view: WebView, newProgress: Int) {
                super.onProgressChanged(view, newProgress)
                // Runs on every progress step, so the session is pushed to the view repeatedly
                // during a load, not only once.
                CookieHelper.syncSessionToWebView(view)
            }

            override fun onShowFileChooser(
                view: WebView,
                filePathCallback: ValueCallback<Array<Uri>>,
                fileChooserParams: FileChooserParams?
            ): Boolean {
                // A chooser that is still waiting is answered with null first, so the page is
                // never left holding an unanswered callback when a new chooser opens.
                cancelChoosePic()
                mFilePathCallback = filePathCallback
                ChoosePicDialog().show(supportFragmentManager, "ChoosePicDialog")
                // Returning true tells the view that this activity will deliver the result through
                // the callback.
                return true
            }
        }
    }

    override fun initData() {
        super.initData()
        // When the extra is missing, an empty URL is loaded.
        webView.loadUrl(intent.getStringExtra("WEB_URL") ?: "")
    }

    /**
     * 告诉网页没有选择图片
     */
    fun cancelChoosePic() {
        onPicChosen(null)
    }

    private fun onPicChosen(uri: Uri?) {
        // No selection sends null rather than an empty array, which is how a cancel is reported.
        // Clearing the field afterwards makes further calls do nothing until the next chooser
        // opens.
        mFilePathCallback?.onReceiveValue(uri?.let { arrayOf(it) })
        mFilePathCallback = null
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // 相册选图
        if (requestCode == 1) {
            // A cancelled pick, or a result without data, answers null.
            onPicChosen(if (resultCode == RESULT_OK) data?.data else null)
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onEvent(event: UriWrapper) {
        onPicChosen(event.uri)
    }

    /**
     * 拍照页面关闭时仍在等待的选择按未选处理
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onEvent(event: Reserved) {
        cancelChoosePic()
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onEvent(event: EmptyMarker) {
        webView.reload()
    }

    override fun onBackPressed() {
        if (webView.canGoBack()) {
            webView.goBack()
        } else {
            finish()
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        EventBus.getDefault().unregister(this)
        // The activity unregisters before the view is destroyed, so no event handler can reach a
        // destroyed WebView.
        webView.destroy()
    }
}
