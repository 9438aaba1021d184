/*
 * Boots the app process: attachBaseContext installs MultiDex, then onCreate publishes the
 * instance, loads account state, sets up share, push, crash-report and X5 web SDKs, tracks
 * activities, fetches the protocol, starts the heartbeat and checks for an upgrade. Account state
 * must load before checkVersion, which puts the login flag into the upgrade event.
 */
package com.syrivik.teacher

import android.app.Activity
import android.app.Application
import android.content.Context
import android.os.Bundle
import android.util.Log
import androidx.multidex.MultiDex
import app.common.AccountTracker
import app.data.remote.AccountHelper
import app.data.remote.AppHelper
import app.util.rx.ActivityStack
import app.util.rx.PreferenceStore
import app.util.rx.getAppVersion
import com.tencent.bugly.crashreport.CrashReport
import com.tencent.smtt.sdk.QbSdk
import com.umeng.commonsdk.UMConfigure
import com.umeng.message.IUmengRegisterCallback
import com.umeng.message.PushAgent
import com.umeng.socialize.PlatformConfig
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.launch
import org.greenrobot.eventbus.EventBus

/**
 * Delegating to MainScope makes launch here run on the main thread under a supervisor job.
 */
class APP : Application(), CoroutineScope by MainScope() {
    private val tag = "APP"

    companion object {
        /**
         * Set at the start of onCreate; reading it before then throws
         * UninitializedPropertyAccessException.
         */
        lateinit var instance: Application

        /**
         * 网页中读到的 token
         */
        var token: String = ""
    }

    override fun onCreate() {
        super.onCreate()
        instance = this
        initAccountInfo()
        initSharePlatform()
        initUmengPush()
        initBugly()
        initX5WebView()
        initActivityUtils()
        getProtocol()
        startIntervalAction()
        checkVersion()
    }


    private fun startIntervalAction() {
        AppHelper.doHeartBeatAction()
    }


    private fun initAccountInfo() {
        // Must run before isLoggedIn, which reads the state this loads.
        AccountTracker.init(this@APP)
        if (AccountTracker.isLoggedIn()) {
            //拉取最新的用户信息
            launch {
                // Runs only after onCreate returns, since launch on the main dispatcher queues it
                // on the main thread.
                AccountHelper.getUserInfo(null)
            }
        }
    }

    private fun initBugly() {
        CrashReport.initCrashReport(getApplicationContext(), "YOUR_BUGLY_APP_ID", false);
    }

    private fun initSharePlatform() {
        PlatformConfig.setWeixin("", "")
        // 微信 appid appsecret
    }

    private fun initUmengPush() {
        UMConfigure.init(this, "YOUR_UMENG_APPKEY", "Umeng", UMConfigure.DEVICE_TYPE_PHONE, "YOUR_UMENG_MESSAGE_SECRET")
        val mPushAgent = PushAgent.getInstance(this)
        // Registration is asynchronous; only on success is the device token forwarded to
        // AppHelper, while a failure is just logged.
        mPushAgent.register(object : IUmengRegisterCallback {
            override fun onSuccess(deviceToken: String) {
                Log.i(tag, "注册成功：deviceToken：-------->  $deviceToken")
                AppHelper.pushUmengDeviceToken(deviceToken)
            }

            override fun onFailure(s: String, s1: String) {
                Log.e(tag, "注册失败：-------->  s:$s,s1:$s1")
            }
        })
    }

    private fun initX5WebView() {
        val cb = object : QbSdk.PreInitCallback {
            override fun onCoreInitFinished() {
            }

            /**
             * x5内核初始化完成的回调，为true表示x5内核加载成功，否则表示x5内核加载失败，此时会使用系统内核。
             */
            override fun onViewInitFinished(isSuccess: Boolean) {
                Log.d(tag, "onViewInitFinished is $isSuccess");
            }
        }
        // Initialization finishes asynchronously; the callback only logs whether the X5 core
        // loaded.
        QbSdk.initX5Environment(applicationContext, cb);
    }

    private fun getProtocol() {
        AppHelper.getProtocol()
    }

    /**
     * ActivityStack gains each activity when it is created and loses it when it is destroyed; the
     * other callbacks do nothing.
     */
    private fun initActivityUtils() {
        // 维护Activity栈
        registerActivityLifecycleCallbacks(object : Application.ActivityLifecycleCallbacks {
            override fun onActivityPaused(activity: Activity) {
            }

            override fun onActivityResumed(activity: Activity) {
            }

            override fun onActivityStarted(activity: Activity) {
            }

            override fun onActivityDestroyed(activity: Activity) {
                // Activity销毁时，从栈中移除
                ActivityStack.removeActivity(activity)
            }

            override fun onActivitySaveInstanceState(activity: Activity, outState: Bundle) {
            }

            override fun onActivityStopped(activity: Activity) {
            }

            override fun onActivityCreated(activity: Activity, savedInstanceState: Bundle?) {
                // Activity创建时，添加Activity到栈
                ActivityStack.addActivity(activity)
            }
        })
    }

    private fun checkVersion() {
        val tempVersion = PreferenceStore.getString("APP_VERSION")
        // On first run the version is only recorded, and no APPVersionEvent is posted.
        if (tempVersion.isEmpty()) {
            PreferenceStore.putString("APP_VERSION", getAppVersion())
        } else if (getAppVersion().compareTo(tempVersion) > 0 && PreferenceStore.getBoolean("IS_SIGN_PRIVACY", false)) {
            PreferenceStore.putString("APP_VERSION", getAppVersion())
            // A sticky post keeps the event for subscribers that register after this runs; its
            // flag carries whether the user is logged in.
            EventBus.getDefault().postSticky(APPVersionEvent(AccountTracker.isLoggedIn()))
        }
    }

    override fun attachBaseContext(base: Context?) {
        super.attachBaseContext(base)
        // Runs here, before onCreate, so classes in secondary dex files can be loaded by
        // everything that follows.
        MultiDex.install(this)
    }
}
