/*
 * Draws a left-aligned chat message from the bot: a round avatar, a name label, and a white bubble
 * with an intro line followed by a fixed list of reply phrases. Each phrase row has a copy icon
 * that writes that phrase to the clipboard. During layout, the row for the second phrase reports
 * its bounds in root coordinates to an optional callback, so a caller can find that row on screen.
 */
package com.renlelia.love.app.ui

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.sharp.ContentCopy
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.layout.onGloballyPositioned
import androidx.compose.ui.platform.LocalClipboardManager
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.tooling.preview.Preview
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.toSize
import com.renlelia.love.app.R

@Composable
fun BotChatMsgComponent(onRectChange: ((Rect) -> Unit)? = null) {
    // Rows are matched against this list by value below, so the entries must stay distinct or more
    // than one row would report its bounds.
    val words = listOf("我有点累了", "我去洗澡了", "嗯嗯")
    // Read once here so every copy icon's click handler uses the same clipboard.
    val clipboardManager = LocalClipboardManager.current

    Row(
        modifier = Modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.Top
    ) {

        // Limits the avatar and bubble to 300dp wide, while the outer full-width Start row keeps
        // them against the left edge.
        Row(
            Modifier
                .widthIn(min = 0.dp, max = 300.dp)
                .padding(4.dp),
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.Top
        ) {
            Image(
                painter = painterResource(id = R.drawable.boy_avatar),
                contentDescription = "Bot Avatar",
                modifier = Modifier
                    .size(48.dp)
                    .clip(CircleShape),
                contentScale = ContentScale.Crop
            )

            Column(modifier = Modifier
                .padding(horizontal = 4.dp)
            ) {
                Text(text = "Love助理", modifier = Modifier.padding(bottom = 8.dp))
                // The top-left corner is square (0dp) and the other three are rounded at 16dp, so
                // the bubble's sharp corner sits next to the avatar.
                Box(
                    modifier = Modifier
                        .background(
                            Color.White,
                            shape = RoundedCornerShape(0.dp, 16.dp, 16.dp, 16.dp)
                        )
                        .padding(8.dp)
                ) {
                    Column {
                        Text(text = "点击任意对话去粘帖，选择喜欢的回复方式去试用吧~",
                            modifier = Modifier.padding(vertical = 4.dp))

                        // A divider comes before every phrase, including the first, which
                        // separates it from the intro text; three phrases give three dividers.
                        words.forEach { s ->
                            HorizontalDivider(
                                modifier = Modifier
                                    .fillMaxWidth()
                                    .padding(vertical = 6.dp)
                            )


                            Row(modifier = Modifier
                                .fillMaxWidth()
                                .padding(vertical = 4.dp)
                                .onGloballyPositioned { coordinates ->
                                    // Only the second entry reports its bounds in root coordinates
                                    if (s == words[1]) {
                                        // Maps the row's top-left corner to root coordinates; a
                                        // row at (40, 200) with size 280×32 gives a Rect spanning
                                        // 40..320 across and 200..232 down.
                                        val rect = Rect(
                                            offset = coordinates.localToRoot(Offset.Zero),
                                            size = coordinates.size.toSize()
                                        )
                                        // This runs again each time the row is placed or moved, so
                                        // the callback may get several rects, and the latest one
                                        // is current.
                                        onRectChange?.invoke(rect)
                                    }
                                },
                                horizontalArrangement = Arrangement.Start,
                                verticalAlignment = Alignment.Top
                            ) {
                                // weight(1f) gives the text all the width the icon does not use,
                                // which pushes the icon to the row's right end.
                                Text(text = s, modifier = Modifier
                                    .weight(1f)
                                    .align(Alignment.CenterVertically))

                                Icon(
                                    imageVector = Icons.Sharp.ContentCopy, contentDescription = "复制",
                                    modifier = Modifier
                                        .clickable {
                                            // Copies this row's own phrase, because each click
                                            // lambda captures its own s.
                                            clipboardManager.setText(AnnotatedString(s))
                                        }
                                )
                            }
                        }
                    }
                }
            }
        }
    }


}

/**
 * Calls the component without a callback, so the preview computes the second row's bounds but
 * reports them nowhere.
 */
@Preview
@Composable
private fun BotChatMsgComponentPreview() {
    BotChatMsgComponent()
}
