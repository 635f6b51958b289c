/*
 * A DisposableEffectResult whose dispose, run when the effect leaves composition, does nothing.
 */
package com.renlelia.love.app.views

import androidx.compose.runtime.DisposableEffectResult

class TagsGridDisposable : DisposableEffectResult {
    override fun dispose() {
    }
}
