package com.renlelia.love.app

import android.os.Looper
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.assertIsEnabled
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.core.content.edit
import com.renlelia.love.app.activities.HomeActivity
import com.renlelia.love.app.activities.LoginActivity
import com.renlelia.love.app.activities.WebViewActivity
import com.renlelia.love.app.config.GlobalConfig
import com.renlelia.love.app.views.LoginScreen
import com.renlelia.love.app.wxapi.WXEntryActivity
import com.tencent.mm.opensdk.modelbase.BaseResp
import com.tencent.mm.opensdk.modelmsg.SendAuth
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.FixMethodOrder
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.junit.runners.MethodSorters
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowToast
import java.util.concurrent.CopyOnWriteArrayList


@RunWith(RobolectricTestRunner::class)
class WeChatLoginSheetTest {
    /**
     * The rule launches HomeActivity itself, so compose.activity is available for the
     * started-intent checks.
     */
    val compose = createAndroidComposeRule<HomeActivity>()

    @get:Rule
    val rules = screenRule(compose)

    @Test
    fun agreementGatesWeChatAndLinksOpenPages() {
        // Matches any node with a progress range, which is how the loading spinner is found.
        val spinner = SemanticsMatcher.keyIsDefined(SemanticsProperties.ProgressBarRangeInfo)
        compose.onNodeWithText("我的").performClick()
        compose.onNodeWithText("微信登录").performClick()
        // With the agreement unticked, WeChat login only shows a toast and no spinner.
        assertEquals("请先同意用户协议和隐私政策", ShadowToast.getTextOfLatestToast())
        compose.onNode(spinner).assertDoesNotExist()

        compose.onNodeWithText("《用户协议》").performClick()
        // nextStartedActivity consumes the intent, so each later check sees only the next start.
        val page = shadowOf(compose.activity).nextStartedActivity
        assertEquals(WebViewActivity::class.java.name, page.target())
        assertEquals("https://portal.example/app/user-agreement.html", page.getStringExtra("url"))
        assertEquals("用户协议", page.getStringExtra("title"))
        compose.onNodeWithText("《隐私政策》").performClick()
        assertEquals("隐私协议", shadowOf(compose.activity).nextStartedActivity.getStringExtra("title"))
        compose.onNodeWithText("手机号登录").performClick()
        assertEquals(LoginActivity::class.java.name, shadowOf(compose.activity).nextStartedActivity.target())

        // Toasts counted before agreeing, so the check at the end shows that the agreed login adds
        // none.
        val toasts = ShadowToast.shownToastCount()
        // With the clock frozen, login cannot finish or fail before the spinner is checked.
        // Advancing one frame renders it.
        compose.mainClock.autoAdvance = false
        compose.onNodeWithText("请阅读并同意").performClick()
        compose.onNodeWithText("微信登录").performClick()
        compose.mainClock.advanceTimeByFrame()
        compose.onNode(spinner).assertExists()
        assertEquals(toasts, ShadowToast.shownToastCount())
    }
}

@RunWith(RobolectricTestRunner::class)
class WeChatCallbackTest {
    @Before
    fun server() {
        StandIn.start()
        GlobalConfig.userToken = null
    }

    private fun callback(): WXEntryActivity {
        // Robolectric has no WeChat client, so starting the entry activity toasts and finishes it.
        // The instance can still be handed onResp.
        val act = Robolectric.buildActivity(WXEntryActivity::class.java).setup().get()
        assertEquals("请先安装微信客户端", ShadowToast.getTextOfLatestToast())
        assertTrue(act.isFinishing)
        return act
    }

    @Test
    fun authCodeLogsInAndOpensHome() {
        // Tags stored before login, to show the login leaves them as they were.
        prefs().edit { putString("user_tags", """["🥤温柔成熟"]""") }
        val act = callback()
        act.onResp(SendAuth.Resp().apply { errCode = BaseResp.ErrCode.ERR_OK; code = "wx-auth-code" })
        // peek does not consume the intent, so nextStartedActivity below still finds it.
        waitFor { shadowOf(act).peekNextStartedActivity() != null }
        assertEquals(HomeActivity::class.java.name, shadowOf(act).nextStartedActivity.target())
        val token = prefs().getString("user_token", null)
        assertEquals(GlobalConfig.userToken, token)
        assertTrue(prefs().getString("user_info", "")!!.contains("微信用户"))
        assertEquals("""["🥤温柔成熟"]""", prefs().getString("user_tags", null))
    }

    @Test
    fun cancelStoresNothing() {
        val act = callback()
        act.onResp(SendAuth.Resp().apply { errCode = BaseResp.ErrCode.ERR_USER_CANCEL })
        assertEquals("操作取消", ShadowToast.getTextOfLatestToast())
        // Gives any late background callback time to land before asserting that nothing was stored
        // or started.
        Thread.sleep(500)
        shadowOf(Looper.getMainLooper()).idle()
        assertNull(prefs().getString("user_token", null))
        assertNull(shadowOf(act).peekNextStartedActivity())
    }
}

