package com.renlelia.love.app

import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.os.Looper
import android.provider.Settings
import androidx.test.core.app.ApplicationProvider
import com.alibaba.fastjson2.JSONObject
import com.renlelia.love.app.services.getVerifyCode
import com.renlelia.love.app.services.login
import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import org.robolectric.Shadows.shadowOf
import stubs.StandInServer
import java.net.InetSocketAddress
import java.util.concurrent.ConcurrentHashMap

/** The stand-in server of stubs/, started once, and the app pointed at it through api.base.url. */
object StandIn {
    /** Verify codes by phone: the tests' SMS inbox. */
    val codes = ConcurrentHashMap<String, String>()
    private val baseUrl: String by lazy {
        val port = StandInServer(sendCode = { phone, code -> codes[phone] = code }).start()
        "http://127.0.0.1:$port/api/".also { System.setProperty("api.base.url", it) }
    }

    fun start(): String = baseUrl
}

/** Runs block with the app pointed at a bare server that answers every request through answer. */
fun withServer(answer: (HttpExchange) -> Unit, block: () -> Unit) {
    val standIn = StandIn.start()
    val bare = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0).apply { createContext("/") { answer(it) }; start() }
    try {
        System.setProperty("api.base.url", "http://127.0.0.1:${bare.address.port}/api/")
        block()
    } finally {
        System.setProperty("api.base.url", standIn)
        bare.stop(0)
    }
}

fun HttpExchange.reply(status: Int, body: String) {
    val bytes = body.toByteArray()
    sendResponseHeaders(status, if (bytes.isEmpty()) -1 else bytes.size.toLong())
    responseBody.use { it.write(bytes) }
}

fun prefs(): SharedPreferences = ApplicationProvider.getApplicationContext<Context>()
    .getSharedPreferences("app_preferences", Context.MODE_PRIVATE)

/** Runs the main looper until condition holds: the app's network callbacks come from other threads. */
fun waitFor(timeoutMs: Long = 10_000, condition: () -> Boolean) {
    val end = System.currentTimeMillis() + timeoutMs
    while (!condition()) {
        check(System.currentTimeMillis() < end) { "condition not met in $timeoutMs ms" }
        shadowOf(Looper.getMainLooper()).idle()
        Thread.sleep(20)
    }
}

fun Intent.target(): String = component!!.className

/** A phone comes with a keyboard of its own chosen; Robolectric's has none, and the guide reads it. */
fun useDeviceKeyboard() {
    val resolver = ApplicationProvider.getApplicationContext<Context>().contentResolver
    Settings.Secure.putString(resolver, Settings.Secure.DEFAULT_INPUT_METHOD, "com.android.inputmethod.latin/.LatinIME")
}

/** Logs in at the stand-in through the app's own services, with the code it "sent"; returns the token. */
fun phoneLoginToken(phone: String): String {
    getVerifyCode(phone, {}, {})
    waitFor { StandIn.codes[phone] != null }
    var token: String? = null
    login(phone, StandIn.codes[phone]!!, success = { token = JSONObject.parseObject(it).getString("data") }, failure = {})
    waitFor { token != null }
    return token!!
}
