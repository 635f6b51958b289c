/*
 * Builds the app's home screen: a bottom-sheet host that switches between a tag-picking main view
 * and a profile screen, with a custom bottom bar drawn over both. HomeScreen keeps the current
 * page in myState. On each bar tap it decides whether to show a toast, open the login sheet or
 * switch pages. MainView shows animated ChatBubble decorations, a button that moves to
 * ChatExampleActivity, and a three-column grid of preTagItem chips. Each chip tap updates, in
 * order, the tag list, the selectedTags state, the "user_tags" preference and the server copy of
 * the tags.
 */
package com.renlelia.love.app.views

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.util.Log
import android.widget.Toast
import androidx.compose.animation.core.LinearEasing
import androidx.compose.animation.core.RepeatMode
import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.tween
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.ModalBottomSheetLayout
import androidx.compose.material.ModalBottomSheetValue
import androidx.compose.material.rememberModalBottomSheetState
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.tooling.preview.Preview
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.zIndex
import androidx.core.content.edit
import com.alibaba.fastjson2.JSONArray
import com.renlelia.love.app.R
import com.renlelia.love.app.activities.ChatExampleActivity
import com.renlelia.love.app.components.LoginNavigation
import com.renlelia.love.app.config.GlobalConfig
import com.renlelia.love.app.models.User
import com.renlelia.love.app.services.updateUserTags
import kotlinx.coroutines.launch

/**
 * Root composable. myState picks the page, where 1 is MainView and 2 is MyScreen, and it is
 * changed only by the bar callback or by the logout callback. onClickLogout defaults to a no-op,
 * which the preview relies on.
 */
@Composable
fun HomeScreen(onClickLogout: () -> Unit = {}) {
    val context = LocalContext.current
    // Starts at 1, so the first frame is MainView. Tab 1 from the bar stores the same value, so
    // the keyboard circle always leads back to MainView.
    var myState by remember { mutableIntStateOf(1) }

    val scope = rememberCoroutineScope()
    // The sheet starts hidden. In this code show() is called only from the bar callback when
    // "mine" is tapped without a token, and hide() only from the LoginNavigation callback.
    val sheetState = rememberModalBottomSheetState(ModalBottomSheetValue.Hidden)
    ModalBottomSheetLayout(
        sheetContent = {
            LoginNavigation(
                onClick = remember(scope, sheetState) {
                    {
                        // hide() is a suspend function, so it is launched in the remembered scope,
                        // which is cancelled when HomeScreen leaves composition.
                        scope.launch {
                            sheetState.hide()
                        }
                    }
                }
            )
        },
        sheetState = sheetState,
        modifier = Modifier
            .fillMaxSize()
            .statusBarsPadding()
    ) {
        // BottomNavigation is the last child of this Box, so it draws over whichever page is
        // shown.
        Box(Modifier.fillMaxSize().background(Color.White)) {
            // A myState other than 1 or 2 renders no page, but the bar still appears.
            when (myState) {
                1 -> MainView()
                // Falls back to a default User() when GlobalConfig.userInfo is null, so MyScreen
                // always receives a non-null user.
                2 -> MyScreen(
                    GlobalConfig.userInfo ?: User(),
                    remember(onClickLogout) {
                        {
                            onClickLogout()
                            // Resetting to 1 after the caller's logout runs returns the user to
                            // MainView instead of leaving the profile page on screen.
                            myState = 1
                        }
                    }
                )
            }

            // Tab mapping: 0 shows a toast and keeps the current page, and 2 with a null token
            // opens the login sheet and also keeps the page. Every other case stores the tab as
            // the page. Example: tapping "mine" with a token set gives myState = 2, which shows
            // MyScreen, and tapping the keyboard circle gives myState = 1, which shows MainView.
            BottomNavigation(remember(context, scope, sheetState) {
                { tab: Int ->
                    if (tab == 0) {
                        Toast.makeText(context, "敬请期待！", Toast.LENGTH_SHORT).show()
                    } else if (tab == 2 && GlobalConfig.userToken == null) {
                        // GlobalConfig.userToken is read on each tap rather than captured, so once
                        // it is non-null the same tap switches to MyScreen instead of opening the
                        // sheet.
                        scope.launch { sheetState.show() }
                    } else {
                        myState = tab
                    }
                }
            })
        }
    }
}

