/*
 * Hosts the main screen: four bottom radio buttons drive NavHelper, which swaps fragments in
 * lay_container. A login overlay covers the home tab while the user is logged out. initWidget
 * registers the tabs and selects home. setListener ties the radio group to NavHelper, sends every
 * overlay entry to the login guide, and guards the non-home tabs so logged-out users are diverted
 * there too. EventBus is registered in initWindows and unregistered in onDestroy, so TabLink
 * events can switch tabs and open a web page, while onResume refreshes the overlay and routes by
 * audit status.
 */
package com.syrivik.teacher.ui.activity

import android.Manifest.permission.CAMERA
import android.Manifest.permission.READ_EXTERNAL_STORAGE
import android.Manifest.permission.WRITE_EXTERNAL_STORAGE
import android.annotation.SuppressLint
import android.content.Intent
import android.graphics.Typeface
import android.net.Uri
import android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS
import android.text.Spannable
import android.text.SpannableStringBuilder
import android.text.style.AbsoluteSizeSpan
import android.text.style.ForegroundColorSpan
import android.text.style.StyleSpan
import android.view.MotionEvent
import android.view.View
import android.widget.RadioButton
import android.widget.RadioGroup
import android.widget.TextView
import android.widget.Toast
import app.common.NavHelper
import app.common.TabLink
import app.common.AccountTracker
import app.data.remote.UpdateApkHelper
import app.ui.fragment.main.CourseFragment
import app.ui.fragment.main.HomeFragment
import app.ui.fragment.main.MessageFragment
import app.ui.fragment.main.PersonalFragment
import app.util.rx.ActivityStack
import app.util.rx.clickOnce
import com.coorchice.library.SuperTextView
import com.tbruyelle.rxpermissions2.RxPermissions
import com.syrivik.teacher.R
import com.syrivik.teacher.base.Activity
import com.syrivik.teacher.ui.activity.account.AccountStatusActivity
import com.syrivik.teacher.ui.activity.account.LoginGuideActivity
import com.syrivik.teacher.ui.activity.web.WebActivity
import io.reactivex.functions.Consumer
import kotlinx.coroutines.launch
import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode
import org.jetbrains.anko.alert
import org.jetbrains.anko.sp
import org.jetbrains.anko.startActivity

/**
 * 主界面
 */
@SuppressLint("CheckResult")
class MainActivity : Activity(), NavHelper.OnTabChangedListener<Int> {

    /**
     * Time of the last back press that showed the exit toast; starting at 0 means the first press
     * always shows the toast, since the current time minus 0 exceeds 1500.
     */
    private var exitTime: Long = 0
    /**
     * Created lazily, on first use in applyPermission.
     */
    private val mRxPermissions by lazy { RxPermissions(this) }
    /**
     * This activity is passed as the tab-change listener, which is how onTabChanged receives tab
     * switches.
     */
    private val mNavHelper by lazy {
        NavHelper<Int>(this, R.id.lay_container, supportFragmentManager, this)
    }

    override fun getContentLayoutId(): Int {
        return R.layout.activity_main
    }


    override fun initWindows() {
        super.initWindows()
        EventBus.getDefault().register(this)
    }

    override fun initWidget() {
        super.initWidget()
        initTextStyle()
        setRbTag()
        applyPermission()
        // Tabs are keyed by radio button ids, the same values RadioGroup reports as checkedId, so
        // onTabSelectChanged can hand checkedId straight to performClickMenu.
        mNavHelper.add(R.id.rb_main, NavHelper.Tab(HomeFragment::class.java, R.string.home))
            .add(R.id.rb_course, NavHelper.Tab(CourseFragment::class.java, R.string.course))
            .add(R.id.rb_message, NavHelper.Tab(MessageFragment::class.java, R.string.message))
            .add(R.id.rb_mine, NavHelper.Tab(PersonalFragment::class.java, R.string.mine))
        // performClickMenu is also called directly, so the home fragment is selected even if the
        // group's change listener is not attached yet.
        val rb_main =  findViewById<RadioButton>(R.id.rb_main)
        rb_main.isChecked = true
        mNavHelper.performClickMenu(R.id.rb_main)
    }

    private fun setRbTag() {
        // Tags are tab positions read by tabClickListener; position 0 marks home, the only tab
        // reachable without logging in.
        findViewById<RadioButton>(R.id.rb_main).tag = 0
        findViewById<RadioButton>(R.id.rb_course).tag = 1
        findViewById<RadioButton>(R.id.rb_message).tag = 2
        findViewById<RadioButton>(R.id.rb_mine).tag = 3
    }


