/*
 * Robolectric tests that drive the teacher account screens end to end against the server from
 * StubServerTest: the phone-number guide, login, registration, password reset and change, and the
 * review-status pages. Each click first moves the test clock, installed as RxJava's computation
 * scheduler, forward by one second so throttled handlers accept the click, and then idles the main
 * looper. Screen starts are checked through nextStarted(), comparing the component class and one
 * string extra. Password cases are packed as pipe-separated strings and fed through check(), which
 * waits for each expected toast.
 */
package com.syrivik.teacher

import account.fragment.*
import android.app.Activity
import android.content.Intent
import android.os.Looper
import android.view.View
import android.widget.*
import androidx.test.platform.app.InstrumentationRegistry
import app.common.AccountTracker
import app.common.TabLink
import app.data.remote.CookieHelper
import app.net.Network
import app.util.rx.PreferenceStore
import com.syrivik.teacher.model.api.account.LoginModel
import com.syrivik.teacher.ui.activity.MainActivity
import com.syrivik.teacher.ui.activity.account.*
import com.syrivik.teacher.ui.activity.web.WebActivity
import com.tencent.smtt.sdk.CookieManager
import io.reactivex.plugins.RxJavaPlugins
import io.reactivex.schedulers.TestScheduler
import kotlinx.coroutines.runBlocking
import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.junit.Assert.*
import org.junit.*
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast
import java.util.concurrent.TimeUnit

@RunWith(RobolectricTestRunner::class)
class AccountFlowTest : StubServerTest() {
    /** clickOnce() throttles on the computation scheduler: this clock lets each click pass */
    private val clock = TestScheduler()
    /**
     * Tab indices received by onTab() while this test object is registered on EventBus.
     */
    private val tabs = mutableListOf<Int>()

    /**
     * Every RxJava computation scheduler lookup gets the same test clock, which moves only when
     * click() advances it.
     */
    @Before
    fun throttleClock() = RxJavaPlugins.setComputationSchedulerHandler { clock }
    /**
     * Restores the default schedulers so the test clock does not carry over into other tests.
     */
    @After
    fun resetRx() = RxJavaPlugins.reset()
    @Subscribe
    fun onTab(e: TabLink) { tabs += e.tabIndex }

    /**
     * Creates, starts and resumes the activity with the given intent and returns the instance.
     */
    private fun <T : Activity> open(c: Class<T>, i: Intent = Intent()): T = Robolectric.buildActivity(c, i).setup().get()
    private fun status(type: String) = open(AccountStatusActivity::class.java, Intent().putExtra("ACCOUNT_TYPE", type))
    /**
     * The fragment currently in the status screen's container; the tests use it to tell which
     * status page is shown.
     */
    private fun page(a: AccountStatusActivity) = a.supportFragmentManager.findFragmentById(R.id.lay_container)
    private fun toast(): String? = ShadowToast.getTextOfLatestToast()
    /**
     * Does nothing when the screen has no such field, so login and register cases can carry code
     * or confirmation values their screens lack.
     */
    private fun text(a: Activity, id: Int, s: String) = a.findViewById<EditText?>(id)?.setText(s)
    private fun click(a: Activity, id: Int) = click(a.findViewById(id))

    private fun click(v: View) {
        // Puts the test clock one second past the previous click, so any throttle window of up to
        // a second has passed.
        clock.advanceTimeBy(1, TimeUnit.SECONDS)
        v.performClick()
        // Runs the main-thread work the click posted, such as toasts and view updates.
        shadowOf(Looper.getMainLooper()).idle()
    }
    private fun started(c: Class<*>, key: String? = null, value: String? = null) {
        var i: Intent? = null
        // The intent is captured inside the polling lambda, so the assertions check the same start
        // that ended the wait.
        waitUntil { nextStarted().also { i = it } != null }
        assertEquals(c.name, i!!.component!!.className)
        // When a key is given, its string extra must equal value; a null value requires the extra
        // to be absent.
        key?.let { assertEquals(value, i!!.getStringExtra(it)) }
    }
    private fun web(page: String) = started(WebActivity::class.java, "WEB_URL", "http://tutoring.example/h5/$page")
    /**
     * Expects the next started intent to be a dial action for the support number.
     */
    private fun dialed() = nextStarted()!!.let {
        assertEquals(Intent.ACTION_DIAL, it.action)
        assertEquals("tel:400-555-0199", it.dataString)
    }
    /**
     * Adds a teacher with the given review status on the server, logs in through the network API
     * and passes the returned card to AccountTracker.
     */
    private fun loginAs(phone: String, status: String) {
        server.addTeacher(phone, "abc123", status)
        AccountTracker.save(runBlocking { Network.remote().login(LoginModel(phone, "abc123")) }.data)
    }

