/*
 * Extension helpers for Android views, files, web views and activities: reading the app version,
 * throttling clicks, JPEG-Base64 encoding of images, a confirm-then-start dialog, a
 * verification-code countdown, web view setup and a persisted device id. initWebView builds its
 * user agent from getAppVersion and getDeviceId, and getDeviceId keeps its value in
 * PreferenceStore.
 */
package app.util.rx

import android.annotation.SuppressLint
import android.app.Activity
import android.content.Context
import android.content.Intent
import android.content.pm.ApplicationInfo
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.drawable.BitmapDrawable
import android.graphics.drawable.Drawable
import android.util.Base64
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import com.jakewharton.rxbinding2.view.RxView
import com.tencent.smtt.sdk.WebSettings
import com.tencent.smtt.sdk.WebView
import com.syrivik.teacher.APP

import io.reactivex.Observable
import io.reactivex.android.schedulers.AndroidSchedulers

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.withContext

import org.jetbrains.anko.alert
import org.jetbrains.anko.internals.AnkoInternals

import java.io.ByteArrayOutputStream
import java.io.File
import java.util.UUID
import java.util.concurrent.TimeUnit

fun Context.getAppVersion(): String {
    //获取手机的包管理者
    val manager = packageManager
    //获取应用程序的信息
    val info = manager.getPackageInfo(packageName, 0)
    return info.versionName
}


/**
 * 设置控件的margin值
 */
fun View.setMargins(l: Int, t: Int, r: Int, b: Int) {
    // Only views whose layout params support margins are changed; any other view is left
    // untouched, and no layout pass is requested for it.
    if (this.layoutParams is ViewGroup.MarginLayoutParams) {
        val p = this.layoutParams as ViewGroup.MarginLayoutParams
        p.setMargins(l, t, r, b)
        this.requestLayout()
    }
}

fun View.clickOnce(): Observable<Any> {
    // Emits the first click of each one-second window and drops the others, e.g. clicks at 0 s,
    // 0.4 s and 1.2 s deliver only those at 0 s and 1.2 s.
    return RxView.clicks(this).throttleFirst(1, TimeUnit.SECONDS).observeOn(AndroidSchedulers.mainThread())
}

fun File.toBytesBase64(): String {
    // decodeFile yields null when the file can't be decoded as an image, and the compress call
    // then throws.
    val bitmap = BitmapFactory.decodeFile(absolutePath)
    val bos = ByteArrayOutputStream()
    bitmap.compress(Bitmap.CompressFormat.JPEG, 100, bos)
    return Base64.encodeToString(bos.toByteArray(), Base64.NO_WRAP)
}


inline fun <reified T : Activity> Context.startActivity(
    info: String,
    vararg params: Pair<String, Any?>,
    cancelable: Boolean = true
) {
    // Target T starts, with params as intent extras, only after the positive button is pressed;
    // cancelable decides whether the dialog can be dismissed without choosing.
    alert(info).apply {
        isCancelable = cancelable
        positiveButton(android.R.string.yes) {
            AnkoInternals.internalStartActivity(this@startActivity, T::class.java, params)
        }

    }.show()
}

fun Drawable.toBytesBase64(): String {
    // The cast throws for any drawable that is not a BitmapDrawable.
    val bitmap = (this as BitmapDrawable).bitmap
    val bos = ByteArrayOutputStream()
    bitmap.compress(Bitmap.CompressFormat.JPEG, 100, bos)
    return Base64.encodeToString(bos.toByteArray(), Base64.NO_WRAP)
}

@SuppressLint("SetTextI18n")
suspend fun sendMsg(view: TextView) {
    // The caller stays suspended through the whole countdown, with the text going from 60 down to
    // 1 over sixty one-second steps before the view is enabled again.
    withContext(Dispatchers.Main) {
        view.isEnabled = false
        repeat(60) {
            view.text = "剩余" + (60 - it) + "秒"
            delay(1000)
        }
        view.isEnabled = true
        view.text = "获取验证码"
    }

}

fun WebView.initWebView() {
    WebView.setWebContentsDebuggingEnabled(context.applicationInfo.flags and ApplicationInfo.FLAG_DEBUGGABLE != 0)
    settings.apply {
        javaScriptEnabled = true
        isHorizontalScrollBarEnabled = false//水平不显示小方块
        isVerticalScrollBarEnabled = false //垂直不显示小方块
        x5WebViewExtension?.setScrollBarFadingEnabled(false)
        javaScriptCanOpenWindowsAutomatically = true
        useWideViewPort = true; //设置此属性，可任意比例缩放。大视图模式
        loadWithOverviewMode = true; //和setUseWideViewPort(true)一起解决网页自适应问题
        domStorageEnabled = true; //开启DOM存储
        setSupportZoom(true); //支持缩放
        builtInZoomControls = true; //设置是否开启缩放功能
        displayZoomControls = false; //设置是否显示缩放按钮
        setCacheMode(WebSettings.LOAD_NO_CACHE); //不使用缓存
        setAllowFileAccess(true); //设置可以访问文件
        javaScriptCanOpenWindowsAutomatically = true; //支持通过JS打开新窗口
        textSize = WebSettings.TextSize.NORMAL
        // Appends the app version, the stored device id and a fixed suffix, joined by slashes.
        userAgentString =
            userAgentString + "/exampleAndroidApp/" + APP.instance.getAppVersion() + "/" + getDeviceId() + "/teacher"
    }
}

fun Activity.openGallery(requestCode: Int) {
    val i = Intent(Intent.ACTION_GET_CONTENT)
    i.addCategory(Intent.CATEGORY_OPENABLE)
    i.type = "image/*"
    // The chosen image returns through onActivityResult under requestCode.
    startActivityForResult(Intent.createChooser(i, "Image Chooser"), requestCode)
}

/**
 * 获取设备标识，首次使用时生成随机UUID并保存
 */
fun getDeviceId(): String {
    var deviceId = PreferenceStore.getString("IMEI")
    // An empty stored value counts as missing, so the first call generates and saves a UUID, and
    // later calls return that same id.
    if (deviceId.isEmpty()) {
        deviceId = UUID.randomUUID().toString()
        PreferenceStore.putString("IMEI", deviceId)
    }
    return deviceId
}
