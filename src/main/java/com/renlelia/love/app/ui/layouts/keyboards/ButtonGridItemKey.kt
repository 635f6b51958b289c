/*
 * Looks up the item's label by grid index and returns the per-label key for it.
 */
package com.renlelia.love.app.ui.layouts.keyboards

internal class ButtonGridItemKey(
    private val key: ((String) -> Any?),
    private val items: List<String>
) : Function1<Int, Any?> {
    override fun invoke(p1: Int): Any? = (key)(items[p1])
}