    /** Each case: "toast|code|password|confirmation". */
    private fun check(a: Activity, submit: Int, vararg cases: String) = cases.map { it.split('|') }.forEach { c ->
        text(a, R.id.et_msg, c[1])
        text(a, R.id.et_psd, c[2])
        text(a, R.id.et_confirm_psd, c[3])
        click(a, submit)
        // The test waits for the toast instead of asserting at once, so cases that need a server
        // answer, such as a wrong code, can finish first.
        waitUntil { toast() == c[0] }
    }

    /**
     * Client-side checks shared by register and reset. A two-digit code breaks the four-digit
     * rule, and the later cases use code 1234 so that only the password rule fails. For example,
     * ab12 has 4 characters, below the minimum of 6.
     */
    private val passwordRules = arrayOf(
        "请输入4位验证码|12|abc123|", "请输入密码|1234||",
        "密码不能包含空格|1234|ab c123|", "密码长度不能少于6位|1234|ab12|",
        "密码长度不能超过16位|1234|aaaaaaaaaaaaaaaaa|", "密码不能包含中文|1234|abc中123|"
    )

    private fun sendCode(a: Activity) {
        click(a, R.id.tv_msg)
        // The test waits for the code field to become enabled and only then checks the success
        // toast and the countdown.
        waitUntil { a.findViewById<View>(R.id.et_msg).isEnabled }
        assertEquals("验证码发送成功", toast())
        val button = a.findViewById<TextView>(R.id.tv_msg)
        // The countdown starts at 60 with the button disabled; idling the looper one second later
        // shows 59, which proves a one-second tick.
        assertEquals("剩余60秒", button.text.toString())
        assertFalse(button.isEnabled)
        shadowOf(Looper.getMainLooper()).idleFor(1, TimeUnit.SECONDS)
        assertEquals("剩余59秒", button.text.toString())
    }

    @Test
    fun loginGuideChecksNumberAndRoutes() {
        val phone = "13811110001"
        val a = open(LoginGuideActivity::class.java)
        // Empty, ten digits, a well-sized number the format rule rejects, then an unticked
        // agreement; none of them may start a screen.
        listOf("" to "请输入手机号", "1381111000" to "请输入11位手机号", "12811110001" to "手机号格式不正确",
            phone to "请阅读并同意用户协议和隐私政策").forEach { (tel, msg) ->
            text(a, R.id.et_tel, tel)
            click(a, R.id.stv_next)
            assertEquals(msg, toast())
        }
        assertNull(nextStarted())
        a.findViewById<CheckBox>(R.id.cb_agreement).isChecked = true
        click(a, R.id.stv_next)
        // The number is unknown to the server, so the guide opens registration and keeps the
        // number in LoginGuideActivity.phoneNumber.
        started(RegisterActivity::class.java)
        assertEquals(phone, LoginGuideActivity.phoneNumber)
        server.addTeacher(phone, "abc123")
        // Once the teacher exists, the same number opens login.
        click(a, R.id.stv_next)
        started(LoginActivity::class.java)
        server.fail("status/teacher")
        click(a, R.id.stv_next)
        waitUntil { toast() == "获取账号注册状态失败" }

        // Waits for the privacy protocol entry to be stored before the agreement links are
        // clicked.
        waitUntil { PreferenceStore.getString("PRIVACY_PROTOCOL").isNotEmpty() }
        click(a, R.id.tv_service)
        web("tch.html#/serviceAgreement")
        click(a, R.id.tv_privacy)
        web("tch.html#/privacyPolicy")
    }

