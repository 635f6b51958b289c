/*
 * Runs a three-step guided demo on a sample chat screen with the keyboard below it: copying a
 * sample message, asking the chat service for a reply to it, and sending that reply. One step
 * counter picks which overlay is drawn. Each overlay also waits until the chat view or the
 * keyboard has reported its target's bounds, so the highlight appears only after layout has placed
 * that target. The reply text and a send flag flow down into the chat view, and on completion the
 * step is saved to shared preferences and passed to onStep.
 */
package com.renlelia.love.app.views

import android.content.Context
import android.inputmethodservice.InputMethodService
import android.view.inputmethod.InputMethodManager
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalClipboardManager
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.tooling.preview.Preview
import androidx.compose.ui.zIndex
import com.alibaba.fastjson2.JSONObject
import com.renlelia.love.app.config.GlobalConfig
import com.renlelia.love.app.services.requestChat
import com.renlelia.love.app.ui.layouts.keyboards.AIKeyboardLayoutView
import com.renlelia.love.app.views.guide.GuideCompleteOverlay
import com.renlelia.love.app.views.guide.GuideOverlay

/**
 * service and inputMethodManager are handed straight to the keyboard view, so they can both be
 * null, as in the preview.
 */
@Composable
fun GuideChatExampleScreen(
    service: InputMethodService? = null,
    inputMethodManager: InputMethodManager? = null,
    onStep: ((Int) -> Unit)? = null,
    onError: ((String) -> Unit)? = null
) {
    // Goes 0, 1, 2, 3 through the overlays below, and becomes 4 once the completion overlay calls
    // back; from 4 on, no overlay matches.
    var step by remember { mutableIntStateOf(0) }
    // These three rects hold the targets for steps 0, 1 and 2. They start null, so each step's
    // overlay stays hidden until its layout callback has fired.
    val firstRect = remember { mutableStateOf<Rect?>(null) }
    val secondRect = remember { mutableStateOf<Rect?>(null) }
    val thirdRect = remember { mutableStateOf<Rect?>(null) }
    // Empty until step 1 succeeds; it is passed to the chat view as the text to send.
    var aiReply by remember { mutableStateOf("") }
    // Set to true only in step 2 and never reset here; the chat view gets it as guideToSend.
    var triggerSend by remember { mutableStateOf(false) }
    val clipboardManager = LocalClipboardManager.current
    val context = LocalContext.current
    var isLoading by remember { mutableStateOf(false) }



    Box(modifier = Modifier
        .fillMaxSize()
        .clickable(enabled = false) {}) {
        // The spinner is drawn first, but its zIndex of 100 puts it above the content and overlays
        // drawn after it in this Box.
        if (isLoading) {
            Box(
                modifier = Modifier
                    .fillMaxSize()
                    .zIndex(100f),
                contentAlignment = Alignment.Center
            ) {
                CircularProgressIndicator()
            }
        }

        // The gradient's ARGB alpha fades from 0xFF to 0x33 and then to 0x00 twice, so the top is
        // solid and the lower half is transparent.
        Column(
            modifier = Modifier
                .fillMaxSize()
                .background(
                    Brush.verticalGradient(
                        colors = listOf(
                            Color(0xFF9370DB),
                            Color(0x339370DB),
                            Color(0x009370DB),
                            Color(0x009370DB)
                        )
                    )
                )
                .clickable(enabled = false) {}
        ) {
            // 对话内容区
            ChatExampleScreen(
                modifier = Modifier
                    .fillMaxWidth()
                    .weight(1f),
                onTargetPositioned = { rect -> firstRect.value = rect },
                sendText = aiReply,
                guideToSend = triggerSend
            )

            //键盘
            AIKeyboardLayoutView(
                service = service,
                manager = inputMethodManager,
                onButtonGridBounds = { rect -> secondRect.value = rect },
                onSendButtonBounds = { rect -> thirdRect.value = rect }
            )
        }


        // 第1步：复制示例对话到剪贴板
        if (step == 0 && firstRect.value != null) {
            // Copies the same sample message that step 1 sends to the service, then moves on.
            GuideOverlay(
                targetRect = firstRect.value!!, onClick = { currentStep ->
                    clipboardManager.setText(AnnotatedString("我去洗澡了"))
                    step = currentStep + 1
                }, index = 0, text = "点击这里\n复制Ta的对话"
            )
        }
        // 第2步：请求AI回复
        else if (step == 1 && secondRect.value != null) {
            // Shows the spinner, then requests a reply using the second preset tag and the same
            // preferences file that is used on completion.
            GuideOverlay(
                targetRect = secondRect.value!!, onClick = { currentStep ->
                    isLoading = true
                    val tag = GlobalConfig.preTags[1]
                    val sharedPreferences =
                        context.getSharedPreferences("app_preferences", Context.MODE_PRIVATE)
                    requestChat(
                        tag = tag,
                        chatMsg = "我去洗澡了",
                        sharedPrefs = sharedPreferences,
                        success = { response ->
                            val json = JSONObject.parseObject(response)
                            val reply = json.getString("data")
                            if (!reply.isNullOrBlank()) {
                                // The step advances only when the JSON field "data" has non-blank
                                // text.
                                aiReply = reply
                                step = currentStep + 1
                                isLoading = false
                            } else {
                                // On a blank reply or a failure, step stays at 1, so this overlay
                                // remains on screen for another try. Each path clears isLoading.
                                onError?.invoke("哎呀，出错了，再试试看？")
                                isLoading = false
                            }
                        },
                        failure = { error ->
                            onError?.invoke("哎呀，出错了，再试试看？")
                            isLoading = false
                        }
                    )
                }, index = 1, text = "让我们试试AI回复"
            )
        }
        // 第3步：发送AI回复
        else if (step == 2 && thirdRect.value != null) {
            // Raising triggerSend and advancing happen in one click. Step 3 then checks firstRect
            // again, which was already set in step 0.
            GuideOverlay(
                targetRect = thirdRect.value!!, onClick = { currentStep ->
                    triggerSend = true
                    step = currentStep + 1
                }, index = 2, text = "把结果\n发送给Ta吧~"
            )
        } else if (step == 3 && firstRect.value != null) {
            // The step advances before onStep is called, so a callback invoked with currentStep 3
            // reports and stores 4.
            GuideCompleteOverlay(onComplete = { currentStep ->
                step = currentStep + 1
                onStep?.invoke(step)
                // 保存进度到SharedPreferences
                val sharedPreferences = context.getSharedPreferences("app_preferences", Context.MODE_PRIVATE)
                with(sharedPreferences.edit()) {
                    // Saves the step that was reached under guide_step. apply() writes it
                    // asynchronously.
                    putInt("guide_step", step)
                    apply()
                }
            }, currentStep = 3)
        }
    }
}

/**
 * Called with no arguments, so the keyboard gets a null service and manager, and no step or error
 * callbacks are set.
 */
@Preview(showBackground = true, widthDp = 370, heightDp = 800)
@Composable
private fun GuideChatExampleScreenPreview() {
    GuideChatExampleScreen()
}
