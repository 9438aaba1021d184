/*
 * Lets the user set a new password after confirming their phone with an SMS code, either as a
 * forgotten-password reset or as a password change for the account already signed in. initData
 * reads the mode flag and fills in the phone number. The send-code button checks the number, calls
 * AccountHelper.sendMsg and, on success, enables the code field. The submit button depends on that
 * enabled state, validates every field in a fixed order and passes an UpdatePsdModel to
 * AccountHelper.updatePsd with this activity as the callback. The result arrives in onDataLoaded
 * or onDataNotAvailable, and in change mode a success also signs the user out.
 */
package com.syrivik.teacher.ui.activity.account

import android.annotation.SuppressLint
import android.widget.Toast
import com.gyf.immersionbar.ImmersionBar
import com.syrivik.teacher.R
import app.common.TabLink
import com.syrivik.teacher.base.ToolbarActivity
import app.datasource.DataSource
import app.data.remote.AccountHelper
import app.data.remote.CookieHelper
import com.syrivik.teacher.model.api.account.UpdatePsdModel
import com.syrivik.teacher.model.card.CommonCard
import app.common.AccountTracker
import com.syrivik.teacher.ui.activity.MainActivity
import app.util.rx.clickOnce
import app.util.rx.sendMsg
import kotlinx.android.synthetic.main.activity_forget_psd.*
import kotlinx.coroutines.launch
import org.greenrobot.eventbus.EventBus
import org.jetbrains.anko.startActivity

@SuppressLint("CheckResult")
class ForgetPsdActivity : ToolbarActivity(), DataSource.Callback<CommonCard> {
    /**
     * True when opened to change the password of the signed-in account. It is set in initData and
     * read in onDataLoaded to decide whether to log out.
     */
    private var mIsUpdate = false

    override fun getContentLayoutId(): Int {
        return R.layout.activity_forget_psd
    }

    override fun initWidget() {
        super.initWidget()
        val barSettings = ImmersionBar.with(this)
        barSettings.statusBarDarkFont(false)
        barSettings.statusBarColor(R.color.colorPrimary)
        barSettings.init()
    }

    override fun initData() {
        super.initData()
        //是否是修改密码
        mIsUpdate = intent.getBooleanExtra(EXTRA_IS_UPDATE_PSD, false)
        // Change mode fills in the stored account phone, and reset mode fills in the number kept
        // by LoginGuideActivity.
        et_tel.setText(if (mIsUpdate) AccountTracker.getPhone() else LoginGuideActivity.phoneNumber)
    }

    override fun setListener() {
        super.setListener()
        stv_submit.clickOnce().subscribe {
            onSubmitClick()
        }
        tv_msg.clickOnce().subscribe {
            onSendMsgClick()
        }
    }

    private fun onSendMsgClick() {
        val tel = et_tel.text.toString()
        if (tel.isEmpty()) {
            Toast.makeText(this, getString(R.string.input_tel), Toast.LENGTH_SHORT).show()
        } else {
            // Accepts exactly 11 digits: a listed three-digit prefix followed by 8 digits. For
            // example, "13812345678" is 138 plus 12345678 and matches, while a 10-digit number
            // fails. The same pattern is repeated in onSubmitClick, so both copies must change
            // together.
            val telRex =
                "^(13[0-9]|14[579]|15[0-35-9]|16[6]|17[0135678]|18[0-9]|19[89])\\d{8}$"
            if (Regex(telRex).matches(tel)) {
                //发送验证码
                launch {
                    sendMsgCode(tel)
                }
            } else {
                Toast.makeText(this, getString(R.string.tel_rex_not_match), Toast.LENGTH_SHORT)
                    .show()
            }
        }
    }

    private suspend fun sendMsgCode(tel: String) {
        // This anonymous callback handles only the code request. The password update result goes
        // to the activity's own onDataLoaded and onDataNotAvailable instead.
        AccountHelper.sendMsg(tel, object : DataSource.Callback<CommonCard> {
            override fun onDataLoaded(t: CommonCard) {
                Toast.makeText(
                    this@ForgetPsdActivity,
                    getString(R.string.send_msg_success),
                    Toast.LENGTH_SHORT
                ).show()
                launch {
                    sendMsg(tv_msg)
                }
                // An enabled code field records that a code was sent successfully. onSubmitClick
                // refuses to continue until this has happened.
                et_msg.isEnabled = true
                et_msg.requestFocus()
            }

            // An empty server message falls back to the generic send-failure text.
            override fun onDataNotAvailable(msg: String) {
                Toast.makeText(
                    this@ForgetPsdActivity,
                    if (msg.isNotEmpty()) msg else getString(R.string.send_msg_fail),
                    Toast.LENGTH_SHORT
                ).show()
            }
        })
    }

