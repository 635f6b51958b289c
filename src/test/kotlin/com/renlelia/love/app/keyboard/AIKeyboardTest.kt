/*
 * Drives the whole keyboard end to end on Robolectric. Each test starts CustomIME on the input
 * connection of one EditText, shows the IME window, and then taps the Compose UI in that window.
 * It checks what lands in the editor, which toast appears, and the used_times counter in prefs.
 * setUp fixes the trial limit and the stored tags before any keyboard opens, and tearDown destroys
 * the IME when the test ends.
 */
package com.renlelia.love.app.keyboard

import com.renlelia.love.app.screenRule
import android.app.Activity
import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.os.Binder
import android.os.IBinder
import android.view.inputmethod.EditorInfo
import android.view.inputmethod.InputConnection
import android.view.inputmethod.InputMethod
import android.widget.EditText
import androidx.compose.ui.test.assertIsEnabled
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.core.content.edit
import androidx.test.core.app.ApplicationProvider
import com.renlelia.love.app.CustomIME
import com.renlelia.love.app.StandIn
import com.renlelia.love.app.config.GlobalConfig
import com.renlelia.love.app.prefs
import com.renlelia.love.app.reply
import com.renlelia.love.app.waitFor
import com.renlelia.love.app.withServer
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.After
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.android.controller.ServiceController
import org.robolectric.shadows.ShadowToast
import org.robolectric.util.ReflectionHelpers
import org.robolectric.util.ReflectionHelpers.ClassParameter
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit

/** Starts the IME as the system does: created, its input started on [ic], its window given a token. */
fun startIme(ic: InputConnection): ServiceController<CustomIME> =
    Robolectric.buildService(CustomIME::class.java).create().also {
        (it.get().onCreateInputMethodInterface() as InputMethod).startInput(ic, EditorInfo())
        // setToken is not public API, so it is reached by reflection with a fresh Binder.
        // keyboard() calls showWindow only after this step has run.
        ReflectionHelpers.callInstanceMethod<Unit>(it.get().window, "setToken", ClassParameter.from(IBinder::class.java, Binder()))
    }

@RunWith(RobolectricTestRunner::class)
class AIKeyboardTest {
    val compose = createEmptyComposeRule()

    @get:Rule
    val rules = screenRule(compose)
    private val context: Context = ApplicationProvider.getApplicationContext()
    private val editor = EditText(context)
    private var ime: ServiceController<CustomIME>? = null

    @Before
    fun setUp() {
        StandIn.start()
        // refusalsSendNothing sets used_times to 4, above this limit.
        // tagTapReplacesEditorTextWithAiReply expects one successful reply to move the counter
        // from 0 to 1.
        GlobalConfig.MAX_TRY_USED_TIMES = 3
        // Written as a JSON array before any keyboard opens, so the grid starts with these two
        // tags, which tests find by their full text with the emoji.
        prefs().edit { putString("user_tags", """["🎧时尚达人","🥤温柔成熟"]""") }
    }

    /** A live IME left behind keeps the next test's Compose from ever going idle. */
    @After
    fun tearDown() {
        ime?.destroy()
    }

    private fun keyboard() {
        // The connection comes from editor, so text the IME commits lands in editor.text.
        // showWindow comes after startIme has given the window its token.
        ime = startIme(editor.onCreateInputConnection(EditorInfo())).also { it.get().showWindow(true) }
    }

    /**
     * The label is empty. The assertion right after the first copy shows that the open keyboard
     * picks up a new primary clip without any other step.
     */
    private fun copy(text: String) =
        (context.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager).setPrimaryClip(ClipData.newPlainText("", text))

