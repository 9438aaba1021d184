/*
 * Runs the registration screen for the phone number held in LoginGuideActivity.phoneNumber. The
 * send-code click asks AccountHelper for an SMS code, and on success enables et_msg. The register
 * click checks locally that et_msg is enabled and that the code and password pass validation,
 * builds a RegisterModel and calls AccountHelper.register with this activity as the callback. The
 * result comes back through onDataLoaded or onDataNotAvailable, so a code must be sent before
 * registration can start.
 */
package com.syrivik.teacher.ui.activity.account

import android.annotation.SuppressLint
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.widget.Toolbar
import com.syrivik.teacher.R
import com.syrivik.teacher.base.ToolbarActivity
import app.datasource.DataSource
import com.syrivik.teacher.model.api.account.RegisterModel
import com.syrivik.teacher.model.card.CommonCard
import com.syrivik.teacher.model.card.account.UserCard
import com.syrivik.teacher.ui.activity.web.WebActivity
import common.util.ScreenUtils
import app.common.AccountTracker
import app.data.remote.AccountHelper
import app.util.rx.PreferenceStore
import app.util.rx.clickOnce
import app.util.rx.sendMsg
import app.util.rx.setMargins
import kotlinx.android.synthetic.main.activity_register.*
import kotlinx.coroutines.launch
import org.jetbrains.anko.startActivity

@SuppressLint("CheckResult", "SetTextI18n")
class RegisterActivity : ToolbarActivity(), DataSource.Callback<UserCard> {

    override fun getContentLayoutId() = R.layout.activity_register

    override fun initWidget() {
        super.initWidget()
        val toolbar = findViewById<Toolbar>(R.id.toolbar)
        toolbar.setMargins(0, ScreenUtils.getStatusBarHeight(this), 0, 0)

        val tv_tel = findViewById<TextView>(R.id.tv_tel)
        // The number is read once at widget setup, so it reflects whatever LoginGuideActivity held
        // when this screen opened.
        tv_tel.text = "当前登录手机号 ${LoginGuideActivity.phoneNumber}"
    }

    override fun setListener() {
        super.setListener()
        stv_register.clickOnce().subscribe { onRegisterClick() }
        tv_msg.clickOnce().subscribe { onSendMsgClick() }
        tv_service.clickOnce().subscribe {
            // The URL comes from the preference key, so the page opened depends on what was stored
            // there earlier.
            startActivity<WebActivity>("WEB_URL" to PreferenceStore.getString("SERVICE_PROTOCOL"))
        }
        tv_privacy.clickOnce().subscribe {
            startActivity<WebActivity>("WEB_URL" to PreferenceStore.getString("PRIVACY_PROTOCOL"))
        }
    }

    /**
     * 发送验证码
     */
    private fun onSendMsgClick() {
        if (LoginGuideActivity.phoneNumber.isEmpty()) {
            Toast.makeText(this, getString(R.string.tel_not_empty), Toast.LENGTH_SHORT).show()
            return
        } else {
            // The activity itself is the coroutine scope for this request and for the result
            // callbacks below.
            launch {
                sendMsgCode(LoginGuideActivity.phoneNumber)
            }
        }
    }

    /**
     * 发送验证码
     */
    private suspend fun sendMsgCode(tel: String) {
        AccountHelper.sendMsg(tel, object : DataSource.Callback<CommonCard> {
            override fun onDataLoaded(t: CommonCard) {
                Toast.makeText(this@RegisterActivity, getString(R.string.send_msg_success), Toast.LENGTH_SHORT).show()
                launch {
                    sendMsg(tv_msg)
                }

                // Enabling the code field is what onRegisterClick later takes as proof that a code
                // was sent.
                et_msg.isEnabled = true
                //获得焦点
                et_msg.requestFocus()
            }

            override fun onDataNotAvailable(msg: String) {
                // An empty server message falls back to the generic failure text.
                val message = if (msg.isEmpty()) getString(R.string.send_msg_fail) else msg
                Toast.makeText(this@RegisterActivity, message, Toast.LENGTH_SHORT).show()
            }
        })
    }

    /**
     * 注册
     */
    private fun onRegisterClick() {
        //验证码
        val code = et_msg.text.toString()
        //密码
        val psd = et_psd.text.toString()

        // A disabled code field means no code has been sent yet, so validation is skipped and the
        // user is asked to send one.
        if (et_msg.isEnabled) {
            // Only a minimum length is enforced: "123" is rejected, while "1234" and "123456"
            // pass.
            if (code.isEmpty() || code.length < 4) {
                Toast.makeText(this, getString(R.string.input_four_code), Toast.LENGTH_SHORT).show()
                return
            }

            if (psd.isEmpty()) {
                Toast.makeText(this, getString(R.string.input_password), Toast.LENGTH_SHORT).show()
                return
            }
            // Checks run in order, so "ab cd" reports the space before its short length.
            if (psd.contains(" ")) {
                Toast.makeText(this, getString(R.string.password_contain_space), Toast.LENGTH_SHORT).show()
                return
            }

            if (psd.length < 6) {
                Toast.makeText(this, getString(R.string.password_less_than_six), Toast.LENGTH_SHORT).show()
                return
            }
            if (psd.length > 16) {
                Toast.makeText(this, getString(R.string.password_more_than_sixteen), Toast.LENGTH_SHORT).show()
                return
            }

            // matches requires the whole password to lie outside the CJK range U+4E00–U+9FA5:
            // "abc123" passes, "abc中123" fails.
            val pattern = Regex("[^\\u4e00-\\u9fa5]+")
            if (!pattern.matches(psd)) {
                Toast.makeText(this, getString(R.string.password_contain_chinese), Toast.LENGTH_SHORT).show()
                return
            }

            val registerModel = RegisterModel(
                LoginGuideActivity.phoneNumber,
                psd,
                code
            )
            if (registerModel.isComplete()) {
                checkRegisterInfo(registerModel)
            } else {
                Toast.makeText(this, getString(R.string.please_complete_register_info), Toast.LENGTH_SHORT).show()
            }
        } else {
            Toast.makeText(this, getString(R.string.click_send_msg), Toast.LENGTH_SHORT).show()
        }
    }

    private fun checkRegisterInfo(registerModel: RegisterModel) {
        launch {
            // Passing the activity as the callback routes the result to onDataLoaded or
            // onDataNotAvailable below.
            AccountHelper.register(registerModel, this@RegisterActivity)
        }
    }

    override fun onDataLoaded(t: UserCard) {
        val message = getString(R.string.register_success)
        Toast.makeText(this, message, Toast.LENGTH_SHORT).show()
        // Opens the status screen in its complete state without finishing this activity.
        startActivity<AccountStatusActivity>("ACCOUNT_TYPE" to "TYPE_COMPLETE")
        //埋点
        AccountTracker.track("0")
    }

    override fun onDataNotAvailable(msg: String) {
        // An empty message falls back to the generic registration-failed text.
        val message = if (msg.isEmpty()) getString(R.string.register_failed) else msg
        Toast.makeText(this, message, Toast.LENGTH_SHORT).show()
    }
}
