/*
 * Removes the clipboard listener from the clipboard manager when the Compose disposable effect
 * that holds this result is disposed.
 */
package com.renlelia.love.app.ui.layouts.keyboards

import android.content.ClipboardManager
import androidx.compose.runtime.DisposableEffectResult

internal class AIKeyboardClipboardDisposable(
    private val clipboardManager: ClipboardManager,
    private val clipboardListener: ClipboardManager.OnPrimaryClipChangedListener
) : DisposableEffectResult {
    override fun dispose() = clipboardManager.removePrimaryClipChangedListener(clipboardListener)
}
