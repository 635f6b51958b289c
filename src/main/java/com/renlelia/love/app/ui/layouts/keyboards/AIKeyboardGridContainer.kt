package com.renlelia.love.app.ui.layouts.keyboards

import androidx.compose.foundation.lazy.grid.LazyGridScope
import androidx.compose.runtime.MutableState
import androidx.compose.ui.geometry.Rect

/**
 * Adds one tag button per entry of buttons to the grid. The buttons carry no key and no span.
 */
internal fun AIKeyboardGridContainer(
    buttons: List<String>,
    onButtonClick: (String?) -> Unit,
    onTargetTagPositioned: ((Rect) -> Unit)?,
    isRequesting: MutableState<Boolean>,
    clickedButton: MutableState<String?>,
    scope: LazyGridScope
) {
    val itemContent = ButtonGridItemContent(
        buttons, buttons, onTargetTagPositioned, onButtonClick, isRequesting, clickedButton
    )
    scope.items(buttons.size, null, null, ButtonGridContentType(ButtonGridNoKey, buttons)) { index ->
        itemContent.invoke(this, index)
    }
}
