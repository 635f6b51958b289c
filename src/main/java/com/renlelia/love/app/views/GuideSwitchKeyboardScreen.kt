/*
 * Renders a stateless guide screen that takes the user through enabling and then selecting the
 * app's input method. The caller passes two flags and three callbacks. The flags pick the title,
 * subtitle, image and which button is active, and clicks go straight back to the caller without
 * the screen changing any state itself. Enabling must come before selecting, so the switch button
 * becomes usable only after the caller reports the method enabled. A help button opens a platform
 * dialog built from the current context.
 */
package com.renlelia.love.app.views

import android.util.Log
import androidx.appcompat.app.AlertDialog
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.tooling.preview.Preview
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.zIndex
import com.renlelia.love.app.R

/**
 * 输入法切换引导界面
 */
@Composable
fun GuideSwitchKeyboardScreen(
    isImeEnabled: Boolean = false,
    isImeSelected: Boolean = false,
    onEnableClick: () -> Unit = {},
    onSwitchClick: () -> Unit = {},
    onSkipClick: () -> Unit = {}
) {
    // 获取当前上下文
    val context = LocalContext.current
    
    // The Box layers the skip button over the scrolling Column. Later children normally draw on
    // top, so the button's zIndex keeps it above the Column even though it is declared first.
    Box(modifier = Modifier.fillMaxSize()) {
        // 跳过按钮，放在右上角
        TextButton(
            onClick = {
                Log.d("GuideSwitchKeyboard", "Skip clicked")
                onSkipClick()
            },
            modifier = Modifier
                .padding(16.dp)
                .align(Alignment.TopEnd)  // 确保按钮位于右上角
                .zIndex(99f)  // 提高z-index，确保按钮始终在最上层
        ) {
            // The text is white and this Box sets no background, so the caller must supply a dark
            // backdrop for it to be readable.
            Text(
                text = "跳过设置",
                color = Color.White,
                fontSize = 18.sp,
                fontWeight = FontWeight.Bold
            )
        }
        
        // verticalScroll keeps every control reachable when the image and buttons are taller than
        // the screen.
        Column(
            modifier = Modifier
                .fillMaxSize()
                .padding(16.dp)
                .verticalScroll(rememberScrollState()),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.CenterHorizontally
        ) {
            // 顶部留白，将内容向下移动
            Spacer(modifier = Modifier.height(50.dp))

            // The branches are checked in order, so the enabled flag wins. For example,
            // (enabled=false, selected=true) still shows the step-one title. The subtitle and
            // image use the same order, so all three always describe the same step.
            val title = when {
                !isImeEnabled -> "启用Seek Deep Love"
                !isImeSelected -> "切换到Seek Deep Love"
                else -> "设置完成"
            }
            
            // 标题
            Text(
                text = title,
                modifier = Modifier
                    .padding(top = 16.dp, bottom = 8.dp)
                    .fillMaxWidth(),
                textAlign = TextAlign.Center,
                color = Color.White,
                fontSize = 24.sp,
                fontWeight = FontWeight.Bold
            )
            
            // 副标题
            val subtitle = when {
                !isImeEnabled -> "第一步 启用Seek Deep Love"
                !isImeSelected -> "第二步 切换到Seek Deep Love"
                else -> "恭喜你完成设置"
            }
            
            Text(
                text = subtitle,
                modifier = Modifier.padding(bottom = 16.dp),
                color = Color.White,
                fontSize = 16.sp,
                fontWeight = FontWeight.Bold
            )
            
            // 根据当前状态显示不同的引导图片
            val imageResource = when {
                // Once both flags are true, the logo replaces the step image.
                !isImeEnabled -> R.drawable.guide_step1  // 第一步 启用输入法
                !isImeSelected -> R.drawable.guide_step2  // 第二步 切换输入法
                else -> R.drawable.logo  // 都完成，显示Logo
            }
            
            // ContentScale.Inside only scales an image down to fit. A guide image smaller than the
            // width keeps its own size and is centred.
            Image(
                painter = painterResource(id = imageResource),
                contentDescription = "键盘引导图",
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(horizontal = 0.dp, vertical = 32.dp),
                contentScale = ContentScale.Inside
            )
            
            Spacer(modifier = Modifier.height(16.dp))
            
            // 启用键盘按钮
            Button(
                onClick = onEnableClick,
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(horizontal = 16.dp),
                enabled = !isImeEnabled,
                shape = RoundedCornerShape(32.dp),
                colors = ButtonDefaults.buttonColors(
                    containerColor = if (!isImeEnabled) Color(0xFF6200EE) else Color.Gray
                )
            ) {
                // The label flips once the method is enabled. At that point the button is also
                // disabled, and its grey container colour follows the same flag.
                Text(
                    text = if (isImeEnabled) "已启用Seek Deep Love" else "启用Seek Deep Love",
                    color = Color.White,
                    fontSize = 20.sp
                )
            }
            
            Spacer(modifier = Modifier.height(8.dp))
            
            // 切换键盘按钮
            Button(
                onClick = onSwitchClick,
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(horizontal = 16.dp),
                enabled = isImeEnabled && !isImeSelected,
                shape = RoundedCornerShape(32.dp),
                colors = ButtonDefaults.buttonColors(
                    containerColor = if (isImeEnabled && !isImeSelected) Color(0xFF6200EE) else Color.Gray
                )
            ) {
                // The switch button is active only for (true, false); in every other combination
                // it is disabled and grey. Its label reads only the selected flag, so (false,
                // true) shows the "switched" wording on a disabled button.
                Text(
                    text = if (isImeSelected) "已切换到Seek Deep Love" else "切换到Seek Deep Love",
                    color = Color.White,
                    fontSize = 20.sp
                )
            }
            
            // The help button below works in every state, including after setup is done.
            Spacer(modifier = Modifier.height(16.dp))
            
            // 添加"如何快速切换输入法"按钮
            TextButton(
                onClick = {
                    AlertDialog.Builder(context)
                        .setTitle("如何快速切换输入法")
                        .setMessage(
                            "1. 点击任何文本输入框\n" + 
                            "2. 在屏幕底部下拉通知栏\n" + 
                            "3. 点击\"选择输入法\"\n" + 
                            "4. 选择\"Seek Deep Love\""
                        )
                        .setPositiveButton("知道了") { dialog, _ -> dialog.dismiss() }
                        .show()
                },
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(horizontal = 16.dp)
            ) {
                // The dialog is built anew on each click and nothing is remembered, so repeated
                // taps can stack several dialogs. Its positive button only dismisses it.
                Text(
                    text = "如何快速切换输入法",
                    color = Color.White,
                    fontSize = 16.sp,
                    fontWeight = FontWeight.Bold
                )
            }
        }
    }
}

/**
 * The preview shows step one. The default callbacks are empty lambdas, so the enable, switch and
 * skip buttons do nothing there.
 */
@Preview(showBackground = true)
@Composable
private fun GuideSwitchKeyboardScreenPreview() {
    // 预览第一步
    Box(modifier = Modifier.background(Color.LightGray)) {
        // Both flags are false, so the enable button is active and the switch button is disabled.
        GuideSwitchKeyboardScreen(
            isImeEnabled = false,
            isImeSelected = false
        )
    }
}
