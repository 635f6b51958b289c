/*
 * Builds a five-page onboarding flow in Compose: a horizontal pager shows gender, birth date and
 * tag pickers, then a timed processing page, then a keyboard setup page. Choices made on the pages
 * are kept in remembered state inside GuidePager and also passed to the caller's callbacks. A
 * shared bottom button moves the pager forward one page per tap and calls onFinish on the last
 * page. buttonEnabled reads that remembered state to decide whether the current page may be left.
 * A progress bar covers only the first three pages, and the whole layout sits inside a modal
 * bottom sheet that starts hidden.
 */
package com.renlelia.love.app.components

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.pager.HorizontalPager
import androidx.compose.foundation.pager.PagerState
import androidx.compose.foundation.pager.rememberPagerState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.ModalBottomSheetLayout
import androidx.compose.material.ModalBottomSheetValue
import androidx.compose.material.rememberModalBottomSheetState
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.runtime.Composable
import com.renlelia.love.app.views.BirthDateSelectionScreen
import com.renlelia.love.app.views.GenderSelectionScreen
import com.renlelia.love.app.views.GuideSwitchKeyboardScreen
import com.renlelia.love.app.views.ProcessScreen
import com.renlelia.love.app.views.TagSelectionScreen
import kotlinx.coroutines.launch
import java.util.Date
import java.util.logging.Logger

/**
 * Hosts the pager, the progress header and the advance button; the IME flags come from the caller,
 * so the last page's button appears or hides as the caller recomposes with new values.
 */
