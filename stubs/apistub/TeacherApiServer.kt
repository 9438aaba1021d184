// 教师端接口服务的替身（stand-in for the teacher API server）：真实服务无法获得，
// 这里用 JDK 自带的 HttpServer 在 127.0.0.1 的临时端口上实现 RemoteService 声明的全部接口，
// 状态保存在内存中（教师、会话、验证码、设备号、协议、广告、版本和 APK），按真实规则处理请求。
package apistub

import com.google.gson.Gson
import com.google.gson.JsonObject
import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import com.syrivik.teacher.model.card.BaseCard
import com.syrivik.teacher.model.card.account.RegisterStatusCard
import com.syrivik.teacher.model.card.account.UserCard
import com.syrivik.teacher.model.card.guide.AdCard
import com.syrivik.teacher.model.card.protocol.PrivacyCard
import com.syrivik.teacher.model.card.protocol.ProtocolCard
import com.syrivik.teacher.model.card.version.UpdateVersionCard
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.security.SecureRandom
import java.time.LocalDateTime
import java.time.format.DateTimeFormatter
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.Executors
import java.util.concurrent.atomic.AtomicInteger

class TeacherApiServer private constructor() {

    /** 接口层面的失败，作为错误返回（rspCd = TRAN9999）给客户端 */
    private class ApiError(message: String) : Exception(message)

    private class Teacher(val phone: String, var password: String, var status: String) {
        var signedPrivacy: Boolean = false
    }

    private class Release(val version: String, val content: String?, val force: Boolean, val apk: ByteArray)

    /** 一次请求：查询参数、sid 请求头和请求体 */
    private inner class Req(val query: Map<String, String>, val sid: String, private val raw: String) {
        val json: JsonObject by lazy {
            try {
                if (raw.isBlank()) JsonObject() else gson.fromJson(raw, JsonObject::class.java) ?: JsonObject()
            } catch (e: Exception) {
                throw ApiError("请求参数格式错误")
            }
        }

        fun str(name: String): String =
            json.get(name)?.takeIf { it.isJsonPrimitive }?.asString ?: ""

        fun param(name: String): String = query[name] ?: ""
    }

    private val gson = Gson()
    private val random = SecureRandom()
    private val lock = Any()

    // 以下状态都在 lock 内读写
    private val teachers = HashMap<String, Teacher>()      // 手机号 -> 教师
    private val sessions = HashMap<String, String>()       // sid -> 手机号
    private val codes = HashMap<String, String>()          // 手机号 -> 验证码
    private val tokens = LinkedHashMap<String, String>()   // 手机号 -> 推送设备号
    private val protocols = HashMap<String, List<String>>() // 分组 -> 协议路径
    private var latest: Release? = null
    private val hitCounts = ConcurrentHashMap<String, AtomicInteger>()
    private val failures = ConcurrentHashMap<String, String>()   // 路径 -> 失败信息（空串为 HTTP 500）

    @Volatile var ad: AdCard? = null
    @Volatile var privacyUrl: String = DEFAULT_PRIVACY_URL
    @Volatile var privacyContent: String = DEFAULT_PRIVACY_CONTENT

    private val routes: Map<String, Pair<String, (Req) -> Any?>> = mapOf(
        "register/teacher/captchaSms" to ("POST" to this::sendCode),
        "status/teacher" to ("GET" to this::registerStatus),
        "register/teacher" to ("POST" to this::register),
        "login/teacher" to ("POST" to this::login),
        "teacher/forgetPassword" to ("POST" to this::forgetPassword),
        "teacher/getInfo" to ("GET" to { r: Req -> info(teacherOf(r)) }),
        "logout/teacher" to ("GET" to this::logout),
        "health/teacher" to ("GET" to { r: Req -> teacherOf(r); null }),
        "isPrivacy" to ("GET" to this::privacyInfo),
        "signPrivacy" to ("GET" to { r: Req -> teacherOf(r).signedPrivacy = true; null }),
        "device/register" to ("POST" to this::registerDevice),
        "select/group" to ("GET" to this::protocolGroup),
        "splashAd" to ("GET" to { _: Req -> ad ?: throw ApiError("暂无广告") }),
        "checkUpdate" to ("GET" to this::checkUpdate)
    )