    @Test
    fun tagTapReplacesEditorTextWithAiReply() {
        editor.setText("旧的")
        keyboard()
        compose.onNodeWithText("点击此处粘帖Ta的对话").assertExists()
        copy("今天好累啊")
        compose.onNodeWithText("今天好累啊").assertExists()
        compose.onNodeWithText("🥤温柔成熟").performClick()
        // If the reply were appended, the text would still begin with 旧的. Waiting for a 作为 prefix
        // therefore shows that the reply replaces the old text.
        waitFor { editor.text.startsWith("作为") }
        // The emoji of 🥤温柔成熟 is not part of the expected prefix, and the copied words must come
        // back inside Chinese quotes. The message argument prints the actual text on failure.
        assertTrue(editor.text.toString(), editor.text.startsWith("作为你的温柔成熟") && editor.text.contains("“今天好累啊”"))
        assertEquals(1, prefs().getInt("used_times", 0))
    }

    @Test
    fun tagsWaitWhileAReplyIsPending() {
        val answer = CountDownLatch(1)
        // The handler blocks on the latch for up to 10 s so the UI can be checked while the
        // request is open. The timeout frees the handler if the test fails before countDown.
        withServer({ answer.await(10, TimeUnit.SECONDS); it.reply(200, """{"code":200,"msg":"ok","data":"好的"}""") }) {
            keyboard()
            compose.waitForIdle()
            copy("在吗")
            compose.onNodeWithText("🥤温柔成熟").performClick()
            compose.onNodeWithText("思考中...").assertIsNotEnabled()
            compose.onNodeWithText("🎧时尚达人").assertIsNotEnabled()
            answer.countDown()
            waitFor { editor.text.toString() == "好的" }
        }
        // Waits up to 5 s for the 思考中... label to disappear before the tag is checked as enabled
        // again.
        compose.waitUntil(5_000) { compose.onAllNodesWithText("思考中...").fetchSemanticsNodes().isEmpty() }
        compose.onNodeWithText("🥤温柔成熟").assertIsEnabled()
    }

    @Test
    fun refusalsSendNothing() {
        editor.setText("旧的")
        keyboard()
        compose.onNodeWithText("🎧时尚达人").performClick()
        assertEquals("请先复制ta说的话", ShadowToast.getTextOfLatestToast())
        // 101 characters is already refused, so the length limit is at most 100.
        copy("长".repeat(101))
        compose.onNodeWithText("🎧时尚达人").performClick()
        assertEquals("您的文字长度过长，请重新复制ta说的话", ShadowToast.getTextOfLatestToast())
        prefs().edit { putInt("used_times", 4) }
        copy("在吗")
        compose.onNodeWithText("🎧时尚达人").performClick()
        assertEquals("试用次数已达上限，请等待功能升级", ShadowToast.getTextOfLatestToast())
        // Gives any request that slipped out time to return, then checks that the editor and the
        // counter are unchanged.
        Thread.sleep(500)
        assertEquals("旧的", editor.text.toString())
        assertEquals(4, prefs().getInt("used_times", 0))
    }

    @Test
    fun keysActOnEditorAndHide() {
        Robolectric.buildActivity(Activity::class.java).setup().apply { get().setContentView(editor) }.windowFocusChanged(true)
        editor.requestFocus()
        editor.setText("你好呀")
        // The cursor at 3 is the end of 你好呀, so 删除 removes 呀 and leaves 你好.
        editor.setSelection(3)
        keyboard()
        compose.onNodeWithText("删除").performClick()
        compose.waitForIdle()
        assertEquals("你好", editor.text.toString())
        compose.onNodeWithText("清空").performClick()
        assertEquals("", editor.text.toString())
        compose.onNodeWithContentDescription("Set Number keyboard").performClick()
        compose.onNodeWithText("7").performClick()
        compose.onNodeWithText("0").performClick()
        assertEquals("70", editor.text.toString())
        compose.onNodeWithContentDescription("Hide keyboard").performClick()
        assertFalse(ime!!.get().isInputViewShown)
    }

    @Test
    fun tagGridFollowsUserTags() {
        keyboard()
        compose.onNodeWithText("🎧时尚达人").assertExists()
        // The tags are changed while the keyboard is open. The grid shows the new single tag
        // without reopening, so it follows the stored tags live.
        prefs().edit { putString("user_tags", """["🌸情话专家"]""") }
        compose.onNodeWithText("🌸情话专家").assertExists()
        compose.onNodeWithText("🎧时尚达人").assertDoesNotExist()
    }
}
