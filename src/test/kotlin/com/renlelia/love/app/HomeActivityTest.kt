package com.renlelia.love.app

import androidx.compose.ui.test.assertIsDisplayed
import androidx.compose.ui.test.assertIsNotDisplayed
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.core.content.edit
import com.alibaba.fastjson2.JSONArray
import com.alibaba.fastjson2.JSONObject
import com.renlelia.love.app.activities.ChatExampleActivity
import com.renlelia.love.app.activities.HomeActivity
import com.renlelia.love.app.activities.PaymentActivity
import com.renlelia.love.app.activities.SettingsActivity
import com.renlelia.love.app.config.GlobalConfig
import com.renlelia.love.app.models.User
import com.renlelia.love.app.services.getUserInfo
import com.renlelia.love.app.utils.getJson
import com.renlelia.love.app.utils.postJson
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowToast

/** A phone-sized screen: on the default 320x470dp the tag grid lies below the fold. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h891dp")
class HomeActivityTest {
    /**
     * Empty, because the activity comes from Robolectric.buildActivity in launch(), not from the
     * rule.
     */
    val compose = createEmptyComposeRule()

    @get:Rule
    val rules = screenRule(compose)
    /**
     * Kept so tearDown can destroy the activity. It stays null in tests that never call launch.
     */
    private var controller: ActivityController<HomeActivity>? = null

    private val tags = listOf(
        "🎧时尚达人", "🥤温柔成熟", "🌞阳光温暖", "😛最毒王者", "👔霸道总裁", "🐾小奶狗",
        "🌸情话专家", "🧠哲学稳重", "☯️道系青年", "💞真情告白", "🧬工科学霸"
    )

    @Before
    fun setUp() {
        StandIn.start()
        GlobalConfig.preTags = tags
        // Exactly eight selected tags, the minimum the grid lets the user keep.
        GlobalConfig.userTags = tags.take(8).toMutableList()
    }

    @After
    fun tearDown() {
        // Does nothing when the test did not launch the activity.
        controller?.pause()?.stop()?.destroy()
    }

    private fun launch(): HomeActivity =
        Robolectric.buildActivity(HomeActivity::class.java).setup().also { controller = it }.get()

    private fun click(text: String) = compose.onNodeWithText(text).performClick()

    private fun startedClass(activity: HomeActivity) = shadowOf(activity).nextStartedActivity.component!!.className

    /** Stores the session where HomeActivity reads it: the token and the server's user JSON. */
    private fun storeSession(token: String): User {
        GlobalConfig.userToken = token
        var info: String? = null
        // Uses the token just set in GlobalConfig. The reply's data field, a JSON string, becomes
        // user_info.
        getJson(GlobalConfig.getUserInfoApi, { info = JSONObject.parseObject(it).getString("data") }, {})
        // The callback arrives on another thread; waitFor idles the main looper until it has run.
        waitFor { info != null }
        prefs().edit { putString("user_token", token); putString("user_info", info) }
        return JSONObject.parseObject(info, User::class.java)
    }

    private fun phoneLogin(): User {
        // nanoTime modulo 10^8, padded to eight digits, so 1234567 gives 13901234567. The number
        // varies from call to call.
        val phone = "139" + (System.nanoTime() % 100_000_000).toString().padStart(8, '0')
        return storeSession(phoneLoginToken(phone))
    }

    private fun weChatLogin(): User {
        var token: String? = null
        val body = JSONObject().fluentPut("code", "wx-code-${System.nanoTime()}")
        postJson(GlobalConfig.wechatLoginApi, body, { token = JSONObject.parseObject(it).getString("data") }, {})
        waitFor { token != null }
        return storeSession(token!!)
    }

    /**
     * Reads the tags as the server holds them, not the local copy.
     */
    private fun serverTags(): List<String> {
        var user: User? = null
        getUserInfo({ user = it }, {})
        waitFor { user != null }
        return user!!.tags
    }

    @Test
    fun sendButtonOpensChatExample() {
        val home = launch()
        click("轻语就发")
        assertEquals(ChatExampleActivity::class.java.name, startedClass(home))
    }

    @Test
    fun keyboardGridChangesTagsLocallyAndOnServer() {
        phoneLogin()
        launch()
        // A tag outside the first eight is appended, giving nine.
        click("☯️道系青年")
        val added = tags.take(9)
        assertEquals(added, GlobalConfig.userTags)
        assertEquals(added, JSONArray.parseArray(prefs().getString("user_tags", null), String::class.java))
        // The server update runs asynchronously, so this polls until the server's list matches.
        waitFor { serverTags() == added }

        // Clicking a selected tag removes it: nine become tags[1..8].
        click("🎧时尚达人")
        assertEquals(tags.subList(1, 9), GlobalConfig.userTags)
        // Removing another would leave seven, so it is refused with a toast and the list stays
        // unchanged.
        click("🥤温柔成熟")
        assertEquals("至少保留8个标签", ShadowToast.getTextOfLatestToast())
        assertEquals(tags.subList(1, 9), GlobalConfig.userTags)
    }

    @Test
    fun withoutTokenChatTabToastsAndMyTabShowsLoginSheet() {
        launch()
        compose.onNodeWithText("微信登录").assertIsNotDisplayed()
        click("聊天标签")
        assertEquals("敬请期待！", ShadowToast.getTextOfLatestToast())
        click("我的")
        // assertIsDisplayed throws until the sheet is shown, so runCatching turns it into a
        // condition that waitUntil can poll.
        compose.waitUntil(5_000) { runCatching { compose.onNodeWithText("微信登录").assertIsDisplayed() }.isSuccess }
        // With no token, there is no logout entry.
        compose.onNodeWithText("退出登录").assertDoesNotExist()
    }

    @Test
    fun myScreenShowsUserOpensPagesAndLogsOut() {
        // A WeChat login, so the user has a wechatName to show.
        val user = weChatLogin()
        val home = launch()
        click("我的")
        compose.onNodeWithText(user.wechatName).assertIsDisplayed()
        click("会员充值")
        assertEquals(PaymentActivity::class.java.name, startedClass(home))
        click("设置")
        assertEquals(SettingsActivity::class.java.name, startedClass(home))
        // Logging out clears the token in prefs and in GlobalConfig, switches back to the keyboard
        // tab and starts HomeActivity again.
        click("退出登录")
        assertNull(prefs().getString("user_token", null))
        assertNull(GlobalConfig.userToken)
        compose.onNodeWithText("我的键盘").assertIsDisplayed()
        assertEquals(HomeActivity::class.java.name, startedClass(home))
    }
}
