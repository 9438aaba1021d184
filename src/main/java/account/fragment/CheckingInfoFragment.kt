/*
 * Shows a screen with two actions: logging out and dialing a fixed phone number. initWidget binds
 * the views, and setListener then uses them for the click handlers. Logout runs
 * AccountHelper.logout in a coroutine with this fragment as its DataSource.Callback. On either
 * outcome, local account state is cleared through AccountTracker and LoginGuideActivity is opened.
 */
package account.fragment

import android.annotation.SuppressLint
import android.content.Intent
import android.net.Uri
import android.view.View
import android.widget.TextView
import com.syrivik.teacher.R
import app.common.base.BaseFragment
import app.datasource.DataSource
import app.data.remote.AccountHelper
import com.syrivik.teacher.model.card.CommonCard
import app.common.AccountTracker
import com.syrivik.teacher.ui.activity.account.LoginGuideActivity
import app.util.rx.clickOnce
import io.reactivex.functions.Consumer
import kotlinx.coroutines.launch
import org.jetbrains.anko.support.v4.startActivity

class CheckingInfoFragment : BaseFragment(), DataSource.Callback<CommonCard> {

    private lateinit var mTvLogout: TextView
    private lateinit var mTvTel: TextView

    override fun getContentLayoutId(): Int {
        return R.layout.fragment_checking_info
    }

    override fun initWidget(root: View) {
        super.initWidget(root)
        mTvLogout = root.findViewById(R.id.tv_logout)
        mTvTel = root.findViewById(R.id.tv_tel)
    }

    @SuppressLint("CheckResult")
    override fun setListener() {
        super.setListener()
        // The fragment itself is the coroutine scope and receives the logout result as callback
        mTvLogout.clickOnce().subscribe(Consumer<Any> {
            launch { AccountHelper.logout(this@CheckingInfoFragment) }
        })
        mTvTel.clickOnce().subscribe(Consumer<Any> { onTelClick() })
    }

    /**
     * The dialer opens with the number filled in, and the user must still confirm the call.
     */
    private fun onTelClick() {
        val intents = Intent(
            Intent.ACTION_DIAL,
            Uri.parse("tel:400-555-0199")
        )
        startActivity(intents)
    }

    override fun onDataLoaded(t: CommonCard) {
        logout()
    }

    /**
     * The failure message is ignored, and local logout proceeds exactly as on success.
     */
    override fun onDataNotAvailable(msg: String) {
        logout()
    }

    /**
     * The host activity is not finished here.
     */
    private fun logout() {
        AccountTracker.logout(context)
        startActivity<LoginGuideActivity>()
    }


}
