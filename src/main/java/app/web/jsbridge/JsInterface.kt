/*
 * Exposes navigation calls to JavaScript in a WebView, and each call starts or finishes activities
 * from the stored activity. Every activity call uses a safe call, so a null activity skips those
 * steps. goLogout still calls AccountTracker.logout and posts its event when the activity is null.
 * Tab changes and refresh requests reach other screens as EventBus events. Popping several pages
 * goes through the shared ActivityStack on the UI thread.
 */
package app.web.jsbridge

import android.app.Activity
import android.webkit.JavascriptInterface
import app.common.AccountTracker
import app.common.EmptyMarker
import app.common.TabLink
import app.util.rx.ActivityStack
import com.syrivik.teacher.R
import com.syrivik.teacher.ui.activity.MainActivity
import com.syrivik.teacher.ui.activity.account.LoginGuideActivity
import com.syrivik.teacher.ui.activity.web.WebActivity
import org.greenrobot.eventbus.EventBus
import org.jetbrains.anko.startActivity

open class JsInterface(val activity: Activity?) {

    @JavascriptInterface
    fun openUrl(url: String, needLogin: Boolean, closeCur: Boolean) {
        // The login gate comes before the URL: a signed-out user with needLogin set goes to the
        // login guide, and the page is not opened.
        if (needLogin && !AccountTracker.isLoggedIn()) {
            activity?.startActivity<LoginGuideActivity>()
            return
        }
        if (url.isNotEmpty()) {
            activity?.startActivity<WebActivity>("WEB_URL" to url)
            // closeCur only applies when a page was opened, so an empty url leaves the current
            // screen alone.
            if (closeCur) {
                activity?.finish()
            }
        }
    }


    @JavascriptInterface
    fun innerPages(url: String, needLogin: Boolean) {
        if (needLogin && !AccountTracker.isLoggedIn()) {
            activity?.startActivity<LoginGuideActivity>()
            return
        }
        if (url.isNotEmpty()) {
            // Relative paths are resolved against the site host
            val newUrl = if (!url.startsWith("http")) { "http://app.example$url" } else { url }
            activity?.startActivity<WebActivity>("WEB_URL" to newUrl)
        }
    }


    @JavascriptInterface
    fun goBack(pages: Int, needRefresh: Boolean) {
        // -1 returns to the main screen and values above 1 pop that many activities; 0, 1 and
        // other negatives just finish this one.
        if (pages == -1) {
            activity?.startActivity<MainActivity>()
        } else if (pages > 1){
            // The page calls on a background thread; the activity list belongs to the main thread
            activity?.runOnUiThread { popPages(pages, needRefresh) }
        } else {
            activity?.finish()
        }
    }

    /**
     * Pops only if more activities than pages are stacked, so at least one stays. For example,
     * with 3 open and pages 2, one remains; with 2 open and pages 2, MainActivity is started
     * instead.
     */
    private fun popPages(pages: Int, needRefresh: Boolean) {
        val count = ActivityStack.activityCount
        if (count > pages) {
            for (i in 0 until pages) {
                ActivityStack.finishActivity(ActivityStack.activityCount - 1)
            }
            if (needRefresh) {
                // The refresh event is posted only after popping, and only when needRefresh is
                // set.
                EventBus.getDefault().post(EmptyMarker())
            }
        } else {
            activity?.startActivity<MainActivity>()
        }
    }


    @JavascriptInterface
    fun switchTab(tabPage: String, newPage: String) {
        // Unknown tab names map to null, so newPage is opened as a plain web page instead of a tab
        // target.
        val tab = when (tabPage) {
            "home" -> R.id.rb_main
            "myCourse" -> R.id.rb_course
            "message" -> R.id.rb_message
            "user" -> R.id.rb_mine
            else -> null
        }
        if (tab == null && newPage.isNotEmpty()) {
            activity?.startActivity<WebActivity>("WEB_URL" to newPage)
        } else if (tab != null) {
            // The TabLink event below is posted whether or not MainActivity had to be started
            // first.
            if (ActivityStack.topActivity !is MainActivity) {
                activity?.startActivity<MainActivity>()
            }
            EventBus.getDefault().post(TabLink(tab, newPage))
        }
    }


    @JavascriptInterface
    fun goLogin() {
        activity?.startActivity<LoginGuideActivity>()
    }


    @JavascriptInterface
    fun goLogout() {
        AccountTracker.logout(activity)
        // After logout, the user returns to the main screen and the home tab is selected with an
        // empty page.
        activity?.startActivity<MainActivity>()
        EventBus.getDefault().post(TabLink(R.id.rb_main, ""))
    }


    @JavascriptInterface
    fun goBack() {
        activity?.finish()
    }

}