/**
 * Main page with a decorative header, a button to the chat example and the tag grid. It reads
 * GlobalConfig.userTags and preTags on every composition and passes them, with the preferences and
 * the selection state, to each preTagItem.
 */
@Composable
private fun MainView() {
    val context = LocalContext.current
    // Null when the context is not an Activity. In that case the chat button does nothing and pref
    // is null, so chip taps skip saving to preferences.
    val activity = context as? Activity
    val userTags = GlobalConfig.userTags
    // Remembered across recompositions, so changes made by chip taps persist. It is a Set, so a
    // tag appears only once however often it is added.
    val selectedTags = remember { mutableStateOf(emptySet<String>()) }
    // Runs on every composition and only ever adds, so every entry of userTags is merged back in.
    // Example: a selection of {A} with userTags [A, B] becomes {A, B}. A tag leaves the selection
    // only when preTagItem removes it from both userTags and selectedTags in the same tap.
    selectedTags.value = selectedTags.value + userTags
    // Private preference file that preTagItem writes the tag list into, under the key "user_tags".
    val pref = activity?.getSharedPreferences("app_preferences", Context.MODE_PRIVATE)
    // preTags supplies every chip in the grid. Only chips whose tag is also in selectedTags are
    // drawn as selected.
    val preTags = GlobalConfig.preTags

    // 使用Box作为主容器
    Box(
        modifier = Modifier
            .fillMaxSize()
            .background(Color.White)
    ) {
        // 主内容
        Column(
            modifier = Modifier
                .fillMaxSize()
                .background(
                    brush = Brush.verticalGradient(
                        colors = listOf(
                            Color(0xFF9370DB),  // 紫色
                            Color(0xFFD8BFD8),  // 淡紫色
                            Color(0xFFFFFFFF)   // 白色
                        ),
                        startY = 0f
                    )
                ),
            verticalArrangement = Arrangement.SpaceBetween,
            horizontalAlignment = Alignment.Start
        ) {
            // 顶部区域 - 小人图片、浮动气泡和发送按钮
            Column(
                modifier = Modifier
                    .statusBarsPadding(),
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.Start
            ) {
                // 背景图和小人图片区域
                Box(
                    modifier = Modifier
                        .fillMaxWidth()
                        .height(320.dp)
                ) {
                    // 背景图 - 放到最上层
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

                    // 浮动文本气泡
                    Box(
                        modifier = Modifier
                            .fillMaxSize()
                            .statusBarsPadding()
                    ) {
                        // 气泡 - 左上角
                        ChatBubble(
                            modifier = Modifier
                                .align(Alignment.TopStart)
                                .padding(start = 30.dp, top = 20.dp),
                            text = "温柔暖男",
                            width = 120.dp,
                            xTo = 6f, yTo = 7f
                        )

                        // 气泡 - 右上角
                        ChatBubble(
                            modifier = Modifier
                                .align(Alignment.TopEnd)
                                .padding(top = 10.dp, end = 80.dp),
                            text = "阳光",
                            width = 70.dp,
                            xTo = -3f, yTo = 2f, xFrom = 0f, yFrom = 0f
                        )

                        // 气泡 - 右侧居中
                        ChatBubble(
                            modifier = Modifier
                                .align(Alignment.CenterEnd)
                                .padding(top = 70.dp, end = 50.dp),
                            text = "博学多才",
                            xTo = -4f, yTo = -6f, xFrom = 0f, yFrom = 0f
                        )
                    }

                    // 小人图片 - 底部居中显示
                    Box(modifier = Modifier.align(Alignment.BottomCenter)) {
                        Image(
                            painter = painterResource(id = R.drawable.boy_avatar),
                            contentDescription = "Boy Avatar",
                            modifier = Modifier
                                .size(280.dp).zIndex(1f),
                            contentScale = ContentScale.Fit
                        )
                    }
                }

                // 轻语就发送按钮
                Button(
                    onClick = remember(activity, context) {
                        {
                            // Starts ChatExampleActivity and then finishes this activity, so going
                            // back from the chat does not return to this screen. Both calls are
                            // skipped when activity is null.
                            activity?.startActivity(Intent(context, ChatExampleActivity::class.java))
                            activity?.finish()
                        }
                    },
                    modifier = Modifier
                        .fillMaxWidth()
                        .padding(horizontal = 40.dp)
                        .height(56.dp)
                        .border(2.dp, Color.White, RoundedCornerShape(28.dp)),
                    colors = ButtonDefaults.buttonColors(
                        containerColor = Color(0xFF9F74E4) // 紫色
                    ),
                    shape = RoundedCornerShape(28.dp)
                ) {
                    // The label, an 8 dp gap and the 24 dp send icon are centred together as one
                    // group inside the 56 dp button.
                    Row(
                        verticalAlignment = Alignment.CenterVertically,
                        horizontalArrangement = Arrangement.Center
                    ) {
                        Text(
                            text = "轻语就发",
                            fontSize = 18.sp,
                            fontWeight = FontWeight.Bold,
                            color = Color.White
                        )

                        Spacer(modifier = Modifier.width(8.dp))

                        // 发送图标
                        Icon(
                            painter = painterResource(id = R.drawable.send),
                            contentDescription = "Send",
                            modifier = Modifier.size(24.dp),
                            tint = Color.White
                        )
                    }
                }
            }

            // 使用垂直布局放置标题和标签网格
            Card(
                modifier = Modifier
                    .fillMaxWidth()
                    .navigationBarsPadding()
                    .padding(16.dp, 20.dp, 16.dp, 50.dp),
                shape = RoundedCornerShape(topStart = 16.dp, topEnd = 16.dp), // 只设置上两个角为圆角
                colors = CardDefaults.cardColors(
                    containerColor = Color(0xFFE4DBEF) // 淡紫色背景
                )
            ) {
                Column(
                    modifier = Modifier.padding(16.dp),
                    verticalArrangement = Arrangement.Top,
                    horizontalAlignment = Alignment.Start
                ) {
                    Text(
                        text = "我的键盘",
                        fontSize = 16.sp,
                        fontWeight = FontWeight.Bold,
                        modifier = Modifier.padding(bottom = 16.dp)
                    )

                    // 使用LazyVerticalGrid实现标签网格布局
                    LazyVerticalGrid(
                        columns = GridCells.Fixed(3),
                        contentPadding = PaddingValues(bottom = 16.dp),
                        verticalArrangement = Arrangement.spacedBy(16.dp), // 垂直间距
                        horizontalArrangement = Arrangement.spacedBy(4.dp)  // 水平间距
                    ) {
                        // Items are created by index, so preTagItem looks up preTags[index]
                        // itself. With GridCells.Fixed(3), seven tags lay out as rows of 3, 3 and
                        // 1.
                        items(preTags.size) { index ->
                            preTagItem(
                                preTags, index, context,
                                userTags, pref, selectedTags
                            )
                        }
                    }
                }
            }
        }
    }
}

