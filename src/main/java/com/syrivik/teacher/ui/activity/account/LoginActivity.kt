/*
 * Login screen for the phone number held in LoginGuideActivity.phoneNumber: it shows that number,
 * checks the typed password locally, then calls AccountHelper.login with this activity as the
 * DataSource.Callback. The result comes back through onDataLoaded, which routes by the account's
 * examine status, or through onDataNotAvailable, which shows the error. The number is read from
 * LoginGuideActivity both for the label and for the request, so it must be set before this screen
 * opens.
 */
package com.syrivik.teacher.ui.activity.account

import android.annotation.SuppressLint
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.widget.AppCompatEditText
import androidx.appcompat.widget.Toolbar
import com.coorchice.library.SuperTextView
import com.syrivik.teacher.R
import com.syrivik.teacher.base.ToolbarActivity
import app.datasource.DataSource
import com.syrivik.teacher.model.api.account.LoginModel
import com.syrivik.teacher.model.card.account.UserCard
import com.syrivik.teacher.ui.activity.MainActivity
import app.common.AccountTracker
import app.data.remote.AccountHelper
import app.util.rx.clickOnce
import app.util.rx.setMargins
import common.util.ScreenUtils
import kotlinx.coroutines.launch
import org.jetbrains.anko.startActivity

@SuppressLint("SetTextI18n", "CheckResult")
class LoginActivity : ToolbarActivity(), DataSource.Callback<UserCard> {
    override fun getContentLayoutId(): Int {
        return R.layout.actvity_login
    }

    override fun initWidget() {
        super.initWidget()
        // push the toolbar below the status bar
        findViewById<Toolbar>(R.id.toolbar).setMargins(0, ScreenUtils.getStatusBarHeight(this), 0, 0)
        // The label is filled once during widget setup, so a later change to phoneNumber is not
        // shown here.
        findViewById<TextView>(R.id.tv_tel).text =
            "当前登录手机号 ${LoginGuideActivity.phoneNumber}"
    }

    override fun setListener() {
        super.setListener()
        mToolbar.setNavigationOnClickListener { finish() }
        // Both click handlers go through clickOnce(), so taps reach onLoginClick via its subscription
        // rather than a plain listener.
        findViewById<SuperTextView>(R.id.stv_login).clickOnce().subscribe {
            onLoginClick()
        }
        findViewById<TextView>(R.id.tv_forget_psd).clickOnce().subscribe {
            startActivity<ForgetPsdActivity>()
        }
    }


    /**
     * Checks run top to bottom and only the first failing one shows its toast; for example "ab cd"
     * is rejected for the space before the length check runs. Only a password passing all four
     * checks starts login.
     */
    private fun onLoginClick() {
        val etPassword = findViewById<AppCompatEditText>(R.id.et_psd).text.toString()
        when {
            etPassword.isEmpty() -> {
                //密码不能为空
                val msg: String = getString(R.string.input_password)
                Toast.makeText(
                    this,
                    msg, Toast.LENGTH_SHORT
                ).show()
            }
            etPassword.contains(" ") -> {
                //密码不能包含空格
                val msg: String = getString(R.string.password_contain_space)
                Toast.makeText(
                    this,
                    msg, Toast.LENGTH_SHORT
                ).show()
            }
            etPassword.length < 6 -> {
                //密码长度少于6位
                val msg: String = getString(R.string.password_less_than_six)
                Toast.makeText(
                    this,
                    msg, Toast.LENGTH_SHORT
                ).show()
            }
            // Any character in U+4E00–U+9FA5 rejects the password, as on the reset screen.
            !etPassword.matches(Regex("[^\\u4e00-\\u9fa5]+")) -> {
                //密码包含中文
                val msg: String = getString(R.string.password_contain_chinese)
                Toast.makeText(
                    this,
                    msg, Toast.LENGTH_SHORT
                ).show()
            }
            else -> {
                // login() reads the password field again rather than reusing etPassword, so the
                // request sends whatever the field holds when the coroutine runs.
                launch {
                    login()
                }
            }
        }
    }

    /**
     * 真正的登录逻辑
     */
    private suspend fun login() {
        val mobile: String = LoginGuideActivity.phoneNumber
        val password: String = findViewById<AppCompatEditText>(R.id.et_psd).text.toString()


        val model = LoginModel(mobile, password)
        // When isComplete() returns false, nothing is sent and neither callback fires, so the user
        // sees no message.
        if (model.isComplete()) {
            AccountHelper.login(model, this)
        }
    }

    /**
     * Status codes are compared as strings; a value outside the listed codes matches no branch,
     * and the user stays on this screen with no feedback. No branch finishes this activity.
     */
    override fun onDataLoaded(t: UserCard) {
        when (t.info.examineStatus) {
            "0" -> startActivity<AccountStatusActivity>(
                "ACCOUNT_TYPE" to "TYPE_COMPLETE"
            )
            "1", "4" -> startActivity<AccountStatusActivity>(
                "ACCOUNT_TYPE" to "TYPE_CHECKING"
            )
            "2", "6" -> startActivity<AccountStatusActivity>(
                "ACCOUNT_TYPE" to "TYPE_FAILED"
            )
            "3", "5" -> startActivity<MainActivity>()

        }
    }

    override fun onDataNotAvailable(msg: String) {
        // An empty server message falls back to the generic login_failed string.
        val str = if (msg.isNotEmpty()) msg else getString(R.string.login_failed)
        Toast.makeText(this, str, Toast.LENGTH_SHORT).show()
        // Only this exact message text also opens the status screen in its checking mode, after
        // the toast.
        if (msg == "资料审核中") {
            AccountTracker.track("1")
            startActivity<AccountStatusActivity>("ACCOUNT_TYPE" to "TYPE_CHECKING")
        }
    }


}
