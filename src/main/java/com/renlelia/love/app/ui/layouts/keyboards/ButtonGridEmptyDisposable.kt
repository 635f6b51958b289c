/*
 * A disposable effect result whose dispose does nothing.
 */
package com.renlelia.love.app.ui.layouts.keyboards

import androidx.compose.runtime.DisposableEffectResult

internal class ButtonGridEmptyDisposable : DisposableEffectResult {
    override fun dispose() {}
}
