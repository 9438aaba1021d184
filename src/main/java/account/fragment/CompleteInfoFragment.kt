package account.fragment

import android.annotation.SuppressLint
import android.view.View
import android.widget.CheckBox
import android.widget.ImageView
import android.widget.TextView
import com.coorchice.library.SuperTextView
import com.syrivik.teacher.R
import app.common.base.BaseFragment
import com.syrivik.teacher.ui.activity.web.WebActivity
import app.util.rx.ActivityStack
import app.util.rx.PreferenceStore
import app.util.rx.clickOnce
import io.reactivex.functions.Consumer
import org.jetbrains.anko.support.v4.startActivity
import org.jetbrains.anko.toast

class CompleteInfoFragment : BaseFragment() {
    private lateinit var mIvClose: ImageView
    private lateinit var mStvCompleteInfo: SuperTextView
    private lateinit var mCbAgreement: CheckBox
    private lateinit var mTvService: TextView

    override fun getContentLayoutId(): Int {
        return R.layout.fragment_complete_info
    }

    override fun initWidget(root: View) {
        super.initWidget(root)
        mIvClose = root.findViewById(R.id.iv_close)
        mStvCompleteInfo = root.findViewById(R.id.stv_complete_info)
        mCbAgreement = root.findViewById(R.id.cb_agreement)
        mTvService = root.findViewById(R.id.tv_service)
    }

    @SuppressLint("CheckResult")
    override fun setListener() {
        super.setListener()
        // Close uses a plain listener without throttling, unlike the other two actions; it finishes
        // every open activity.
        mIvClose.setOnClickListener { ActivityStack.finishAll() }
        mStvCompleteInfo.clickOnce().subscribe(Consumer<Any> {
            // The cooperation agreement must be ticked first
            if (!mCbAgreement.isChecked) {
                requireContext().toast("请阅读并同意《教师合作协议》")
                return@Consumer
            }
            // This opens the same form page as the button in CheckInfoFailFragment.
            startActivity<WebActivity>("WEB_URL" to "http://tutoring.example/h5/tch.html#/stepOne")
        })
        mTvService.clickOnce().subscribe(Consumer<Any> {
            // The agreement URL is looked up in PreferenceStore under
            // "COOPERATION_PROTOCOL" each time the link is tapped.
            startActivity<WebActivity>("WEB_URL" to PreferenceStore.getString("COOPERATION_PROTOCOL"))
        })
    }
}
