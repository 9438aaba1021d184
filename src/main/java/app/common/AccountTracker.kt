/*
 * Keeps the signed-in account's session id, phone number and review status in memory and mirrors
 * them into a private SharedPreferences file named after this class. init() must run first because
 * it binds the preferences and loads the stored values; until then every save only changes memory,
 * since store() does nothing without preferences. save(UserCard) sets the session id and then
 * hands off to save(InfoBean), so both paths end in one store() that writes all three keys
 * together. logout() empties memory and clears the file, falling back to the given context when
 * init() never ran.
 */
package app.common

import android.content.Context
import android.content.SharedPreferences
import com.syrivik.teacher.model.card.account.UserCard

/**
 * 保存的账号：会话 id、手机号与审核状态，存于 SharedPreferences
 */
object AccountTracker {
    private const val KEY_SID = "KEY_SID"
    private const val KEY_PHONE = "KEY_PHONE"
    private const val KEY_STATUS = "KEY_STATUS"

    private var preferences: SharedPreferences? = null
    private var sid: String = ""
    private var phone: String = ""
    private var status: String? = null

    /**
     * 读取保存的账号，应用启动时调用
     */
    fun init(context: Context) {
        val sp = context.getSharedPreferences(AccountTracker::class.java.name, Context.MODE_PRIVATE)
        preferences = sp
        sid = sp.getString(KEY_SID, "") ?: ""
        phone = sp.getString(KEY_PHONE, "") ?: ""
        status = sp.getString(KEY_STATUS, null)
    }

    /**
     * 登录或注册成功后保存
     */
    fun save(card: UserCard) {
        sid = card.sid
        save(card.info)
    }

    /**
     * 拉取个人信息后更新手机号与审核状态
     */
    fun save(info: UserCard.InfoBean) {
        phone = info.mblNo
        status = info.examineStatus
        store()
    }

    /**
     * 记录审核状态
     */
    fun track(status: String) {
        this.status = status
        store()
    }

    fun getSid(): String = sid

    fun getPhone(): String = phone

    fun auditStatus(): String? = status

    /**
     * Being logged in depends only on a non-empty session id; phone and status are not checked.
     */
    fun isLoggedIn(): Boolean = sid.isNotEmpty()

    /**
     * 忘记保存的账号
     */
    fun logout(context: Context?) {
        sid = ""
        phone = ""
        status = null
        (preferences ?: context?.getSharedPreferences(AccountTracker::class.java.name, Context.MODE_PRIVATE))
            ?.edit()?.clear()?.apply()
    }

    private fun store() {
        preferences?.edit()
            ?.putString(KEY_SID, sid)
            ?.putString(KEY_PHONE, phone)
            ?.putString(KEY_STATUS, status)
            ?.apply()
    }
}