    private val server: HttpServer = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
    val baseUrl: String

    init {
        restoreDefaults()
        server.createContext("/") { handle(it) }
        server.executor = Executors.newFixedThreadPool(4) { r ->
            Thread(r, "teacher-api-stub").apply { isDaemon = true }
        }
        server.start()
        baseUrl = "http://127.0.0.1:${server.address.port}/"
        println("[TeacherApiServer] 已启动 $baseUrl")
    }

    // ---------------- 接口实现 ----------------

    private fun sendCode(r: Req): Any? {
        val tel = r.str("tel")
        if (tel.isEmpty()) throw ApiError("手机号不能为空")
        var code: String
        do {
            code = random.nextInt(1_000_000).toString().padStart(6, '0')
        } while (code == codes[tel])
        codes[tel] = code
        // 没有短信网关，验证码只打印出来并保存，测试用 codeFor(phone) 读取
        println("[TeacherApiServer] 短信验证码 $tel -> $code")
        return null
    }

    private fun registerStatus(r: Req): Any {
        val tel = r.param("mblNo")
        if (tel.isEmpty()) throw ApiError("手机号不能为空")
        return RegisterStatusCard(teachers.containsKey(tel))
    }

    private fun register(r: Req): Any {
        val mobile = r.str("mobile")
        val password = r.str("password")
        val code = r.str("code")
        if (mobile.isEmpty() || password.isEmpty() || code.isEmpty()) throw ApiError("请填写完整的注册信息")
        checkCode(mobile, code)
        if (teachers.containsKey(mobile)) throw ApiError("该手机号已注册")
        val teacher = Teacher(mobile, password, "0")
        teachers[mobile] = teacher
        codes.remove(mobile)
        return openSession(teacher)
    }

    private fun login(r: Req): Any {
        val teacher = teachers[r.str("mobile")]
        if (teacher == null || r.str("password").isEmpty() || teacher.password != r.str("password")) {
            throw ApiError("账号或密码错误")
        }
        return openSession(teacher)
    }

    private fun forgetPassword(r: Req): Any? {
        val mobile = r.str("mobile")
        val code = r.str("code")
        val password = r.str("password")
        if (mobile.isEmpty() || code.isEmpty() || password.isEmpty()) throw ApiError("请填写完整的信息")
        checkCode(mobile, code)
        if (password != r.str("confirmPassword")) throw ApiError("两次输入的密码不一致")
        val teacher = teachers[mobile] ?: throw ApiError("该手机号未注册")
        teacher.password = password
        codes.remove(mobile)
        return null
    }

    private fun logout(r: Req): Any? {
        teacherOf(r)
        sessions.remove(r.sid)
        return null
    }

    private fun privacyInfo(r: Req): Any {
        // 无需登录：没有会话时按未签署返回
        val signed = sessions[r.sid]?.let { teachers[it] }?.signedPrivacy ?: false
        return PrivacyCard(privacyUrl, privacyContent, signed)
    }

    private fun registerDevice(r: Req): Any? {
        val teacher = teacherOf(r)
        val token = r.str("token")
        if (token.isEmpty()) throw ApiError("设备号不能为空")
        tokens[teacher.phone] = token
        return null
    }

    private fun protocolGroup(r: Req): Any {
        val values = protocols[r.param("group")] ?: throw ApiError("未找到该协议分组")
        return values.map { ProtocolCard(it) }
    }

    private fun checkUpdate(r: Req): Any {
        val release = latest ?: throw ApiError("暂无版本信息")
        if (compareVersions(release.version, r.param("appVersion")) <= 0) throw ApiError("已是最新版本")
        return UpdateVersionCard(release.version, release.content, release.force, baseUrl + APK_PATH.removePrefix("/"))
    }

    private fun checkCode(phone: String, code: String) {
        if (codes[phone] != code) throw ApiError("验证码错误")
    }