/**
 * Bar with three targets that only report an index to onTabClick: 0 for the chat-tags column, 1
 * for the raised keyboard circle and 2 for "mine". If onTabClick is null, every tap does nothing.
 */
@Composable
fun BottomNavigation(
    onTabClick: ((Int) -> Unit)? = null
) {
    // Fills the screen so that the bar and the circle can both align to its bottom edge, above the
    // navigation bar inset. The circle is declared after the bar, so it draws over it. Both are
    // bottom-aligned, so the 70 dp circle rises 10 dp above the 60 dp bar, over the 50 dp gap left
    // between the two side buttons.
    Box(modifier = Modifier
        .navigationBarsPadding()
        .fillMaxSize()) {
        // 底部导航栏容器
        Box(
            modifier = Modifier
                .fillMaxWidth()
                .align(Alignment.BottomCenter)
        ) {
            // 底部导航栏主体
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .height(60.dp)
                    .background(Color.White, RoundedCornerShape(topStart = 50.dp, topEnd = 50.dp)),
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.SpaceEvenly
            ) {
                // 聊天标签按钮
                Column(
                    modifier = Modifier.clickable(onClick = remember(onTabClick) {
                        { onTabClick?.invoke(0) }
                    }),
                    horizontalAlignment = Alignment.CenterHorizontally,
                    verticalArrangement = Arrangement.Center
                ) {
                    Image(
                        painter = painterResource(id = R.drawable.tag_icon),
                        contentDescription = "聊天",
                        modifier = Modifier.size(24.dp)
                    )
                    Text(
                        text = "聊天标签",
                        fontSize = 12.sp,
                        color = Color.Gray
                    )
                }
                // 中间留空的区域，用于衬托键盘按钮
                Spacer(modifier = Modifier.size(50.dp))
                // 我的按钮
                Column(
                    modifier = Modifier.clickable(onClick = remember(onTabClick) {
                        { onTabClick?.invoke(2) }
                    }),
                    horizontalAlignment = Alignment.CenterHorizontally,
                    verticalArrangement = Arrangement.Center
                ) {
                    Image(
                        painter = painterResource(id = R.drawable.role_icon),
                        contentDescription = "我的",
                        modifier = Modifier.size(24.dp)
                    )
                    Text(
                        text = "我的",
                        fontSize = 12.sp,
                        color = Color.Gray
                    )
                }
            }
        }
        // 凸起的键盘按钮，放在导航栏容器中间，实现凸起效果
        Box(
            modifier = Modifier
                .size(70.dp)
                .clip(CircleShape)
                .background(Color(0xFF9F74E4)) // 紫色背景
                .align(Alignment.BottomCenter)
                .clickable(onClick = remember(onTabClick) {
                    { onTabClick?.invoke(1) }
                })
        ) {
            // Icon and label share this box. The icon is padded 24 dp from the top and shifted 2
            // dp down, while the label sits 8 dp from the top, so the text appears above the icon
            // inside the circle.
            Box(modifier = Modifier.fillMaxWidth()) {
                Image(
                    painter = painterResource(id = R.drawable.kb_icon),
                    contentDescription = "键盘",
                    modifier = Modifier
                        .fillMaxSize()
                        .align(Alignment.BottomCenter)
                        .padding(top = 24.dp)
                        .offset(y = 2.dp)
                )
                Text(
                    text = "键盘",
                    modifier = Modifier
                        .fillMaxSize()
                        .align(Alignment.TopCenter)
                        .padding(top = 8.dp),
                    color = Color.White,
                    fontSize = 12.sp,
                    fontWeight = FontWeight.Bold,
                    textAlign = TextAlign.Center
                )
            }
        }
    }
}

