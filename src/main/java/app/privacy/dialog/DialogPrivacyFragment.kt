/*
 * Shows a privacy-consent dialog over a PrivacyActivity host and passes the user's acceptance back
 * to that activity. onAttach stores the host and shows its masker view, and dismiss hides the
 * masker again. Agreeing goes straight to the activity when no account is logged in; otherwise
 * PrivacyHelper signs the privacy terms and reports back through the DataSource.Callback methods,
 * and only success reaches the activity. Disagreeing shows a toast and leaves the dialog open.
 */
package app.privacy.dialog

import android.annotation.SuppressLint
import android.content.Context
import android.graphics.Color
import android.text.SpannableStringBuilder
import android.text.Spanned
import android.text.TextPaint
import android.text.method.LinkMovementMethod
import android.text.style.ClickableSpan
import android.text.style.ForegroundColorSpan
import android.view.View
import android.widget.TextView
import android.widget.Toast

import com.coorchice.library.SuperTextView
import com.syrivik.teacher.R
import com.syrivik.teacher.model.card.CommonCard
import com.syrivik.teacher.ui.activity.privacy.PrivacyActivity

import app.common.AccountTracker
import app.common.base.BaseDialogFragment
import app.data.remote.PrivacyHelper
import app.datasource.DataSource
import app.util.rx.clickOnce

import kotlinx.coroutines.launch

/**
 * 隐私弹窗
 */
@SuppressLint("CheckResult")
class DialogPrivacyFragment : BaseDialogFragment(), DataSource.Callback<CommonCard> {

    companion object {

        /**
         * 隐私内容
         */
        const val ARG_PRIVACY_CONTENT = "PRIVACY_CONTENT"
    }

    private lateinit var mActivity: PrivacyActivity
    private lateinit var mTvContent: TextView
    private lateinit var mText: TextView
    private lateinit var mTvPrivacy: TextView
    private lateinit var mStvDisagree: SuperTextView
    private lateinit var mStvAgree: SuperTextView

    override fun onCreateView(): Int {

        return R.layout.dialog_privacy_fragment
    }

    override fun initView(view: View) {

        mTvContent = view.findViewById(R.id.tv_content)
        mText = view.findViewById(R.id.text)
        mTvPrivacy = view.findViewById(R.id.tv_privacy)
        mStvDisagree = view.findViewById(R.id.stv_disagree)
        mStvAgree = view.findViewById(R.id.stv_agree)
    }

    override fun initData() {
        super.initData()

        setPrivacyStyle(mTvPrivacy)

        val def = getString(R.string.privacy_content)
        // If there are no arguments or the key is absent, the text falls back to the
        // privacy_content string resource.
        val privacyContent = arguments?.getString(ARG_PRIVACY_CONTENT) ?: def
        mTvContent.text = privacyContent
        // This must come after the text is assigned, because setPrivacyStyle builds its spans from
        // the view's current text.
        setPrivacyStyle(mTvContent)
    }

    override fun setListener() {
        super.setListener()

        mStvAgree.clickOnce().subscribe {

            //隐私认证
            onAgreeClick()
        }

        mStvDisagree.clickOnce().subscribe {

            //不认可隐私
            Toast.makeText(
                requireActivity(),
                "您需要阅读并同意《示例学堂隐私政策》方可使用示例学堂提供的服务！",
                Toast.LENGTH_LONG
            ).show()
        }
    }

    /**
     * 隐私认证
     */
    private fun onAgreeClick() {

        // When logged in, the activity is told only after a successful sign, through onDataLoaded.
        if (AccountTracker.isLoggedIn()) {

            //登录后现签隐私
            signPrivacy()
        } else {

            mActivity.onAgreeClick()
        }
    }

    private fun signPrivacy() {

        // the fragment itself is the coroutine scope
        launch {

            PrivacyHelper.signPrivacy(this@DialogPrivacyFragment)
        }
    }

    override fun onDataLoaded(t: CommonCard) {

        mActivity.onAgreeClick()
    }

    override fun onDataNotAvailable(msg: String) {

        // An empty error message falls back to the sign_privacy_failed resource.
        val showMsg = if (msg.isNotEmpty()) msg else getString(R.string.sign_privacy_failed)

        Toast.makeText(requireActivity(), showMsg, Toast.LENGTH_SHORT).show()
    }

    private fun setPrivacyStyle(tv: TextView) {

        // A ClickableSpan gets taps only with this movement method, so it is set even when no span
        // is added below.
        tv.movementMethod = LinkMovementMethod.getInstance()
        val privacyText = tv.text.toString()
        // Only the text from the first 《 to the last 》 becomes a link; without a 》 after the 《
        // the text stays plain.
        if (privacyText.isEmpty() || privacyText.indexOf("《") < 0 || privacyText.lastIndexOf("》") < privacyText.indexOf("《")) return

        val spanBuilder = SpannableStringBuilder(privacyText)
        // The link covers the first 《 through the last 》, end inclusive. For example, with
        // "请阅读《A》和《B》" the start is 3 and the end is 9 + 1 = 10, so "《A》和《B》" becomes one link.
        spanBuilder.setSpan(
            TextClick(),
            privacyText.indexOf("《"),
            privacyText.lastIndexOf("》") + 1,
            Spanned.SPAN_INCLUSIVE_INCLUSIVE
        )
        spanBuilder.setSpan(
            ForegroundColorSpan(Color.parseColor("#007AFF")),
            privacyText.indexOf("《"),
            privacyText.lastIndexOf("》") + 1,
            Spanned.SPAN_INCLUSIVE_INCLUSIVE
        )
        tv.text = spanBuilder
    }

    inner class TextClick : ClickableSpan() {

        override fun onClick(widget: View) {

            // A tap on the linked title only closes the dialog; the activity is not notified.
            dismiss()
        }

        override fun updateDrawState(ds: TextPaint) {
            // The underline is turned off, and the link's colour comes from the
            // ForegroundColorSpan.
            ds.isUnderlineText = false
        }
    }

    override fun dismiss() {
        super.dismiss()

        // The safe call avoids an error when the host layout has no masker view.
        mActivity.findViewById<View?>(R.id.masker)?.visibility = View.GONE
    }

    override fun onAttach(context: Context) {
        super.onAttach(context)

        // The host must be a PrivacyActivity, or this cast throws. mActivity is set here before
        // the click handlers, callbacks or dismiss use it.
        mActivity = context as PrivacyActivity
        mActivity.findViewById<View?>(R.id.masker)?.visibility = View.VISIBLE
    }
}