    override fun initData() {
        super.initData()
        // The update check runs inside launch, so it does not block initData.
        launch { UpdateApkHelper.checkUpdate(this@MainActivity) }
    }

    /**
     * 初始化文本样式
     */
    private fun initTextStyle() {
        val tv_one_to_one = findViewById<SuperTextView>(R.id.tv_one_to_one)
        // Characters from index 6 to the end get the secondary style; each text must be at least
        // six characters long, because setSpan rejects a start beyond the length.
        setStyle(tv_one_to_one, 6)
        val tv_answer = findViewById<SuperTextView>(R.id.tv_answer)
        setStyle(tv_answer, 6)
        val tv_subject = findViewById<SuperTextView>(R.id.tv_subject)
        setStyle(tv_subject, 6)
    }

    @SuppressLint("CheckResult")
    override fun setListener() {
        super.setListener()
        val rg_tab = findViewById<RadioGroup>(R.id.rg_tab)
        // Every check change forwards the checked radio button id to NavHelper.
        rg_tab.setOnCheckedChangeListener(object : RadioGroup.OnCheckedChangeListener {
            override fun onCheckedChanged(group: RadioGroup?, checkedId: Int) {
                onTabSelectChanged(checkedId)
            }
        })
        val top = findViewById<View>(R.id.top)
        // Every entry on the logged-out overlay, and the overlay itself, opens the login guide.
        top.clickOnce().subscribe(object : Consumer<Any> {
            override fun accept(it: Any?) {
                startActivity<LoginGuideActivity>()
            }
        })
        val tv_login = findViewById<SuperTextView>(R.id.tv_login)
        tv_login.clickOnce().subscribe(object : Consumer<Any> {
            override fun accept(it: Any?) {
                startActivity<LoginGuideActivity>()
            }
        })
        val tv_one_to_one = findViewById<SuperTextView>(R.id.tv_one_to_one)
        tv_one_to_one.clickOnce().subscribe(object : Consumer<Any> {
            override fun accept(it: Any?) {
                startActivity<LoginGuideActivity>()
            }
        })
        val tv_answer = findViewById<SuperTextView>(R.id.tv_answer)
        tv_answer.clickOnce().subscribe(object : Consumer<Any> {
            override fun accept(it: Any?) {
                startActivity<LoginGuideActivity>()
            }
        })
        val tv_subject = findViewById<SuperTextView>(R.id.tv_subject)
        tv_subject.clickOnce().subscribe(object : Consumer<Any> {
            override fun accept(it: Any?) {
                startActivity<LoginGuideActivity>()
            }
        })
        // rb_main gets no touch guard, so the home tab stays usable while logged out.
        findViewById<RadioButton>(R.id.rb_course).setOnTouchListener(tabClickListener)
        findViewById<RadioButton>(R.id.rb_message).setOnTouchListener(tabClickListener)
        findViewById<RadioButton>(R.id.rb_mine).setOnTouchListener(tabClickListener)
    }


    private fun onTabSelectChanged(checkedId: Int) {
        mNavHelper.performClickMenu(checkedId)
    }

    /**
     * Returning true on ACTION_DOWN consumes the press, so the radio button is never checked and
     * the login guide opens instead. Example: logged out, tapping rb_message (tag 2) opens
     * LoginGuideActivity and the current tab stays checked. When logged in, or on tag 0, it
     * returns false and the tab switches normally.
     */
    private val tabClickListener = View.OnTouchListener { v, event ->
        val pos: Int = v.tag as Int
        when (event.action) {
            MotionEvent.ACTION_DOWN -> if (!AccountTracker.isLoggedIn() && pos != 0) {
                // 未登录
                startActivity<LoginGuideActivity>()
                return@OnTouchListener true
            }
        }
        return@OnTouchListener false
    }

    override fun onTabChanged(newTab: NavHelper.Tab<Int>?, oldTab: NavHelper.Tab<Int>?) {
        // The overlay depends on which tab is checked, so it is recomputed after every switch.
        setViewVisibility()
    }

    override fun onResume() {
        super.onResume()
        // Recomputed on resume because the login state can change while another screen, such as
        // the login guide, is in front.
        setViewVisibility()
        checkStatus()
    }

    private fun setViewVisibility() {
        // Example: logged out with home checked gives VISIBLE; logged out on another tab, or
        // logged in on any tab, gives GONE.
        findViewById<View>(R.id.not_login_view).visibility = if (!AccountTracker.isLoggedIn() &&
                findViewById<RadioButton>(R.id.rb_main).isChecked) View.VISIBLE else View.GONE
    }