// The code login leaves the screen's 60 s countdown thread running, so it goes last.
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w360dp-h800dp")
class PhoneLoginTest {
    /**
     * Empty, because the screens come from Robolectric.buildActivity or setContent.
     */
    val compose = createEmptyComposeRule()

    @get:Rule
    val rules = screenRule(compose)

    @Before
    fun server() {
        StandIn.start()
        GlobalConfig.userToken = null
    }

    /**
     * Editable fields in screen order: 0 is the phone number, 1 is the code.
     */
    private fun field(i: Int) = compose.onAllNodes(hasSetTextAction())[i]

    /**
     * Under NAME_ASCENDING this name sorts after failuresLeave… and fieldsFilter…, which keeps it
     * last; renaming it can change the order.
     */
    @Test
    fun loginWithCodeStoresTokenAndOpensHome() {
        // Set locally before login. Afterwards userInfo carries them: gender 2 from prefs, tags
        // from GlobalConfig.
        GlobalConfig.userTags = mutableListOf("🥤温柔成熟")
        prefs().edit { putInt("user_gender", 2) }
        val act = Robolectric.buildActivity(LoginActivity::class.java).setup().get()
        field(0).performTextInput("13900000001")
        compose.onNodeWithText("获取验证码").performClick()
        waitFor { StandIn.codes["13900000001"] != null }
        field(1).performTextInput(StandIn.codes["13900000001"]!!)
        // Ticking the agreement is what enables 登录.
        compose.onNodeWithText("登录即代表同意").performClick()
        compose.onNodeWithText("登录").performClick()
        waitFor { shadowOf(act).peekNextStartedActivity() != null }
        assertEquals(HomeActivity::class.java.name, shadowOf(act).nextStartedActivity.target())
        assertEquals(GlobalConfig.userToken, prefs().getString("user_token", null))
        assertTrue(prefs().getString("user_info", "")!!.contains("13900000001"))
        assertEquals(2, GlobalConfig.userInfo!!.gender)
        assertEquals(listOf("🥤温柔成熟"), GlobalConfig.userInfo!!.tags)
    }

    @Test
    fun failuresLeaveTheScreenUsable() {
        val errors = CopyOnWriteArrayList<String>()
        // LoginScreen hosted in a plain ComponentActivity, so errors are collected through
        // onError.
        Robolectric.buildActivity(ComponentActivity::class.java).setup().get().setContent { LoginScreen(onError = { errors += it }) }
        // Every request gets code 500, so both the code request and the login fail.
        withServer({ it.reply(200, """{"code":500,"msg":"服务繁忙"}""") }) {
            field(0).performTextInput("13900000003")
            compose.onNodeWithText("获取验证码").performClick()
            waitFor { errors.size == 1 }
            // After the failed request the button is enabled again rather than counting down.
            compose.onNodeWithText("获取验证码").assertIsEnabled()
            field(1).performTextInput("123456")
            compose.onNodeWithText("登录即代表同意").performClick()
            compose.onNodeWithText("登录").performClick()
            waitFor { errors.size == 2 }
        }
        val spinner = SemanticsMatcher.keyIsDefined(SemanticsProperties.ProgressBarRangeInfo)
        compose.onNode(spinner).assertDoesNotExist()
        // WeChat shows a spinner one frame after the click, and it is gone once 1.1 s more of the
        // frozen clock has passed.
        compose.mainClock.autoAdvance = false
        compose.onNodeWithText("微信").performClick()
        compose.mainClock.advanceTimeByFrame()
        compose.onNode(spinner).assertExists()
        compose.mainClock.advanceTimeBy(1_100)
        compose.onNode(spinner).assertDoesNotExist()
    }

    @Test
    fun fieldsFilterAndWrongCodeIsRefused() {
        val act = Robolectric.buildActivity(LoginActivity::class.java).setup().get()
        val text = SemanticsProperties.EditableText
        // Input containing a letter, or twelve digits, is refused whole, so the field stays empty.
        field(0).performTextInput("1390000a002")
        field(0).performTextInput("139000000021")
        assertEquals("", field(0).fetchSemanticsNode().config[text].text)
        field(0).performTextInput("13900000002")
        // The code field likewise refuses a letter and seven digits, and accepts six digits.
        field(1).performTextInput("12345x")
        field(1).performTextInput("1234567")
        assertEquals("", field(1).fetchSemanticsNode().config[text].text)
        field(1).performTextInput("123456")
        assertEquals("13900000002", field(0).fetchSemanticsNode().config[text].text)
        // Disabled until the agreement is ticked, even with both fields filled.
        compose.onNodeWithText("登录").assertIsNotEnabled()
        compose.onNodeWithText("登录即代表同意").performClick()
        compose.onNodeWithText("登录").assertIsEnabled().performClick()
        waitFor { ShadowToast.getTextOfLatestToast() == "验证码错误" }
        assertNull(prefs().getString("user_token", null))
        assertNull(shadowOf(act).peekNextStartedActivity())
    }
}
