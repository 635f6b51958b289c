/*
 * Draws the third row's tag at index as a TagItem, whose click adds or removes it in the set held
 * by the shared MutableState.
 */
package com.renlelia.love.app.views

import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

internal class TagsGridThirdRowItem(
    private val thirdRowTags: List<String>,
    private val selectedTags: MutableState<Set<String>>
) {

    @Composable
    operator fun invoke(
        item: LazyItemScope,
        index: Int
    ) {
        // The index is used directly, so a value outside thirdRowTags throws.
        val tag = thirdRowTags[index]
        val isSelected = selectedTags.value.contains(tag)

        TagItem(modifier = Modifier.padding(end = 4.dp), label = tag, selected = isSelected) {
            // A new set is built and assigned instead of being edited in place, which the state
            // observes. For example, {p} becomes {p, q} on clicking q and {} on clicking p; a
            // matching tag in another row toggles too.
            selectedTags.value = if (selectedTags.value.contains(tag)) {
                selectedTags.value - tag
            } else {
                selectedTags.value + tag
            }
        }
    }
}
