/*
 * Robolectric tests for the chat example activity. The activity runs a guided reply demo that
 * saves its progress as guide_step, and shows a free chat sandbox once that step is 4. setUp
 * starts StandIn, signs the user out and seeds the tags, gender, birthday and zodiac in
 * preferences. launch keeps the controller so tearDown can take the activity down after each test.
 */
package com.renlelia.love.app

import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.assert
import androidx.compose.ui.test.assertCountEquals
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performImeAction
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.text.AnnotatedString
import androidx.core.content.edit
import com.alibaba.fastjson2.JSONArray
import com.renlelia.love.app.activities.ChatExampleActivity
import com.renlelia.love.app.activities.HomeActivity
import com.renlelia.love.app.config.GlobalConfig
import kotlinx.coroutines.test.StandardTestDispatcher
import kotlinx.coroutines.test.TestCoroutineScheduler
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.android.controller.ActivityController
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class ChatExampleActivityTest {
    /** Effects queued as on a device, so the sandbox's focus request finds its laid-out field. */
    @OptIn(ExperimentalTestApi::class)
    val compose = createEmptyComposeRule(StandardTestDispatcher(TestCoroutineScheduler()))

    @get:Rule
    val rules = screenRule(compose)
    /**
     * Stays null if a test never calls launch, and tearDown then has nothing to close.
     */
    private var controller: ActivityController<ChatExampleActivity>? = null

    @Before
    fun setUp() {
        StandIn.start()
        GlobalConfig.userToken = null
        // The same four tags are put into GlobalConfig and, as a JSON array, into the stored
        // user_tags.
        GlobalConfig.preTags = listOf("🎧时尚达人", "🥤温柔成熟", "🌞阳光温暖", "😛最毒王者")
        prefs().edit {
            putString("user_tags", JSONArray.toJSONString(GlobalConfig.preTags))
            putInt("user_gender", 2)
            putString("user_birthday", "19990520")
            putString("user_zodiac", "金牛座")
        }
    }

    @After
    fun tearDown() {
        // Does nothing when no activity was launched, because controller is still null.
        controller?.pause()?.stop()?.destroy()
    }

    private fun launch(): ChatExampleActivity =
        Robolectric.buildActivity(ChatExampleActivity::class.java).setup().also { controller = it }.get()

    /**
     * Uses onAllNodesWithText so a missing text returns false instead of failing the test, which
     * is what waitUntil needs.
     */
    private fun has(text: String, substring: Boolean = false) =
        compose.onAllNodesWithText(text, substring).fetchSemanticsNodes().isNotEmpty()

    /**
     * Waits up to ten seconds for the text before clicking, because each guide step appears only
     * after the previous one finishes.
     */
    private fun tapWhenShown(text: String) {
        compose.waitUntil(10_000) { has(text) }
        compose.onNodeWithText(text).performClick()
    }

    @Test
    fun guideRunsThroughAiReplyAndSavesStep() {
        launch()
        tapWhenShown("点击这里\n复制Ta的对话")
        tapWhenShown("让我们试试AI回复")
        compose.waitUntil(10_000) { has("我听到你说“我去洗澡了”", substring = true) }
        tapWhenShown("把结果\n发送给Ta吧~")
        compose.waitUntil(10_000) { has("恭喜你完成引导") }
        // Counts the reply text only in nodes without a set-text action, so exactly one displayed
        // copy must exist outside editable fields.
        compose.onAllNodes(hasText("作为你的温柔成熟小姐姐", substring = true) and !hasSetTextAction()).assertCountEquals(1)
        compose.onNodeWithText("开始使用").performClick()
        // Finishing the guide stores step 4 asynchronously, so the test waits before checking that
        // the overlay is gone.
        waitFor { prefs().getInt("guide_step", 0) == 4 }
        assertFalse(has("恭喜你完成引导"))
    }

    @Test
    fun failedChatRequestToastsAndKeepsStep() {
        // Pointing the base URL at a missing path makes the chat request fail; the finally block
        // restores it so the retry below reaches the server again.
        val base = StandIn.start()
        System.setProperty("api.base.url", base + "missing/")
        try {
            launch()
            tapWhenShown("点击这里\n复制Ta的对话")
            tapWhenShown("让我们试试AI回复")
            waitFor { ShadowToast.getTextOfLatestToast() == "哎呀，出错了，再试试看？" }
        } finally {
            System.setProperty("api.base.url", base)
        }
        // After the failure the button is still there, and a second tap with the working address
        // produces the reply.
        compose.onNodeWithText("让我们试试AI回复").performClick()
        compose.waitUntil(10_000) { has("我听到你说“我去洗澡了”", substring = true) }
    }

    @Test
    fun sandboxSendsTypedMessageAndOpensHome() {
        // Step 4 skips the guide, so the sandbox and its text field show at once.
        prefs().edit { putInt("guide_step", 4) }
        val activity = launch()
        val field = compose.onNode(hasSetTextAction())
        field.performTextInput("今晚一起吃饭吗")
        field.performImeAction()
        // The sent message must appear exactly once, and the field must be empty again after
        // sending.
        compose.onAllNodesWithText("今晚一起吃饭吗").assertCountEquals(1)
        field.assert(SemanticsMatcher.expectValue(SemanticsProperties.EditableText, AnnotatedString("")))
        // Going back from the sandbox must start HomeActivity.
        compose.onNodeWithContentDescription("返回").performClick()
        assertEquals(HomeActivity::class.java.name, shadowOf(activity).nextStartedActivity.component!!.className)
    }
}
