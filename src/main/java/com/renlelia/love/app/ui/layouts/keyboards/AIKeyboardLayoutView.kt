/*
 * Draws an input-method keyboard in Compose with two modes: an assistant mode that sends copied
 * chat text plus a chosen tag to a chat request, and a numeric keypad. AIKeyboardLayoutView owns
 * the mode flag and shows SettingsRow above either AIKeyboard or NumberKeyboard. In assistant
 * mode, copied text flows from the clipboard into pasteText, and a tag click in ButtonGrid passes
 * through validation and the usage counter in SharedPreferences to requestChat. The reply replaces
 * the host field's text through the service's current InputConnection. ButtonGrid publishes its
 * reset lambda into a state holder that AIKeyboard calls after every outcome to re-enable the
 * tags.
 */
package com.renlelia.love.app.ui.layouts.keyboards

import android.content.ClipboardManager
import android.content.Context
import android.content.SharedPreferences
import android.inputmethodservice.InputMethodService
import android.view.KeyEvent
import android.view.inputmethod.EditorInfo
import android.view.inputmethod.InputMethodManager
import android.widget.Toast
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.interaction.collectIsPressedAsState
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.defaultMinSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.foundation.lazy.grid.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Coffee
import androidx.compose.material.icons.filled.Dialpad
import androidx.compose.material.icons.filled.KeyboardHide
import androidx.compose.material.icons.filled.Settings
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.onGloballyPositioned
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.tooling.preview.Preview
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.unit.toSize
import com.alibaba.fastjson2.JSONArray
import com.alibaba.fastjson2.JSONObject
import com.renlelia.love.app.config.GlobalConfig
import com.renlelia.love.app.services.requestChat
import java.util.logging.Logger

/**
 * Shared 8dp corner shape, used by default in TagButton, FuncKeyButton and NumberKeyButton.
 */
val roundCornerShape = RoundedCornerShape(8.dp)
/**
 * Height of one tag row, the paste area and a number key; also the base of tagsContainerHeight.
 */
val buttonHeight = 40.dp
/**
 * Fixed width of function keys and the minimum width of each tag button.
 */
val buttonWidth = 68.dp
/**
 * Base modifier for right-hand function keys; its 40dp height is applied before FuncKeyButton's
 * own 60dp height, so it sets the final height.
 */
val funcButtonModifier = Modifier
    .width(buttonWidth)
    .height(buttonHeight)
    .background(Color.White, roundCornerShape)

/**
 * Space for three tag rows, each a 40dp button plus 16dp: (40 + 16) * 3 = 168dp; further rows
 * scroll inside the grid.
 */
val tagsContainerHeight = (buttonHeight + 16.dp) * 3

/**
 * Fill drawn while a FuncKeyButton or NumberKeyButton is held down, in place of the ripple those
 * buttons turn off.
 */
val pressedColor = Color(0xFF777777)
val unpressedColor = Color.White

/**
 * Root keyboard view: a gradient column whose content switches on keyboardMode, where 1 shows the
 * number pad and any other value shows the assistant keyboard; the service and manager may be
 * null, as in the previews, and then every key action does nothing.
 */
@Composable
fun AIKeyboardLayoutView(
    modifier: Modifier = Modifier,
    service: InputMethodService? = null,
    manager: InputMethodManager? = null,
    onButtonGridBounds: ((Rect) -> Unit)? = null,
    onSendButtonBounds: ((Rect) -> Unit)? = null,
    onSend: ((String) -> Unit)? = null,
    initialMode: Int = 0
) {
    // The remember has no key, so initialMode is read only on first composition; later changes
    // from the caller don't switch the mode.
    var keyboardMode by remember { mutableIntStateOf(initialMode) }
    // The gradient stays solid for three stops and fades to a translucent tint only in the last
    // quarter; an infinite endY stretches it to the full height of the column.
    Column(
        modifier = modifier.background(
            brush = Brush.verticalGradient(
                colors = listOf(
                    Color(0xFFA3A3FF),
                    Color(0xFFA3A3FF),
                    Color(0xFFA3A3FF),
                    Color(0x33A3A3FF)
                ),
                startY = 0f,
                endY = Float.POSITIVE_INFINITY  // 将渐变扩展到屏幕边缘
            )
        ),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start
    ) {
        // The toggle flips 0 to 1 and anything else to 0; an initialMode of 2 shows the assistant
        // keyboard and becomes 0 on the first tap.
        SettingsRow(service = service, manager = manager, keyboardMode = keyboardMode, onToggleMode = { keyboardMode = if (keyboardMode == 0) 1 else 0 })
        if (keyboardMode == 1) {
            NumberKeyboard(service = service, manager = manager)
        } else {
            AIKeyboard(onButtonGridBounds = onButtonGridBounds, service = service, onSendButtonBounds = onSendButtonBounds, onSend = onSend)
        }
    }
}


