/*
 * Runs a progress count while pager page 3 is shown and calls onEvent when the count completes.
 * elapsed is kept in remembered state and grows by stepTime after each delay of stepTime
 * milliseconds, up to totalTime. The heading, the percentage and the bar are all derived from it.
 */
package com.renlelia.love.app.views

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.pager.PagerState
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.material3.Text
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.delay

/**
 * The guide's "generating" page (page 3 of the pager). The progress advances by stepTime while
 * that page is shown, and onEvent is called once when totalTime is reached.
 */
@Composable
fun ProcessScreen(totalTime: Int, stepTime: Int, onEvent: () -> Unit, pagerState: PagerState) {
    var elapsed by remember { mutableIntStateOf(0) }
    // The effect is keyed on this flag, so moving to or away from page 3 cancels the loop and
    // starts it again; elapsed is kept, so coming back resumes from where it stopped.
    val isShown = pagerState.currentPage == 3
    LaunchedEffect(isShown) {
        while (isShown && elapsed < totalTime) {
            delay(stepTime.toLong())
            // The value is clamped so an uneven step cannot overshoot: with totalTime 1000 and
            // stepTime 300 the values are 300, 600, 900 and then 1000.
            elapsed = (elapsed + stepTime).coerceAtMost(totalTime)
            // Once elapsed equals totalTime the loop condition fails, so onEvent fires on that one
            // step and never on later visits to the page.
            if (elapsed == totalTime) onEvent()
        }
    }
    Column(
        modifier = Modifier
            .fillMaxSize()
            .padding(start = 24.dp, top = 80.dp, end = 24.dp, bottom = 24.dp)
    ) {
        Text(
            text = if (elapsed < totalTime) "正在生成你的AI键盘" else "AI键盘已生成",
            color = Color.White,
            fontSize = 24.sp,
            fontWeight = FontWeight.Bold
        )
        Text(
            text = "${elapsed * 100 / totalTime}%",
            modifier = Modifier.padding(top = 32.dp, bottom = 8.dp),
            color = Color.White,
            fontSize = 18.sp
        )
        LinearProgressIndicator(
            progress = { elapsed.toFloat() / totalTime },
            modifier = Modifier
                .fillMaxWidth()
                .height(8.dp),
            color = Color(0xFF6200EE),
            trackColor = Color.White.copy(alpha = 0.5f)
        )
    }
}