@Composable
fun GuidePager(
    isImeEnabled: Boolean,
    isImeSelected: Boolean,
    onEnableImeClick: () -> Unit,
    onSelectImeClick: () -> Unit,

    onGenderSelected: (Int) -> Unit,

    onBirthdaySelected: (Date, String) -> Unit,

    onTagsSelected: (List<String>) -> Unit,

    onFinish: () -> Unit
) {
    // Page indexes 0 to 4 are hard-wired in the when blocks below, so changing this count means
    // updating those branches, the progress text and buttonEnabled too.
    val pageCount = 5
    val pagerState = rememberPagerState(pageCount = { pageCount })

    val coroutineScope = rememberCoroutineScope()

    // -1 means no gender picked yet, and buttonEnabled keeps the button disabled on page 0 while
    // this holds.
    var genderValue = remember { mutableIntStateOf(-1) }
    // Set only by the processing page's onEvent; page 3's button stays disabled until then.
    val isProcessFinished = remember { mutableStateOf(false) }
    // Mirrors the last list sent by the tag screen so buttonEnabled can require at least one tag
    // on page 2.
    val tagsSelectedList = remember { mutableStateOf(emptyList<String>()) }

    // The sheet starts hidden; its content's click launches hide() on the composition's coroutine
    // scope, since hide() suspends.
    val bottomSheetState = rememberModalBottomSheetState(ModalBottomSheetValue.Hidden)

    val scrollableModifier = Modifier
        .fillMaxSize()
        .statusBarsPadding()
    ModalBottomSheetLayout(
        sheetContent = {
            LoginNavigation(
                onClick = {
                    coroutineScope.launch {
                        bottomSheetState.hide()
                    }
                }
            )
        },
        modifier = scrollableModifier,
        sheetState = bottomSheetState
    ) {
        Box(
            modifier = scrollableModifier,
            contentAlignment = Alignment.TopStart
        ) {
            Column(
                modifier = Modifier.fillMaxSize(),
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.Start
            ) {
                // The header shows only on the three picker pages, so the processing and keyboard
                // pages get the full height.
                if (pagerState.currentPage < 3) {
                    // 显示进度条 百分比 1/3 2/3 3/3
                    Row(
                        modifier = Modifier
                            .fillMaxWidth()
                            .padding(horizontal = 24.dp, vertical = 16.dp),
                        horizontalArrangement = Arrangement.Start,
                        verticalAlignment = Alignment.CenterVertically
                    ) {
                        Box(
                            modifier = Modifier
                                .weight(0.8f)
                                .padding(end = 12.dp),
                            contentAlignment = Alignment.TopStart
                        ) {
                            // Grey track drawn first; the filled bar in the same Box is drawn over
                            // it.
                            Box(
                                modifier = Modifier
                                    .fillMaxWidth()
                                    .height(8.dp)
                                    .background(Color.LightGray.copy(alpha = 0.5f), RoundedCornerShape(4.dp))
                            )
                            // Width is (page + 1) / 3 of the track, e.g. page 1 gives 2/3 and page
                            // 2 fills it.
                            Box(
                                modifier = Modifier
                                    .fillMaxWidth((pagerState.currentPage + 1) / 3f)
                                    .height(8.dp)
                                    .background(Color(0xFF6200EE), RoundedCornerShape(4.dp))
                            )
                        }
                        // pageCount - 2 is 3, so the label reads 1/3, 2/3 or 3/3 in step with the
                        // bar.
                        Text(
                            text = "${pagerState.currentPage + 1}/${pageCount-2}",
                            color = Color.White,
                            fontSize = 14.sp,
                            fontWeight = FontWeight.Bold,
                        )
                    }
                }
                // weight(1f) lets the pager take whatever height the header and button leave.
                HorizontalPager(
                    state = pagerState,
                    modifier = Modifier
                        .fillMaxSize()
                        .weight(1f)
                ) { page ->
                    when (page) {
                        0 -> {
                            // The picked gender is stored locally first so the button can unlock,
                            // then forwarded.
                            GenderSelectionScreen { gender ->
                                genderValue.intValue = gender
                                onGenderSelected(gender)
                            }
                        }

                        1 -> {
                            // The caller's callback is passed straight through; no local state
                            // tracks the birth date, so page 1 never blocks the button.
                            BirthDateSelectionScreen(onBirthdaySelected = onBirthdaySelected)
                        }

                        2 -> {
                            // Each new selection replaces the stored list; an empty list disables
                            // the button again.
                            TagSelectionScreen { selectedTags ->
                                tagsSelectedList.value = selectedTags
                                onTagsSelected(selectedTags)
                            }
                        }

                        3 -> {
                            // Receives the pager state along with the 3000 and 1000 timings;
                            // onEvent flips isProcessFinished so the button on this page becomes
                            // enabled.
                            ProcessScreen(
                                totalTime = 3000,
                                stepTime = 1000,
                                onEvent = {
                                    isProcessFinished.value = true
                                    Logger.getLogger("GuideActivity").info("Process finished")
                                },
                                pagerState = pagerState
                            )
                        }

                        4 -> {
                            // The skip action ends the flow directly through onFinish, without the
                            // bottom button.
                            GuideSwitchKeyboardScreen(
                                isImeEnabled = isImeEnabled,
                                isImeSelected = isImeSelected,
                                onEnableClick = onEnableImeClick,
                                onSwitchClick = onSelectImeClick,
                                onSkipClick = onFinish,
                            )
                        }
                    }
                }
                // The button shows on pages 0 to 3, and on page 4 only once the caller reports the
                // IME as selected.
                if (pagerState.currentPage < 4 || (pagerState.currentPage == 4 && isImeSelected)) {
                    Box(
                        modifier = Modifier
                            .fillMaxWidth()
                            .padding(
                                horizontal = 40.dp,
                                vertical = if (pagerState.currentPage == 0) 32.dp else 32.dp
                            ),
                        contentAlignment = Alignment.Center
                    ) {
                        Button(
                            onClick = {
                                coroutineScope.launch {
                                    // On page 4 (pageCount - 1) a tap ends the flow; on any
                                    // earlier page it scrolls one page forward.
                                    if (pagerState.currentPage == pageCount - 1) {
                                        onFinish()
                                    } else {
                                        pagerState.animateScrollToPage(pagerState.currentPage + 1)
                                    }
                                }
                            },
                            modifier = Modifier
                                .fillMaxWidth()
                                .height(56.dp),
                            enabled = buttonEnabled(pagerState, genderValue, tagsSelectedList, isProcessFinished),
                            shape = RoundedCornerShape(28.dp),
                            colors = ButtonDefaults.buttonColors()
                        ) {
                            // The label follows the current page, with pageCount - 1 matching the
                            // keyboard page.
                            Text(
                                text = when (pagerState.currentPage) {
                                    0 -> "下一步"
                                    1 -> "下一步"
                                    2 -> "生成AI键盘"
                                    3 -> "开始设置"
                                    pageCount - 1 -> "开始使用"
                                    else -> "完成"
                                },
                                color = Color.White,
                                fontSize = 18.sp,
                                fontWeight = FontWeight.Bold
                            )
                        }
                    }
                }
            }
        }
    }
}


/**
 * Returns whether the advance button may be tapped on the current page: page 0 needs a gender,
 * page 2 needs a non-empty tag list, page 3 needs the process to have finished; pages 1 and 4 are
 * always enabled.
 */
private fun buttonEnabled(
    pagerState: PagerState,
    genderValue: MutableIntState,
    tagsSelectedList: MutableState<List<String>>,
    isProcessFinished: MutableState<Boolean>
): Boolean {
    if (pagerState.currentPage == 0) {
        if (genderValue.intValue == -1) {
            return false
        }
    } else if (pagerState.currentPage == 2) {
        if (tagsSelectedList.value.isEmpty()) {
            return false
        }
    } else if (pagerState.currentPage == 3) {
        if (!isProcessFinished.value) {
            return false
        }
    } else {
        // Pages 1 and 4 have no condition, so they return here.
        return true
    }
    // Reached when a guarded page's condition is met, e.g. page 2 with two tags picked.
    return true
}
