/*
 * Shows an account review page picked from the launching intent, then asks AccountHelper for the
 * user's info on every resume and reacts through the DataSource callback by swapping the page or
 * moving on to MainActivity. The three page fragments are created lazily and reused, so the first
 * add and later replacements share instances.
 */
package com.syrivik.teacher.ui.activity.account

import android.widget.Toast
import com.syrivik.teacher.R
import com.syrivik.teacher.base.Activity
import androidx.fragment.app.Fragment
import app.datasource.DataSource
import app.data.remote.AccountHelper
import com.syrivik.teacher.model.card.account.UserCard
import com.syrivik.teacher.ui.activity.MainActivity
import account.fragment.CheckInfoFailFragment
import account.fragment.CheckingInfoFragment
import account.fragment.CompleteInfoFragment
import app.util.rx.ActivityStack
import kotlinx.coroutines.launch
import org.jetbrains.anko.startActivity

class AccountStatusActivity : Activity(), DataSource.Callback<UserCard.InfoBean> {
    private var mAccountType: String = ""
    /**
     * Time of the last back press that showed the toast, or 0 before any press.
     */
    private var exitTime: Long = 0

    override fun getContentLayoutId(): Int {
        return R.layout.activity_account_status
    }

    override fun initData() {
        super.initData()
        // A missing extra becomes empty, which the when below treats like STATUS_COMPLETE.
        mAccountType = intent.getStringExtra(EXTRA_ACCOUNT_TYPE) ?: ""
        addFragment()
    }

    private fun addFragment() {
        val fragment: Fragment = when (mAccountType) {
            STATUS_COMPLETE -> mCompleteInfoFragment
            STATUS_CHECKING -> mCheckingInfoFragment
            STATUS_FAILED -> mCheckInfoFailFragment
            else -> mCompleteInfoFragment
        }
        // Uses add because the container starts empty; later changes go through replaceFragment.
        supportFragmentManager.beginTransaction()
            .add(R.id.lay_container, fragment).commit()
    }

    override fun onResume() {
        super.onResume()
        // Runs on each resume, so coming back to this screen checks the review status again.
        launch {
            AccountHelper.getUserInfo(this@AccountStatusActivity)
        }
    }

    override fun onDataLoaded(t: UserCard.InfoBean) {
        // Codes 0, 1 and 4 show the complete or checking page, 2 and 6 the failure page, 3 and 5
        // open MainActivity in place of this screen; any other value leaves the current page
        // unchanged.
        when (t.examineStatus) {
            "0" -> replaceFragment(mCompleteInfoFragment)
            "1" -> replaceFragment(mCheckingInfoFragment)
            "2" -> {
                replaceFragment(mCheckInfoFailFragment)
            }
            "3" -> {
                // The activity finishes after starting MainActivity, so going back from
                // MainActivity does not return here.
                startActivity<MainActivity>()
                finish()
            }
            "4" -> replaceFragment(mCheckingInfoFragment)
            "5" -> {
                startActivity<MainActivity>()
                finish()
            }
            "6" -> {
                replaceFragment(mCheckInfoFailFragment)
            }
        }
    }

    /**
     * Failures are ignored and the page already shown stays.
     */
    override fun onDataNotAvailable(msg: String) {
    }

    private fun replaceFragment(fragment: Fragment) {
        // The answer can arrive after the screen has stopped; the next resume asks again
        supportFragmentManager.beginTransaction().replace(R.id.lay_container, fragment).commitAllowingStateLoss()
    }

    override fun onBackPressed() {
        exit()
    }

    // A second back press within 1.5 s closes all activities.
    private fun exit() {
        // Example: a press at 10000 ms shows the toast and stores the time; a press at 11200
        // finishes everything, while one at 11600 shows the toast again. Since exitTime starts at
        // 0, the first press always shows the toast.
        if (System.currentTimeMillis() - exitTime > 1500) {
            Toast.makeText(this, "连按两次退出程序", Toast.LENGTH_SHORT).show()
            exitTime = System.currentTimeMillis()
        } else {
            ActivityStack.finishAll()
        }
    }

    /**
     * Each fragment is built on first use only, and switching back to a page reuses the same
     * instance.
     */
    private val mCheckInfoFailFragment: CheckInfoFailFragment by lazy { CheckInfoFailFragment() }
    private val mCheckingInfoFragment: CheckingInfoFragment by lazy { CheckingInfoFragment() }
    private val mCompleteInfoFragment: CompleteInfoFragment by lazy { CompleteInfoFragment() }

    companion object {
        const val EXTRA_ACCOUNT_TYPE = "ACCOUNT_TYPE"
        const val STATUS_COMPLETE = "TYPE_COMPLETE"
        const val STATUS_CHECKING = "TYPE_CHECKING"
        const val STATUS_FAILED = "TYPE_FAILED"
    }
}
