/*
 * Serves as an input method whose input view is a KeyboardView built for this service; starting
 * the input view only defers to the base class.
 */
package com.renlelia.love.app

import android.view.inputmethod.EditorInfo
import androidx.compose.ui.platform.AbstractComposeView
import com.renlelia.love.app.views.KeyboardView

class CustomIME : ComposedInputMethodService() {
    override fun onCreateInputComposeView(): AbstractComposeView {
        return KeyboardView(this)
    }

    override fun onStartInputView(info: EditorInfo?, restarting: Boolean) {
        super.onStartInputView(info, restarting)
    }
}
