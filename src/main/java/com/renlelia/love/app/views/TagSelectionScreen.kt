/*
 * Shows a header and three horizontally auto-scrolling rows of tags taken from
 * GlobalConfig.preTags, lets the user toggle any tag, and reports the chosen tags through a
 * callback. TagSelectionScreen lays out the header and passes the callback down to TagsGrid.
 * TagsGrid owns one selected-tag set shared by all three rows, splits the tag list into three
 * chunks and runs one coroutine per row that moves its LazyListState a pixel at a time, reversing
 * at either end. TagItem draws one chip whose border, fill and font weight follow the selected
 * flag. Every change to the set relaunches an effect that hands the set to onTagsSelected as a
 * list, starting with an empty list on first composition.
 */
package com.renlelia.love.app.views

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.gestures.scrollBy
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.tooling.preview.Preview
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.renlelia.love.app.config.GlobalConfig

/**
 * Lays out the title block above the tag rows; onTagsSelected is passed unchanged to TagsGrid, so
 * the default no-op means nothing is reported.
 */
@Composable
fun TagSelectionScreen(onTagsSelected: (List<String>) -> Unit = {}) {
    Column(
        modifier = Modifier
            .fillMaxSize()
            .padding(start = 0.dp, top = 80.dp, end = 0.dp, bottom = 24.dp),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start
    ) {
        // 提示文字
        Column(
            modifier = Modifier
                .padding(horizontal = 24.dp),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start
        ) {
            // Only the text block gets the 24dp side inset; the tag rows below run to the screen
            // edges.
            Text(
                text = "添加喜欢的「标签」到键盘",
                style = TextStyle(
                    fontSize = 24.sp,
                    fontWeight = FontWeight.Bold,
                    color = Color.White
                ),
                modifier = Modifier.padding(bottom = 8.dp)
            )
            Text(
                text = "你可以让成为任何你想成为的人",
                style = TextStyle(
                    fontSize = 14.sp,
                    color = Color.White.copy(alpha = 0.8f)
                ),
                modifier = Modifier.padding(bottom = 32.dp)
            )
        }

        // 标签选择区域
        TagsGrid(onTagsSelected)
    }
}

/**
 * Holds the selection state, splits preTags into three rows, starts the auto-scroll loops and
 * renders each row as a LazyRow of TagItem chips.
 */
