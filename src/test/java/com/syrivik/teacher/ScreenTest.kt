/*
 * Robolectric screen tests for the main tabbed activity, the web pages and their JavaScript
 * bridge, the file chooser, the capture screen and the course replay screen, all run against the
 * shared API server set up by StubServerTest. ScreenTest holds the helpers: open builds an
 * activity and runs it through setup, page opens a WebActivity on a URL, bridge fetches the
 * interface registered as "myObj", and started pops the next started intent and checks its class.
 * Because started consumes intents from a queue, each test must assert launches in the order the
 * app made them; a skipped assertion shifts every later one. idle drains the main looper after
 * clicks and events, so work they post runs before the asserts.
 */
package com.syrivik.teacher

import android.Manifest.permission.*
import android.app.Activity
import android.content.ContentProvider
import android.content.ContentValues
import android.content.Intent
import android.database.Cursor
import android.net.Uri
import android.os.Looper
import android.os.ParcelFileDescriptor
import android.provider.MediaStore
import android.provider.Settings
import android.view.*
import android.view.WindowManager.LayoutParams.*
import android.widget.RadioButton
import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.Fragment
import app.common.*
import app.ui.fragment.main.*
import app.web.jsbridge.*
import com.syrivik.teacher.model.card.account.UserCard
import com.syrivik.teacher.ui.activity.MainActivity
import com.syrivik.teacher.ui.activity.other.CaptureActivity
import com.syrivik.teacher.ui.activity.web.*
import com.tencent.smtt.export.external.interfaces.SslErrorHandler
import com.tencent.smtt.sdk.*
import org.greenrobot.eventbus.EventBus
import org.junit.*
import org.junit.Assert.*
import org.junit.runner.RunWith
import org.robolectric.*
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.*
import java.io.FileNotFoundException

@RunWith(RobolectricTestRunner::class)
abstract class ScreenTest : StubServerTest() {
    /**
     * setup() takes the activity through create, start, postCreate, resume and visible, so the
     * returned activity is resumed and its views are laid out.
     */
    fun <T : Activity> open(cls: Class<T>, i: Intent = Intent()): T = Robolectric.buildActivity(cls, i).setup().get()
    /**
     * The URL goes in unchanged, and tests compare it with the shadow's lastLoadedUrl; "p" is only
     * a default value.
     */
    fun page(url: String = "p") = open(WebActivity::class.java, Intent().putExtra("WEB_URL", url))
    fun idle() = shadowOf(Looper.getMainLooper()).idle()
    /**
     * The app's WebView wraps a platform android.webkit.WebView in its view property. Casting to
     * that platform view gives Robolectric's ShadowWebView, which records loads, reloads, back
     * steps and evaluated scripts.
     */
    fun shadow(w: WebView): ShadowWebView = shadowOf(w.view as android.webkit.WebView)
    /**
     * Pages reach the bridge under the name "myObj". Tests call its methods directly, just as page
     * script would.
     */
    fun bridge(w: WebView) = shadow(w).getJavascriptInterface("myObj") as JsInterface
    /**
     * The saved sid matches the token in session, so the script evaluated by the pages carries
     * "sid-78".
     */
    fun login() = AccountTracker.save(UserCard("sid-78", UserCard.InfoBean("139078", "3")))
    /**
     * This is the exact script every page is expected to run once loading progresses. It is
     * compared as a whole with lastEvaluatedJavascript.
     */
    val session = "window.localStorage.setItem('_sid_token','sid-78');"
    /**
     * The grant is made on the application shadow, so it applies to every activity that checks
     * permissions after this call.
     */
    fun grant(vararg p: String) = shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(*p)
    /**
     * Answers the activity's latest permission request as a denial. It passes back the same
     * request code and permissions with every result -1 (PERMISSION_DENIED), then idles so any
     * dialog or toast shown in response is visible.
     */
    fun deny(a: Activity) = shadowOf(a).lastRequestedPermission.let {
        a.onRequestPermissionsResult(it.requestCode, it.requestedPermissions, IntArray(3) { -1 }); idle()
    }
    /**
     * The !! fails the test if nothing was started. For example, started("Web") accepts a
     * component ending in ".WebActivity".
     */
    fun started(name: String) = nextStarted()!!.also { assertTrue(it.component!!.className.endsWith(".${name}Activity")) }
    /**
     * Asserts that the next launch is a WebActivity and returns the URL it was given.
     */
    fun url() = started("Web").getStringExtra("WEB_URL")
    fun toast() = ShadowToast.getTextOfLatestToast()
}

