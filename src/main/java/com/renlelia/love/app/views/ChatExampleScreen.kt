/*
 * Draws a chat screen where the user types into a bottom input field and each sent line is
 * appended to a scrolling message list, followed 500 ms later by an empty entry that stands for an
 * AI reply. All entries live in one list-of-strings state: empty strings render as invisible
 * full-width boxes, and non-empty strings render as white rounded bubbles. Launched effects
 * prefill or auto-send `sendText`, focus the field, and scroll down whenever the list grows. When
 * `onTargetPositioned` is given, the last empty entry reports its window bounds through it, and
 * the field is not auto-focused.
 */
package com.renlelia.love.app.views

import android.os.Handler
import android.os.Looper
import android.view.inputmethod.InputMethodManager
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Send
import androidx.compose.material3.CenterAlignedTopAppBar
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBarDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.boundsInWindow
import androidx.compose.ui.layout.onGloballyPositioned
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.style.TextDecoration
import androidx.compose.ui.tooling.preview.Preview
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.delay

/**
 * 聊天示例界面
 * 
 * - 背景渐变（紫色→渐变到透明）
 * - 输入框使用白色圆角背景，黑色文字
 * - 顶部工具栏（透明背景）
 * 
 * @param sendText 预填充的文本
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun ChatExampleScreen(
    modifier: Modifier = Modifier,
    imeManager: InputMethodManager? = null,
    onTargetPositioned: ((Rect) -> Unit)? = null,
    sendText: String = "",
    guideToSend: Boolean = false,
    onNavigateToHome: () -> Unit = {}
) {
    // `remember` has no key, so this initial value is used only on first composition; later
    // changes to `sendText` reach the field through the effect below.
    var text by remember { mutableStateOf(sendText) }
    // Starts with one empty entry, so the list opens with one AI placeholder box rather than
    // empty.
    var messages by remember { mutableStateOf(listOf("")) }
    val focusRequester = remember { FocusRequester() }
    val listState = rememberLazyListState()
    
    // 设置预填充的文本
    LaunchedEffect(sendText) {
        // A blank `sendText` leaves the current input untouched instead of wiping what the user
        // typed.
        if (sendText.isNotBlank()) {
            text = sendText
        }
    }
    
    // 如果设置了自动发送，则自动发送消息
    LaunchedEffect(guideToSend) {
        if (guideToSend) {
            // Appends `sendText` itself, not the current field text, and does not check for blank,
            // so an empty `sendText` adds another placeholder entry.
            messages = messages + sendText
            // The field is cleared only after this short suspension, so the prefilled text can
            // stay visible for one frame after it is appended.
            delay(10)
            text = ""
        }
    }

    // 自动聚焦到输入框（未设置位置回调时）
    LaunchedEffect(Unit) {
        // With a position callback, focus is not requested here, which leaves the keyboard closed.
        if (onTargetPositioned == null) {
            focusRequester.requestFocus()
        }
    }

    // 消息数量变化时滚动到底部
    LaunchedEffect(messages.size) {
        // Returns early on an empty list, so no scroll is attempted.
        if (messages.isEmpty()) return@LaunchedEffect
        // Example: with 3 messages, targetIndex is 4 and the call below scrolls to index 3, one
        // past the last item, since each message is exactly one item.
        val targetIndex = messages.size + 1
        // Waits 50 ms before scrolling.
        delay(50)
        listState.animateScrollToItem(targetIndex - 1)
    }
    
    // 发送消息（带模拟AI回复）
    val sendMessage: () -> Unit = {
        if (text.isNotBlank()) {
            // Captures the text before the field is cleared on the next line.
            val userMessage = text
            messages = messages + userMessage
            text = ""
            
            // 模拟AI回复
            Handler(Looper.getMainLooper()).postDelayed({
                // Reads `messages` when the callback runs, so the placeholder is appended to the
                // latest list, including anything added during the 500 ms wait.
                messages = messages + ""
            }, 500)
        }
    }

    // imePadding lifts the whole screen above the soft keyboard so the input row stays visible.
    Box(modifier = modifier.imePadding()) {
        // The transparent container and app bar let the gradient drawn inside the content show
        // behind the top bar area.
        Scaffold(
            topBar = {
                // 顶部工具栏（透明背景）
                CenterAlignedTopAppBar(
                    title = {
                        Text(
                            text = "",
                            color = Color.Transparent,
                            style = MaterialTheme.typography.titleLarge
                        )
                    },
                    navigationIcon = {
                        IconButton(onClick = onNavigateToHome) {
                            // Tapping this icon calls `onNavigateToHome`.
                            Icon(
                                imageVector = Icons.Filled.Send,
                                contentDescription = "返回",
                                tint = Color.White
                            )
                        }
                    },
                    actions = {
                        if (imeManager != null) { // 更多功能
                        }
                    },
                    colors = TopAppBarDefaults.centerAlignedTopAppBarColors(
                        containerColor = Color.Transparent,
                        scrolledContainerColor = Color.Transparent
                    )
                )
            },
            containerColor = Color.Transparent // 透明背景，让渐变显示
        ) { padding ->
            // 背景渐变
            Column(
                modifier = Modifier
                    .fillMaxSize()
                    .background(
                        brush = Brush.verticalGradient(
                            colors = listOf(
                                Color(0xFF9370DB),
                                Color(0x339370DB),
                                Color(0x009370DB),
                                Color(0x009370DB)
                            )
                        )
                    )
                    .padding(padding)
            ) {
                // 消息列表
                LazyColumn(
                    modifier = Modifier
                        .fillMaxWidth()
                        .weight(1f)
                        .padding(bottom = 16.dp),
                    state = listState
                ) {
                    // Items are added without keys, so an item's index equals its position in
                    // `messages`, which the scroll index above relies on.
                    for (message in messages) {
                        // An empty string marks an AI entry: it gets a full-width box with no
                        // content, used only as a layout target.
                        if (message.isEmpty()) {
                            // 如果消息为空字符串，作为AI消息
                            item {
                                Box(
                                    modifier = Modifier
                                        .fillMaxWidth()
                                        .onGloballyPositioned { coordinates ->
                                            if (message === messages.last()) {
                                                // Bounds are in window coordinates and are reported
                                                // again on every layout pass that repositions the
                                                // box.
                                                onTargetPositioned?.invoke(coordinates.boundsInWindow())
                                            }
                                        }
                                )
                            }
                            // Skips the bubble item so an empty entry produces only the
                            // placeholder.
                            continue
                        }
                        item {
                            // Padding before the background gives outer spacing, and padding after
                            // it gives inner spacing inside the bubble.
                            Text(
                                text = message,
                                color = Color.Black,
                                modifier = Modifier
                                    .padding(horizontal = 16.dp, vertical = 4.dp)
                                    .background(Color.White.copy(alpha = 0.8f), RoundedCornerShape(8.dp))
                                    .padding(8.dp)
                            )
                        }
                    }
                }

                // 输入框区域
                Box(
                    modifier = Modifier
                        .fillMaxWidth()
                        .background(Color(0xFFCCCCCC))
                ) {
                    // The row holds only the text field box.
                    Row(
                        modifier = Modifier
                            .fillMaxWidth()
                            .padding(horizontal = 8.dp, vertical = 8.dp),
                        verticalAlignment = Alignment.CenterVertically,
                        horizontalArrangement = Arrangement.Start
                    ) {
                        // weight(1f) gives the field all remaining row width.
                        Box(
                            modifier = Modifier
                                .weight(1f)
                                .background(Color.White, RoundedCornerShape(16.dp))
                        ) {
                            // The IME Send action calls `sendMessage`, which ignores blank text,
                            // so pressing Send on an empty field does nothing.
                            BasicTextField(
                                value = text,
                                onValueChange = { text = it },
                                modifier = Modifier
                                    .fillMaxWidth()
                                    .padding(horizontal = 16.dp, vertical = 8.dp)
                                    .focusRequester(focusRequester),
                                textStyle = TextStyle(
                                    color = Color.Black,
                                    textDecoration = TextDecoration.None
                                ),
                                keyboardOptions = KeyboardOptions(imeAction = ImeAction.Send),
                                keyboardActions = KeyboardActions(onSend = { sendMessage() })
                            )
                        }
                    }
                }
            }
        }
    }
}

/**
 * Renders with all defaults: one placeholder entry, no position callback, so focus is requested.
 */
@Preview(showBackground = true)
@Composable
private fun ChatExampleScreenPreview() {
    // No `imeManager`, so the app bar's actions slot stays empty.
    ChatExampleScreen()
}