    private fun teacherOf(r: Req): Teacher =
        sessions[r.sid]?.let { teachers[it] } ?: throw ApiError("登录已失效，请重新登录")

    private fun openSession(teacher: Teacher): UserCard {
        val sid = UUID.randomUUID().toString().replace("-", "")
        sessions[sid] = teacher.phone
        return UserCard(sid, info(teacher))
    }

    private fun info(t: Teacher) = UserCard.InfoBean(t.phone, t.status)

    // ---------------- HTTP 层 ----------------

    private fun handle(ex: HttpExchange) {
        try {
            val path = ex.requestURI.path ?: "/"
            val key = keyOf(path)
            hitCounts.computeIfAbsent(key) { AtomicInteger() }.incrementAndGet()
            val raw = ex.requestBody.use { it.readBytes() }.toString(Charsets.UTF_8)
            if (path == APK_PATH && ex.requestMethod == "GET") {
                serveApk(ex)
                return
            }
            val route = if (path.startsWith(PREFIX)) routes[key] else null
            val failure = failures[key]
            when {
                route == null -> send(ex, 404, card("TRAN9404", "接口不存在", null))
                route.first != ex.requestMethod -> send(ex, 405, card("TRAN9405", "请求方法不支持", null))
                failure == "" -> send(ex, 500, card(FAIL, "服务器内部错误", null))
                failure != null -> send(ex, 200, card(FAIL, failure, null))
                else -> {
                    val answer = try {
                        val req = Req(parseQuery(ex.requestURI.rawQuery), ex.requestHeaders.getFirst("sid") ?: "", raw)
                        card(OK, "成功", synchronized(lock) { route.second(req) })
                    } catch (e: ApiError) {
                        card(FAIL, e.message ?: "请求失败", null)
                    } catch (e: Exception) {
                        e.printStackTrace()
                        card(FAIL, "服务器内部错误", null)
                    }
                    send(ex, 200, answer)
                }
            }
        } catch (e: Exception) {
            e.printStackTrace()
        } finally {
            ex.close()
        }
    }

    private fun serveApk(ex: HttpExchange) {
        val apk = synchronized(lock) { latest?.apk }
        if (apk == null) {
            send(ex, 404, card("TRAN9404", "安装包不存在", null))
            return
        }
        ex.responseHeaders.set("Content-Type", "application/vnd.android.package-archive")
        // 长度交给 sendResponseHeaders 写入 Content-Length（空文件传 -1，表示没有响应体）
        ex.sendResponseHeaders(200, if (apk.isEmpty()) -1L else apk.size.toLong())
        if (failures.containsKey(keyOf(APK_PATH))) {
            // 设为失败时只发出一半，handle 里的 ex.close() 见长度不足就断开连接，像下载中途断线
            ex.responseBody.write(apk, 0, apk.size / 2)
            ex.responseBody.flush()
            return
        }
        ex.responseBody.use { it.write(apk) }
    }

    private fun card(code: String, message: String, data: Any?): BaseCard<Any> = BaseCard<Any>().apply {
        rspCd = code
        rspInf = message
        responseTm = LocalDateTime.now().format(TIME_FORMAT)
        if (data != null) this.data = data
    }

    private fun send(ex: HttpExchange, status: Int, body: BaseCard<Any>) {
        val bytes = gson.toJson(body).toByteArray(Charsets.UTF_8)
        ex.responseHeaders.set("Content-Type", "application/json; charset=utf-8")
        ex.sendResponseHeaders(status, bytes.size.toLong())
        ex.responseBody.use { it.write(bytes) }
    }

    private fun parseQuery(raw: String?): Map<String, String> {
        // 非法的 % 转义按原文保留
        fun dec(s: String) = try { URLDecoder.decode(s, "UTF-8") } catch (e: IllegalArgumentException) { s }
        return raw.orEmpty().split('&').filter { it.isNotEmpty() }
            .associate { dec(it.substringBefore('=')) to dec(it.substringAfter('=', "")) }
    }

    // ---------------- 测试使用的接口 ----------------