/**
 * 加载Tag列表
 */
private fun loadTags(sharedPreferences: SharedPreferences): List<String> {
    // Tags are kept as a JSON array of strings under "user_tags" in the preferences passed in.
    val tagsJsonString = sharedPreferences.getString("user_tags", "")
    // A missing or empty entry yields no tags instead of passing an empty string to the parser.
    if (tagsJsonString.isNullOrEmpty()) return emptyList()

    return JSONArray.parseArray(tagsJsonString, String::class.java)
}

/**
 * Assistant keyboard: a left column with the paste area and tag grid, and a right column of paste,
 * delete, clear and send keys; it also holds the listeners that keep tags and pasted text current.
 */
@Composable
private fun AIKeyboard(onButtonGridBounds: ((Rect) -> Unit)?,
                       service: InputMethodService?,
                       onSendButtonBounds: ((Rect) -> Unit)?,
                       onSend: ((String) -> Unit)?
) {

    val context = LocalContext.current
    // The same "app_preferences" file holds the tags, the used_times counter, and the preferences
    // handed to requestChat.
    val sharedPreferences = context.getSharedPreferences("app_preferences", Context.MODE_PRIVATE)
    // 动态状态，用于存储最新的Tag列表
    val tagsState = remember { mutableStateOf(loadTags(sharedPreferences)) }

    // 监听SharedPreferences变化
    DisposableEffect(Unit) {
        // Reloads the list whenever "user_tags" changes, so tags edited elsewhere in the app
        // appear without rebuilding the keyboard; changes to other keys are ignored.
        val listener = SharedPreferences.OnSharedPreferenceChangeListener { prefs, key ->
            if (key == "user_tags") {
                tagsState.value = loadTags(prefs)
            }
        }

        // Registered once, keyed on Unit, and removed in onDispose, so a listener does not outlive
        // the composable.
        sharedPreferences.registerOnSharedPreferenceChangeListener(listener)

        onDispose {
            sharedPreferences.unregisterOnSharedPreferenceChangeListener(listener)
        }
    }

    // 获取剪贴板管理器
    var hasPasted = remember { mutableStateOf(false) }
    // The initial value is a prompt shown in the paste area; hasPasted stays false until real
    // clipboard text arrives, which stops the prompt from being sent as chat text.
    var pasteText = remember { mutableStateOf("点击此处粘帖Ta的对话") }
    // Remembered so that the DisposableEffect keyed on it registers one clipboard listener for the
    // composable's lifetime.
    val clipboard = remember { context.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager }

    DisposableEffect(clipboard) {
        // Every change to the primary clip, including copies made in other apps while the keyboard
        // is shown, fills the paste area automatically.
        val listener = ClipboardManager.OnPrimaryClipChangedListener {
            pasteClipboard(clipboard, pasteText, hasPasted)
        }

        clipboard.addPrimaryClipChangedListener(listener)

        onDispose {
            clipboard.removePrimaryClipChangedListener(listener)
        }
    }

    // 主布局：水平分布 [左侧区域 (weight=1f)] 和 [右侧详细按钮容器]
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .padding(4.dp),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.Top
    ) {
        // 左侧区域：粘帖区域和Tag按钮网格
        Column(
            modifier = Modifier
                .weight(1f)
                .padding(4.dp),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start

        ) {

            // 第一行：粘帖区域，占据整行宽度
            Box(
                modifier = Modifier.fillMaxWidth().
                padding(bottom = 8.dp),
                contentAlignment = Alignment.TopStart
            ) {
                // Tapping the paste area re-reads the clipboard by hand, for text copied before
                // the listener was attached.
                Box(
                    modifier = Modifier
                        .fillMaxWidth()
                        .height(buttonHeight)
                        .background(Color.White, roundCornerShape)
                        .clickable{
                            pasteClipboard(clipboard, pasteText, hasPasted)
                        }
                ) {
                    // One line with no wrapping, so long pasted text is cut off visually; the full
                    // text is still what gets sent.
                    Text(
                        text = pasteText.value,
                        color = Color(0xFF3F3FFF),
                        modifier = Modifier
                            .align(Alignment.Center)
                            .padding(horizontal = 4.dp),
                        textAlign = TextAlign.Start,
                        softWrap = false,
                        maxLines = 1
                    )
                }
            }

            // Holder for ButtonGrid's reset lambda; it stays null until ButtonGrid's effect fills
            // it, and the null-safe calls below then do nothing.
            val clearInput = remember { mutableStateOf<(() -> Unit)?>(null) }


            // 按钮网格：每行3个按钮
            ButtonGrid(
                buttons = tagsState.value, // 直接使用最新的Tag列表
                onButtonClick = { buttonLabel ->
                    if (!hasPasted.value || pasteText.value.isEmpty()) {
                        // ButtonGrid has already marked the tags busy before calling this handler,
                        // so every early return must call clearInput to re-enable them.
                        Toast.makeText(context, "请先复制ta说的话", Toast.LENGTH_SHORT).show()
                        clearInput.value?.invoke()
                        return@ButtonGrid
                    }

                    if(pasteText.value.length > 100) {
                        // Chat text is limited to 100 characters: 100 passes, 101 is rejected.
                        Toast.makeText(context, "您的文字长度过长，请重新复制ta说的话", Toast.LENGTH_SHORT).show()
                        clearInput.value?.invoke()
                        return@ButtonGrid
                    }

                    var usedTimes = sharedPreferences.getInt("used_times", 0);
                    if(usedTimes > GlobalConfig.MAX_TRY_USED_TIMES) {
                        // The check is strictly greater-than on the stored count, so a request
                        // goes ahead while used_times is at most MAX_TRY_USED_TIMES.
                        Toast.makeText(context, "试用次数已达上限，请等待功能升级", Toast.LENGTH_SHORT).show()
                        clearInput.value?.invoke()
                        return@ButtonGrid
                    }
                    try {
                        // Only a response that reaches the success callback raises used_times; the
                        // failure callback and exceptions thrown here leave it unchanged.
                        requestChat (
                            tag = buttonLabel,
                            chatMsg = pasteText.value,
                            sharedPrefs = sharedPreferences,
                            success = { response ->
                                Logger.getLogger("AIKeyboardLayoutView").info("API请求成功: $response")
                                usedTimes++
                                sharedPreferences.edit().putInt("used_times", usedTimes).apply()
                                try {
                                    // The reply is read from the "data" string of the JSON body; a
                                    // body that is not JSON, or lacks "data" so that getString
                                    // returns null on a missing object, lands in the catch and
                                    // shows an error toast.
                                    val data = JSONObject.parseObject(response).getString("data")
                                    if (!data.isNullOrEmpty()) {
                                        // Select-all then committing "" empties the host field, so
                                        // the reply replaces its contents rather than being
                                        // appended at the cursor.
                                        service?.currentInputConnection?.apply {
                                            performContextMenuAction(android.R.id.selectAll)
                                            commitText("", 1)
                                        }
                                        service?.currentInputConnection?.commitText(data, 1)
                                    } else {
                                        // An empty reply leaves the field as it was and only
                                        // resets the tags.
                                        clearInput.value?.invoke()
                                    }
                                } catch (e: Exception) {
                                    Logger.getLogger("AIKeyboardLayoutView").warning("解析API响应失败: ${e.message}")
                                    // The toast is posted to the main looper, which runs it on the
                                    // main thread whichever thread invokes this callback.
                                    android.os.Handler(android.os.Looper.getMainLooper()).post { Toast.makeText(context, "哎呀，出错了，请重新复制ta说的话", Toast.LENGTH_SHORT).show() }
                                } finally {
                                    // Runs after both the success and parse-error paths, so the
                                    // tags are always re-enabled once a response arrives.
                                    clearInput.value?.invoke()
                                }
                            },
                            failure = { error ->
                                android.os.Handler(android.os.Looper.getMainLooper()).post { Toast.makeText(context, "哎呀，出错了，再试试看？", Toast.LENGTH_SHORT).show() }
                                Logger.getLogger("AIKeyboardLayoutView").warning("API请求失败: $error")
                                clearInput.value?.invoke()
                            }
                        )
                    } catch (e: Exception) {
                        // Covers exceptions thrown synchronously by requestChat itself; no toast
                        // is shown in this case, only the reset.
                        Logger.getLogger("AIKeyboardLayoutView").warning("API请求失败: ${e.message}")
                        clearInput.value?.invoke()
                    }

                    Logger.getLogger("AIKeyboardLayoutView").info("Button clicked: $buttonLabel")
                },
                onButtonBounds = onButtonGridBounds,
                buttonGridState = clearInput,

            )
        }
        // 右侧功能按钮
        Column(
            modifier = Modifier
                .padding(4.dp),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start

        ) {
            // Same action as tapping the paste area, from a fixed-size key.
            FuncKeyButton(
                modifier = funcButtonModifier,
                label = "粘帖",
                onClick = {
                    pasteClipboard(clipboard, pasteText, hasPasted)
                },
                containerColor = Color(0xFF5070F6),
                contentColor = Color.White
            )

            // A DOWN then UP pair of KEYCODE_DEL, so the editor handles it like one physical
            // backspace press.
            FuncKeyButton(
                modifier = funcButtonModifier,
                label = "删除",
                onClick = {
                    service?.currentInputConnection?.sendKeyEvent(KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DEL))
                    service?.currentInputConnection?.sendKeyEvent(KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_DEL))
                },
                containerColor = unpressedColor,
                contentColor = Color.Black
            )

            // Select-all followed by committing an empty string replaces the whole selection,
            // clearing the field.
            FuncKeyButton(
                modifier = funcButtonModifier,
                label = "清空",
                onClick = {
                    service?.currentInputConnection?.performContextMenuAction(android.R.id.selectAll)
                    service?.currentInputConnection?.commitText("", 1) // 删除所有文本
                },
                containerColor = unpressedColor,
                contentColor = Color.Black
            )

            // Reports the send key's position in root coordinates each time it is laid out,
            // through onSendButtonBounds.
            FuncKeyButton(
                modifier = funcButtonModifier.onGloballyPositioned { coordinates ->
                    onSendButtonBounds?.invoke(Rect(coordinates.localToRoot(Offset.Zero), coordinates.size.toSize()))
                },
                label = "发送",
                onClick = {
                    if (hasPasted.value && pasteText.value.isNotBlank()) {
                        // onSend receives the pasted chat text, not the field contents, and only
                        // after a real paste with non-blank text.
                        onSend?.invoke(pasteText.value)
                    }
                    service?.currentInputConnection?.let { ic ->
                        ic.finishComposingText()
                        // Up to 1000 characters on each side of the cursor stand in for the field
                        // contents; "hi" passes the check below, while a field of spaces only is
                        // blank and nothing is sent.
                        val selected = (ic.getTextBeforeCursor(1000, 0)?.toString() ?: "") +
                                (ic.getTextAfterCursor(1000, 0)?.toString() ?: "")

                        if (selected.isNotBlank()) {
                            // Asks the host editor to run its send action; whether that sends
                            // anything depends on the app receiving the input.
                            ic.performEditorAction(EditorInfo.IME_ACTION_SEND)
                            // The field is cleared 100 ms after the send action instead of before
                            // it, so the editor still has its text while it handles the send.
                            android.os.Handler(android.os.Looper.getMainLooper()).postDelayed({
                                ic.performContextMenuAction(android.R.id.selectAll)
                                ic.commitText("", 1)
                            }, 100)
                        }
                    }

                },
                containerColor = Color(0xFF5070F6),
                contentColor = Color.White,
            )
        }
    }
}

