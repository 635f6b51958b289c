/*
 * Builds the profile tab from a User and a logout callback. A header shows a round avatar chosen
 * by gender, the display name and a line of sign and birthday. Below it, a white card holds three
 * menu rows. Two rows start PaymentActivity and SettingsActivity from the composition's context,
 * and the third only calls onLogout. MyMenuItem draws each row with its title on the left and a
 * chevron on the right.
 */
package com.renlelia.love.app.views

import android.content.Intent
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ChevronRight
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.renlelia.love.app.R
import com.renlelia.love.app.activities.PaymentActivity
import com.renlelia.love.app.activities.SettingsActivity
import com.renlelia.love.app.models.User

/**
 * The "我的" tab: the user's avatar (by gender), name (WeChat name, else phone) and profile, with
 * rows to the membership page, the settings and logout.
 */
@Composable
fun MyScreen(user: User, onLogout: () -> Unit) {
    // Read from the composition so the row lambdas can start activities from the context hosting
    // this screen.
    val context = LocalContext.current
    Column(
        modifier = Modifier
            .fillMaxSize()
            .background(Brush.verticalGradient(listOf(Color(0xFF9370DB), Color(0xFFD8BFD8), Color.White)))
            .statusBarsPadding()
            .padding(16.dp)
    ) {
        Row(modifier = Modifier.padding(vertical = 24.dp), verticalAlignment = Alignment.CenterVertically) {
            // Gender 2 shows the girl avatar; every other value, including 1 or an unset value,
            // shows the boy avatar.
            Image(
                painter = painterResource(id = if (user.gender == 2) R.drawable.girl_avatar else R.drawable.boy_avatar),
                contentDescription = "头像",
                modifier = Modifier
                    .size(64.dp)
                    .clip(CircleShape)
            )
            Column(modifier = Modifier.padding(start = 16.dp)) {
                // ifEmpty falls back to the phone only when wechatName is the empty string, so an
                // empty WeChat name with a stored phone number shows the phone number.
                Text(
                    text = user.wechatName.ifEmpty { user.phone },
                    color = Color.White,
                    fontSize = 20.sp,
                    fontWeight = FontWeight.Bold
                )
                // The two fields are joined with a single space, so if one is empty the line still
                // shows the other.
                Text(text = "${user.sign} ${user.birthday}", color = Color.White, fontSize = 14.sp)
            }
        }
        // The background comes before the padding, so the 8 dp inset sits inside the white rounded
        // card.
        Column(modifier = Modifier.background(Color.White, RoundedCornerShape(16.dp)).padding(8.dp)) {
            MyMenuItem("会员充值") { context.startActivity(Intent(context, PaymentActivity::class.java)) }
            MyMenuItem("设置") { context.startActivity(Intent(context, SettingsActivity::class.java)) }
            // Logging out is left entirely to the caller; this screen clears no session data
            // itself.
            MyMenuItem("退出登录", onLogout)
        }
    }
}

/**
 * The clickable comes before the padding, so the whole padded row reacts to taps, not just the
 * title text.
 */
@Composable
private fun MyMenuItem(title: String, onClick: () -> Unit) {
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .clickable(onClick = onClick)
            .padding(horizontal = 16.dp, vertical = 12.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        Text(title, fontSize = 16.sp)
        // The weighted spacer takes up the remaining width and pushes the chevron to the right
        // edge.
        Spacer(Modifier.weight(1f))
        Icon(Icons.Default.ChevronRight, contentDescription = null)
    }
}