@Composable
fun TagsGrid(onTagsSelected: (List<String>) -> Unit = {}) {
    // Read on every recomposition rather than remembered, so the rows are rebuilt from whatever
    // list GlobalConfig holds at that moment.
    val preTags = GlobalConfig.preTags

    // 使用 remember 在 Composable 作用域内创建状态
    val selectedTags = remember { mutableStateOf<Set<String>>(emptySet()) }

    // 监听 selectedTags 的变化并通知外部
    LaunchedEffect(selectedTags.value) {
        // The effect is keyed on the set value, so each toggle that produces a new set restarts it
        // and sends one callback; it also fires once on entry with an empty list.
        onTagsSelected(selectedTags.value.toList())
    }

    // 计算每行的标签数量（向上取整）
    val rowSize = preTags.size / 3 + (if (preTags.size % 3 > 0) 1 else 0)

    // 标签分组
    val firstRowTags = preTags.take(rowSize)
    // rowSize is the ceiling of size / 3: 10 tags give 3 + 1 = 4, so the rows hold indices 0–3,
    // 4–7 and 8–9; 4 tags give 2, leaving the third row empty; 0 tags leave all rows empty.
    val secondRowTags = preTags.drop(rowSize).take(rowSize)
    // Takes everything after the first two chunks, so this row is never longer than rowSize and is
    // the one that comes up short or empty.
    val thirdRowTags = preTags.drop(rowSize * 2)

    // 为 LazyRow 创建状态
    val firstRowState = remember { LazyListState() }
    // Each state is remembered so the scroll position survives recomposition, and it is shared
    // between its LazyRow and its scroll coroutine, which reads the layout info that the row
    // writes.
    val secondRowState = remember { LazyListState() }
    val thirdRowState = remember { LazyListState() }

    // 添加滚动方向状态
    val firstRowDirectionLeft = remember { mutableStateOf(true) } // 初始向左滚动
    // Only the starting value is read, by the matching effect; the coroutine flips a local copy at
    // the ends. Alternating true, false, true makes neighbouring rows start in opposite
    // directions.
    val secondRowDirectionLeft = remember { mutableStateOf(false) } // 初始向右滚动
    val thirdRowDirectionLeft = remember { mutableStateOf(true) } // 初始向左滚动

    // 第一行自动滚动
    LaunchedEffect(firstRowDirectionLeft.value) {
        // 当前滚动方向，只在协程内切换
        var scrollLeft = firstRowDirectionLeft.value

        // delay is the cancellation point. The loop ends only when this effect leaves composition
        // or its key changes; a drag by hand only cancels the scrollBy of its tick. scrollBy moves
        // by 1 pixel per tick, so a 16 ms delay gives roughly 62 px/s.
        while (true) {
            // 等待一段时间
            kotlinx.coroutines.delay(16) // 每16ms滚动一次
            // 朝当前方向滚动
            runCatching { firstRowState.scrollBy(if (scrollLeft) 1f else -1f) }
            // 检查是否到达边界
            val atStart =
                firstRowState.firstVisibleItemIndex <= 0 && firstRowState.firstVisibleItemScrollOffset <= 0
            // For an empty row visibleItemsInfo is empty, so null is compared with -1 and atEnd is
            // false, while atStart is true; scrollBy then has nothing to move.
            val atEnd =
                firstRowState.layoutInfo.visibleItemsInfo.lastOrNull()?.index == firstRowState.layoutInfo.totalItemsCount - 1

            // Direction flips only when moving toward the end just reached. If all chips fit on
            // screen, both ends hold at once: moving left, atEnd sets false; on the next tick
            // atStart sets true again, so the row toggles every tick without moving.
            if (atStart && !scrollLeft) {
                scrollLeft = true
            } else if (atEnd && scrollLeft) {
                scrollLeft = false
            }
        }
    }

    // 第二行自动滚动
    LaunchedEffect(secondRowDirectionLeft.value) {
        // 当前滚动方向，只在协程内切换
        var scrollLeft = secondRowDirectionLeft.value

        // The same loop as the first row, with a 20 ms tick, or about 50 px/s, so the rows drift
        // at different speeds.
        while (true) {
            // 等待一段时间
            kotlinx.coroutines.delay(20)
            // 朝当前方向滚动
            runCatching { secondRowState.scrollBy(if (scrollLeft) 1f else -1f) }
            // 检查是否到达边界
            val atStart =
                secondRowState.firstVisibleItemIndex <= 0 && secondRowState.firstVisibleItemScrollOffset <= 0
            val atEnd =
                secondRowState.layoutInfo.visibleItemsInfo.lastOrNull()?.index == secondRowState.layoutInfo.totalItemsCount - 1

            if (atStart && !scrollLeft) {
                scrollLeft = true
            } else if (atEnd && scrollLeft) {
                scrollLeft = false
            }
        }
    }

    // 第三行自动滚动
    LaunchedEffect(thirdRowDirectionLeft.value) {
        // 当前滚动方向，只在协程内切换
        var scrollLeft = thirdRowDirectionLeft.value
        // A 14 ms tick gives about 71 px/s, the fastest of the three rows.
        while (true) {
            // 等待一段时间
            kotlinx.coroutines.delay(14)
            // 朝当前方向滚动
            runCatching { thirdRowState.scrollBy(if (scrollLeft) 1f else -1f) }
            // 检查是否到达边界
            val atStart =
                thirdRowState.firstVisibleItemIndex <= 0 && thirdRowState.firstVisibleItemScrollOffset <= 0
            val atEnd =
                thirdRowState.layoutInfo.visibleItemsInfo.lastOrNull()?.index == thirdRowState.layoutInfo.totalItemsCount - 1

            if (atStart && !scrollLeft) {
                scrollLeft = true
            } else if (atEnd && scrollLeft) {
                scrollLeft = false
            }
        }
    }

    // Keyed on Unit, so it is set up once per entry into composition; the scroll loops do not need
    // it, since each LaunchedEffect is cancelled when TagsGrid leaves composition.
    androidx.compose.runtime.DisposableEffect(Unit) {
        onDispose {
            // 清理逻辑，如果需要的话
        }
    }

    // Stacks the three rows with 20dp spacers between them; all rows read the same selectedTags.
    Column(
        modifier = Modifier.fillMaxWidth(),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start
    ) {
        // 第一行 - 左右方向自动滚动
        Box(
            modifier = Modifier
                .fillMaxWidth()
                .padding(start = 0.dp, end = 0.dp)
        ) {

                androidx.compose.foundation.lazy.LazyRow(
                    modifier = Modifier,
                    state = firstRowState,
                    contentPadding = PaddingValues(start = 0.dp, end = 0.dp)
                ) {
                    // Chips are keyed by position, and the click handler reads the tag again by
                    // index from the same row list.
                    items(firstRowTags.size){index->
                        TagItem(
                            label = firstRowTags[index],
                            selected = firstRowTags[index] in selectedTags.value,
                            onClick = {
                                val selectedTag = firstRowTags[index]
                                if (selectedTag in selectedTags.value) {
                                    // minus and plus return a new set, so assigning it changes the
                                    // state value, recomposes the chips and restarts the callback
                                    // effect; changing the old set in place would not.
                                    selectedTags.value = selectedTags.value.minus(selectedTag)
                                } else {
                                    selectedTags.value = selectedTags.value.plus(selectedTag)
                                }
                            }
                        )
                    }
                }

        }

        androidx.compose.foundation.layout.Spacer(modifier = Modifier.height(20.dp))
        // 第二行
        Box(
            modifier = Modifier
                .fillMaxWidth()
                .padding(start = 0.dp, end = 0.dp)
        ) {

                androidx.compose.foundation.lazy.LazyRow(
                    state = secondRowState,
                    contentPadding = PaddingValues(start = 0.dp, end = 0.dp)
                ) {
                    // Selection is by string, so if preTags holds the same label twice, tapping
                    // either chip selects or clears both, and the set, and hence the callback
                    // list, holds it once.
                    items(secondRowTags.size){index->
                        TagItem(
                            label = secondRowTags[index],
                            selected = secondRowTags[index] in selectedTags.value,
                            onClick = {
                                val selectedTag = secondRowTags[index]
                                if (selectedTag in selectedTags.value) {
                                    selectedTags.value = selectedTags.value.minus(selectedTag)
                                } else {
                                    selectedTags.value = selectedTags.value.plus(selectedTag)
                                }
                            }
                        )
                    }
                }

        }

        androidx.compose.foundation.layout.Spacer(modifier = Modifier.height(20.dp))
        // 第三行 - 左右方向自动滚动
        Box(
            modifier = Modifier
                .fillMaxWidth()
                .padding(start = 0.dp, end = 0.dp)
        ) {

                androidx.compose.foundation.lazy.LazyRow(
                    modifier = Modifier,
                    state = thirdRowState,
                    contentPadding = PaddingValues(start = 0.dp, end = 0.dp)
                ) {
                    // Because it is built from the remainder, the third row renders zero items
                    // when fewer than 2 * rowSize + 1 tags exist.
                    items(thirdRowTags.size){index->
                        TagItem(
                            label = thirdRowTags[index],
                            selected = thirdRowTags[index] in selectedTags.value,
                            onClick = {
                                val selectedTag = thirdRowTags[index]
                                if (selectedTag in selectedTags.value) {
                                    selectedTags.value = selectedTags.value.minus(selectedTag)
                                } else {
                                    selectedTags.value = selectedTags.value.plus(selectedTag)
                                }
                            }
                        )
                    }
                }

        }
    }
}