/**
 * Copies the first clip item's text into the paste area and marks it pasted; a missing clip, a
 * non-text item or empty text leaves both states as they were, so hasPasted never goes back to
 * false.
 */
private fun pasteClipboard(
    clipboard: ClipboardManager,
    pasteText: MutableState<String>,
    hasPasted: MutableState<Boolean>
) {
    // Both the clip's presence and a non-zero item count are checked before getItemAt(0), which
    // would otherwise have no item to return.
    if (clipboard.hasPrimaryClip() && (clipboard.primaryClip?.itemCount ?: 0) > 0) {
        val clipData = clipboard.primaryClip?.getItemAt(0)
        if (clipData?.text != null) {
            val text = clipData.text.toString()
            if (text.isNotEmpty()) {
                pasteText.value = text
                hasPasted.value = true
            }
        }
    }

}

/**
 * Top bar: input-method picker and mode toggle on the left, a weighted spacer, and the hide key on
 * the right.
 */
@Composable
fun SettingsRow(
    service: InputMethodService? = null,
    manager: InputMethodManager? = null,
    keyboardMode: Int = 0,
    onToggleMode: () -> Unit = {}
) {
    Row(
        modifier = Modifier.fillMaxWidth().padding(horizontal = 4.dp, vertical = 4.dp),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.Top
    ) {
        Icon(
            imageVector = Icons.Filled.Settings,
            contentDescription = "Set keyboard",
            modifier = Modifier.size(30.dp).padding(end = 4.dp)
                .clickable {
                    // Opens the system dialog for switching to another keyboard; nothing happens
                    // when manager is null.
                    manager?.showInputMethodPicker()
                },
            tint = Color.White
        )
        // The icon shows the mode a tap switches to: a dialpad while in assistant mode (0), a
        // coffee cup while in number mode.
        Icon(
            imageVector = if (keyboardMode == 0) Icons.Filled.Dialpad else Icons.Filled.Coffee,
            contentDescription = "Set Number keyboard",
            modifier = Modifier.size(30.dp).padding(end = 4.dp)
                .clickable(onClick = onToggleMode),
            tint = Color.White
        )
        // 中间空白区域，用于分隔左右两侧
        Spacer(Modifier.weight(1f))
        Icon(
            imageVector = Icons.Filled.KeyboardHide,
            contentDescription = "Hide keyboard",
            modifier = Modifier.size(30.dp).padding(end = 4.dp)
                .clickable {
                    // Closes the keyboard window through the input-method service.
                    service?.hideWindow()
                },
            tint = Color.White
        )
    }
}