    private fun checkStatus() {
        // Each listed status code maps to an ACCOUNT_TYPE extra, and any other value opens
        // nothing. Because this runs on every onResume, a matching status reopens
        // AccountStatusActivity each time this screen returns.
        when (AccountTracker.auditStatus()) {
            "0" -> {
                startActivity<AccountStatusActivity>(Pair("ACCOUNT_TYPE", "TYPE_COMPLETE"))
            }
            "2", "6" -> {
                startActivity<AccountStatusActivity>(Pair("ACCOUNT_TYPE", "TYPE_FAILED"))
            }
            "1", "4" -> {
                startActivity<AccountStatusActivity>(Pair("ACCOUNT_TYPE", "TYPE_CHECKING"))
            }
        }
    }

    /**
     * 设置样式
     */
    private fun setStyle(view: TextView, startPos: Int) {
        // Spans cover startPos to the end, so the leading text keeps the view's own styling.
        val str = view.text.toString()
        val stringBuilder = SpannableStringBuilder(str)
        val textColor = ForegroundColorSpan(view.resources.getColor(R.color.textDark))
        stringBuilder.setSpan(textColor, startPos, str.length, Spannable.SPAN_INCLUSIVE_INCLUSIVE)
        // The one-argument AbsoluteSizeSpan takes pixels, so 13 sp is converted to pixels first.
        val textSize = AbsoluteSizeSpan(
            view.sp(
                13
            )
        )
        stringBuilder.setSpan(textSize, startPos, str.length, Spannable.SPAN_INCLUSIVE_INCLUSIVE)
        val textStyle = StyleSpan(Typeface.NORMAL)
        stringBuilder.setSpan(textStyle, startPos, str.length, Spannable.SPAN_INCLUSIVE_INCLUSIVE)
        view.setText(stringBuilder)
    }

    /**
     * 跳转 tab
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onEvent(event: TabLink) {
        // RadioGroup.check takes a view id, so tabIndex is used as a radio button id; the change
        // listener then forwards it to NavHelper. This call is programmatic, so it does not pass
        // through the touch guard.
        launch {
            findViewById<RadioGroup>(R.id.rg_tab).check(event.tabIndex)
            // An empty url only switches the tab.
            if (event.url.isNotEmpty()) {
                startActivity<WebActivity>(Pair("WEB_URL", event.url))
            }
        }
    }

    private fun applyPermission() {
        val permission: Array<String> = arrayOf(
                WRITE_EXTERNAL_STORAGE, READ_EXTERNAL_STORAGE, CAMERA)
        // request emits once, after every permission is answered, so the storage dialog or camera
        // toast shows once. Storage denial takes priority; the camera toast appears only when
        // storage is granted.
        mRxPermissions.request(*permission).subscribe(object : Consumer<Boolean> {
            override fun accept(it: Boolean?) {
                if (!mRxPermissions.isGranted(WRITE_EXTERNAL_STORAGE)) {
                    onDineWritePermission()
                } else if (!mRxPermissions.isGranted(CAMERA)) {
                    Toast.makeText(this@MainActivity, R.string.dine_perm_camera, Toast.LENGTH_LONG).show()
                }
            }
        })
    }

    /**
     * The positive button sends the user to this app's system settings page, where the storage
     * permission can be granted by hand.
     */
    private fun onDineWritePermission() {
        alert("上课需要开启存储权限，请在手机【设置】中开启存储权限，否则会影响正常使用哦",
                "提示?").apply {
            negativeButton("我知道了") {}
            positiveButton("设置") { startActivity(systemSettingIntent()) }
        }.show()
    }

    private fun systemSettingIntent(): Intent {
        // A "package" URI naming this app makes the details screen open for this app.
        val intent = Intent(ACTION_APPLICATION_DETAILS_SETTINGS)
        intent.data = Uri.fromParts("package", packageName, null)
        return intent
    }


    override fun onBackPressed() {
        exit()
    }

    private fun exit() {
        // Example: presses at t and t+1000 ms close everything on the second press. Presses at t
        // and t+2000 ms show the toast again and reset exitTime.
        if (System.currentTimeMillis() - exitTime > 1500) {
            Toast.makeText(this, getString(R.string.exit_progress), Toast.LENGTH_SHORT).show()
            exitTime = System.currentTimeMillis()
        } else {
            // Calls ActivityStack.finishAll in place of the default back behaviour.
            ActivityStack.finishAll()
        }
    }

    /**
     * Pairs with the register call in initWindows, so events are no longer delivered to a
     * destroyed activity.
     */
    override fun onDestroy() {
        super.onDestroy()
        // 退出 eventBus
        EventBus.getDefault().unregister(this)
    }
}