    private fun onSubmitClick() {
        val tel = et_tel.text.toString()
        val code = et_msg.text.toString()
        val psd = et_psd.text.toString()
        val confirmPsd = et_confirm_psd.text.toString()
        if (tel.isEmpty()) {
            Toast.makeText(this, getString(R.string.input_tel), Toast.LENGTH_SHORT).show()
        } else {
            val telRex =
                "^(13[0-9]|14[579]|15[0-35-9]|16[6]|17[0135678]|18[0-9]|19[89])\\d{8}$"
            if (Regex(telRex).matches(tel)) {
                // Blocks submitting before a code has been requested, because et_msg starts out
                // not enabled only if the layout sets it that way; this check depends on that
                // state.
                if (!et_msg.isEnabled) {
                    Toast.makeText(this, getString(R.string.click_send_msg), Toast.LENGTH_SHORT)
                        .show()
                    return
                }
                // Any code shorter than 4 characters is rejected, and longer codes are passed on
                // unchanged.
                if (code.length < 4 || code.isEmpty()) {
                    Toast.makeText(this, getString(R.string.input_four_code), Toast.LENGTH_SHORT)
                        .show()
                    return
                }
                // Checks run in order and each failure shows one toast and returns, so only the
                // first problem is reported.
                if (psd.isEmpty()) {
                    Toast.makeText(this, getString(R.string.input_password), Toast.LENGTH_SHORT)
                        .show()
                    return
                }
                if (psd.contains(" ")) {
                    Toast.makeText(
                        this,
                        getString(R.string.password_contain_space),
                        Toast.LENGTH_SHORT
                    )
                        .show()
                    return
                }
                // Together with the next check, this keeps the password length between 6 and 16
                // inclusive.
                if (psd.length < 6) {
                    Toast.makeText(
                        this,
                        getString(R.string.password_less_than_six),
                        Toast.LENGTH_SHORT
                    ).show()
                    return
                }
                if (psd.length > 16) {
                    Toast.makeText(
                        this,
                        getString(R.string.password_more_than_sixteen),
                        Toast.LENGTH_SHORT
                    ).show()
                    return
                }

                // The whole password must be made of characters outside U+4E00 to U+9FA5. For
                // example, "abc123" passes, while "abc中" fails and shows the Chinese-character
                // message.
                val chineseRex = "[^\\u4e00-\\u9fa5]+"
                if (!Regex(chineseRex).matches(psd)) {
                    Toast.makeText(
                        this,
                        getString(R.string.password_contain_chinese),
                        Toast.LENGTH_SHORT
                    )
                        .show()
                    return
                }

                // An empty confirmation reuses the same message as an empty password.
                if (confirmPsd.isEmpty()) {
                    Toast.makeText(this, getString(R.string.input_password), Toast.LENGTH_SHORT)
                        .show()
                    return
                }
                if (confirmPsd != psd) {
                    Toast.makeText(this, getString(R.string.password_not_same), Toast.LENGTH_SHORT)
                        .show()
                    return
                }

                val updatePsdModel = UpdatePsdModel(tel, code, psd, confirmPsd)
                updatePsd(updatePsdModel)
            } else {
                Toast.makeText(this, getString(R.string.tel_rex_not_match), Toast.LENGTH_SHORT)
                    .show()
            }
        }
    }

    private fun updatePsd(model: UpdatePsdModel) {
        // If the model reports itself incomplete, the request is not sent and a toast is shown
        // instead.
        if (model.isComplete()) {
            launch {
                AccountHelper.updatePsd(
                    model,
                    this@ForgetPsdActivity
                )
            }
        } else {
            Toast.makeText(
                this,
                getString(R.string.please_complete_update_psd_info),
                Toast.LENGTH_SHORT
            ).show()
        }
    }

    /**
     * Called when the update from updatePsd succeeds.
     */
    override fun onDataLoaded(t: CommonCard) {
        Toast.makeText(this, getString(R.string.update_psd_success), Toast.LENGTH_SHORT)
            .show()
        // In change mode the old session is cleared with a logout and cookie removal, MainActivity
        // is started, and a TabLink for rb_main is posted. In reset mode the activity only
        // finishes.
        if (mIsUpdate) {
            //修改密码成功退出登陆
            AccountTracker.logout(this)
            CookieHelper.clearCookies()
            //跳首页
            startActivity<MainActivity>()
            EventBus.getDefault().post(TabLink(R.id.rb_main, ""))
        }
        finish()
    }

    /**
     * Falls back to the generic update-failure text when the server message is empty.
     */
    override fun onDataNotAvailable(msg: String) {
        Toast.makeText(
            this, if (msg.isNotEmpty()) msg else getString(R.string.update_psd_failed),
            Toast.LENGTH_SHORT
        )
            .show()
    }

    companion object {
        /**
         * Intent extra key for the boolean that initData reads into mIsUpdate. A missing extra
         * means reset mode.
         */
        const val EXTRA_IS_UPDATE_PSD = "IS_UPDATE_PSD"
    }

}