/**
 * Three-column, fixed-height, scrollable grid of tag buttons; a tap marks the tapped label as in
 * progress, disables every tag, then calls onButtonClick, and the lambda left in buttonGridState
 * undoes both.
 */
@Composable
fun ButtonGrid(
    buttons: List<String>,
    onButtonClick: (String) -> Unit,
    buttonGridState: MutableState<(() -> Unit)?>,
    onButtonBounds: ((Rect) -> Unit)? = null,
) {
    // 状态变量，控制是否启用按钮
    val isEnabledState = remember { mutableStateOf(false) }
    // 状态变量，用于管理正在输入的内容
    val inputText = remember { mutableStateOf("") }

    // Clears the busy flag and the in-progress label; since it only writes remembered states, the
    // lambda stays valid after being handed to the parent.
    val clearInput = {
        isEnabledState.value = false
        inputText.value = ""
    }
    // Publishes clearInput into the parent's holder on first composition; the holder is not
    // cleared in onDispose.
    DisposableEffect(Unit) {
        buttonGridState.value = clearInput
        onDispose {
            // Do nothing
        }
    }
    // The 168dp height from tagsContainerHeight fits three rows; with seven tags the third row
    // holds one button and an eighth would need scrolling.
    LazyVerticalGrid(
        columns = GridCells.Fixed(3),  // 每行固定3列
        modifier = Modifier
            .fillMaxWidth()  // 自适应宽度
            .height(tagsContainerHeight),  // 限定高度，允许滚动查看更多内容
        contentPadding = PaddingValues(bottom = 8.dp)
    ) {
        // The index comes from indexOf, the first position of the label, so any tag equal to the
        // first one also counts as index 0.
        items(buttons) { label ->
            val index = buttons.indexOf(label)
            // 遍历 buttons 生成按钮
            TagButton(
                modifier = Modifier
                    .padding(horizontal = 4.dp,)  // 按钮之间的左右间距
                    .defaultMinSize(minWidth = buttonWidth)
                    .let { base ->
                        if (index == 0) {
                            // Only the first tag reports its bounds in root coordinates, through
                            // onButtonBounds.
                            base.onGloballyPositioned { coordinates ->
                                onButtonBounds?.invoke(Rect(coordinates.localToRoot(Offset.Zero), coordinates.size.toSize()))
                            }
                        } else base
                    },
                shape = RoundedCornerShape(8.dp), // 调整按钮形状
                label = label,
                onClick = {
                    inputText.value = label  // 更新输入内容
                    isEnabledState.value = true
                    onButtonClick(label)  // 调用外部点击处理
                },
                busy = isEnabledState.value,
                thinking = inputText.value == label
            )
        }
    }

}

