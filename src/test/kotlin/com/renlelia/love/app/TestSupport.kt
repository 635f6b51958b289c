package com.renlelia.love.app

import android.content.Context
import android.content.SharedPreferences
import android.os.Looper
import androidx.test.core.app.ApplicationProvider
import org.robolectric.Shadows.shadowOf
import stubs.StandInServer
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
