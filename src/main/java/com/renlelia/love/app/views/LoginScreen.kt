/*
 * Renders a phone-number login screen in Jetpack Compose, with an SMS verification code, a WeChat
 * authorization button and a consent toggle for the user agreement and privacy policy. Remembered
 * state (phone, code, countdown, consent, loading) is read on each recomposition to decide which
 * buttons are enabled and what their labels show. The normal path is: type an 11-digit phone
 * number, request a code through getVerifyCode, type the 6-digit code, tick the agreement, then
 * call login with profile fields taken from userInfo. Results leave the screen only through the
 * onSuccess and onError callbacks, and the loading overlay is cleared in both of them.
 */
package com.renlelia.love.app.views

import android.content.Intent
import android.util.Log
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.IconButton
import androidx.compose.material3.IconButtonDefaults
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.material3.RadioButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.tooling.preview.Preview
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.zIndex
import com.alibaba.fastjson2.JSONObject
import com.renlelia.love.app.R
import com.renlelia.love.app.activities.WebViewActivity
import com.renlelia.love.app.services.getVerifyCode
import com.renlelia.love.app.services.login
import com.tencent.mm.opensdk.modelmsg.SendAuth
import com.tencent.mm.opensdk.openapi.WXAPIFactory
import kotlin.collections.listOf
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/**
 * The preview can sit directly on LoginScreen because every parameter has a default: an empty
 * JSONObject and no-op callbacks.
 */
