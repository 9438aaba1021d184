/*
 * Robolectric tests of app start: what APP.onCreate fetches and stores, how SplashActivity chooses
 * between the privacy screen, an ad and MainActivity, the privacy dialog, and the push web page.
 * Results are read through PreferenceStore keys and through server counters and records such as
 * hits, deviceTokens and signedPrivacy. waitUntil is used wherever a request finishes on another
 * thread. splash() destroys open screens before posting an optional sticky APPVersionEvent, so
 * only the new splash receives it, and server.ad decides which ad that splash is given.
 */
package com.syrivik.teacher

import android.os.Looper
import android.text.Spanned
import android.text.style.ClickableSpan
import android.view.View
import android.widget.TextView
import app.common.AccountTracker
import app.data.remote.AppHelper
import app.net.Network
import app.privacy.dialog.DialogPrivacyFragment
import app.util.rx.ActivityStack
import app.util.rx.PreferenceStore
import com.syrivik.teacher.model.api.account.LoginModel
import com.syrivik.teacher.model.card.guide.AdCard
import com.syrivik.teacher.ui.activity.MainActivity
import com.syrivik.teacher.ui.activity.guide.SplashActivity
import com.syrivik.teacher.ui.activity.privacy.PrivacyActivity
import com.syrivik.teacher.ui.activity.web.PushWebViewActivity
import com.tencent.smtt.sdk.WebView
import kotlinx.coroutines.runBlocking
import org.greenrobot.eventbus.EventBus
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast.getTextOfLatestToast
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class StartupFlowTest : StubServerTest() {
    /**
     * The stored protocol pages and the ad links are built on this host.
     */
    private val host = "http://tutoring.example"
    /**
     * Moves the main looper's clock forward, running delayed posts such as countdown ticks that
     * fall due within ms.
     */
    private fun idleFor(ms: Long) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms))
    private fun next() = nextStarted()?.component?.className
    /**
     * Pops started intents one at a time until the named class appears; earlier launches are
     * discarded.
     */
    private fun started(cls: Class<*>) = waitUntil { next() == cls.name }
    /**
     * The 10 ms idle lets work posted by the click run before the caller checks.
     */
    private fun tap(root: View, id: Int) = root.findViewById<View>(id).performClick().also { idleFor(10) }
    private fun url(w: View) = shadowOf((w as WebView).view as android.webkit.WebView).lastLoadedUrl
    private fun pref(key: String) = PreferenceStore.getString(key)
    private fun signed(flag: Boolean = true) = PreferenceStore.putBoolean("IS_SIGN_PRIVACY", flag)
    private fun isSigned() = PreferenceStore.getBoolean("IS_SIGN_PRIVACY", false)

    /**
     * Registers the teacher on the server, logs in through the app's own network layer and saves
     * the returned card as the account.
     */
    private fun login(phone: String) = server.addTeacher(phone, "pw1").also {
        runBlocking { AccountTracker.save(Network.remote().login(LoginModel(phone, "pw1")).data) }
    }

    private fun splash(ad: AdCard?, event: APPVersionEvent? = null): SplashActivity {
        // an earlier splash would take the sticky event too
        destroyScreens()
        event?.let { EventBus.getDefault().postSticky(it) }
        server.ad = ad
        return Robolectric.buildActivity(SplashActivity::class.java).setup().get()
    }

    /**
     * Returns the activity together with its dialog fragment, found by the tag "PrivacyActivity".
     */
    private fun privacy(): Pair<PrivacyActivity, DialogPrivacyFragment> {
        val a = Robolectric.buildActivity(PrivacyActivity::class.java).setup().get()
        val fm = a.supportFragmentManager
        // The dialog's view may appear only after setup returns, so the test waits for it before
        // handing it out.
        waitUntil { fm.findFragmentByTag("PrivacyActivity")?.view != null }
        return a to fm.findFragmentByTag("PrivacyActivity") as DialogPrivacyFragment
    }

    @Test
    fun appStartLoadsAccountProtocolsHeartbeatTokenAndVersion() {
        // App start fetches the protocols in the background. Once the cooperation key is stored,
        // both keys hold full pages under host.
        waitUntil { pref("COOPERATION_PROTOCOL").isNotEmpty() }
        assertEquals("$host/h5/tch.html#/privacyPolicy $host/h5/tch.html#/cooperationAgreement",
            pref("PRIVACY_PROTOCOL") + " " + pref("COOPERATION_PROTOCOL"))
        assertEquals("1.0.0", pref("APP_VERSION"))
        // a failing call stores the default page where none is stored
        PreferenceStore.putString("SERVICE_PROTOCOL", "")
        server.setProtocols("teacher_regist_protocol", listOf("/one"))
        // join waits for the launched job to finish, so the stored value can be read right after.
        runBlocking { AppHelper.getProtocol().join() }
        assertEquals("$host/h5/tch.html#/protocol", pref("SERVICE_PROTOCOL"))

        login("13900000001")
        // The server records the token against the logged-in phone number.
        runBlocking { AppHelper.pushUmengDeviceToken("token-1").join() }
        assertEquals("token-1", server.deviceTokens()["13900000001"])

        // a later start of a newer version: account refreshed, heartbeat at once, sticky login event
        server.setReviewStatus("13900000001", "1")
        // The heartbeat count is taken before the restart, so the wait below needs a new
        // heartbeat.
        val beats = server.hits("health/teacher")
        PreferenceStore.putString("APP_VERSION", "0.9.0")
        signed()
        // onCreate is rerun on the same application, with an older stored version and the signed
        // flag set.
        RuntimeEnvironment.getApplication().onCreate()
        // auditStatus becomes "1" only after the account is fetched again from the server, which
        // was set to that status above.
        waitUntil { AccountTracker.auditStatus() == "1" && server.hits("health/teacher") > beats }
        assertEquals("1.0.0", pref("APP_VERSION"))
        // removeStickyEvent both returns the event and clears it, so it cannot reach a later
        // splash.
        assertTrue(EventBus.getDefault().removeStickyEvent(APPVersionEvent::class.java).isLogin)
    }

    @Test
    fun splashFollowsPrivacyFlagAndCountsDownTheAd() {
        // With the flag unsigned and no ad, the splash opens PrivacyActivity within 200 ms.
        splash(null)
        idleFor(200)
        assertEquals(PrivacyActivity::class.java.name, next())

        signed()
        server.ad = AdCard("$host/ad", server.baseUrl + "ad.png")
        val c = Robolectric.buildActivity(SplashActivity::class.java).setup()
        // The new splash must be at the top of ActivityStack, and after destroy it must leave the
        // stack.
        assertTrue(ActivityStack.topActivity === c.get())
        val skip = c.get().findViewById<TextView>(R.id.tv_skip)
        waitUntil { skip.visibility == View.VISIBLE }
        // The skip label counts down from 5 to 1, one step per second, with nothing started in
        // between. After the last tick the splash opens MainActivity.
        for (i in 5 downTo 1) {
            assertEquals("$i S 跳过" to null, skip.text.toString() to nextStarted())
            idleFor(1000)
        }
        started(MainActivity::class.java)
        c.destroy()
        assertTrue(c.get() !in ActivityStack.activities)
    }

    @Test
    fun splashSkipAdTapAndFailure() {
        signed()
        // Three cases: tapping an image that has a link opens PushWebViewActivity, tapping skip
        // opens MainActivity, and tapping an image with no link opens MainActivity.
        for ((link, id) in listOf("$host/ad" to R.id.iv_bg, "$host/ad" to R.id.tv_skip, null to R.id.iv_bg)) {
            val a = splash(AdCard(link, server.baseUrl + "ad.png"))
            waitUntil { a.findViewById<View>(R.id.tv_skip).visibility == View.VISIBLE }
            tap(a.window.decorView, id)
            val opens = if (id == R.id.iv_bg && link != null) PushWebViewActivity::class.java else MainActivity::class.java
            assertEquals(opens.name, next())
        }
        // An ad with no image, and no ad at all, both go straight to MainActivity.
        splash(AdCard("$host/ad", null))
        started(MainActivity::class.java)
        splash(null)
        started(MainActivity::class.java)
    }

    @Test
    fun splashFollowsTheStickyLoginEvent() {
        // logged out after an update: the flag is cleared and the privacy screen opens
        PreferenceStore.putString("APP_VERSION", "0.9.0")
        signed()
        RuntimeEnvironment.getApplication().onCreate()
        splash(null)
        idleFor(10)
        assertEquals(PrivacyActivity::class.java.name to false, next() to isSigned())

        // Logged in with the local flag set but not yet signed on the server, a splash given a
        // login event still goes to the privacy screen.
        login("13900000002")
        signed()
        splash(null, APPVersionEvent(true))
        started(PrivacyActivity::class.java)

        // After signing on the server, the same event leads to MainActivity, with exactly one ad
        // request on the way.
        runBlocking { Network.remote().signPrivacy() }
        val ads = server.hits("splashAd")
        splash(null, APPVersionEvent(true))
        started(MainActivity::class.java)
        assertEquals(ads + 1, server.hits("splashAd"))
        // the check fails: the stored flag goes on
        server.fail("isPrivacy")
        splash(null, APPVersionEvent(true))
        started(MainActivity::class.java)
    }

    @Test
    fun privacyDialogShowsInfoAndAgreeSignsWhenLoggedIn() {
        val (a, dialog) = privacy()
        // The web view behind the dialog loads the server's privacy page.
        assertEquals(server.privacyUrl, url(a.findViewById(R.id.webView)))
        val content = dialog.requireView().findViewById<TextView>(R.id.tv_content)
        val text = content.text as Spanned
        // Exactly one clickable span is allowed. It covers the bracketed title, with 《 and 》
        // included.
        val link = text.getSpans(0, text.length, ClickableSpan::class.java).single()
        assertEquals(server.privacyContent, text.toString())
        assertEquals("《示例学堂隐私政策》", text.subSequence(text.getSpanStart(link), text.getSpanEnd(link)).toString())

        // the link closes the dialog; back opens it again
        link.onClick(content)
        idleFor(10)
        assertEquals(false to View.GONE, dialog.isAdded to a.findViewById<View>(R.id.masker).visibility)
        // Each of the two back presses brings the dialog back.
        repeat(2) {
            a.onBackPressed()
            idleFor(10)
            assertTrue(dialog.isAdded)
        }

        // Disagreeing keeps the dialog open and shows a toast. Agreeing while logged out only sets
        // the local flag and opens the splash.
        tap(dialog.requireView(), R.id.stv_disagree)
        assertTrue(getTextOfLatestToast().startsWith("您需要阅读并同意"))
        tap(dialog.requireView(), R.id.stv_agree)
        assertEquals(SplashActivity::class.java.name to true, next() to isSigned())

        // Logged in, agreeing also signs on the server before the splash opens.
        signed(false)
        login("13900000003")
        tap(privacy().second.requireView(), R.id.stv_agree)
        waitUntil { server.signedPrivacy("13900000003") }
        started(SplashActivity::class.java)
        assertTrue(isSigned())
    }

    @Test
    fun privacyFailuresFallBackToBuiltInTextOrToast() {
        // no 》 after the 《: plain text
        server.privacyContent = "请阅读《隐私政策"
        // Without a closing bracket, the text is shown unchanged and has no link.
        assertEquals(server.privacyContent, privacy().second.requireView().findViewById<TextView>(R.id.tv_content).text.toString())
        waitUntil { pref("PRIVACY_PROTOCOL").isNotEmpty() }
        // When the privacy check fails, the dialog shows the built-in string resource and the web
        // view loads the stored privacy page.
        server.fail("isPrivacy")
        val (a, dialog) = privacy()
        assertEquals(a.getString(R.string.privacy_content), dialog.requireView().findViewById<TextView>(R.id.tv_content).text.toString())
        assertEquals(pref("PRIVACY_PROTOCOL"), url(a.findViewById(R.id.webView)))

        login("13900000004")
        // The server session ends while the local account stays, so signing is refused and the
        // login-expired toast is shown.
        runBlocking { Network.remote().logout() }
        tap(privacy().second.requireView(), R.id.stv_agree)
        waitUntil { getTextOfLatestToast() == "登录已失效，请重新登录" }
        // A failing sign request shows the sign-failed string resource instead.
        server.fail("signPrivacy")
        tap(privacy().second.requireView(), R.id.stv_agree)
        waitUntil { getTextOfLatestToast() == a.getString(R.string.sign_privacy_failed) }
    }

    @Test
    fun pushPageLoadsAdStepsBackAndLeavesByPrivacyFlag() {
        signed()
        // adUrl is a static field that PushWebViewActivity loads when it is created.
        SplashActivity.adUrl = "$host/ad/1"
        val a = Robolectric.buildActivity(PushWebViewActivity::class.java).setup().get()
        val web = a.findViewById<WebView>(R.id.webview)
        assertEquals("$host/ad/1", url(web))
        // the page was opened and a link in it followed
        listOf("$host/ad/1", "$host/ad/2").forEach { shadowOf(web.view as android.webkit.WebView).pushEntryToHistory(it) }
        a.onBackPressed()
        assertEquals(View.VISIBLE to null, a.findViewById<View>(R.id.iv_close).visibility to nextStarted())
        a.onBackPressed()
        assertEquals(MainActivity::class.java.name, next())

        signed(false)
        // With the flag unsigned, the close icon leads to the privacy screen instead.
        tap(Robolectric.buildActivity(PushWebViewActivity::class.java).setup().get().window.decorView, R.id.iv_close)
        assertEquals(PrivacyActivity::class.java.name, next())
    }
}
