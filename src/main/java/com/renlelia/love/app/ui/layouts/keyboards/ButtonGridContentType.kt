/*
 * Looks up the item's label by grid index and returns the per-label content type for it.
 */
package com.renlelia.love.app.ui.layouts.keyboards

internal class ButtonGridContentType(
    private val contentType: ((String) -> Any?),
    private val items: List<String>
) : Function1<Int, Any?> {
    override fun invoke(p1: Int): Any? = (contentType)(items[p1])
}
