/*
 * Lets the user pick a gender by tapping one of two avatars. The choice is kept in remembered
 * state and also reported through onGenderSelected on every tap. The chosen avatar gets a white
 * ring and a bold label, while the other stays plain. Both options are built from a single list of
 * value and drawable pairs, so the layout and the selection test are shared.
 */
package com.renlelia.love.app.views

import androidx.compose.foundation.Image
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.renlelia.love.app.R

/**
 * Gender 1 is male and 2 female; -1 means none chosen yet, so nothing is reported until a tap.
 */
@Composable
fun GenderSelectionScreen(onGenderSelected: (Int) -> Unit) {
    // Starts at -1, which matches neither option, so no avatar is ringed on first display; the
    // state is local and is lost if the screen leaves composition.
    var gender by remember { mutableIntStateOf(-1) }
    Column(
        modifier = Modifier
            .fillMaxSize()
            .padding(start = 24.dp, top = 80.dp, end = 24.dp, bottom = 24.dp)
    ) {
        Text(text = "选择你的性别", color = Color.White, fontSize = 24.sp, fontWeight = FontWeight.Bold)
        Text(
            text = "AI会根据性别调整回复的语气",
            modifier = Modifier.padding(top = 8.dp, bottom = 48.dp),
            color = Color.White.copy(alpha = 0.8f),
            fontSize = 14.sp
        )
        Row(modifier = Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceEvenly) {
            // Pairs 1 with the boy avatar and 2 with the girl avatar; the label text is chosen
            // from the same value, so changing a number here also means changing the label test.
            listOf(1 to R.drawable.boy_avatar, 2 to R.drawable.girl_avatar).forEach { (value, avatar) ->
                Column(
                    modifier = Modifier.clickable {
                        gender = value
                        // Reported on every tap, including a repeat tap on the option already
                        // chosen.
                        onGenderSelected(value)
                    },
                    horizontalAlignment = Alignment.CenterHorizontally
                ) {
                    // The unchosen avatar gets a zero-width transparent border, so only the chosen
                    // one shows a ring; for example, after tapping value 2 the girl avatar gets
                    // the 4 dp white ring.
                    Image(
                        painter = painterResource(id = avatar),
                        contentDescription = null,
                        modifier = Modifier
                            .size(120.dp)
                            .border(
                                width = if (gender == value) 4.dp else 0.dp,
                                color = if (gender == value) Color.White else Color.Transparent,
                                shape = CircleShape
                            )
                    )
                    Text(
                        text = if (value == 1) "男生" else "女生",
                        modifier = Modifier.padding(top = 12.dp),
                        color = Color.White,
                        fontSize = 18.sp,
                        fontWeight = if (gender == value) FontWeight.Bold else FontWeight.Normal
                    )
                }
            }
        }
    }
}