    fun codeFor(phone: String): String? = synchronized(lock) { codes[phone] }

    fun addTeacher(phone: String, password: String, status: String = "3") {
        synchronized(lock) { teachers[phone] = Teacher(phone, password, status) }
    }

    fun setReviewStatus(phone: String, status: String) {
        synchronized(lock) {
            val teacher = teachers[phone] ?: throw IllegalArgumentException("未注册的教师: $phone")
            teacher.status = status
        }
    }

    fun signedPrivacy(phone: String): Boolean = synchronized(lock) { teachers[phone]?.signedPrivacy ?: false }

    /** 已登记的推送设备号：教师手机号 -> token（副本） */
    fun deviceTokens(): Map<String, String> = synchronized(lock) { LinkedHashMap(tokens) }

    fun setProtocols(group: String, values: List<String>) {
        synchronized(lock) { protocols[group] = values.toList() }
    }

    fun setLatestVersion(version: String, content: String?, force: Boolean, apk: ByteArray) {
        synchronized(lock) { latest = Release(version, content, force, apk.copyOf()) }
    }

    fun clearLatestVersion() {
        synchronized(lock) { latest = null }
    }

    /** 让某个路径的请求失败：[message] 为空时回 HTTP 500，否则作为错误信息返回（安装包则发到一半断开）；reset 后恢复 */
    fun fail(path: String, message: String = "") {
        failures[keyOf(path)] = message
    }

    /** 某个路径收到的请求数，路径写作 "health/teacher"（也接受 "/v1/edu/health/teacher"） */
    fun hits(path: String): Int = hitCounts[keyOf(path)]?.get() ?: 0

    /** 清空教师、会话、验证码、设备号、计数和失败设置，恢复默认的协议、隐私政策、广告和版本；服务继续运行 */
    fun reset() {
        synchronized(lock) {
            teachers.clear()
            sessions.clear()
            codes.clear()
            tokens.clear()
            hitCounts.clear()
            failures.clear()
            restoreDefaults()
        }
    }

    private fun restoreDefaults() {
        synchronized(lock) {
            protocols.clear()
            protocols["teacher_regist_protocol"] = listOf("/h5/tch.html#/serviceAgreement", "/h5/tch.html#/privacyPolicy")
            protocols["teacher_cooperation_protocol"] = listOf("/h5/tch.html#/cooperationAgreement")
            latest = null
            ad = null
            privacyUrl = DEFAULT_PRIVACY_URL
            privacyContent = DEFAULT_PRIVACY_CONTENT
        }
    }

    companion object {
        private const val PREFIX = "/v1/edu/"
        private const val OK = "TRAN0000"
        private const val FAIL = "TRAN9999"
        const val APK_PATH = "/download/teacher.apk"
        const val DEFAULT_PRIVACY_URL = "http://tutoring.example/h5/privacy.html"
        const val DEFAULT_PRIVACY_CONTENT =
            "欢迎使用示例学堂教师端！在使用前请仔细阅读《示例学堂隐私政策》，了解我们如何收集、使用和保护您的个人信息。"
        private val TIME_FORMAT = DateTimeFormatter.ofPattern("yyyyMMddHHmmss")

        private val instance by lazy { TeacherApiServer() }

        /** 本 JVM（类加载器）内唯一的实例，第一次调用时启动 */
        fun shared(): TeacherApiServer = instance

        private fun keyOf(path: String): String = path.removePrefix("/").removePrefix(PREFIX.removePrefix("/"))

        /** 比较点分版本号，逐段按数字比较，缺少的段当作 0（"1.10" > "1.9"） */
        fun compareVersions(a: String, b: String): Int {
            fun parts(v: String) = v.trim().split('.').map { s -> s.takeWhile { it.isDigit() }.toIntOrNull() ?: 0 }
            val pa = parts(a)
            val pb = parts(b)
            for (i in 0 until maxOf(pa.size, pb.size)) {
                val c = pa.getOrElse(i) { 0 }.compareTo(pb.getOrElse(i) { 0 })
                if (c != 0) return c
            }
            return 0
        }
    }
}
