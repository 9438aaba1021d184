/*
 * Shows a screen with three actions: dialing a fixed phone number, logging out, and opening a
 * fixed web address in WebActivity. initWidget binds the views, and setListener then attaches
 * throttled click handlers to them. Logout runs AccountHelper.logout in a coroutine with this
 * fragment as its DataSource.Callback. Whichever callback arrives, local account state is cleared
 * through AccountTracker and LoginGuideActivity is opened.
 */
package account.fragment

import android.annotation.SuppressLint
import android.content.Intent
import android.net.Uri
import android.view.View
import android.widget.TextView
import com.coorchice.library.SuperTextView
import com.syrivik.teacher.R
import app.common.base.BaseFragment
import app.datasource.DataSource
import app.data.remote.AccountHelper
import com.syrivik.teacher.model.card.CommonCard
import app.common.AccountTracker
import com.syrivik.teacher.ui.activity.account.LoginGuideActivity
import com.syrivik.teacher.ui.activity.web.WebActivity
import app.util.rx.clickOnce
import io.reactivex.functions.Consumer
import kotlinx.coroutines.launch
import org.jetbrains.anko.support.v4.startActivity

class CheckInfoFailFragment : BaseFragment(), DataSource.Callback<CommonCard> {
    /**
     * These lateinit views must be bound in initWidget before setListener reads them, or access
     * throws UninitializedPropertyAccessException.
     */
    private lateinit var mTvTel: TextView
    private lateinit var mTvLogout: TextView
    private lateinit var mStvCompleteInfo: SuperTextView

    override fun getContentLayoutId(): Int {
        return R.layout.fragment_check_info_fail
    }

    override fun initWidget(root: View) {
        super.initWidget(root)
        mTvTel = root.findViewById(R.id.tv_tel)
        mTvLogout = root.findViewById(R.id.tv_logout)
        mStvCompleteInfo = root.findViewById(R.id.stv_complete_info)
    }

    @SuppressLint("CheckResult")
    override fun setListener() {
        super.setListener()
        mTvTel.clickOnce().subscribe(Consumer<Any> { onTelClick() })

        // The fragment itself is the coroutine scope and receives the logout result as callback
        mTvLogout.clickOnce().subscribe(Consumer<Any> {
            launch { AccountHelper.logout(this@CheckInfoFailFragment) }
        })
        mStvCompleteInfo.clickOnce().subscribe(Consumer<Any> {
            startActivity<WebActivity>("WEB_URL" to "http://tutoring.example/h5/tch.html#/stepOne")
        })

    }

    private fun onTelClick() {
        // ACTION_DIAL opens the dialer with the number filled in and does not place the call, so
        // no call permission is needed.
        val intents = Intent(
            Intent.ACTION_DIAL,
            Uri.parse("tel:400-555-0199")
        )
        startActivity(intents)
    }

    /**
     * Success and failure both lead to the same local logout, so the user leaves this screen even
     * when the remote request fails.
     */
    override fun onDataLoaded(t: CommonCard) {
        logout()
    }

    override fun onDataNotAvailable(msg: String) {
        logout()
    }

    /**
     * Opens LoginGuideActivity without finishing the host activity.
     */
    private fun logout() {
        AccountTracker.logout(context)
        startActivity<LoginGuideActivity>()
    }
}
