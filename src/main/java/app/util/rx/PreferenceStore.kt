/*
 * Reads and writes single values in the app-wide private preferences file "app_config", looking
 * the file up through the application instance on every access. A missing string comes back as an
 * empty string. Writes use apply(), which updates memory at once and writes to disk in the
 * background.
 */
package app.util.rx

import android.content.Context
import android.content.SharedPreferences
import com.syrivik.teacher.APP

/**
 * 应用的键值存储（隐私标记、版本、设备号、协议地址等）
 */
object PreferenceStore {
    private val preferences: SharedPreferences
        get() = APP.instance.getSharedPreferences("app_config", Context.MODE_PRIVATE)

    fun getString(key: String): String = preferences.getString(key, "") ?: ""

    fun putString(key: String, value: String) {
        preferences.edit().putString(key, value).apply()
    }

    fun getBoolean(key: String, defValue: Boolean): Boolean = preferences.getBoolean(key, defValue)

    fun putBoolean(key: String, value: Boolean) {
        preferences.edit().putBoolean(key, value).apply()
    }
}
