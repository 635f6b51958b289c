package com.renlelia.love.app

import com.alibaba.fastjson2.JSONArray
import com.alibaba.fastjson2.JSONObject
import com.renlelia.love.app.config.GlobalConfig
import com.renlelia.love.app.services.getUserInfo
import com.renlelia.love.app.utils.RequestMethod
import com.renlelia.love.app.utils.getJson
import com.renlelia.love.app.utils.makeOkHttpRequest
import com.renlelia.love.app.utils.postJson
import com.sun.net.httpserver.HttpServer
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.net.InetSocketAddress
import java.util.concurrent.CompletableFuture
import java.util.concurrent.TimeUnit

@RunWith(RobolectricTestRunner::class)
class HttpRulesTest {
    @Before
    fun server() {
        StandIn.start()
        GlobalConfig.userToken = null
    }

    private fun answer(call: (ok: (Any?) -> Unit, fail: (String) -> Unit) -> Unit): String {
        val f = CompletableFuture<String>()
        call({ f.complete("ok: $it") }, { f.complete("failed: $it") })
        return f.get(10, TimeUnit.SECONDS)
    }

    @Test
    fun serverCodesOtherThan200FailWithTheirMsg() {
        val wrongCode = JSONObject.of("phone", "13700000000", "verifyCode", "123456")
        assertEquals("failed: 验证码错误", answer { ok, fail -> postJson(GlobalConfig.loginApi, wrongCode, ok, fail) })
        GlobalConfig.userToken = "not-a-token"
        var finished = false
        assertEquals("failed: 未登录或登录已失效", answer { ok, fail -> getJson(GlobalConfig.getUserInfoApi, ok, fail) { finished = true } })
        waitFor { finished }
        assertEquals("failed: 未登录或登录已失效", answer { ok, fail -> getUserInfo(ok, fail) })
        GlobalConfig.userToken = null
    }

    @Test
    fun userInfoWithoutDataFails() {
        val bare = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0).apply {
            createContext("/") { ex ->
                val body = """{"code":200,"msg":"ok","data":null}""".toByteArray()
                ex.sendResponseHeaders(200, body.size.toLong()); ex.responseBody.use { it.write(body) }
            }
            start()
        }
        val standIn = System.getProperty("api.base.url")
        try {
            System.setProperty("api.base.url", "http://127.0.0.1:${bare.address.port}/api/")
            assertEquals("failed: 获取用户信息失败", answer { ok, fail -> getUserInfo(ok, fail) })
        } finally {
            System.setProperty("api.base.url", standIn)
            bare.stop(0)
        }
    }

    @Test
    fun makeOkHttpRequestPassesTheDataField() {
        val products = answer { ok, fail -> makeOkHttpRequest<JSONArray>(GlobalConfig.getProductListApi, success = ok, failure = { fail(it.message!!) }) }
        val list = JSONArray.parse(products.removePrefix("ok: "))
        assertEquals(listOf("月度会员", "季度会员", "年度会员"), list.map { (it as JSONObject).getString("name") })
        assertThrows(IllegalArgumentException::class.java) {
            makeOkHttpRequest<String>(GlobalConfig.getAlipayOrderInfoApi, RequestMethod.POST, success = {})
        }
    }
}