/**
 * MainActivity's tabs are fragments, each holding a web view. Each fragment is looked up by a tag
 * equal to its class name.
 */
class MainScreenTest : ScreenTest() {
    /**
     * Both !! checks fail the test if the tab's fragment has not been added yet or has no webView.
     */
    private fun MainActivity.web(cls: Class<*>): WebView =
        supportFragmentManager.findFragmentByTag(cls.name)!!.requireView().findViewById(R.id.webView)!!
    private fun MainActivity.rb(id: Int) = findViewById<RadioButton>(id)
    /**
     * Each triple holds the radio button id, the fragment for that tab and the route expected
     * after "#/" in the tab page's URL.
     */
    private val tabs = listOf(Triple(R.id.rb_course, CourseFragment::class.java, "courseList"),
        Triple(R.id.rb_message, MessageFragment::class.java, "msgForTch"),
        Triple(R.id.rb_mine, PersonalFragment::class.java, "user"))

    @Test
    fun loggedOutHomeOverlayGuardsTabsChecksUpdateAndHintsBack() {
        // Counting before the activity opens lets the later wait pick up the check MainActivity
        // makes itself, not ones made earlier at app start.
        val checks = server.hits("checkUpdate")
        val main = open(MainActivity::class.java)
        assertTrue(main.rb(R.id.rb_main).isChecked && main.web(HomeFragment::class.java).isShown)
        assertEquals(View.VISIBLE, main.findViewById<View>(R.id.not_login_view).visibility)
        // While logged out, each of these views must start the login guide when clicked, one
        // launch per click.
        for (id in intArrayOf(R.id.top, R.id.tv_login, R.id.tv_one_to_one, R.id.tv_answer, R.id.tv_subject)) {
            main.findViewById<View>(id).performClick(); idle()
            started("LoginGuide")
        }
        // A raw ACTION_DOWN (action 0 at 0,0) is sent instead of a click because the tab is
        // guarded on touch. The touch starts the login guide and the tab stays unchecked.
        main.rb(R.id.rb_course).dispatchTouchEvent(MotionEvent.obtain(0, 0, 0, 0f, 0f, 0))
        started("LoginGuide")
        assertFalse(main.rb(R.id.rb_course).isChecked)
        waitUntil { server.hits("checkUpdate") > checks }
        // The first back press only shows the exit hint toast.
        main.onBackPressed()
        assertEquals(main.getString(R.string.exit_progress), toast())
        // Setting isChecked directly gets past the touch guard. While logged out, each tab's web
        // view then stays GONE.
        for ((id, cls) in tabs) {
            main.rb(id).isChecked = true; idle()
            assertEquals(View.GONE, main.web(cls).visibility)
        }
    }

