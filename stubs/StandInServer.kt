// Stand-in for the app's server (which can't be had here): a small working HTTP server for local runs and tests.
package stubs

import com.alibaba.fastjson2.JSON
import com.alibaba.fastjson2.JSONArray
import com.alibaba.fastjson2.JSONObject
import com.alibaba.fastjson2.JSONWriter
import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.io.File
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.net.URLEncoder
import java.util.UUID
import kotlin.random.Random

/**
 * sendCode stands in for the SMS that carries a verify code: by default it prints the code.
 */
class StandInServer(
    private val dataFile: File = File("stubs/data.json"),
    private val sendCode: (phone: String, code: String) -> Unit = { phone, code -> println("verify code for $phone: $code") },
) {

    private class ApiError(val code: Int, message: String) : Exception(message)

    private class User(
        val userId: Int,
        var phone: String = "",
        var birthday: String = "",
        var gender: Int = 0,
        var sign: String = "",
        var tags: List<String> = emptyList(),
        var chatCount: Int = 0,
        var wechatName: String = "",
        var wechatOpenId: String = "",
    ) {
        fun toJson() = JSONObject().apply {
            put("userId", userId); put("birthday", birthday); put("chatCount", chatCount)
            put("gender", gender); put("phone", phone); put("sign", sign); put("tags", JSONArray(tags))
            put("userType", 0); put("wechatName", wechatName); put("wechatOpenId", wechatOpenId)
            put("wechatProvince", ""); put("wechatCity", ""); put("wechatAvator", ""); put("wechatUnionid", "")
        }
    }

    private val lock = Any()
    private val users = HashMap<Int, User>()
    private val tokens = HashMap<String, Int>()
    private val codes = HashMap<String, String>()
    private var nextUserId = 1
    private var server: HttpServer? = null
    private lateinit var data: JSONObject

    fun start(port: Int = 0): Int {
        data = JSON.parseObject(dataFile.readText(Charsets.UTF_8))
        val s = HttpServer.create(InetSocketAddress("127.0.0.1", port), 0)
        s.createContext("/api/") { handle(it) }
        s.start()
        server = s
        return s.address.port
    }

    fun stop() {
        server?.stop(0)
        server = null
    }

    private fun handle(ex: HttpExchange) {
        val reply = JSONObject()
        try {
            val result = route(ex)
            reply["code"] = 200; reply["msg"] = "ok"; reply["data"] = result
        } catch (e: ApiError) {
            reply["code"] = e.code; reply["msg"] = e.message; reply["data"] = null
        } catch (e: Exception) {
            reply["code"] = 400; reply["msg"] = "bad request: ${e.message}"; reply["data"] = null
        }
        val bytes = JSON.toJSONString(reply, JSONWriter.Feature.WriteNulls).toByteArray(Charsets.UTF_8)
        ex.responseHeaders.set("Content-Type", "application/json; charset=utf-8")
        ex.sendResponseHeaders(200, bytes.size.toLong())
        ex.responseBody.use { it.write(bytes) }
    }

    private fun route(ex: HttpExchange): Any? {
        val path = ex.requestURI.path.removeSuffix("/")
        val body = ex.requestBody.use { it.readBytes().toString(Charsets.UTF_8) }
        return when ("${ex.requestMethod} $path") {
            "GET /api/chat/getConfig" -> JSONObject().apply { put("configs", data.getJSONObject("configs")) }
            "GET /api/product/getAppProduct" -> data.getJSONArray("products")
            "GET /api/user/getVerifyCode" -> {
                val phone = query(ex)["phone"]?.trim()
                if (phone.isNullOrEmpty()) throw ApiError(400, "手机号不能为空")
                val code = "%06d".format(Random.nextInt(1_000_000))
                synchronized(lock) { codes[phone] = code }
                sendCode(phone, code)
                null
            }
            "POST /api/user/login" -> login(obj(body))
            "POST /api/user/weChatLogin" -> weChatLogin(obj(body))
            "GET /api/user/getUserInfo" -> synchronized(lock) { user(ex).toJson() }
            "POST /api/user/updateUserTags" -> {
                val tags = JSON.parseArray(body)?.map { it.toString() } ?: throw ApiError(400, "tags required")
                synchronized(lock) { user(ex).tags = tags }
                null
            }
            "POST /api/user/deleteUser" -> synchronized(lock) {
                val u = user(ex)
                users.remove(u.userId)
                tokens.values.removeIf { it == u.userId }
                null
            }
            "POST /api/pay/alipay/appOrder" -> appOrder(obj(body))
            "POST /api/chat/reply" -> chatReply(ex, obj(body))
            else -> throw ApiError(404, "not found: ${ex.requestMethod} $path")
        }
    }

    private fun query(ex: HttpExchange): Map<String, String> =
        (ex.requestURI.rawQuery ?: "").split("&").filter { it.isNotEmpty() }.associate {
            val k = it.substringBefore("="); val v = it.substringAfter("=", "")
            URLDecoder.decode(k, "UTF-8") to URLDecoder.decode(v, "UTF-8")
        }

    private fun obj(body: String): JSONObject =
        (if (body.isBlank()) null else JSON.parseObject(body)) ?: throw ApiError(400, "JSON body required")

    private fun tokenOf(ex: HttpExchange): String? =
        ex.requestHeaders.getFirst("Authorization")?.trim()?.removePrefix("Bearer")?.trim()?.takeIf { it.isNotEmpty() }

    // Caller must hold lock.
    private fun user(ex: HttpExchange): User {
        val id = tokenOf(ex)?.let { tokens[it] } ?: throw ApiError(401, "未登录或登录已失效")
        return users[id] ?: throw ApiError(401, "用户不存在")
    }

    // Caller must hold lock.
    private fun newUser(b: JSONObject): User {
        val u = User(nextUserId++)
        u.birthday = b.getString("birthday") ?: ""
        u.gender = b.getIntValue("gender")
        u.sign = b.getString("sign") ?: ""
        u.tags = b.getJSONArray("tags")?.map { it.toString() } ?: emptyList()
        users[u.userId] = u
        return u
    }

    private fun issueToken(u: User): String = UUID.randomUUID().toString().also { tokens[it] = u.userId }

    private fun login(b: JSONObject): String = synchronized(lock) {
        val phone = b.getString("phone")?.trim()
        if (phone.isNullOrEmpty()) throw ApiError(400, "手机号不能为空")
        val code = b.getString("verifyCode")?.trim()
        if (code.isNullOrEmpty() || codes[phone] != code) throw ApiError(400, "验证码错误")
        codes.remove(phone)
        val u = users.values.firstOrNull { it.phone == phone } ?: newUser(b).also { it.phone = phone }
        issueToken(u)
    }

    private fun weChatLogin(b: JSONObject): String = synchronized(lock) {
        val code = b.getString("code")?.trim()
        if (code.isNullOrEmpty()) throw ApiError(400, "code required")
        val openId = "stand-in-" + UUID.nameUUIDFromBytes(code.toByteArray(Charsets.UTF_8)).toString().replace("-", "")
        val u = users.values.firstOrNull { it.wechatOpenId == openId } ?: newUser(b).also {
            it.wechatOpenId = openId
            it.wechatName = "微信用户" + openId.takeLast(4)
        }
        issueToken(u)
    }

    private fun appOrder(b: JSONObject): String {
        val id = b.getInteger("id") ?: throw ApiError(400, "id required")
        val p = data.getJSONArray("products").map { it as JSONObject }.firstOrNull { it.getIntValue("id") == id }
            ?: throw ApiError(400, "商品不存在")
        val biz = JSONObject().apply {
            put("out_trade_no", System.currentTimeMillis().toString() + Random.nextInt(1000, 10000))
            put("product_code", "QUICK_MSECURITY_PAY")
            put("subject", p.getString("name"))
            put("total_amount", p.getString("price2").removePrefix("¥").trim())
        }
        return "app_id=stand-in&biz_content=" + URLEncoder.encode(biz.toJSONString(), "UTF-8") +
            "&method=alipay.trade.app.pay"
    }

    private fun chatReply(ex: HttpExchange, b: JSONObject): String {
        val message = b.getString("message")?.trim()
        if (message.isNullOrEmpty()) throw ApiError(400, "message不能为空")
        val tag = b.getJSONArray("tags")?.firstOrNull()?.toString()
            ?.dropWhile { !Character.isLetterOrDigit(it.code) }?.ifEmpty { null } ?: "知心朋友"
        val me = if (b.getIntValue("gender") == 1) "小哥哥" else "小姐姐"
        val year = Regex("\\d{4}").find(b.getString("birthday") ?: "")?.value
        val sign = b.getString("sign")?.trim().orEmpty()
        val echo = if (message.length > 20) message.take(20) + "…" else message
        val sb = StringBuilder("作为你的$tag$me，我听到你说“$echo”。")
        if (sign.isNotEmpty()) sb.append("${sign}的你，")
        if (year != null) sb.append("${year}年出生的你，")
        sb.append(if (message.endsWith("?") || message.endsWith("？")) "这个问题值得慢慢想，我陪你一起。" else "我一直在这里陪着你。")
        synchronized(lock) {
            tokenOf(ex)?.let { tokens[it] }?.let { users[it] }?.let { it.chatCount++ }
        }
        return sb.toString()
    }
}

fun main(args: Array<String>) {
    val port = args.getOrNull(0)?.toIntOrNull() ?: 8080
    val bound = StandInServer().start(port)
    println("Stand-in server on http://127.0.0.1:$bound/api/")
}