/**
 * Renders HomeScreen at two sizes, 250x500 dp and 350x700 dp. The fixed 320 dp header and 280 dp
 * avatar take a different share of the height in each.
 */
@Preview(
    name = "小屏设备 (Small_Phone)",
    widthDp = 250,
    heightDp = 500,
    showBackground = true
)
@Preview(
    name = "大屏设备 (大屏手机/折叠屏)",
    widthDp = 350,
    heightDp = 700,
    showBackground = true
)
@Composable
private fun HomeScreenPreview() {
    // Uses the default no-op logout callback.
    HomeScreen()
}

// 可爱活泼的文本气泡
@Composable
private fun ChatBubble(
    modifier: Modifier = Modifier,
    text: String,
    width: Dp = 100.dp,
    xTo: Float = 0f, yTo: Float = 0f, xFrom: Float = 0f, yFrom: Float = 0f
) {
    // Each bubble runs its own infinite transition. Both axes use a 1000 ms linear tween with
    // RepeatMode.Reverse, so each offset moves from its From value to its To value and back every
    // 2 s. Example: the first bubble, with xTo 6, yTo 7 and both From values 0, drifts 6 dp right
    // and 7 dp down, then returns.
    val infiniteTransition = rememberInfiniteTransition(label = "bubble_animation")
    val offsetX by infiniteTransition.animateFloat(
        initialValue = xFrom,
        targetValue = xTo,
        animationSpec = infiniteRepeatable(
            animation = tween(1000, easing = LinearEasing),
            repeatMode = RepeatMode.Reverse
        ),
        label = "bubble_offset"
    )

    // Shares the transition and timing with offsetX, so the two axes stay in step and the bubble
    // moves along a straight line.
    val offsetY by infiniteTransition.animateFloat(
        initialValue = yFrom,
        targetValue = yTo,
        animationSpec = infiniteRepeatable(
            animation = tween(1000, easing = LinearEasing),
            repeatMode = RepeatMode.Reverse
        ),
        label = "bubble_offset"
    )

    // The box is a square of side width. The animated floats are read as dp, and the offset comes
    // after the caller's alignment and padding, so the bubble moves around the spot where it was
    // placed.
    Box(
        modifier = modifier
            .size(width)
            .offset(x = offsetX.dp, y = offsetY.dp),
        contentAlignment = Alignment.Center
    ) {
        Image(
            painter = painterResource(id = R.drawable.pop),
            contentDescription = "Pop Background",
            modifier = Modifier.fillMaxSize(),
            contentScale = ContentScale.Fit
        )
        // Drawn over the pop image and centred, with 8 dp side padding that keeps the text inside
        // narrow bubbles such as the 70 dp one.
        Text(
            text = text,
            color = Color.White,
            fontSize = 12.sp,
            fontWeight = FontWeight.Bold,
            textAlign = TextAlign.Center,
            modifier = Modifier.padding(horizontal = 8.dp)
        )
    }
}

