/*
 * Renders a white bottom sheet with rounded top corners where the user starts a login: a WeChat
 * button, a link that opens the phone-number login screen, and an agreement row with two links.
 * Both checkbox state and the loading flag are local to the composition, so nothing here reports a
 * login result back to the caller. The WeChat button only sends the auth request once the
 * agreement dot is switched on. The loading overlay is shown for a fixed second after sending,
 * whatever the outcome. The agreement links open WebViewActivity, passing a URL and a title as
 * intent extras.
 */
package com.renlelia.love.app.components

import android.content.Intent
import android.util.Log
import android.widget.Toast
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.wrapContentSize
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.graphics.vector.rememberVectorPainter
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.res.vectorResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.tooling.preview.Preview
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.zIndex
import com.renlelia.love.app.BuildConfig
import com.renlelia.love.app.R
import com.renlelia.love.app.activities.LoginActivity
import com.renlelia.love.app.activities.WebViewActivity
import com.tencent.mm.opensdk.modelmsg.SendAuth
import com.tencent.mm.opensdk.openapi.WXAPIFactory
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/**
 * Bottom login sheet with the WeChat login button, the phone login entry and the agreement links. onClick is wired only
 * to the close button and defaults to doing nothing.
 */
@Composable
fun LoginNavigation(onClick: () -> Unit = {}) {
    // Scope bound to this composition, so the pending one-second delay is cancelled if the sheet
    // leaves the composition before it finishes.
    val coroutineScope = rememberCoroutineScope()
    // Starts unchecked on every new composition. It gates only the WeChat button. The phone login
    // link below does not read it.
    val isAgree = remember { mutableStateOf(false) }
    val context = LocalContext.current
    // Drives the full-sheet overlay. It is set true on a WeChat tap and reset by a timer, not by
    // any login callback.
    val isLoading = remember { mutableStateOf(false) }

    //微信登录

    val wxApi = lazy {
        // Being wrapped in lazy, the WeChat API object is only built the first time the button
        // reaches sendReq, not when the sheet is drawn.
        WXAPIFactory.createWXAPI(context, "YOUR_WECHAT_APP_ID", true)
    }

    Box(
        modifier = Modifier
            .background(
                Color.White,
                RoundedCornerShape(topStart = 32.dp, topEnd = 32.dp)
            )
            .fillMaxWidth()
    ) {
        //加载中指示器，全屏遮罩层
        if (isLoading.value) {
            // The overlay is placed first in the Box, but zIndex 2f draws it above the close
            // button and the login column. It fills the sheet with half-transparent black.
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
        //关闭按钮
        IconButton(
            onClick = onClick,
            modifier = Modifier
                .padding(start = 0.dp, top = 4.dp, end = 4.dp, bottom = 0.dp)
                .align(Alignment.TopEnd)
                .clip(CircleShape)
                .background(Color.White),
        ) {
            Icon(
                Icons.Default.Close,
                contentDescription = null,
                tint = Color.Black,
            )
        }
        //登录模块
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .padding(horizontal = 16.dp, vertical = 32.dp)
        ) {
            //登录title
            Text(
                text = "登录${stringResource(id = R.string.input_method)}",
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(start = 0.dp, top = 8.dp, end = 0.dp, bottom = 16.dp),
                color = Color.Black,
                fontSize = 22.sp,
                fontWeight = FontWeight.Bold,
                textAlign = TextAlign.Center,
            )
            //微信登录按钮
            Button(
                onClick = {
                    if (!isAgree.value) {
                        // Shown instead of sending anything while the agreement dot is off.
                        android.widget.Toast.makeText(context, "请先同意用户协议和隐私政策", android.widget.Toast.LENGTH_SHORT).show();
                    } else {
                        // 微信登录
                        run {
                            Log.d("LoginScreen", "微信登录")
                            // The overlay is raised before sendReq, so it appears even if sending
                            // the request returns immediately.
                            isLoading.value = true;
                            // Builds a WeChat auth request asking for the user-info scope, with a
                            // fixed state string, and hands it to the API object created above.
                            val req = SendAuth.Req();
                            req.scope = "snsapi_userinfo";
                            req.state = "seekdeeplove";
                            wxApi.value.sendReq(req);
                            // 一秒后隐藏加载指示器
                            coroutineScope.launch {
                                // Fixed one-second wait. The overlay hides after 1000 ms no matter
                                // what the request did.
                                delay(1000L)
                                isLoading.value = false
                            }
                        }
                    }
                },
                modifier = Modifier.fillMaxWidth(),
                colors = ButtonDefaults.buttonColors(
                    contentColor = Color.White,
                    containerColor = Color(0xFF38A028)
                ),
                contentPadding = PaddingValues(
                    horizontal = 16.dp,
                    vertical = 2.dp
                )
            ) {
                // Unspecified tint keeps the drawable's own colours instead of the white button
                // content colour. The label next to it switches to a test caption in debug builds.
                Icon(
                    rememberVectorPainter(image = ImageVector.vectorResource(id = R.drawable.ic_baseline_wechat_24)),
                    contentDescription = null,
                    tint = Color.Unspecified
                )
                //如果是测试环境，显示登录
                Text(
                    text = if (BuildConfig.DEBUG) "登录（测试）" else "微信登录",
                    modifier = Modifier
                        .padding(start = 0.dp, top = 8.dp, end = 0.dp, bottom = 8.dp)
                        .wrapContentSize()
                        .align(Alignment.CenterVertically),
                    fontSize = 16.sp,
                )
            }
            //手机号登录
            Text(
                text = "手机号登录",
                modifier = Modifier
                    .padding(top = 16.dp)
                    .align(Alignment.CenterHorizontally)
                    .clickable { context.startActivity(Intent(context, LoginActivity::class.java)) },
                color = Color(0xFF9F74E4),
                fontSize = 14.sp
            )
            //用户协议和隐私政策
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(start = 0.dp, top = 16.dp, end = 0.dp, bottom = 16.dp),
                horizontalArrangement = Arrangement.Center,
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // Custom round checkbox: 16 dp, purple when agreed and light grey otherwise.
                // Tapping it flips isAgree.
                Box(modifier = Modifier
                    .size(size = 16.dp)
                    .clip(CircleShape)
                    .background(if (isAgree.value) Color(0xFF9F74E4) else Color(0xFFE0E0E0))
                    .clickable { isAgree.value = !isAgree.value }
                    .padding(2.dp),
                    contentAlignment = Alignment.Center) {
                    // The white 8 dp dot is centred on the 16 dp purple disc, leaving a purple
                    // band of (16 − 8) / 2 = 4 dp around it. The background is drawn before the 2
                    // dp padding, so it covers the full 16 dp.
                    if (isAgree.value) {
                        Box(
                            modifier = Modifier
                                .size(8.dp)
                                .clip(CircleShape)
                                .background(Color.White)
                        )
                    }
                }
                Spacer(modifier = Modifier.width(4.dp))
                // The prompt text flips the same state as the dot, so tapping either one toggles
                // agreement.
                Text(
                    text = "请阅读并同意",
                    modifier = Modifier
                        .clickable { isAgree.value = !isAgree.value },
                    color = Color(0xFF999999),
                    fontSize = 12.sp
                )
                Text(
                    text = "《用户协议》",
                    modifier = Modifier
                        .clickable {
                            // Opens the user agreement in WebViewActivity. The screen reads the
                            // page address and heading from the "url" and "title" extras.
                            val intent = Intent(context, WebViewActivity::class.java).apply {
                                putExtra("url", "https://portal.example/app/user-agreement.html")
                                putExtra("title", "用户协议")
                            }
                            context.startActivity(intent)
                        },
                    color = Color(0xFF9F74E4),
                    fontSize = 12.sp
                )
                Text(
                    text = "和",
                    color = Color(0xFF999999),
                    fontSize = 12.sp
                )
                Text(
                    text = "《隐私政策》",
                    modifier = Modifier
                        .clickable {
                            // Same extras as the user agreement link, pointing at the privacy
                            // policy page with its own title.
                            val intent = Intent(context, WebViewActivity::class.java).apply {
                                putExtra("url", "https://portal.example/app/privacy-agreement.html")
                                putExtra("title", "隐私协议")
                            }
                            context.startActivity(intent)
                        },
                    color = Color(0xFF9F74E4),
                    fontSize = 12.sp
                )
            }
        }
    }
}

/**
 * Preview uses the default no-op onClick, so the close button does nothing here.
 */
@Preview(showBackground = true)
@Composable
private fun PreviewLoginNavigation() {
    LoginNavigation()
}
