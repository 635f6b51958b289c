/*
 * Shows an account-cancellation warning with a button that stays disabled for a fifteen-second
 * countdown. Pressing it shows a loading overlay and calls deleteUser with a success callback and
 * an error callback. On success, the stored login keys and the in-memory GlobalConfig user fields
 * are cleared, and HomeActivity is started as the root of a fresh task. On failure, only a toast
 * is shown, so the user stays signed in and can press again.
 */
package com.renlelia.love.app.views

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.widget.Toast
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.filled.Create
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.CenterAlignedTopAppBar
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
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
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.tooling.preview.Preview
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.zIndex
import com.renlelia.love.app.activities.HomeActivity
import com.renlelia.love.app.config.GlobalConfig
import com.renlelia.love.app.services.deleteUser
import kotlinx.coroutines.delay

/**
 * The opt-in is required because CenterAlignedTopAppBar and TopAppBarDefaults are experimental
 * Material3 APIs.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable()
fun CancelAccountScreen() {
    val context = LocalContext.current
    // This private "app_preferences" file holds the user_token, user_info and user_nickname keys
    // that a successful deletion removes.
    val sharedPreferences = context.getSharedPreferences("app_preferences", Context.MODE_PRIVATE)
    // The countdown is remembered so that recomposition does not reset it to 15.
    var countdown by remember { mutableStateOf(15) }
    var btnEnabled by remember{mutableStateOf(false)}
    // This stays true from the button press until either callback runs; while true, the overlay is
    // shown and the button is disabled.
    var isLoading by remember { mutableStateOf(false) }
    // With a Unit key, the effect starts once when the screen enters composition and is cancelled
    // when it leaves. Fifteen one-second ticks take countdown from 15 to 0, so the button unlocks
    // after about fifteen seconds.
    LaunchedEffect(Unit) {
        while(countdown>0) {
            delay(1000)
            countdown -= 1
            // The button is enabled in the same tick that reaches zero, which is also when the
            // loop condition fails and the loop ends.
            if(countdown == 0){
                btnEnabled=true
            }
        }

    }
    // Transparent scaffold and bar colours let whatever is drawn behind this screen show through.
    Scaffold(modifier = Modifier.statusBarsPadding(), topBar = {
        CenterAlignedTopAppBar(title = {
            Text(
                "注销账号",
                modifier = Modifier.fillMaxWidth()
            )
        },
            colors = TopAppBarDefaults.centerAlignedTopAppBarColors(
                containerColor = Color.Transparent,
                scrolledContainerColor = Color.Transparent
            ),
            navigationIcon = {
                IconButton(
                    onClick = {
                        if (context is Activity) {
                            // If the context is not an Activity, the back button does nothing.
                            context.finish()
                        }
                    }
                ) {
                    Icon(Icons.AutoMirrored.Filled.ArrowBack, contentDescription = "返回")
                }
            },
            actions = {
                IconButton(onClick = { }) {
                    Icon(Icons.Filled.Create, contentDescription = "编辑")
                }
            },
        )
    }, containerColor = Color.Transparent
    ) { innerPadding ->
        Box(modifier = Modifier.padding(innerPadding).fillMaxSize(), contentAlignment = Alignment.TopStart) {
            // The overlay is emitted before the Column, but zIndex 99 draws it above the Column
            // inside the shared Box.
            if (isLoading) {
                Box(
                    modifier = Modifier
                        .fillMaxSize()
                        .padding(16.dp)
                        .background(Color.White.copy(alpha = 0.8f))
                        .zIndex(99f) , contentAlignment = Alignment.TopStart){
                    CircularProgressIndicator(
                        modifier = Modifier
                            .padding(16.dp)
                            .background(Color.White.copy(alpha = 0.8f))
                    )
                }
            }
            Column (modifier=Modifier.fillMaxSize(), verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start){
                // A weight of 1f gives the warning text all remaining height, which pushes the
                // button to the bottom.
                Box(modifier = Modifier.weight(1f).padding(16.dp), contentAlignment = Alignment.TopStart){
                    Text("注销账号后，将会放弃账号全部资产和权益，且不可恢复，包括但不限于:\n" + "1、你将无法登录，使用本账号:\n" + "2、你的账号相关的所有信息(包括但不限于昵称、头像、第三方绑定关系等)，将会清空无法恢复。" ,modifier=Modifier.padding(16.dp))
                }

                // The button colour is dark while it is disabled and red once the countdown ends.
                // It is enabled only when the countdown is finished and no request is running.
                Button(
                    onClick = {
                        isLoading=true

                        deleteUser({ message ->
                            isLoading=false
                            (context as Activity).runOnUiThread {
                                // Both callbacks cast the context to Activity and post their
                                // toasts through runOnUiThread.
                                Toast.makeText(context, "注销账号成功", Toast.LENGTH_SHORT).show()
                            }
                            // apply saves these removals in the background, so the method returns
                            // without waiting for disk.
                            with(sharedPreferences.edit()) {
                                remove("user_token")
                                remove("user_info")
                                remove("user_nickname")
                                apply()
                                apply()
                            }

                            // Clearing the shared in-memory copies means the rest of the app sees
                            // no signed-in user without rereading preferences.
                            GlobalConfig.userInfo = null
                            GlobalConfig.userToken = null

                            // CLEAR_TASK combined with NEW_TASK removes every activity in the
                            // current task and makes HomeActivity its only root.
                            context.startActivity(
                                Intent(
                                    context,
                                    HomeActivity::class.java
                                ).setFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK or Intent.FLAG_ACTIVITY_NEW_TASK)
                            )
                            context.finish()
                        }, { error ->
                            isLoading=false
                            (context as Activity).runOnUiThread {
                                // Stored credentials are left untouched here. Because isLoading is
                                // reset and countdown is already 0, the button becomes usable
                                // again.
                                Toast.makeText(context, "注销账号失败了，再试试吧", Toast.LENGTH_SHORT).show()
                            }
                        })
                    },
                    modifier = Modifier
                        .fillMaxWidth()
                        .padding(24.dp), colors = ButtonDefaults.buttonColors(containerColor = if(!btnEnabled) Color.Black.copy(alpha = 0.8f) else Color.Red, contentColor = Color.White), enabled = btnEnabled&&!isLoading
                ) {
                    // For example, with countdown 7 the label reads 申请注销（7秒）; at 0 the
                    // parenthesised suffix is dropped.
                    Text(text = "申请注销${if(countdown>0) "（${countdown}秒）" else ""}", fontSize = 16.sp)
                }
            }
        }
    }
}

@Preview()
@Composable()
private fun CancelAccountPreview() {
    // This preview lets the IDE render the screen without launching an activity.
    CancelAccountScreen()
}
