/*
 * Draws the tag button at one grid index and allows only one request at a time. A click does
 * nothing while the shared isRequesting flag is set. Otherwise it sets the flag, stores the label
 * in clickedButton and calls onButtonClick. The flag is never cleared here, so the caller must
 * reset it before buttons respond again. The item whose label equals buttons[1] also reports its
 * bounds in root coordinates through onTargetTagPositioned.
 */
package com.renlelia.love.app.ui.layouts.keyboards

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.grid.LazyGridItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.layout.onGloballyPositioned
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.toSize

internal class ButtonGridItemContent(
    private val items: List<String>,
    private val buttons: List<String>,
    private val onTargetTagPositioned: ((Rect) -> Unit)?,
    private val onButtonClick: (String?) -> Unit,
    private val isRequesting: MutableState<Boolean>,
    private val clickedButton: MutableState<String?>
) {
    @Composable
    fun invoke(scope: LazyGridItemScope, index: Int) {
        // The index reads from items, but the positioning check reads buttons[1], so buttons must
        // hold at least two entries.
        val label = items[index]
        Box(modifier = Modifier.padding(end = 2.dp, bottom = 8.dp, start = 2.dp, top = 0.dp)) {
            val baseModifier = Modifier
                .fillMaxWidth()
                .height(buttonHeight)
            // The match is by label text, so any item whose label equals buttons[1] reports its
            // bounds. The report happens again whenever layout places that item.
            val positionedModifier =
                baseModifier.onGloballyPositioned { coordinates ->
                    if (label == buttons[1]) {
                        // Button 2 is Tag.

                        // Discover coordinates of the button in the root layout
                        val position = coordinates.localToRoot(Offset.Zero)
                        val rect = Rect(position, size = coordinates.size.toSize())

                        // Feed coordinates to the lambda
                        onTargetTagPositioned?.invoke(rect)
                    }
                }
            TagButton(
                label = label,
                modifier = positionedModifier,
                onClick = {
                    if (!isRequesting.value) {
                        // The flag is set before onButtonClick runs, so a second tap made during
                        // the request is ignored. thinking then stays true only for the tapped
                        // label.
                        isRequesting.value = true
                        clickedButton.value = label
                        onButtonClick(label)
                    }
                },
                busy = isRequesting.value,
                thinking = (label == clickedButton.value)
            )
        }
    }
}
