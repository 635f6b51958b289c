/*
 * Builds the settings page as a composable: a purple gradient backdrop with a faded decorative
 * image, a transparent Scaffold whose top bar closes the hosting Activity, and one white rounded
 * card of tappable rows built by MenuItem. Each row's click handler starts a system screen or
 * picker, starts an overlay service once permission is held, opens WebViewActivity with "url" and
 * "title" extras, clears stored login data and restarts HomeActivity in a fresh task, or opens
 * CancelAccountActivity. The SharedPreferences handle fetched during composition is captured by
 * the logout handler.
 */
package com.renlelia.love.app.views

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.provider.Settings
import android.view.inputmethod.InputMethodManager
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ChevronRight
import androidx.compose.material3.CenterAlignedTopAppBar
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBarDefaults
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.tooling.preview.Preview
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.core.content.edit
import com.renlelia.love.app.R
import com.renlelia.love.app.activities.CancelAccountActivity
import com.renlelia.love.app.activities.HomeActivity
import com.renlelia.love.app.activities.WebViewActivity
import com.renlelia.love.app.config.GlobalConfig
import com.renlelia.love.app.services.FloatingLogoService
import com.renlelia.love.app.utils.FloatingWindowPermissionHelper

@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun SettingsScreen() {
    // The same context starts every activity and is also cast with as? to Activity, so when it is
    // not an Activity the back button and the permission request do nothing instead of crashing.
    val context = LocalContext.current
    // The logout handler removes keys only from this private "app_preferences" file, so login data
    // stored under any other file name would survive logout.
    val sharedPrefs = context.getSharedPreferences("app_preferences", Context.MODE_PRIVATE)
    // Four colors spread evenly, giving stops at 0, 1/3, 2/3 and 1: opaque purple at the top,
    // alpha 0x33 (51/255, about 20%) at one third, and fully transparent from two thirds down.
    Box(
        modifier = Modifier.fillMaxSize()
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
    ) {
        // Background decoration
        Image(
            painter = painterResource(R.drawable.guide_bg),
            contentDescription = "Background decoration",
            modifier = Modifier
                .size(200.dp)
                .align(Alignment.TopEnd),
            contentScale = ContentScale.Fit,
            alpha = 0.7f
        )

        // Declared after the Image so it draws on top; with its container transparent the gradient
        // and image stay visible, and statusBarsPadding keeps the top bar below the status bar.
        Scaffold(
            modifier = Modifier.statusBarsPadding(),
            topBar = {
                CenterAlignedTopAppBar(
                    title = {
                        Text(
                            "设置",
                        )
                    },
                    navigationIcon = {
                        IconButton(onClick = { (context as? Activity)?.finish() }) {
                            // The back control is a text label rather than an icon, and its click
                            // only finishes the Activity.
                            Text("返回", fontSize = 14.sp)
                        }
                    },
                    actions = {
                    },
                    colors = TopAppBarDefaults.centerAlignedTopAppBarColors(
                        containerColor = Color.Transparent,
                        scrolledContainerColor = Color.Transparent,
                    )
                )
            },
            containerColor = Color.Transparent // Make Scaffold transparent
        ) { padding ->
            Column(modifier=Modifier.fillMaxSize().padding(padding)) {

                // This 16dp padding is added inside the Scaffold's own content padding, so the
                // card sits 16dp in from the top bar and screen edges.
                Column(
                    modifier = Modifier
                        .fillMaxSize()
                        .padding(16.dp)
                )
                {

                    // Background is applied before padding, so the white rounded shape covers the
                    // 8dp inner padding as well as the rows.
                    Column(
                        modifier = Modifier
                            .background(Color.White, RoundedCornerShape(16.dp))
                            .padding(vertical = 8.dp, horizontal = 8.dp),
                    )
                    {
                        // Opens the system input-method settings, where keyboards are turned on or
                        // off.
                        MenuItem(title = "启用键盘", onClick = {
                            context.startActivity(Intent(Settings.ACTION_INPUT_METHOD_SETTINGS))
                        })
                        HorizontalDivider(modifier = Modifier.padding(horizontal = 16.dp, vertical = 8.dp),
                            color = Color.LightGray.copy(alpha = 0.3f)
                        )
                        // showInputMethodPicker shows the system chooser for the current keyboard;
                        // the hard cast assumes the system returns an InputMethodManager.
                        MenuItem(title = "切换键盘", onClick = {
                            val imm = context.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
                            imm.showInputMethodPicker()
                        })
                        HorizontalDivider(modifier = Modifier.padding(horizontal = 16.dp, vertical = 8.dp),
                            color = Color.LightGray.copy(alpha = 0.3f)
                        )
                        // The overlay permission is checked on each tap, so the service starts
                        // only when drawing over other apps is already allowed; otherwise this tap
                        // only asks for permission.
                        MenuItem(title = "显示悬浮窗", onClick = {
                            if (FloatingWindowPermissionHelper.canDrawOverlays(context)) {
                                val serviceIntent = Intent(context, FloatingLogoService::class.java)
                                context.startService(serviceIntent)
                            } else {
                                (context as? Activity)?.let {
                                    // Request code 100 is passed through to the permission
                                    // request; nothing in this handler starts the service after
                                    // the user returns.
                                    FloatingWindowPermissionHelper.requestPermission(it, 100)
                                }
                            }
                        })
                        HorizontalDivider(modifier = Modifier.padding(horizontal = 16.dp, vertical = 8.dp),
                            color = Color.LightGray.copy(alpha = 0.3f)
                        )
                        // WebViewActivity receives the page address in the "url" extra and the
                        // heading in the "title" extra; the About row below uses the same two
                        // keys.
                        MenuItem(title = "隐私", onClick = {
                            val intent = Intent(context, WebViewActivity::class.java)
                            intent.putExtra("url", "https://vendor.example/app/privacy-agreement.html")
                            intent.putExtra("title", "隐私协议")
                            context.startActivity(intent)
                        })
                        HorizontalDivider(modifier = Modifier.padding(horizontal = 16.dp, vertical = 8.dp),
                            color = Color.LightGray.copy(alpha = 0.3f)
                        )
                        MenuItem(title = "关于", onClick = {
                            val intent = Intent(context, WebViewActivity::class.java)
                            intent.putExtra("url", "https://vendor.example/")
                            intent.putExtra("title", "关于我们")
                            context.startActivity(intent)
                        })
                        HorizontalDivider(modifier = Modifier.padding(horizontal = 16.dp, vertical = 8.dp),
                            color = Color.LightGray.copy(alpha = 0.3f)
                        )
                        // Logout runs in order: remove the three stored keys, null the in-memory
                        // user fields in GlobalConfig, then launch HomeActivity with CLEAR_TASK
                        // plus NEW_TASK, which empties the back stack so Back cannot return to
                        // this screen.
                        MenuItem(title = "退出登录", onClick = {
                            sharedPrefs.edit {
                                remove("user_token")
                                remove("user_info")
                                remove("user_nickname")
                                apply()
                            }
                            GlobalConfig.userInfo = null
                            GlobalConfig.userToken = null

                            val intent = Intent(context, HomeActivity::class.java)
                            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK or Intent.FLAG_ACTIVITY_NEW_TASK)
                            context.startActivity(intent)
                        })
                        HorizontalDivider(modifier = Modifier.padding(horizontal = 16.dp, vertical = 8.dp),
                            color = Color.LightGray.copy(alpha = 0.3f)
                        )
                        // Account cancellation is handed off entirely to CancelAccountActivity;
                        // this row passes no extras.
                        MenuItem(title = "注销账号", onClick = {
                            val intent = Intent(context, CancelAccountActivity::class.java)
                            context.startActivity(intent)
                        })
                    }
                }
            }
        }
    }
}


/**
 * Lays out one row: title on the left, a weight(1f) Spacer taking all leftover width so the
 * optional subtitle and the chevron sit at the right edge; padding comes before clickable, so the
 * outer 16dp and 4dp margins are not part of the tap area.
 */
@Composable
private fun MenuItem(title: String, subtitle: String? = null, onClick: () -> Unit) {
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .padding(vertical = 4.dp, horizontal = 16.dp)
            .clickable(onClick = onClick),
        verticalAlignment = Alignment.CenterVertically
    ) {
        Text(title, fontSize = 16.sp)
        Spacer(Modifier.weight(1f))
        // When subtitle is null nothing is drawn, and the chevron follows the spacer directly.
        subtitle?.let {
            Text(
                it,
                fontSize = 14.sp,
                modifier = Modifier.padding(start = 8.dp),
            )
        }
        // contentDescription is null because the chevron is decorative and the row title already
        // names the action.
        Icon(Icons.Default.ChevronRight, contentDescription = null, modifier = Modifier.size(32.dp))
    }
}

/**
 * The preview renders the full screen, so the getSharedPreferences call in SettingsScreen also
 * runs with the preview's context.
 */
@Preview()
@Composable
private fun SettingsScreenPreview() {
    SettingsScreen()
}