/**
 * Tag key that is disabled while any request is in progress; only the button whose label matches
 * the in-progress label shows the thinking text.
 */
@Composable
fun TagButton(
    label: String,
    modifier: Modifier = Modifier,
    shape: RoundedCornerShape = roundCornerShape,
    onClick: () -> Unit,
    busy: Boolean = false,
    thinking: Boolean = false
) {

    // Both flags are needed: busy alone keeps the tag label, and after a reset busy is false, so
    // the label returns even before the in-progress label clears.
    val displayLabel = if (thinking && busy) "思考中..." else label

    // Copying the default colors changes only the enabled container and content colors; the
    // disabled colors stay as they are while busy.
    Button(
        onClick = onClick,
        modifier = modifier,
        enabled = !busy, // 当 busy 为 true 时禁用按钮
        shape = shape,
        colors = ButtonDefaults.buttonColors().copy(
            containerColor = unpressedColor,
            contentColor = Color.Black,
        ),
        contentPadding = PaddingValues(0.dp) // 设置内边距（0表示无内边距）
    ) {
        Text(
            text = displayLabel,
            fontSize = 14.sp,
            textAlign = TextAlign.Center, // 确保文字水平居中
            softWrap = false,
        )
    }
}

/**
 * Function key with its own pressed fill instead of a ripple; the outer box adds 8dp of space
 * below each key.
 */
