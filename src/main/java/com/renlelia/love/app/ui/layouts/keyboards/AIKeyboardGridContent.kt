/*
 * Serves as the content lambda for a lazy grid. Each call passes the captured buttons, click and
 * position callbacks and the two shared state holders, along with the grid's scope, to
 * AIKeyboardGridContainer.
 */
package com.renlelia.love.app.ui.layouts.keyboards

import androidx.compose.foundation.lazy.grid.LazyGridScope
import androidx.compose.runtime.MutableState
import androidx.compose.ui.geometry.Rect

internal class AIKeyboardGridContent(
    private val buttons: List<String>,
    private val onButtonClick: ((String?) -> Unit),
    private val onTargetTagPositioned: ((Rect) -> Unit)?,
    private val isRequesting: MutableState<Boolean>,
    private val clickedButton: MutableState<String?>
) : Function1<LazyGridScope, Unit> {
    /**
     * The MutableState objects are passed as references, so writes made inside the grid are seen
     * by whoever created them.
     */
    override fun invoke(p1: LazyGridScope) = AIKeyboardGridContainer(
        buttons,
        onButtonClick,
        onTargetTagPositioned,
        isRequesting,
        clickedButton,
        p1
    )
}
