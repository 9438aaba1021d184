/*
 * Declares the Retrofit endpoints for the teacher app, built by Network.remote(), whose
 * interceptor adds JSON headers and the sid to every call. They cover account flows (login, SMS
 * captcha, registration, password reset, logout), app upkeep (splash ad, update check, APK
 * download, heartbeat, device token) and protocol and privacy text. Every method is a suspend
 * function returning a BaseCard<T> or CommonCard wrapper, so callers must run them in a coroutine.
 * Because the paths begin with "/", Retrofit resolves them from the host root of the base URL.
 */
package app.net

import app.util.rx.getAppVersion
import com.syrivik.teacher.APP
import com.syrivik.teacher.model.api.PushTokenModel
import com.syrivik.teacher.model.api.account.LoginModel
import com.syrivik.teacher.model.api.account.MsgModel
import com.syrivik.teacher.model.api.account.RegisterModel
import com.syrivik.teacher.model.api.account.UpdatePsdModel
import com.syrivik.teacher.model.card.BaseCard
import com.syrivik.teacher.model.card.CommonCard
import com.syrivik.teacher.model.card.account.RegisterStatusCard
import com.syrivik.teacher.model.card.account.UserCard
import com.syrivik.teacher.model.card.guide.AdCard
import com.syrivik.teacher.model.card.protocol.PrivacyCard
import com.syrivik.teacher.model.card.protocol.ProtocolCard
import com.syrivik.teacher.model.card.version.UpdateVersionCard
import okhttp3.ResponseBody
import retrofit2.http.Body
import retrofit2.http.GET
import retrofit2.http.POST
import retrofit2.http.Query
import retrofit2.http.Streaming
import retrofit2.http.Url

interface RemoteService {


    /**
     * appType defaults to 1, and SplashHelper calls this with no argument, so it always sends 1.
     */
    @GET("/v1/edu/splashAd")
    suspend fun getSplashAd(@Query("appType") type: Int = 1): BaseCard<AdCard>

    /**
     * 设备号入库
     *
     * @param model
     */
    @POST("/v1/edu/device/register")
    suspend fun pushUmengDeviceToken(@Body model: PushTokenModel): CommonCard

    /**
     * 登录
     *
     * @param model
     */
    @POST("/v1/edu/login/teacher")
    suspend fun login(@Body model: LoginModel): BaseCard<UserCard>

    /**
     * 短信验证码
     *
     * @param model
     */
    @POST("/v1/edu/register/teacher/captchaSms")
    suspend fun sendMsg(@Body model: MsgModel): CommonCard

    /**
     * 教师注册
     *
     * @param model 注册参数model
     * @return 返回注册解决
     */
    @POST("/v1/edu/register/teacher")
    suspend fun register(@Body model: RegisterModel): BaseCard<UserCard>

    /**
     * 找回密码
     *
     * @param model 密码参数model
     */
    @POST("/v1/edu/teacher/forgetPassword")
    suspend fun updatePsd(@Body model: UpdatePsdModel): CommonCard


    /**
     * 获取个人信息
     */
    @GET("/v1/edu/teacher/getInfo")
    suspend fun getUserInfo(): BaseCard<UserCard.InfoBean>

    /**
     * The Kotlin parameter channel is sent as the "group" query value, and the reply is a list of
     * ProtocolCard.
     */
    @GET("/v1/edu/select/group")
    suspend fun getProtocol(@Query("group") channel: String): BaseCard<List<ProtocolCard>>

    /**
     * Default arguments are evaluated on each call, so a bare checkUpdate() sends
     * "teacher_android_appver" and the installed version read at that moment.
     */
    @GET("/v1/edu/checkUpdate")
    suspend fun checkUpdate(
        @Query("platform") platform: String = "teacher_android_appver",
        @Query("appVersion") appVersion: String = APP.instance.getAppVersion()
    ): BaseCard<UpdateVersionCard>

    @GET("/v1/edu/health/teacher")
    suspend fun doHeartBeatAction(): CommonCard

    @Streaming
    @GET
    suspend fun downloadAPK(@Url  fileUrl: String): ResponseBody

    @GET("/v1/edu/signPrivacy")
    suspend fun signPrivacy(): CommonCard

    @GET("/v1/edu/isPrivacy")
    suspend fun getPrivacyInfo(@Query("channel") channel: String = ""): BaseCard<PrivacyCard>

    @GET("/v1/edu/logout/teacher")
    suspend fun logout(): CommonCard

    /**
     * 检查账号注册状态
     * @param tel 手机号
     */
    @GET("/v1/edu/status/teacher")
    suspend fun getAccountRegisterStatus(@Query("mblNo") tel: String): BaseCard<RegisterStatusCard>
}