@Composable
fun FuncKeyButton(
    label: String,
    modifier: Modifier = Modifier,
    shape: RoundedCornerShape = roundCornerShape,
    onClick: () -> Unit,
    containerColor: Color = unpressedColor,
    contentColor: Color = Color.Black,
) {
    // 使用 InteractionSource 监控按钮的点击状态
    val interactionSource = remember { MutableInteractionSource() }
    // Pressed state comes from the same interaction source the clickable below writes to, so the
    // fill changes while the finger is down.
    val isPressed = interactionSource.collectIsPressedAsState().value // 检测按钮是否处于按下状态
    Box(
        modifier = Modifier.padding(bottom = 8.dp),
        contentAlignment = Alignment.TopStart
    ) {
        // height(60.dp) comes after the caller's modifier, so a caller height wins: with
        // funcButtonModifier the key is 40dp; with the default Modifier it is 60dp.
        Box(
            modifier = modifier
                .height(60.dp)
                .background(if (isPressed) pressedColor else containerColor, shape)
                .clickable(
                    interactionSource = interactionSource, // 使用 clickable 监听点击状态
                    indication = null, // 移除默认的涟漪效果
                    onClick = onClick
                )
        ) {
            Text(
                text = label,
                modifier = Modifier
                    .align(Alignment.Center),
                color = contentColor,
                fontSize = 14.sp,
                textAlign = TextAlign.Center, // 确保文字水平居中
                softWrap = false,
            )
        }
    }
}


/**
 * Numeric pad of four rows, each with three character keys and one function key; the keys commit
 * text or key events straight to the current input connection.
 */