/**
 * One chip of the "我的键盘" grid, shown selected when its tag is in selectedTags. A tap adds or
 * removes the tag in userTags (GlobalConfig.userTags) and selectedTags, keeping at least
 * GlobalConfig.MIN_TAGS, then saves user_tags, which the keyboard listens to, and sends the list
 * to the server.
 */
@Composable
fun preTagItem(
    preTags: List<String>,
    index: Int,
    context: Context,
    userTags: MutableList<String>,
    pref: SharedPreferences?,
    selectedTags: MutableState<Set<String>>
) {
    // index comes from items(preTags.size), so it is always within range.
    val tag = preTags[index]
    // Computed at composition and captured by the click lambda, so a tap acts on the state shown
    // at that moment.
    val selected = tag in selectedTags.value
    Box(
        modifier = Modifier
            .background(if (selected) Color(0xFF9F74E4) else Color.White, RoundedCornerShape(8.dp))
            .clickable {
                // MainView merges userTags into selectedTags, so a chip drawn unselected holds a
                // tag that was not in userTags at the last composition. The add branch therefore
                // does not add a second copy.
                if (selected) {
                    // The limit is checked on the list size, not on the set. With userTags holding
                    // exactly MIN_TAGS entries, tapping a selected chip only shows the toast and
                    // changes nothing.
                    if (userTags.size <= GlobalConfig.MIN_TAGS) {
                        Toast.makeText(context, "至少保留${GlobalConfig.MIN_TAGS}个标签", Toast.LENGTH_SHORT).show()
                        // Returning here skips both the preference write and the server call.
                        return@clickable
                    }
                    // MutableList.remove takes out only the first matching entry.
                    userTags.remove(tag)
                    selectedTags.value = selectedTags.value - tag
                } else {
                    userTags.add(tag)
                    selectedTags.value = selectedTags.value + tag
                }
                // Writes the whole list as a JSON array string under "user_tags". When pref is
                // null this write is skipped, but the server update below still runs.
                pref?.edit { putString("user_tags", JSONArray.toJSONString(userTags)) }
                // toList() passes a copy, so later taps that change userTags do not alter the list
                // already sent. Success does nothing and a failure is only logged, so the local
                // list, the selection and the saved preference stay changed.
                updateUserTags(userTags.toList(), {}, { error -> Log.w("HomeScreen", "更新标签失败: $error") })
            }
            .padding(vertical = 8.dp),
        contentAlignment = Alignment.Center
    ) {
        // maxLines = 1 keeps every chip one line high in the three-column grid.
        Text(
            text = tag,
            color = if (selected) Color.White else Color.Black,
            fontSize = 14.sp,
            maxLines = 1
        )
    }
}