    @Test
    fun storageDeniedShowsSettingsDialogCameraDeniedToast() {
        // The test runs twice with a fresh MainActivity each time: first without storage
        // permissions, then with both granted before the activity opens.
        for (storage in listOf(false, true)) {
            if (storage) grant(WRITE_EXTERNAL_STORAGE, READ_EXTERNAL_STORAGE)
            val main = open(MainActivity::class.java)
            if (storage) {
                // storage held: the camera toast shows once, after the denial
                val toasts = ShadowToast.shownToastCount()
                // The toast count is taken before the denial, so exactly one new toast is checked.
                deny(main)
                assertEquals(toasts + 1, ShadowToast.shownToastCount())
                assertEquals(main.getString(R.string.dine_perm_camera), toast())
            } else {
                // Without storage permission, a denial shows an AlertDialog. Its positive button
                // opens this app's details page in system settings.
                deny(main)
                (ShadowDialog.getLatestDialog() as AlertDialog).getButton(AlertDialog.BUTTON_POSITIVE).performClick(); idle()
                assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, nextStarted()!!.action)
            }
        }
    }

    @Test
    fun statusOpensItsPageTabLinkSwitchesTabsLoadWithBridgeAndSession() {
        // The controller is kept so the test can pause, stop, start and resume MainActivity by
        // hand.
        val controller = Robolectric.buildActivity(MainActivity::class.java)
        val main = controller.setup().get()
        // Login happens after setup, so the first resume ran logged out and only the later resumes
        // see an account.
        login()
        // Each pause and resume pair reruns the status check on resume. Status "0" gives
        // TYPE_COMPLETE, "1" gives TYPE_CHECKING and "2" gives TYPE_FAILED in the AccountStatus
        // extra.
        for ((status, type) in listOf("0" to "COMPLETE", "1" to "CHECKING", "2" to "FAILED")) {
            AccountTracker.track(status)
            controller.pause().resume()
            assertEquals("TYPE_$type", started("AccountStatus").getStringExtra("ACCOUNT_TYPE"))
        }
        AccountTracker.track("3")
        controller.pause().stop() // under a page that links to a tab
        // The TabLink is posted while MainActivity is stopped. It must still check the message tab
        // and open a WebActivity on "u1", which url() reads after the restart.
        EventBus.getDefault().post(TabLink(R.id.rb_message, "u1")); idle()
        controller.start().resume()
        assertTrue(main.rb(R.id.rb_message).isChecked && url() == "u1")
        // Visiting every tab makes sure each fragment and its web view exist before the reload
        // counts are read.
        for ((id) in tabs) { main.rb(id).isChecked = true; idle() }
        assertFalse(main.web(HomeFragment::class.java).isShown)
        // Home joins the list with id 0, which the loop below never reads; only the fragment class
        // and the route are used.
        val pages = tabs + Triple(0, HomeFragment::class.java, "home")
        // Reload counts are taken per page before the resume, so each page can be shown to reload
        // exactly once.
        val reloads = pages.map { shadow(main.web(it.second)).reloadInvocations }
        // This resume runs while logged in. It must show and reload all four web views, home
        // included.
        controller.pause().resume()
        for ((i, tab) in pages.withIndex()) {
            val w = main.web(tab.second)
            assertEquals(View.VISIBLE, w.visibility) // home was hidden while logged out
            // For example, the course tab must end with "/h5/tch.html#/courseList".
            assertTrue(shadow(w).lastLoadedUrl.endsWith("/h5/tch.html#/" + tab.third))
            assertEquals(reloads[i] + 1, shadow(w).reloadInvocations)
            // The bridge of every tab is bound to MainActivity itself, not to the fragment.
            assertSame(main, bridge(w).activity)
            // Progress reaching 100 makes the chrome client evaluate the session script.
            w.webChromeClient.onProgressChanged(w, 100)
            assertEquals(session, shadow(w).lastEvaluatedJavascript)
        }
    }

    @Test
    fun bridgesOpenPagesGoBackSwitchTabsAndLogOut() {
        val main = open(MainActivity::class.java)
        // Opening MainActivity makes exactly one update check, so the later count of 2 proves the
        // bridge's checkUpdate made its own request.
        waitUntil { server.hits("checkUpdate") == 1 } // main's own check
        val cur = page()
        with(bridge(cur.webView) as WebInterface) {
            // While logged out, openUrl with these flags goes to the login guide. After login(),
            // the same call with the last flag true opens "o" and finishes the current page.
            openUrl("o", true, false); started("LoginGuide")
            innerPages("/h5/p", false); assertEquals("http://app.example/h5/p", url())
            goBack(-1, false); started("Main")
            // The tab name "other" only opens the URL in a page. "myCourse" also checks the course
            // tab, and after idle it brings Main forward.
            switchTab("other", "n"); assertEquals("n", url())
            switchTab("myCourse", "c"); idle()
            assertTrue(main.rb(R.id.rb_course).isChecked && url() == "c"); started("Main")
            goLogin(); started("LoginGuide")
            updatePsd(); assertTrue(started("ForgetPsd").getBooleanExtra("IS_UPDATE_PSD", false))
            checkAccountStatus(); started("AccountStatus")
            openCourseReplay("r"); assertEquals("r", started("CourseReplay").getStringExtra("URL"))
            // An empty replay URL starts nothing and shows a toast instead.
            openCourseReplay("")
            assertEquals(cur.getString(R.string.replay_url_empty), toast())
            checkUpdate(); waitUntil { server.hits("checkUpdate") == 2 }
            login()
            openUrl("o", true, true); assertEquals("o", url())
            assertTrue(cur.isFinishing)
            // Logging out clears the account, returns to Main and resets the selected tab to home.
            goLogout(); idle(); started("Main")
            assertTrue(!AccountTracker.isLoggedIn() && main.rb(R.id.rb_main).isChecked)
        }
        // Three pages are stacked. goBack(2, true) from the top one finishes the top two and
        // reloads the page below exactly once.
        val (below, p1, p2) = List(3) { page() }
        val reloads = shadow(below.webView).reloadInvocations
        bridge(p2.webView).goBack(2, true)
        assertTrue(p1.isFinishing && p2.isFinishing && !below.isFinishing)
        assertEquals(reloads + 1, shadow(below.webView).reloadInvocations)
        // goBack(1, false) finishes only the calling page. A goBack() with default arguments on a
        // new page finishes it as well.
        bridge(below.webView).goBack(1, false)
        val last = page().also { bridge(it.webView).goBack() }
        assertTrue(below.isFinishing && last.isFinishing)
    }
}

