package com.renlelia.love.app

import com.alibaba.fastjson2.JSONArray
import com.alibaba.fastjson2.JSONObject
import com.renlelia.love.app.config.GlobalConfig
import com.renlelia.love.app.services.getUserInfo
import com.renlelia.love.app.utils.RequestMethod
import com.renlelia.love.app.utils.getJson
import com.renlelia.love.app.utils.makeOkHttpRequest
import com.renlelia.love.app.utils.postJson
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.util.concurrent.CompletableFuture
import java.util.concurrent.TimeUnit

@RunWith(RobolectricTestRunner::class)
class HttpRulesTest {
    @Before
    fun server() {
        StandIn.start()
        GlobalConfig.userToken = null
    }

    /**
     * Turns a success and failure callback pair into one string, blocking for up to 10 seconds.
     * Only the first completion counts, since CompletableFuture.complete ignores later ones.
     */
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
        // The trailing lambda sets finished. The waitFor below idles the looper until it runs,
        // before the next request starts.
        assertEquals("failed: 未登录或登录已失效", answer { ok, fail -> getJson(GlobalConfig.getUserInfoApi, ok, fail) { finished = true } })
        waitFor { finished }
        assertEquals("failed: 未登录或登录已失效", answer { ok, fail -> getUserInfo(ok, fail) })
        // Cleared so later tests do not send the bad token.
        GlobalConfig.userToken = null
    }

    @Test
    fun userInfoWithoutDataFails() {
        // HTTP 200 and code 200, but a null data field, still fails getUserInfo with its own
        // message.
        withServer({ it.reply(200, """{"code":200,"msg":"ok","data":null}""") }) {
            assertEquals("failed: 获取用户信息失败", answer { ok, fail -> getUserInfo(ok, fail) })
        }
    }

    @Test
    fun bodiesThatAreNotJsonFail() {
        var finished = false
        // A 502 with an HTML body cannot be parsed and fails with 未知错误.
        withServer({ it.reply(502, "<html>Bad Gateway</html>") }) {
            assertEquals("failed: 未知错误", answer { ok, fail -> getJson(GlobalConfig.getUserInfoApi, ok, fail) { finished = true } })
        }
        waitFor { finished }
        // An empty body: reply sends its length as -1.
        withServer({ it.reply(200, "") }) {
            assertEquals("failed: 未知错误", answer { ok, fail -> postJson(GlobalConfig.chatApi, null, ok, fail) })
        }
    }

    @Test
    fun makeOkHttpRequestPassesTheDataField() {
        // The JSONArray result comes back as "ok: [...]", so the prefix is stripped before
        // parsing.
        val products = answer { ok, fail -> makeOkHttpRequest<JSONArray>(GlobalConfig.getProductListApi, success = ok, failure = { fail(it.message!!) }) }
        val list = JSONArray.parse(products.removePrefix("ok: "))
        assertEquals(listOf("月度会员", "季度会员", "年度会员"), list.map { (it as JSONObject).getString("name") })
        // Asking for String data on this POST call throws IllegalArgumentException at once, before
        // any callback.
        assertThrows(IllegalArgumentException::class.java) {
            makeOkHttpRequest<String>(GlobalConfig.getAlipayOrderInfoApi, RequestMethod.POST, success = {})
        }
    }
}
