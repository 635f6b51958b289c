/*
 * Shows the app name in large, bold, white text centred in a full-screen Box, and adds a
 * design-time preview of it.
 */
package com.renlelia.love.app.views

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.tooling.preview.Preview
import androidx.compose.ui.unit.sp
import com.renlelia.love.app.R

@Composable
fun SplashScreen() {
    Box(modifier = Modifier.fillMaxSize(),
        contentAlignment = Alignment.Center) {
        // With no width modifier, the Text sizes to its content, so the Box does the centring and
        // TextAlign.End only moves lines when the name wraps.
        Text( modifier = Modifier,
            text = stringResource(R.string.app_name),
            color = Color.White,
            fontSize = 40.sp,
            fontWeight = FontWeight.Bold,
            textAlign = TextAlign.End
        )
    }
}

/**
 * Private preview that just renders SplashScreen.
 */
@Preview()
@Composable
private fun SplashScreenPreview() {
    SplashScreen()
}
