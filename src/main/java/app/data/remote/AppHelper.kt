/*
 * Starts fire-and-forget network calls on GlobalScope with the IO dispatcher, and each call
 * returns its Job so a caller can cancel or join it. All calls share one remote service. The
 * heartbeat repeats, the protocol fetch caches page URLs in PreferenceStore under fixed keys, and
 * the push-token call runs once. Failures are caught and logged rather than thrown. The protocol
 * fetch is the exception: on failure it keeps stored URLs or writes default ones.
 */
package app.data.remote

import android.annotation.SuppressLint
import android.util.Log
import app.net.Network
import app.util.rx.PreferenceStore
import com.syrivik.teacher.model.api.PushTokenModel
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

@SuppressLint("CheckResult")
object AppHelper {
    const val TAG = "Net"
    /**
     * Created once, when the object is first used, and shared by every method below.
     */
    private val service = Network.remote()

    /**
     * Loops with no end condition and sends one request every 30 s (1000 * 30 ms). Each failure is
     * caught inside the try, so the loop keeps going. Cancelling the returned Job ends it at the
     * next delay, which sits outside the try.
     */
    fun doHeartBeatAction(): Job = GlobalScope.launch(Dispatchers.IO) {
        while (true) {
            try {
                val card = service.doHeartBeatAction()
                Log.d(TAG, "心跳接口数据$card")
            } catch (e: Exception) {
                Log.e(TAG, "心跳接口错误${e.message}")
            }
            delay(1000 * 30)
        }
    }

    /**
     * 获取协议相关
     */
    fun getProtocol(): Job = GlobalScope.launch(Dispatchers.IO) {
        try {
            val privacyCard = service.getProtocol("teacher_regist_protocol")
            // The server's ordering decides the keys: entry 0 is stored as the service protocol
            // and entry 1 as the privacy protocol. Each value is appended to the fixed host
            // prefix, so the server is expected to return paths.
            if (privacyCard.isSuccess && privacyCard.data.isNotEmpty()) {
                val servicePro = privacyCard.data[0].value
                val privacyPro = privacyCard.data[1].value
                PreferenceStore.putString("SERVICE_PROTOCOL", "http://tutoring.example" + servicePro)
                PreferenceStore.putString("PRIVACY_PROTOCOL", "http://tutoring.example" + privacyPro)
                Log.d("AppHelper", "用户协议：$servicePro 隐私协议：$privacyPro")
            }
            // Runs only after the first request completes. A throw from either request skips the
            // rest and goes to the fallback branch.
            val cooperationCard = service.getProtocol("teacher_cooperation_protocol")
            // A result that is not successful writes nothing here, so any earlier cached value
            // stays in place.
            if (cooperationCard.isSuccess) {
                val cooperationPro = cooperationCard.data[0].value
                PreferenceStore.putString(
                        "COOPERATION_PROTOCOL",
                        "http://tutoring.example" + cooperationPro
                )
                Log.d("AppHelper", "合作协议：$cooperationPro")
            }
        } catch (e: Exception) {
            // Reached only on an exception, not when isSuccess is false. Previously cached URLs
            // are kept, and a key gets its default page only if its stored string is empty.
            val servicePro =
                PreferenceStore.getString("SERVICE_PROTOCOL")
            val privacyPro =
                PreferenceStore.getString("PRIVACY_PROTOCOL")
            val cooperationPro =
                PreferenceStore.getString("COOPERATION_PROTOCOL")

            // fall back to the default pages when nothing was stored before
            if (servicePro.isEmpty()) {
                PreferenceStore.putString(
                        "SERVICE_PROTOCOL",
                        "http://tutoring.example/h5/tch.html#/protocol"
                )
            }
            if (privacyPro.isEmpty()) {
                PreferenceStore.putString(
                        "PRIVACY_PROTOCOL",
                        "http://tutoring.example/h5/stu.html#/privacyProtocol"
                )
            }
            if (cooperationPro.isEmpty()) {
                PreferenceStore.putString(
                        "COOPERATION_PROTOCOL",
                        "http://tutoring.example/h5/tch.html#/cooperationProtocol"
                )
            }
        }
    }

    /**
     * Uploads the given push token once, with no retry. Both the response and any failure are only
     * logged.
     */
    fun pushUmengDeviceToken(token: String): Job = GlobalScope.launch(Dispatchers.IO) {
        try {
            val card = service.pushUmengDeviceToken(PushTokenModel(token))
            Log.d(TAG, "推送友盟Token接口数据$card")
        } catch (e: Exception) {
            Log.e(TAG, "推送友盟Token接口错误${e.message}")
        }
    }
}