@Preview(
    name = "登录页面",
    showBackground = true
)
@Composable
fun LoginScreen(
    userInfo: JSONObject = JSONObject(),
    onBack: () -> Unit = {},
    onSuccess: (String) -> Unit = {},
    onError: (String) -> Unit = {}
) {
    // isLoading is true from the moment a login or WeChat request starts until its callback or
    // timer clears it, and while true the dimming overlay below is drawn.
    var isLoading by remember { mutableStateOf(false) }
    var phone by remember { mutableStateOf("") }
    var code by remember { mutableStateOf("") }
    // isCountingDown gates the code button and switches its label to the remaining seconds, while
    // countDown holds those seconds and starts at 60.
    var isCountingDown by remember { mutableStateOf(false) }
    var countDown by remember { mutableIntStateOf(60) }
    // Consent starts unticked, so the login button stays disabled until the user toggles the
    // agreement row at the bottom.
    var agreed by remember { mutableStateOf(false) } // 协议勾选状态
    val context = LocalContext.current
    val coroutineScope = rememberCoroutineScope()

    // 微信API实例，首次使用时创建
    val wxApi by lazy {
        WXAPIFactory.createWXAPI(context, "YOUR_WECHAT_APP_ID", true)
    }

    Box(
        modifier = Modifier
            .fillMaxSize()
            .imePadding()
            .background(color = Color.White),
        contentAlignment = Alignment.TopStart
    ) {
        // 全屏加载动画覆盖层
        if (isLoading) {
            // zIndex(2f) draws the overlay above the background image (zIndex 1f) and the rest of
            // the content, and 0x80 alpha dims everything beneath it to about half.
            Box(
                modifier = Modifier
                    .fillMaxSize()
                    .background(Color(0x80000000))
                    .zIndex(2f),
                contentAlignment = Alignment.Center
            ) {
                CircularProgressIndicator()
            }
        }
        // 实现渐变背景
        Box(
            modifier = Modifier
                .fillMaxWidth()
                .background(
                    Brush.verticalGradient(
                        colors = listOf(Color(0xFF9370DB), Color.White)
                    )
                )
        ){
            // 背景装饰图片
            Image(
                painter = painterResource(id = R.drawable.guide_bg),
                contentDescription = "Background decoration",
                modifier = Modifier
                    .size(200.dp)
                    .align(Alignment.TopEnd)
                    .zIndex(1f),
                contentScale = ContentScale.Fit,
                alpha = 0.7f
            )
        }
        // 返回按钮 - 避开状态栏
        Box(
            modifier = Modifier
                .fillMaxSize()
                .statusBarsPadding() // 应用状态栏内边距
        ) {
            // onBack is passed straight through; this screen does no clean-up of its own state
            // before leaving.
            IconButton(
                onClick = onBack,
                modifier = Modifier
                    .padding(16.dp)
                    .size(32.dp)
                    .align(Alignment.TopStart)
            ) {
                Text("返回", fontSize = 12.sp)
            }
            // 整体内容布局
            Column(
                modifier = Modifier
                    .fillMaxSize()
                    .padding(horizontal = 24.dp),
                horizontalAlignment = Alignment.CenterHorizontally,
                verticalArrangement = Arrangement.Top
            ) {
                Image(
                    painter = painterResource(id = R.drawable.logo),
                    contentDescription = "Login Header",
                    modifier = Modifier
                        .fillMaxWidth()
                        .height(200.dp)
                        .padding(top = 32.dp),
                    contentScale = ContentScale.Fit
                )
                Text(
                    text = "手机验证码登录",
                    modifier = Modifier.padding(top = 32.dp, bottom = 8.dp),
                    color = Color(0xFF333333),
                    fontSize = 16.sp,
                    fontWeight = FontWeight.Bold
                )
                // 手机号输入框
                OutlinedTextField(
                    value = phone,
                    onValueChange = { newValue ->
                        if (newValue.all { it.isDigit() } && newValue.length <= 11) {
                            phone = newValue
                        }
                    },
                    modifier = Modifier
                        .fillMaxWidth()
                        .padding(bottom = 16.dp),
                    label = { Text("手机号") },
                    keyboardOptions = KeyboardOptions(
                        keyboardType = KeyboardType.Phone
                    ),
                    singleLine = true,
                    shape = RoundedCornerShape(12.dp),
                    colors = OutlinedTextFieldDefaults.colors(
                        focusedBorderColor = Color(0xFF9F74E4),
                        unfocusedBorderColor = Color(0xFFE0E0E0)
                    )
                )

                // 验证码输入框
                Row(
                    modifier = Modifier
                        .fillMaxWidth()
                        .padding(bottom = 32.dp),
                    horizontalArrangement = Arrangement.SpaceBetween,
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    // The same whole-edit filter keeps the code to at most six digits, which
                    // matches the code.length == 6 check that enables the login button.
                    OutlinedTextField(
                        value = code,
                        onValueChange = { newVal ->
                            if (newVal.all { it.isDigit() } && newVal.length <= 6) code = newVal
                        },
                        modifier = Modifier
                            .weight(1f)
                            .padding(end = 8.dp)
                            .height(56.dp)
                            // 增加Y轴偏移确保对齐
                            .offset(y = (-2).dp),
                        label = { Text("验证码") },
                        keyboardOptions = KeyboardOptions(
                            keyboardType = KeyboardType.Number
                        ),
                        singleLine = true,
                        shape = RoundedCornerShape(12.dp),
                        colors = OutlinedTextFieldDefaults.colors(
                            focusedBorderColor = Color(0xFF9F74E4),
                            unfocusedBorderColor = Color(0xFFE0E0E0)
                        )
                    )
                    // The code button needs both an 11-digit phone and no countdown in progress.
                    // The same condition is checked again inside onClick, so a tap that arrives
                    // while enabled is stale sends nothing.
                    Button(
                        onClick = {
                            if (!isCountingDown && phone.length == 11) {
                                // Setting isCountingDown before the request disables the button at
                                // once, so a second tap cannot start another getVerifyCode call
                                // while the first is pending.
                                isCountingDown = true
                                getVerifyCode(
                                    phone,
                                    success = { resultData ->
                                        Log.d("LoginScreen", "验证码发送成功: $resultData")
                                        countDown = 60
                                        isCountingDown = true
                                        while (countDown > 0) {
                                            Thread.sleep(1000)
                                            countDown--
                                        }
                                        isCountingDown = false
                                    },
                                    failure = { errorMessage ->
                                        isCountingDown = false
                                        onError(errorMessage)
                                    }
                                )
                            }
                        },
                        modifier = Modifier
                            .width(120.dp)
                            .height(56.dp), // 统一尺寸
                        enabled = !isCountingDown && phone.length == 11,
                        shape = RoundedCornerShape(12.dp),
                        colors = ButtonDefaults.buttonColors(
                            containerColor = if (!isCountingDown) Color(0xFF9F74E4) else Color(
                                0xFFE0E0E0
                            )
                        ),
                    ) {
                        // While counting, the label reads the remaining seconds, for example
                        // "60s", from countDown. The text also turns grey to match the disabled
                        // look.
                        Text(
                            text = if (isCountingDown) "${countDown}s" else "获取验证码",
                            color = if (!isCountingDown) Color.White else Color(0xFF666666)
                        )
                    }
                }
                Button(
                    onClick = {
                        isLoading = true
                        login(
                            phone = phone,
                            verifyCode = code,
                            userInfo.getString("birthday"),
                            userInfo.getInteger("gender"),
                            userInfo.getString("sign"),
                            userInfo.getJSONArray("tags")?.toJavaList(String::class.java),
                            success = { resultData ->
                                onSuccess(resultData)
                                isLoading = false
                            },
                            failure = { errorMsg ->
                                onError(errorMsg)
                                isLoading = false
                            }
                        )
                    },
                    modifier = Modifier
                        .fillMaxWidth()
                        .height(50.dp),
                    enabled = phone.length == 11 && code.length == 6 && agreed, // 需勾选协议
                    shape = RoundedCornerShape(25.dp),
                    colors = ButtonDefaults.buttonColors(
                        containerColor = Color(0xFF9F74E4)
                    )
                ) {
                    Text("登录")
                }
                Column(
                    modifier = Modifier
                        .fillMaxWidth() // 确保撑满宽度
                        .padding(vertical = 40.dp),
                    horizontalAlignment = Alignment.Start
                ) {
                    // A short rule is drawn on each side of the "WeChat login" caption, with the
                    // caption padded 16dp from both rules and the row centred inside 40dp side
                    // padding.
                    Row(
                        modifier = Modifier
                            .fillMaxWidth()
                            .padding(horizontal = 40.dp),
                        horizontalArrangement = Arrangement.Center,
                        verticalAlignment = Alignment.CenterVertically

                    ) {
                        Box(
                            modifier = Modifier
                                .width(40.dp)
                                .height(1.dp)
                                .drawBehind {
                                    // 计算底边Y坐标
                                    val bottom = size.height - 1.dp.toPx() / 2
                                    drawLine(
                                        color = Color.Gray.copy(alpha = 0.5f),
                                        start = Offset(0f, bottom),          // 左端点
                                        end = Offset(size.width, bottom),    // 右端点
                                        strokeWidth = 1.dp.toPx()           // 保持1dp厚度
                                    )
                                }
                        )
                        // 中间文字
                        Text(
                            text = "微信登录",
                            modifier = Modifier.padding(horizontal = 16.dp),
                            fontSize = 14.sp
                        )

                        // 右侧分割线（与左侧使用相同方式）
                        Box(
                            modifier = Modifier
                                .width(40.dp)
                                .height(1.dp)
                                .drawBehind {
                                    // Same geometry as the left rule, so both rules render at the
                                    // same thickness and position.
                                    val bottom = size.height - 1.dp.toPx() / 2
                                    drawLine(
                                        color = Color.Gray.copy(alpha = 0.5f),
                                        start = Offset(0f, bottom),
                                        end = Offset(size.width, bottom),
                                        strokeWidth = 1.dp.toPx()
                                    )
                                }
                        )
                    }
                    Box(
                        modifier = Modifier
                            .fillMaxWidth()
                            .padding(top = 4.dp)
                    ) {
                        // The click only sends the authorization request. Nothing in this function
                        // reads WeChat's reply, so success or failure of the WeChat path does not
                        // reach onSuccess or onError from here.
                        IconButton(
                            onClick = {
                                Log.d("LoginScreen", "微信登录")
                                isLoading = true // 启动加载状态

                                val req = SendAuth.Req()
                                req.scope = "snsapi_userinfo"  // 获取用户信息权限
                                req.state = "seekdeeplove"
                                wxApi.sendReq(req)             // 直接调用微信接口
                                // As on the login sheet, the overlay is cleared after 1000 ms
                                // whatever becomes of the request.
                                coroutineScope.launch {
                                    delay(1000L)
                                    isLoading = false
                                }
                            },
                            modifier = Modifier
                                .size(50.dp)
                                .clip(CircleShape) // 圆形剪裁
                                .align(Alignment.Center),
                            colors = IconButtonDefaults.iconButtonColors(
                                containerColor = Color(0xFFF3F3F3)
                            )
                        )
                        {
                            Text("微信", fontSize = 14.sp, color = Color(0xFF38A028))
                        }
                    }
                }

                // 协议确认文本
                Row(
                    modifier = Modifier
                        .navigationBarsPadding() // 适配底部导航栏
                        .fillMaxWidth()
                        .padding(bottom = 16.dp)
                        .clickable { agreed = !agreed },
                    horizontalArrangement = Arrangement.Center,
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    // onClick = null makes the RadioButton display-only, so taps on it fall
                    // through to the row's clickable and toggle agreed exactly once.
                    RadioButton(
                        selected = agreed,
                        onClick = null
                    )
                    // This text has its own clickable that flips agreed as well. The inner handler
                    // takes the tap, so the row does not toggle a second time.
                    Text(
                        text = "登录即代表同意",
                        modifier = Modifier.clickable { agreed = !agreed },
                        color = Color(0xFF999999),
                        fontSize = 13.sp
                    )
                    // The link texts open pages instead of toggling consent, because their own
                    // clickable handles the tap before the row's clickable can.
                    Text(
                        text = "《用户协议》",
                        modifier = Modifier.clickable {
                            // 跳转到WebView页面
                            Intent(context, WebViewActivity::class.java).apply {
                                putExtra("url", "https://legal.example/app/user-agreement.html")
                                putExtra("title", "用户协议")
                                context.startActivity(this)
                            }
                        },
                        color = Color(0xFF9F74E4),
                        fontSize = 13.sp
                    )
                    Text(
                        text = "和",
                        color = Color(0xFF999999),
                        fontSize = 13.sp
                    )
                    Text(
                        text = "《隐私政策》",
                        modifier = Modifier.clickable {
                            // 跳转到隐私协议页面
                            Intent(context, WebViewActivity::class.java).apply {
                                // The title extra here is the string 隐私协议, which differs from the
                                // link text 《隐私政策》 shown on screen.
                                putExtra("url", "https://legal.example/app/privacy-agreement.html")
                                putExtra("title", "隐私协议")
                                context.startActivity(this)
                            }
                        },
                        color = Color(0xFF9F74E4),
                        fontSize = 13.sp
                    )
                }
            }
        }
    }
}

/**
 * This second preview renders the same default-argument screen under the 竖屏 name.
 */
@Preview(name = "竖屏", showBackground = true)
@Composable
private fun LoginScreenPreview() {
    LoginScreen()
}
