/*
 * Adds calls that pages inside a WebActivity can make: password update, account status, update
 * check and course replay. The WebActivity is held non-null, so most of these calls use it
 * directly and skip the null checks of the shared bridge.
 */
package app.web.jsbridge

import android.webkit.JavascriptInterface
import android.widget.Toast
import app.data.remote.UpdateApkHelper
import com.syrivik.teacher.R
import com.syrivik.teacher.ui.activity.account.AccountStatusActivity
import com.syrivik.teacher.ui.activity.account.ForgetPsdActivity
import com.syrivik.teacher.ui.activity.web.CourseReplayActivity
import com.syrivik.teacher.ui.activity.web.WebActivity
import kotlinx.coroutines.launch
import org.jetbrains.anko.startActivity

class WebInterface(private val webActivity: WebActivity): JsInterface(webActivity) {


    @JavascriptInterface
    fun updatePsd() {
        // The flag opens the password screen in update mode instead of its plain form.
        webActivity.startActivity<ForgetPsdActivity>("IS_UPDATE_PSD" to true)
    }


    @JavascriptInterface
    fun checkAccountStatus() {
        webActivity.startActivity<AccountStatusActivity>()
    }


    @JavascriptInterface
    fun checkUpdate() {
        // The update check runs in a coroutine launched on webActivity rather than on the
        // JavaScript calling thread.
        webActivity.launch {
            UpdateApkHelper.checkUpdate(webActivity)
        }
    }


    @JavascriptInterface
    fun openCourseReplay(url: String) {
        // An empty replay URL shows a short toast instead of opening the replay screen.
        if (url.isNotEmpty()) {
            activity?.startActivity<CourseReplayActivity>("URL" to url)
        } else {
            activity?.apply {
                Toast.makeText(this, getString(R.string.replay_url_empty), Toast.LENGTH_SHORT).show()
            }
        }
    }


}
