/*
 * Splash screen that sends the user either to the privacy screen or, after an optional image ad
 * with a five-second countdown, to the main screen. At startup, initData reads the stored privacy
 * flag. If the flag is unsigned it opens the privacy screen; otherwise it requests an ad, unless a
 * sticky APPVersionEvent has already taken over the flow. The event path checks privacy remotely
 * for logged-in users and clears the stored flag for logged-out ones. Skipping, the end of the
 * countdown, a failed ad load and a click on an ad without a link all finish this screen and open
 * MainActivity.
 */
package com.syrivik.teacher.ui.activity.guide

import android.annotation.SuppressLint
import android.graphics.drawable.Drawable
import android.view.View
import android.widget.ImageView
import com.bumptech.glide.Glide
import com.bumptech.glide.request.target.SimpleTarget
import com.bumptech.glide.request.transition.Transition
import com.coorchice.library.SuperTextView
import com.gyf.immersionbar.BarHide
import com.gyf.immersionbar.ImmersionBar
import com.syrivik.teacher.APPVersionEvent
import com.syrivik.teacher.R
import com.syrivik.teacher.base.Activity
import app.datasource.DataSource
import app.data.remote.PrivacyHelper
import app.data.remote.SplashHelper
import com.syrivik.teacher.model.card.guide.AdCard
import com.syrivik.teacher.model.card.protocol.PrivacyCard
import com.syrivik.teacher.ui.activity.MainActivity
import com.syrivik.teacher.ui.activity.privacy.PrivacyActivity
import com.syrivik.teacher.ui.activity.web.PushWebViewActivity
import app.util.rx.PreferenceStore
import app.util.rx.clickOnce
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode
import org.jetbrains.anko.startActivity

@SuppressLint("CheckResult", "SetTextI18n")
class SplashActivity : Activity(), DataSource.Callback<AdCard> {

    /**
     * Set when the sticky event arrives, so that initData, if it runs afterwards, does not start a
     * second ad request.
     */
    private var mIsOpenFromEvent = false

    private val mIsFirstOpen = PreferenceStore.getBoolean("IS_FIRST_OPEN_APP", true)
    /**
     * Read once when the activity is constructed, so the write in onEvent does not change it for
     * this instance. The default of false sends a fresh install to the privacy screen.
     */
    private val mIsSignPrivacy = PreferenceStore.getBoolean("IS_SIGN_PRIVACY", false)

    override fun getContentLayoutId(): Int = R.layout.activity_splash

    override fun initWidget() {
        super.initWidget()
        // Registering delivers any pending sticky APPVersionEvent to onEvent.
        EventBus.getDefault().register(this)

        ImmersionBar.with(this)
                .hideBar(BarHide.FLAG_HIDE_NAVIGATION_BAR)
                .transparentStatusBar()
                .init()
    }

    override fun initData() {
        super.initData()

        // Returns before any ad request, so a user who has not signed never sees the ad.
        if (!mIsSignPrivacy) {
            startPrivacyActivity(true)
            return
        }

        if (!mIsOpenFromEvent) {
            getSplashAd()
        }
    }

    private fun getSplashAd() {
        launch {
            SplashHelper.getSplashAd(this@SplashActivity)
        }
    }

    override fun onDataLoaded(t: AdCard) {
        // The link goes into the companion field, and onAdClick decides from it whether a click
        // opens the web screen or MainActivity.
        adUrl = t.adUrl
        if (t.adImage.isNullOrEmpty()) {
            skip()
        } else {
            loadImgAndStartCount(t.adImage!!)
        }
    }

    override fun onDataNotAvailable(msg: String) {
        skip()
    }

    private fun loadImgAndStartCount(imgUrl: String) {
        Glide.with(this)
                .load(imgUrl)
                .into(object : SimpleTarget<Drawable>() {
                    override fun onResourceReady(resource: Drawable, transition: Transition<in Drawable>?) {
                        findViewById<ImageView>(R.id.iv_bg).setImageDrawable(resource.current)
                    }
                })

        // The countdown starts at once rather than after the image has loaded, so a slow image
        // still ends the splash after about five seconds.
        startCountDown()
    }

    override fun setListener() {
        super.setListener()
        findViewById<SuperTextView>(R.id.tv_skip).clickOnce().subscribe { skip() }
        findViewById<ImageView>(R.id.iv_bg).clickOnce().subscribe { onAdClick() }
    }

    private fun onAdClick() {
        if (!adUrl.isNullOrEmpty()) {
            startActivity<PushWebViewActivity>()
            finish()
        } else {
            skip()
        }
    }

    private fun startCountDown() {
        launch {
            findViewById<SuperTextView>(R.id.tv_skip).visibility = View.VISIBLE
            // Shows 5, 4, 3, 2 and 1, each for one second, then moves on to MainActivity.
            for (i in 0 until 5) {
                findViewById<SuperTextView>(R.id.tv_skip).text = "${5 - i} S 跳过"
                delay(1000)
            }
            skip()
        }
    }

    private fun startPrivacyActivity(isDelay: Boolean = false) {
        GlobalScope.launch(Dispatchers.Main) {
            // Only the call from initData passes true and waits 120 ms; the event paths open the
            // privacy screen immediately.
            if (isDelay) {
                delay(120)
            }
            startActivity<PrivacyActivity>()
            finish()
        }
    }

    private fun skip() {
        startActivity<MainActivity>()
        finish()
    }

    /**
     * 粘性事件：收到后先移除，再根据登录状态决定后续流程
     */
    @Subscribe(sticky = true, threadMode = ThreadMode.MAIN)
    fun onEvent(event: APPVersionEvent) {
        // Removing the event stops it from being delivered again on the next registration.
        EventBus.getDefault().removeStickyEvent(event)
        mIsOpenFromEvent = true

        if (event.isLogin) {
            launch {
                checkIsSignPrivacy()
            }
        } else {
            // Clearing the flag makes the next launch go to the privacy screen straight from
            // initData.
            PreferenceStore.putBoolean("IS_SIGN_PRIVACY", false)
            startPrivacyActivity()
        }
    }

    private suspend fun checkIsSignPrivacy() {
        PrivacyHelper.getPrivacyInfo(object : DataSource.Callback<PrivacyCard> {
            override fun onDataLoaded(t: PrivacyCard) {
                if (!t.isSignPrivacy) {
                    startPrivacyActivity()
                } else {
                    getSplashAd()
                }
            }

            // When the privacy check fails, the stored flag decides: signed goes on to the ad,
            // unsigned already goes to the privacy screen from initData.
            override fun onDataNotAvailable(msg: String) {
                if (mIsSignPrivacy) getSplashAd()
            }
        })
    }

    override fun onDestroy() {
        super.onDestroy()
        EventBus.getDefault().unregister(this)
    }

    companion object {
        /**
         * Shared across instances; when it is null or empty, tapping the image goes to
         * MainActivity instead.
         */
        var adUrl: String? = null
    }
}
