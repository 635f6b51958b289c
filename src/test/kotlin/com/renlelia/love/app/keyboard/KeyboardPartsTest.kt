/*
 * Tests keyboard pieces one at a time on Robolectric. Composables are hosted in a bare
 * ComponentActivity through host. The IME service is started only for the number pad, and it is
 * kept in ime so tearDown can destroy it. The view model and the screen-direction helper are
 * called with no UI at all.
 */
package com.renlelia.love.app.keyboard

import com.renlelia.love.app.screenRule
import android.content.ClipboardManager
import android.content.Context
import android.view.KeyEvent
import android.view.inputmethod.EditorInfo
import android.view.inputmethod.InputConnectionWrapper
import android.widget.EditText
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.test.core.app.ApplicationProvider
import com.renlelia.love.app.CustomIME
import com.renlelia.love.app.models.KeyboardViewModel
import com.renlelia.love.app.ui.BotChatMsgComponent
import com.renlelia.love.app.ui.layouts.keyboards.AIKeyboardGridContainer
import com.renlelia.love.app.ui.layouts.keyboards.NumbericKeyboardLayout
import com.renlelia.love.app.utils.Direction
import com.renlelia.love.app.utils.getInScreenDirection
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.async
import kotlinx.coroutines.flow.take
import kotlinx.coroutines.flow.toList
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.After
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.android.controller.ServiceController

@RunWith(RobolectricTestRunner::class)
class KeyboardPartsTest {
    val compose = createEmptyComposeRule()

    @get:Rule
    val rules = screenRule(compose)
    private val context: Context = ApplicationProvider.getApplicationContext()
    private var ime: ServiceController<CustomIME>? = null

    @After
    fun tearDown() {
        ime?.destroy()
    }

    private fun host(content: @Composable () -> Unit) {
        // setup() takes the activity through create, start and resume before content is set. The
        // empty compose rule then queries this hierarchy.
        Robolectric.buildActivity(ComponentActivity::class.java).setup().get().setContent(content = content)
    }

    @Test
    fun copyIconPutsPhraseOnClipboard() {
        host { BotChatMsgComponent() }
        // The second node described as 复制 is the one expected to copy 我去洗澡了. BotChatMsgComponent
        // takes no arguments, so that text comes from inside it.
        compose.onAllNodesWithContentDescription("复制")[1].performClick()
        val clipboard = context.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
        assertEquals("我去洗澡了", clipboard.primaryClip!!.getItemAt(0).text.toString())
    }

    @Test
    fun numberPadCommitsDigitsAndSendsEnter() {
        val editor = EditText(context)
        val keys = mutableListOf<KeyEvent>()
        // Committed digits still pass through to the editor. sendKeyEvent, however, records each
        // event and does not forward it, which is why Enter leaves the text at 42. The true from
        // add becomes the method's result.
        val ic = object : InputConnectionWrapper(editor.onCreateInputConnection(EditorInfo()), true) {
            override fun sendKeyEvent(event: KeyEvent) = keys.add(event)
        }
        val service = startIme(ic).also { ime = it }.get()
        // The layout gets the service, whose input was started on ic, so its key taps reach this
        // wrapper.
        host { NumbericKeyboardLayout(service) }
        compose.onNodeWithText("4").performClick()
        compose.onNodeWithText("2").performClick()
        assertEquals("42", editor.text.toString())
        compose.onNodeWithText("Enter").performClick()
        // A single Enter tap yields two events, one down and one up, both with KEYCODE_ENTER.
        assertEquals(listOf(KeyEvent.KEYCODE_ENTER, KeyEvent.KEYCODE_ENTER), keys.map { it.keyCode })
        assertEquals(listOf(KeyEvent.ACTION_DOWN, KeyEvent.ACTION_UP), keys.map { it.action })
        assertEquals("42", editor.text.toString())
    }

    @Test
    fun viewModelEmitsNewInputType() = runBlocking {
        val vm = KeyboardViewModel()
        // UNDISPATCHED runs the collector up to its first suspension before updateInputType is
        // called. On runBlocking's single thread, a plain async would start only after the update.
        // The expected [0, 2] shows the collector first sees the current 0 and then 2. take(2)
        // then ends the collection, and withTimeout turns a missing value into a failure instead
        // of a hang.
        val seen = async(start = CoroutineStart.UNDISPATCHED) { vm.inputTypeState.take(2).toList() }
        vm.updateInputType(2)
        assertEquals(listOf(0, 2), withTimeout(5_000) { seen.await() })
    }

    @Test
    fun screenDirectionAgainstMiddle() {
        val screen = Rect(0f, 0f, 1000f, 2000f)
        // The screen's middle is y = 1000. The span 100–900 lies above it and 1100–1500 lies below
        // it. The span 900–1100 straddles it, with its centre exactly on 1000, and is still
        // expected to be Up.
        assertEquals(Direction.Up, getInScreenDirection(Rect(0f, 100f, 10f, 900f), screen))
        assertEquals(Direction.Down, getInScreenDirection(Rect(0f, 1100f, 10f, 1500f), screen))
        assertEquals(Direction.Up, getInScreenDirection(Rect(0f, 900f, 10f, 1100f), screen))
    }

    @Test
    fun gridTapMarksRequestingOnce() {
        val requesting = mutableStateOf(false)
        val clicked = mutableStateOf<String?>(null)
        val taps = mutableListOf<String?>()
        host {
            LazyVerticalGrid(GridCells.Fixed(3)) {
                // requesting and clicked are held by the test so their values can be read after
                // the taps. The last argument is the grid scope the items are added to.
                AIKeyboardGridContainer(listOf("甜", "酷", "暖"), { taps += it }, null, requesting, clicked, this)
            }
        }
        compose.onNodeWithText("酷").performClick()
        compose.onNodeWithText("思考中...").assertExists()
        compose.onNodeWithText("甜").performClick()
        // While requesting is true, neither the other tag nor the 思考中... label reaches the
        // callback. taps holds only the first tag, and requesting is still true at the end.
        compose.onNodeWithText("思考中...").performClick()
        assertEquals(listOf<String?>("酷"), taps)
        assertTrue(requesting.value)
        assertEquals("酷", clicked.value)
    }
}
