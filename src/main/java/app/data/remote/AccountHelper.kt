/*
 * Wraps the account endpoints of the shared remote service in suspend functions that report
 * through DataSource.Callback. Each method awaits one service call, then calls onDataLoaded when
 * isSuccess holds and onDataNotAvailable with the server's rspInf otherwise. Login, register and
 * user-info results are first stored through AccountTracker.save. Any exception is caught and
 * reported as unavailable with no server message.
 */
package app.data.remote

import app.common.AccountTracker
import app.datasource.DataSource
import app.net.Network
import com.syrivik.teacher.model.api.account.LoginModel
import com.syrivik.teacher.model.api.account.MsgModel
import com.syrivik.teacher.model.api.account.RegisterModel
import com.syrivik.teacher.model.api.account.UpdatePsdModel
import com.syrivik.teacher.model.card.CommonCard
import com.syrivik.teacher.model.card.account.RegisterStatusCard
import com.syrivik.teacher.model.card.account.UserCard
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * 账号相关网络请求的帮助类
 * */

object AccountHelper {


    /**
     * Created once when the object is first used and shared by every request below.
     */
    private val service = Network.remote()

    //发送验证码
    suspend fun sendMsg(tel: String, callback: DataSource.Callback<CommonCard>) {
        try {
            val result = service.sendMsg(MsgModel(tel))
            // The whole response goes to the callback rather than its data field, so here the
            // response itself serves as the CommonCard.
            if (result.isSuccess) {
                callback.onDataLoaded(result)
            } else {
                // The server's own reason text is forwarded so the caller can show why the request
                // failed.
                callback.onDataNotAvailable(result.rspInf)
            }

        } catch (e: Exception) {
            // A thrown error, such as a network failure, has no response to read, so no server
            // reason can be passed on.
            callback.onDataNotAvailable("")
        }
    }

    //获取注册状态
    suspend fun getAccountRegisterStatus(tel: String, callback: DataSource.Callback<RegisterStatusCard>) {
        try {
            val result = service.getAccountRegisterStatus(tel)

            if (result.isSuccess) {
                // Unlike sendMsg, only the data part of the response is handed on.
                callback.onDataLoaded(result.data)
            } else {
                callback.onDataNotAvailable(result.rspInf)
            }
        } catch (e: Exception) {
            callback.onDataNotAvailable("")
        }

    }


    /**
     * 登录操作逻辑
     *
     * @param model       登录信息
     * @param callback    通知人
     * */
    suspend fun login(model: LoginModel, callback: DataSource.Callback<UserCard>) {
        try {
            // Only login and updatePsd move the call onto Dispatchers.IO, while the other methods
            // run on whatever context their caller uses.
            val result = withContext(Dispatchers.IO) {
                service.login(model)
            }
            if (result.isSuccess) {
                // The user is saved before the callback runs, so code started from onDataLoaded
                // already sees the new account in AccountTracker.
                AccountTracker.save(result.data)
                callback.onDataLoaded(result.data)
            } else {
                callback.onDataNotAvailable(result.rspInf)
            }
        } catch (e: Exception) {
            callback.onDataNotAvailable("")
        }

    }

    /**
     * 注册逻辑操作
     * */
    suspend fun register(model: RegisterModel, callback: DataSource.Callback<UserCard>) {
        try {
            val result = service.register(model)
            if (result.isSuccess) {
                // Registering stores the returned user the same way as login, so a new account is
                // saved without a separate login call.
                AccountTracker.save(result.data)
                callback.onDataLoaded(result.data)

            } else {
                callback.onDataNotAvailable(result.rspInf)
            }
        } catch (e: Exception) {
            callback.onDataNotAvailable("")
        }

    }

    /**
     * 修改密码
     *
     * @param model 修改密码信息
     * */
    suspend fun updatePsd(model: UpdatePsdModel, callback: DataSource.Callback<CommonCard>) {
        try {
            val result = withContext(Dispatchers.IO) { service.updatePsd(model) }

            if (result.isSuccess) {
                callback.onDataLoaded(result)
            } else {
                callback.onDataNotAvailable(result.rspInf)
            }
        } catch (e: Exception) {
            callback.onDataNotAvailable("")
        }

    }

    /**
     * 退出登录
     * */
    suspend fun logout(callback: DataSource.Callback<CommonCard>) {
        try {
            val result = service.logout()

            if (result.isSuccess) {
                callback.onDataLoaded(result)
            } else {
                callback.onDataNotAvailable(result.rspInf)
            }
        } catch (e: Exception) {
            callback.onDataNotAvailable("")
        }

    }

    /**
     * 获取用户信息
     * */
    suspend fun getUserInfo(callback: DataSource.Callback<UserCard.InfoBean>?) {
        try {
            // The callback may be null, so this method can be called only to refresh the stored
            // user info, which is still saved on success.
            val result = service.getUserInfo()
            if (result.isSuccess) {
                AccountTracker.save(result.data)
                callback?.onDataLoaded(result.data)
            } else {
                callback?.onDataNotAvailable(result.rspInf)
            }
        } catch (e: Exception) {
            callback?.onDataNotAvailable("")
        }

    }

}
