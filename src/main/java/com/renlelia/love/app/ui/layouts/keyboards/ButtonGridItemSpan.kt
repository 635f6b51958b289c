/*
 * Turns a span function that takes a label into the index-based span lambda a lazy grid calls. The
 * label is looked up by index, and the span function runs in the grid's span scope.
 */
package com.renlelia.love.app.ui.layouts.keyboards

import androidx.compose.foundation.lazy.grid.GridItemSpan
import androidx.compose.foundation.lazy.grid.LazyGridItemSpanScope

internal class ButtonGridItemSpan(
    private val span: (LazyGridItemSpanScope.(String) -> GridItemSpan),
    private val items: List<String>
) : Function2<LazyGridItemSpanScope, Int, GridItemSpan> {
    override fun invoke(p1: LazyGridItemSpanScope, p2: Int): GridItemSpan =
        span(p1, items[p2])
}
