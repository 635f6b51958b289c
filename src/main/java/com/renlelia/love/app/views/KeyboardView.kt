/*
 * Hosts the keyboard UI in an input method service as a Compose view. The service is the view's
 * Context, and Content passes it, along with the system InputMethodManager, to
 * AIKeyboardLayoutView.
 */
package com.renlelia.love.app.views

import android.content.Context
import android.inputmethodservice.InputMethodService
import android.util.AttributeSet
import android.view.inputmethod.InputMethodManager
import androidx.compose.runtime.Composable
import androidx.compose.ui.platform.AbstractComposeView
import com.renlelia.love.app.ui.layouts.keyboards.AIKeyboardLayoutView

class KeyboardView(
    private val imeService: InputMethodService, attrs: AttributeSet? = null, defStyleAttr: Int = 0
) : AbstractComposeView(imeService, attrs, defStyleAttr) {

    /**
     * Looked up from the service on first access rather than at construction.
     */
    private val inputMethodManager by lazy {
        imeService.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
    }

    @Composable
    override fun Content() {
        AIKeyboardLayoutView(
            service = imeService, manager = inputMethodManager
        )
    }
}