class WebScreenTest : ScreenTest() {
    /**
     * Each file chooser callback appends its result, so answers[i] belongs to the i-th choose call
     * and null means the page got no file.
     */
    private val answers = mutableListOf<Array<Uri>?>()

    private fun choose(page: WebActivity): Fragment {
        // This calls onShowFileChooser the way the web engine would, with a callback that records
        // into answers. It then idles so the chooser sheet fragment is added.
        page.webView.webChromeClient.onShowFileChooser(page.webView, ValueCallback { answers += it }, null); idle()
        return page.supportFragmentManager.findFragmentByTag("ChoosePicDialog")!!
    }

    private fun Fragment.click(id: Int) { requireView().findViewById<View>(id).performClick(); idle() }

    @Test
    fun webActivityLoadsCancelsSslSyncsSessionStepsBackAndRefreshes() {
        login()
        val page = page("w")
        val w = page.webView
        val s = shadow(w)
        // The page loads its URL unchanged.
        assertEquals("w", s.lastLoadedUrl)
        assertTrue(w.settings.javaScriptEnabled && w.settings.domStorageEnabled && bridge(w) is WebInterface)
        var cancelled = false
        // The handler only records cancel. The client must cancel SSL errors rather than proceed.
        w.webViewClient.onReceivedSslError(w, object : SslErrorHandler {
            override fun proceed() {}; override fun cancel() { cancelled = true } }, null)
        // Progress of 50 is already enough for the session script to be evaluated.
        w.webChromeClient.onProgressChanged(w, 50)
        assertTrue(cancelled && s.lastEvaluatedJavascript == session)
        // An EmptyMarker event posted on EventBus makes the page reload once.
        EventBus.getDefault().post(EmptyMarker())
        assertEquals(1, s.reloadInvocations)
        // Back steps through the web history while the view can go back, and finishes the activity
        // only when it cannot.
        s.setCanGoBack(true)
        page.onBackPressed()
        assertTrue(s.goBackInvocations == 1 && !page.isFinishing)
        s.setCanGoBack(false)
        page.onBackPressed()
        assertTrue(page.isFinishing)
    }

    @Test
    fun fileChooserSheetPicksFromGalleryCancelsOrOpensCamera() {
        val page = page()
        // The gallery option starts a chooser for a result with request code 1.
        choose(page).click(R.id.tv_gallery)
        val pick = shadowOf(page).nextStartedActivityForResult
        assertTrue(pick.requestCode == 1 && pick.intent.action == Intent.ACTION_CHOOSER)
        val picture = Uri.parse("content://media/external/images/media/7")
        // An OK result with a data URI hands exactly that one URI to the page's callback.
        shadowOf(page).receiveResult(pick.intent, Activity.RESULT_OK, Intent().setData(picture))
        assertEquals(picture, answers.single()!!.single())
        // Dismissing the sheet answers the callback with null, which is recorded as answers[1].
        choose(page).click(R.id.tv_dismiss)
        assertNull(answers[1])
        // Without CAMERA permission, the camera option requests it, and a denial shows the camera
        // toast. Once granted, the same option starts CaptureActivity.
        choose(page).click(R.id.tv_camera)
        deny(page)
        assertEquals(page.getString(R.string.dine_perm_camera), toast())
        grant(CAMERA)
        choose(page).click(R.id.tv_camera)
        started("Capture")
    }

