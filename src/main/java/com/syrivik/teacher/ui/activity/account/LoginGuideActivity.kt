/*
 * Login guide screen that checks an entered phone number and, once every check passes, asks the
 * account backend whether that number is registered, then opens the login or register screen.
 * Click handlers are bound in setListener, the number is validated in onNextClick, and the answer
 * returns through this class's DataSource callbacks. The number is kept in a companion field
 * shared across instances.
 */
package com.syrivik.teacher.ui.activity.account

import android.annotation.SuppressLint
import com.syrivik.teacher.R
import com.syrivik.teacher.base.ToolbarActivity
import app.datasource.DataSource
import com.syrivik.teacher.model.card.account.RegisterStatusCard
import com.syrivik.teacher.ui.activity.web.WebActivity
import common.util.ScreenUtils
import app.data.remote.AccountHelper
import app.util.rx.PreferenceStore
import app.util.rx.clickOnce
import app.util.rx.setMargins
import kotlinx.android.synthetic.main.activity_login_guide.*
import kotlinx.coroutines.launch
import org.jetbrains.anko.startActivity
import org.jetbrains.anko.toast

class LoginGuideActivity : ToolbarActivity(), DataSource.Callback<RegisterStatusCard> {

    override fun getContentLayoutId(): Int = R.layout.activity_login_guide

    override fun initWidget() {
        super.initWidget()
        // Pushes the toolbar down by the status bar height so it sits below the status bar.
        toolbar.setMargins(0, ScreenUtils.getStatusBarHeight(this), 0, 0)
    }

    @SuppressLint("CheckResult")
    override fun setListener() {
        super.setListener()

        stv_next.clickOnce()
            .subscribe { onNextClick() }

        // The page URL is read from PreferenceStore under the given key.
        tv_service.clickOnce()
            .subscribe { startActivity<WebActivity>("WEB_URL" to PreferenceStore.getString("SERVICE_PROTOCOL")) }

        tv_privacy.clickOnce()
            .subscribe { startActivity<WebActivity>("WEB_URL" to PreferenceStore.getString("PRIVACY_PROTOCOL")) }
    }

    /**
     * Classify the phone whether been registered
     */
    private fun onNextClick() {
        phoneNumber = et_tel.text.toString()
        // Checks run in order and only the first failing one shows a toast; e.g. "1381234" fails
        // the length check before the pattern is tried.
        when {
            phoneNumber.isEmpty() -> {
                toast(getString(R.string.input_tel))
            }
            phoneNumber.length < 11 -> {
                toast(getString(R.string.input_eleven_tel_no))
            }
            // The first three digits must be one of the listed prefixes, then exactly eight
            // digits; e.g. "13812345678" matches as "138" plus "12345678".
            !phoneNumber.matches(("^(13[0-9]|14[579]|15[0-35-9]|16[6]|17[0135678]|" +
                    "18[0-9]|19[89])\\d{8}$").toRegex()) -> {
                toast(getString(R.string.tel_rex_not_match))
            }
            !cb_agreement.isChecked -> {
                toast(getString(R.string.read_and_agree))
            }
            else -> {       // Requests interface data
                launch {
                    // This activity is passed as the callback, so the result arrives in
                    // onDataLoaded or onDataNotAvailable.
                    AccountHelper.getAccountRegisterStatus(phoneNumber, this@LoginGuideActivity)
                }
            }
        }
    }

    override fun onDataLoaded(t: RegisterStatusCard) =
        if (t.isRegistered) startActivity<LoginActivity>()  // Login to jump
        else startActivity<RegisterActivity>()              // Register jump

    override fun onDataNotAvailable(msg: String) {
        // An empty message falls back to the generic failure string.
        val errMsg = if (msg.isNotEmpty()) msg
        else getString(R.string.get_account_register_status_failed)
        toast(errMsg)
    }

    companion object {
        var phoneNumber: String = ""
    }
}
