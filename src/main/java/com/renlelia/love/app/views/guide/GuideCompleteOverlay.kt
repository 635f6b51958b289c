/*
 * Covers the screen with a dimmed layer and a centred white card saying the guide is finished. The
 * button passes currentStep to onComplete unchanged. Saving that step and hiding the overlay are
 * left to the caller.
 */
package com.renlelia.love.app.views.guide

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Text
import androidx.compose.ui.Alignment
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.zIndex

/**
 * Full-screen overlay saying the guide is done; its button calls onComplete(currentStep).
 */
@Composable
fun GuideCompleteOverlay(onComplete: (Int) -> Unit, currentStep: Int) {
    // zIndex 10 draws the overlay above its sibling content in the same parent layout.
    Box(
        modifier = Modifier
            .fillMaxSize()
            .zIndex(10f)
            .background(Color.Black.copy(alpha = 0.5f))
            .clickable(enabled = false) {},
        contentAlignment = Alignment.Center
    ) {
        Column(
            modifier = Modifier
                .background(Color.White, RoundedCornerShape(16.dp))
                .padding(24.dp),
            horizontalAlignment = Alignment.CenterHorizontally
        ) {
            Text(text = "恭喜你完成引导", fontSize = 20.sp, fontWeight = FontWeight.Bold)
            Text(
                text = "复制Ta的话，点一下标签，AI就帮你回复",
                modifier = Modifier.padding(vertical = 16.dp),
                fontSize = 14.sp
            )
            Button(
                onClick = { onComplete(currentStep) },
                colors = ButtonDefaults.buttonColors(containerColor = Color(0xFF9F74E4))
            ) {
                Text(text = "开始使用", color = Color.White)
            }
        }
    }
}