    @Test
    fun captureDeniedCloses_pictureReachesPage_leavingAnswersNone() {
        // Opened without CAMERA permission, the capture screen requests it. A denial finishes the
        // screen and shows a toast.
        val denied = open(CaptureActivity::class.java)
        deny(denied)
        assertTrue(denied.isFinishing && toast() == "无拍照权限 :(")
        grant(CAMERA)
        val page = page()
        // choose leaves a callback pending, which the capture screen opened next must answer.
        choose(page)
        val capture = Robolectric.buildActivity(CaptureActivity::class.java).setup()
        // The shutter view is found by its content description "capture".
        val views = ArrayList<View>().also { capture.get().window.decorView.findViewsWithText(it, "capture", View.FIND_VIEWS_WITH_CONTENT_DESCRIPTION) }
        views.single().performClick(); idle()
        assertTrue(capture.get().isFinishing)
        // The photo is read back through the URI given to the page; its first byte is 0xFF, as a
        // JPEG's first byte is.
        assertEquals(0xFF, page.contentResolver.openInputStream(answers.single()!!.single())!!.use { it.read() })
        // Destroying the screen after the shot adds no second answer.
        capture.pause().stop().destroy()
        assertEquals(1, answers.size)
        choose(page)
        // A capture screen closed without a shot answers the pending callback with null.
        Robolectric.buildActivity(CaptureActivity::class.java).setup().pause().stop().destroy()
        assertNull(answers[1])
        // the gallery cannot store the photo: said, and the page gets none
        Robolectric.buildContentProvider(FullGallery::class.java).create(MediaStore.AUTHORITY)
        choose(page)
        val failed = Robolectric.buildActivity(CaptureActivity::class.java).setup()
        ArrayList<View>().also { failed.get().window.decorView.findViewsWithText(it, "capture", View.FIND_VIEWS_WITH_CONTENT_DESCRIPTION) }.single().performClick()
        assertTrue(failed.get().isFinishing && toast() == "照片保存失败")
        failed.pause().stop().destroy()
        assertNull(answers[2])
    }

    /** Takes the entry but cannot store its file */
    class FullGallery : ContentProvider() {
        override fun onCreate() = true
        /**
         * Insert succeeds by appending "1" to the given URI.
         */
        override fun insert(uri: Uri, values: ContentValues?): Uri = Uri.withAppendedPath(uri, "1")
        /**
         * Every open throws, with the requested mode as the message.
         */
        override fun openFile(uri: Uri, mode: String): ParcelFileDescriptor = throw FileNotFoundException(mode)
        override fun query(uri: Uri, p: Array<String>?, s: String?, a: Array<String>?, o: String?): Cursor? = null
        override fun getType(uri: Uri): String? = null
        override fun delete(uri: Uri, s: String?, a: Array<String>?) = 0
        override fun update(uri: Uri, v: ContentValues?, s: String?, a: Array<String>?) = 0
    }

    @Test
    fun courseReplayFullScreenKeepsScreenOnLoadsAndClosesFromPage() {
        val replay = open(CourseReplayActivity::class.java, Intent().putExtra("URL", "r"))
        val flags = replay.window.attributes.flags
        // Both flags must be set on the window: full screen and keep screen on.
        assertTrue(flags and FLAG_FULLSCREEN != 0 && flags and FLAG_KEEP_SCREEN_ON != 0)
        val s = shadow(replay.findViewById(R.id.webView)!!)
        assertEquals("r", s.lastLoadedUrl)
        (s.getJavascriptInterface("myObj") as CourseReplayActivity.ReplayInterface).gobackAction()
        assertTrue(replay.isFinishing)
    }
}