    @Test
    fun loginChecksPasswordAndRoutesByStatus() {
        val phone = "13811110002"
        server.addTeacher(phone, "abc123")
        LoginGuideActivity.phoneNumber = phone
        val a = open(LoginActivity::class.java)
        // Login cases leave the code and confirmation empty; the last case reaches the server and
        // fails with the wrong password.
        check(a, R.id.stv_login, "请输入密码|||", "密码不能包含空格|| 12|",
            "密码长度不能少于6位||ab12|", "密码不能包含中文||中文中文中文|",
            "账号或密码错误||abc124|")
        text(a, R.id.et_psd, "abc123")
        // The review status picks the destination: 0 opens the complete-info page, 4 the checking
        // page, 6 the failed page, and 5 opens the main screen with no ACCOUNT_TYPE extra. Each
        // login stores the status it received.
        listOf("0" to "TYPE_COMPLETE", "4" to "TYPE_CHECKING", "6" to "TYPE_FAILED", "5" to null).forEach { (s, type) ->
            server.setReviewStatus(phone, s)
            click(a, R.id.stv_login)
            started(if (type == null) MainActivity::class.java else AccountStatusActivity::class.java, "ACCOUNT_TYPE", type)
            assertEquals(s, AccountTracker.auditStatus())
        }
        // Reloading from preferences shows that the last login was written to storage, not only
        // held in memory.
        AccountTracker.init(a) // what login stored
        assertTrue(AccountTracker.isLoggedIn())
        assertEquals(phone, AccountTracker.getPhone())
        assertEquals("5", AccountTracker.auditStatus())

        server.fail("login/teacher")
        click(a, R.id.stv_login)
        waitUntil { toast() == "登录失败" }
        // A login failure that carries the under-review message shows that message, stores status
        // 1 and opens the checking page.
        server.fail("login/teacher", "资料审核中")
        click(a, R.id.stv_login)
        waitUntil { toast() == "资料审核中" }
        assertEquals("1", AccountTracker.auditStatus())
        started(AccountStatusActivity::class.java, "ACCOUNT_TYPE", "TYPE_CHECKING")
    }

    @Test
    fun registerSendsCodeAndOpensCompleteInfo() {
        val phone = "13811110003"
        // With an empty guide number, both the code button and register stop with a toast.
        LoginGuideActivity.phoneNumber = ""
        val a = open(RegisterActivity::class.java)
        click(a, R.id.tv_msg)
        assertEquals("手机号不能为空", toast())
        click(a, R.id.stv_register)
        assertEquals("请先获取验证码", toast())
        LoginGuideActivity.phoneNumber = phone
        sendCode(a)
        // After the shared rules, the server refuses a wrong code, and the server's own code then
        // registers the account.
        check(a, R.id.stv_register, *passwordRules, "验证码错误|1234|abc123|", "注册成功|${server.codeFor(phone)}|abc123|")
        // A new registration opens the complete-info status page and stores status 0.
        started(AccountStatusActivity::class.java, "ACCOUNT_TYPE", "TYPE_COMPLETE")
        assertTrue(AccountTracker.isLoggedIn())
        assertEquals("0", AccountTracker.auditStatus())
    }

    @Test
    fun forgetPsdResetsPassword() {
        val phone = "13811110004"
        server.addTeacher(phone, "old123")
        LoginGuideActivity.phoneNumber = phone
        val a = open(ForgetPsdActivity::class.java)
        val tel = a.findViewById<EditText>(R.id.et_tel)
        // The reset screen fills in the number from LoginGuideActivity.phoneNumber.
        assertEquals(phone, tel.text.toString())
        // The code button and submit both validate the edited number in the same way.
        for (id in listOf(R.id.tv_msg, R.id.stv_submit)) {
            listOf("" to "请输入手机号", "12811110004" to "手机号格式不正确").forEach { (t, msg) ->
                tel.setText(t)
                click(a, id)
                assertEquals(msg, toast())
            }
        }
        tel.setText(phone)
        click(a, R.id.stv_submit)
        assertEquals("请先获取验证码", toast())
        sendCode(a)
        // Reset adds confirmation checks on top of the shared rules: an empty confirmation, a
        // mismatch, then a wrong code and finally the correct one.
        check(a, R.id.stv_submit, *passwordRules, "请输入密码|1234|abc123|",
            "两次输入的密码不一致|1234|abc123|abc124", "验证码错误|1234|abc123|abc123",
            "密码修改成功|${server.codeFor(phone)}|abc123|abc123")
        // Success closes the screen without starting another one, and the new password can then
        // log in.
        assertTrue(a.isFinishing)
        assertNull(nextStarted())
        assertTrue(runBlocking { Network.remote().login(LoginModel(phone, "abc123")) }.isSuccess)
    }