/**
 * Draws one tag chip; the caller's modifier goes on the outer Box, outside the spacing padding.
 */
@Composable
fun TagItem(
    modifier: Modifier = Modifier,
    label: String,
    selected: Boolean = false,
    onClick: () -> Unit
) {
    // 8dp on each side of every chip gives 16dp between neighbouring chips and 8dp before the
    // first chip of each row.
    Box(
        modifier = modifier
            .padding(horizontal = 8.dp) // 添加水平间距
    ) {
        // Border and background are applied before clickable and the inner padding, so the tap
        // area and the drawn outline both cover the 14dp by 8dp inset around the text.
        Box(
            modifier = Modifier
                .border(
                    width = 1.dp,
                    color = if (selected) Color.White else Color.White.copy(alpha = 0.4f),
                    shape = RoundedCornerShape(8.dp)
                )
                .background(
                    if (selected) Color.White.copy(alpha = 0.2f) else Color.Transparent,
                    RoundedCornerShape(8.dp)
                )
                .clickable(onClick = onClick)
                .padding(horizontal = 14.dp, vertical = 8.dp),
            contentAlignment = Alignment.Center
        ) {
            Row(
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.Center
            ) {
                // softWrap false and maxLines 1 keep each label on one line, so the chip grows
                // with the text instead of wrapping inside the horizontally scrolling row.
                Text(
                    text = label,
                    color = Color.White,
                    fontSize = 20.sp,
                    fontWeight = if (selected) FontWeight.Bold else FontWeight.Normal,
                    softWrap = false,
                    maxLines = 1
                )
            }
        }
    }
}

/**
 * The black backdrop is needed because every text, border and selected fill in the screen is white
 * or translucent white.
 */
@Preview
@Composable
private fun TagSelectionPreview() {
    Box(
        modifier = Modifier.background(Color.Black)
            .fillMaxSize()
    ) {
        TagSelectionScreen()
    }
}