@Composable
fun NumberKeyboard(
    service: InputMethodService? = null,
    manager: InputMethodManager? = null
) {
    // Row order fixes which function key sits beside which digits: delete by 1-3, clear by 4-6,
    // paste by 7-9, and send by the punctuation row.
    val numRows = listOf(
        listOf("1", "2", "3"),
        listOf("4", "5", "6"),
        listOf("7", "8", "9"),
        listOf(".", "0", ",")
    )

    Column(
        modifier = Modifier
            .fillMaxWidth()
            .padding(horizontal = 8.dp, vertical = 4.dp),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start
    ) {
        // Number keys commit their character with cursor position 1, leaving the cursor after the
        // inserted text.
        NumberKeyboardRow(
            keys = numRows[0],
            funcKeyLabel = "删除",
            onFuncClick = {
                service?.currentInputConnection?.sendKeyEvent(KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DEL))
                service?.currentInputConnection?.sendKeyEvent(KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_DEL))
            },
            onKeyClick = { key ->
                service?.currentInputConnection?.commitText(key, 1)
            },
        )
        NumberKeyboardRow(
            keys = numRows[1],
            funcKeyLabel = "清空",
            onFuncClick = {
                service?.currentInputConnection?.apply {
                    performContextMenuAction(android.R.id.selectAll)
                    commitText("", 1)
                }
            },
            onKeyClick = { key ->
                service?.currentInputConnection?.commitText(key, 1)
            },
        )
        // Unlike assistant mode, paste here commits the clipboard text straight into the host
        // field instead of the paste area.
        NumberKeyboardRow(
            keys = numRows[2],
            funcKeyLabel = "粘帖",
            onFuncClick = {
                val clipboard = service?.getSystemService(Context.CLIPBOARD_SERVICE) as? ClipboardManager
                val text = if (clipboard?.hasPrimaryClip() == true && (clipboard.primaryClip?.itemCount ?: 0) > 0) {
                    clipboard.primaryClip?.getItemAt(0)?.text?.toString() ?: ""
                } else ""
                if (text.isNotEmpty()) {
                    service?.currentInputConnection?.commitText(text, 1)
                }
            },
            onKeyClick = { key ->
                service?.currentInputConnection?.commitText(key, 1)
            },
        )
        // Send works as in assistant mode, without calling onSend, and only this row's function
        // key uses the blue colors.
        NumberKeyboardRow(
            keys = numRows[3],
            funcKeyLabel = "发送",
            onFuncClick = {
                service?.currentInputConnection?.let { ic ->
                    ic.finishComposingText()
                    // Looks up to 1000 characters either side of the cursor to decide whether the
                    // field holds any non-blank text.
                    val selected = (ic.getTextBeforeCursor(1000, 0)?.toString() ?: "") +
                            (ic.getTextAfterCursor(1000, 0)?.toString() ?: "")
                    if (selected.isNotBlank()) {
                        ic.performEditorAction(EditorInfo.IME_ACTION_SEND)
                        android.os.Handler(android.os.Looper.getMainLooper()).postDelayed({
                            ic.performContextMenuAction(android.R.id.selectAll)
                            ic.commitText("", 1)
                        }, 100)
                    }
                }
            },
            onKeyClick = { key ->
                service?.currentInputConnection?.commitText(key, 1)
            },
            containerColor = Color(0xFF5070F6),
            contentColor = Color.White,
        )
    }
}

/**
 * One pad row: each character key takes an equal share of the width left after the fixed 68dp
 * function key and the spacers.
 */
@Composable
private fun NumberKeyboardRow(
    keys: List<String>,
    funcKeyLabel: String,
    onFuncClick: () -> Unit,
    onKeyClick: (String) -> Unit,
    containerColor: Color = unpressedColor,
    contentColor: Color = Color.Black,
) {
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .padding(vertical = 0.dp),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.Top
    ) {
        // Each key is followed by a 2dp spacer, and the row adds another 4dp before the function
        // key, so 10dp of the row is gap.
        for (k in keys) {
            NumberKeyButton(
                label = k,
                onClick = { onKeyClick(k) },
                modifier = Modifier
                    .weight(1f)
                    .padding(horizontal = 0.dp)
            )
            Spacer(Modifier.width(2.dp))
        }
        Spacer(Modifier.width(4.dp))
        FuncKeyButton(
            label = funcKeyLabel,
            onClick = onFuncClick,
            modifier = funcButtonModifier,
            containerColor = containerColor,
            contentColor = contentColor
        )
    }
}

/**
 * Digit key with a manual pressed fill; padding(2.dp) comes before the background, so on a
 * 40dp-high key the colored area is 36dp high.
 */
@Composable
private fun NumberKeyButton(
    label: String,
    onClick: () -> Unit,
    modifier: Modifier = Modifier
) {
    val interactionSource = remember { MutableInteractionSource() }
    val isPressed = interactionSource.collectIsPressedAsState().value
    Box(
        modifier = modifier
            .height(buttonHeight)
            .padding(2.dp)
            .background(if (isPressed) pressedColor else unpressedColor, roundCornerShape)
            .clickable(
                interactionSource = interactionSource,
                indication = null,
                onClick = onClick
            ),
        contentAlignment = Alignment.TopStart
    ) {
        Text(
            text = label,
            modifier = Modifier.align(Alignment.Center),
            color = Color.Black,
            fontSize = 16.sp
        )
    }
}
/**
 * Preview of the assistant mode; with no service or manager, every key action does nothing.
 */
@Preview
@Composable
private fun AIKeyboardLayoutViewPreview() {
    AIKeyboardLayoutView(initialMode = 0)
}

/**
 * Preview opening directly in number mode (1).
 */
@Preview
@Composable
private fun NumberKeyboardPreview() {
    AIKeyboardLayoutView(initialMode = 1)
}