    @Test
    fun changePsdLogsOutToHomeTab() {
        val phone = "13811110005"
        val url = "http://tutoring.example/"
        loginAs(phone, "3")
        LoginGuideActivity.phoneNumber = ""
        // A cookie is synced first, so the later null check shows that changing the password
        // removed it.
        CookieHelper.syncCookies(url)
        assertNotNull(CookieManager.getInstance().getCookie(url))
        val a = open(ForgetPsdActivity::class.java, Intent().putExtra("IS_UPDATE_PSD", true))
        // With no guide number, the change-password screen takes the number from the logged-in
        // account.
        assertEquals(phone, a.findViewById<EditText>(R.id.et_tel).text.toString())
        sendCode(a)
        // The test is registered only around the submit, so only that TabLink is recorded.
        EventBus.getDefault().register(this)
        check(a, R.id.stv_submit, "密码修改成功|${server.codeFor(phone)}|new123|new123")
        EventBus.getDefault().unregister(this)
        // Changing the password logs out, clears the web cookies, opens the main screen and asks
        // for the home tab rb_main.
        assertFalse(AccountTracker.isLoggedIn())
        assertEquals("", AccountTracker.getPhone())
        assertNull(CookieManager.getInstance().getCookie(url))
        started(MainActivity::class.java)
        assertEquals(listOf(R.id.rb_main), tabs)
    }

    @Test
    fun accountStatusFollowsReviewStatus() {
        val phone = "13811110006"
        loginAs(phone, "2")
        val c = Robolectric.buildActivity(AccountStatusActivity::class.java, Intent().putExtra("ACCOUNT_TYPE", "TYPE_COMPLETE")).setup()
        // With status 2 on the server, the screen ends up on the failed page even though the extra
        // says complete.
        waitUntil { page(c.get()) is CheckInfoFailFragment }
        listOf("1" to CheckingInfoFragment::class.java, "0" to CompleteInfoFragment::class.java).forEach { (s, p) ->
            server.setReviewStatus(phone, s)
            // The test expects each pause and resume to fetch the status again and swap the page.
            c.pause().resume()
            waitUntil { p.isInstance(page(c.get())) }
        }
        // the answer comes after the screen has stopped
        server.setReviewStatus(phone, "1")
        c.pause()
        // Resume, pause and stop are called back to back, and the checking page must still appear
        // afterwards.
        with(InstrumentationRegistry.getInstrumentation()) { callActivityOnResume(c.get()); callActivityOnPause(c.get()); callActivityOnStop(c.get()) }
        waitUntil { page(c.get()) is CheckingInfoFragment }
        server.setReviewStatus(phone, "3")
        // Status 3 sends the screen to the main activity and finishes it.
        c.start().resume()
        started(MainActivity::class.java)
        assertTrue(c.get().isFinishing)
        c.get().onBackPressed() // only once: the second press calls exitProcess
        assertEquals("连按两次退出程序", toast())
    }

    @Test
    fun statusPagesOpenFormDialAndLogOut() {
        val complete = (page(status("TYPE_COMPLETE")) as CompleteInfoFragment).requireView()
        click(complete.findViewById(R.id.stv_complete_info))
        // With the agreement unticked, clicking only shows a toast and starts nothing.
        assertEquals("请阅读并同意《教师合作协议》" to null, toast() to nextStarted())
        complete.findViewById<CheckBox>(R.id.cb_agreement).isChecked = true
        click(complete.findViewById(R.id.stv_complete_info))
        web("tch.html#/stepOne")
        // The cooperation agreement link is clicked only after its protocol entry has been stored.
        waitUntil { PreferenceStore.getString("COOPERATION_PROTOCOL").isNotEmpty() }
        click(complete.findViewById(R.id.tv_service))
        web("tch.html#/cooperationAgreement")

        // logged out: the server refuses, the guide opens all the same
        val failed = (page(status("TYPE_FAILED")) as CheckInfoFailFragment).requireView()
        click(failed.findViewById(R.id.stv_complete_info))
        web("tch.html#/stepOne")
        click(failed.findViewById(R.id.tv_tel))
        dialed()
        click(failed.findViewById(R.id.tv_logout))
        started(LoginGuideActivity::class.java)

        loginAs("13811110007", "1")
        val checking = (page(status("TYPE_CHECKING")) as CheckingInfoFragment).requireView()
        click(checking.findViewById(R.id.tv_tel))
        dialed()
        // Logout calls are counted before the click, so the assertion proves exactly one more
        // request.
        val hits = server.hits("logout/teacher")
        click(checking.findViewById(R.id.tv_logout))
        started(LoginGuideActivity::class.java)
        assertEquals(hits + 1, server.hits("logout/teacher"))
        // After logout from the checking page, AccountTracker no longer reports a login.
        assertFalse(AccountTracker.isLoggedIn())
    }
}
