/*
 * Draws a full-screen guide layer: a half-transparent black scrim with a rectangular hole over
 * targetRect, a centered gradient caption, and a pulsing hand image placed next to the hole. After
 * layout, the Canvas reads its own height and sets the shared direction state. If the target's top
 * lies in the upper half, the hand goes below the target (Up). Otherwise it goes above, rotated
 * 180 degrees (Down). A full-size clickable Box reports taps anywhere with the given index to
 * onClick, and targetRect, given in pixels, is converted to dp to place the hand.
 */
package com.renlelia.love.app.views.guide

import android.os.Build
import androidx.compose.animation.core.RepeatMode
import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.tween
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.rotate
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.geometry.toRect
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.ClipOp
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.PathFillType
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.layout.LayoutCoordinates
import androidx.compose.ui.layout.onGloballyPositioned
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.tooling.preview.Preview
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.zIndex
import com.renlelia.love.app.R
import com.renlelia.love.app.utils.Direction

/**
 * targetRect must be in the same pixel space as this Box, since it is drawn directly as the hole.
 * offsetX shifts the hand only in the Up case. A positive offsetY moves the hand further from the
 * target in both cases, because it is added below and subtracted above.
 */
@Composable
fun GuideOverlay(
    targetRect: Rect,
    onClick: ((index: Int) -> Unit)? = null,
    index: Int = 0,
    text: String = "tips text",
    offsetX: Dp = 0.dp,
    offsetY: Dp = 0.dp
) {
    // Converts pixels to dp with the current density; for example, at density 3 the preview's left
    // of 200px becomes about 66.7dp.
    val density = LocalDensity.current
    val leftDp = with(density) { targetRect.left.toDp() }
    val topDp = with(density) { targetRect.top.toDp() }
    val bottomDp = with(density) { targetRect.bottom.toDp() }
    val widthDp = with(density) { targetRect.width.toDp() }

    val border = 8.dp
    val avatarSize = 80.dp
    // Scale runs from 1 to 1.2 over 1000ms and back in Reverse mode, so one full pulse takes about
    // 2 seconds.
    val infiniteTransition = rememberInfiniteTransition()
    // 动画：放大缩小
    val scale by infiniteTransition.animateFloat(
        initialValue = 1f,
        targetValue = 1.2f,
        animationSpec = infiniteRepeatable(
            animation = tween(1000),
            repeatMode = RepeatMode.Reverse
        )
    )

    // Starts as Up and changes only after the first layout pass, so the first frame may show the
    // Up placement before switching.
    var direction by remember { mutableStateOf(Direction.Up) }

    Box(
        modifier = Modifier
            .fillMaxSize()
            .zIndex(10f)
    ) {
        // 顶部或底部按照操作
        val onGloballyPositioned = remember(
            density,
            topDp
        ) {
            { coordinate: LayoutCoordinates ->
                val maxHeightPx = with(density) {
                    coordinate.size.height.toDp() / 2
                }
                direction = if (topDp < maxHeightPx) {
                    Direction.Up
                } else {
                    Direction.Down
                }
            }
        }
        // Rebuilt only when targetRect changes; the lambda itself reads size each time it draws.
        val onDrawBehind: DrawScope.() -> Unit = remember(
            targetRect
        ) {
            // 半透明背景 + 高亮区域
            {
                val strokeWidth = 2.dp.toPx()
                // With EvenOdd, the area inside both rectangles is covered twice and left
                // unfilled, which cuts a hole the size of the target grown by 2dp on every side.
                val path = Path().apply {
                    addRect(size.toRect())
                    fillType = PathFillType.EvenOdd
                    addRect(
                        Rect(
                            targetRect.left - strokeWidth,
                            targetRect.top - strokeWidth,
                            targetRect.right + strokeWidth,
                            targetRect.bottom + strokeWidth,
                        )
                    )
                }

                // 2) 用撤销栈包裹，保证作用域内的裁剪/图层在结束后自动恢复
                val oldSize = drawContext.size
                // Saving before the clip and restoring in finally keeps the clip from affecting
                // later drawing in this scope, even if drawRect throws.
                drawContext.canvas.save()
                try {
                    // 3) 正确裁剪（推荐用 drawContext.transform.clipPath）
                    drawContext.transform.clipPath(path, ClipOp.Intersect)

                    // 4) 在当前裁剪区域填充半透明背景
                    drawRect(
                        color = Color.Black.copy(alpha = 0.5f),
                        size = Size(size.width, size.height)
                    )
                } finally {
                    drawContext.canvas.restore()
                    drawContext.size = oldSize // 保险起见，也把 size 还原
                }
            }
        }
        // 背景
        Canvas(
            modifier = Modifier
                .fillMaxSize()
                .pointerInput(Unit) {
                    // Both handlers are empty, so taps reaching the Canvas cause no action.
                    detectTapGestures(
                        onPress = {},
                        onTap = {}
                    )
                }
                .onGloballyPositioned(onGloballyPositioned = onGloballyPositioned),
            onDraw = onDrawBehind
        )
        // Calls onClick with index only when onClick is not null; otherwise a click does nothing.
        val clickAction = remember(onClick, index) {
            {
                if (onClick != null) {
                    onClick(index)
                }
            }
        }
        // This clickable Box fills the whole overlay, so a tap anywhere, inside the hole too, runs
        // clickAction.
        Box(modifier = Modifier
            .fillMaxSize()
            .clickable(
                onClick = clickAction
            )
        ) {
            // 提示文字
            Box(
                modifier = Modifier
                    .align(Alignment.Center)
                    .background(
                        brush = Brush.horizontalGradient(
                            colors = listOf(
                                Color(0xFF4D6BFF),
                                Color(0xFF9EADFE),
                                Color(0xFFA1B0FE),
                            ),
                            startX = 127f
                        ),
                        shape = RoundedCornerShape(
                            border
                        )
                    )
            ) {
                // The caption stays centered on the screen wherever the target is.
                Text(
                    text,
                    modifier = Modifier
                        .padding(horizontal = 24.dp, vertical = 12.dp)
                        .align(Alignment.Center),
                    color = Color.White,
                    fontSize = 20.sp,
                    fontWeight = FontWeight.Bold,
                    textAlign = TextAlign.Center
                )
            }
        }
        // 小人拖
        Box(
            modifier = Modifier
        ) {
            // For the preview rect at density 3, Down gives 66.7 + 133.3 - 40 - 20 = 140dp, and Up
            // gives 160dp plus offsetX. In both cases the hand sits around the target's right
            // edge.
            val x = when (direction) {
                Direction.Up -> {
                    leftDp + widthDp + offsetX - avatarSize / 2
                }

                Direction.Down -> {
                    leftDp + widthDp - avatarSize / 2 - 20.dp
                }
            }

            // Y坐标
            val y = when (direction) {
                Direction.Up -> {
                    // Up places the hand below the target, with 30dp subtracted so it overlaps the
                    // target's bottom; for the preview rect, 766.7 + 8 - 30 ≈ 744.7dp.
                    bottomDp + border + offsetY - 30.dp
                }

                // Down places the hand above the target's top; for the preview rect, 700 - 40 - 8
                // - 20 = 632dp when offsetY is 0.
                Direction.Down -> {
                    // 上 40 是拖图片的位置
                    topDp - 40.dp - border - offsetY - 20.dp
                }
            }

            // Only the Down placement is flipped, so the hand points down toward a target in the
            // lower half.
            val rotate = when (direction) {
                Direction.Up -> {
                    // 不翻转
                    0f
                }

                Direction.Down -> {
                    // 上下翻转
                    180f
                }
            }
            // Offset comes before rotate, so the box is moved first and then turned around its own
            // center, without changing its position.
            Box(
                modifier = Modifier
                    .offset(
                        x = x,
                        y = y
                    )
                    .rotate(
                        rotate
                    )
                    .align(Alignment.Center)
            ) {
                // Padding of border on every side adds 8dp around the 80dp image, so the box being
                // placed is 96dp square.
                Row(
                    modifier = Modifier.padding(border, border),
                    horizontalArrangement = Arrangement.Start,
                    verticalAlignment = Alignment.Top
                ) {
                    // Bot avatar
                    Image(
                        painter = painterResource(id = R.drawable.hand),
                        contentDescription = "Bot Avatar",
                        modifier = Modifier
                            .size(avatarSize)
                            .graphicsLayer(
                                scaleX = scale,
                                scaleY = scale
                            )
                            .clip(CircleShape),
                        contentScale = ContentScale.Crop
                    )
                }
            }
        }
    }
}

/**
 * onClick is passed null positionally, so clicks in the preview do nothing. At density 3, the
 * target top of 2100px gives Down unless the screen is taller than 4200px.
 */
@Preview(apiLevel = Build.VERSION_CODES.UPSIDE_DOWN_CAKE)
@Composable
private fun GuideOverlayPreview() {
    GuideOverlay(targetRect = Rect(200f, 2100f, 600f, 2300f), null)
}
