/*
 * Draws a numeric keypad in Compose and sends each press to the text field bound to an input
 * method service. Four rows built by KeyboardRow each hand the tapped label to their own callback.
 * Digits are committed as text, while Enter is sent as a key press.
 */
package com.renlelia.love.app.ui.layouts.keyboards

import android.inputmethodservice.InputMethodService
import android.view.KeyEvent
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.defaultMinSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.Button
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.tooling.preview.Preview

@Composable
fun NumbericKeyboardLayout(service: InputMethodService? = null) {
    Column(
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start
    ) {
        KeyboardRow(keys = listOf("1", "2", "3")) {
            // A cursor position of 1 leaves the cursor after the digit, so presses append in
            // order. With no service or connection, a press does nothing.
            service?.currentInputConnection?.commitText(it, 1)
        }
        KeyboardRow(keys = listOf("4", "5", "6")) {
            service?.currentInputConnection?.commitText(it, 1)
        }
        KeyboardRow(keys = listOf("7", "8", "9")) {
            service?.currentInputConnection?.commitText(it, 1)
        }
        KeyboardRow(keys = listOf("0", "Enter")) {
            if (it == "Enter") {
                // A down event then an up event make one full Enter press.
                service?.currentInputConnection?.sendKeyEvent(KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER))
                service?.currentInputConnection?.sendKeyEvent(KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_ENTER))
            } else
                service?.currentInputConnection?.commitText(it, 1)
        }
    }
}

@Composable
@Preview()
private fun PreviewNumbericKeyboardLayout() {
    NumbericKeyboardLayout()
}

@Composable
fun KeyboardRow(keys: List<String>, onKeyClicked: (String) -> Unit) {
    Row(
        modifier = Modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.Top
    ) {
        for (key in keys)
            Button(
                onClick = { onKeyClicked(key) },
                modifier = Modifier
                    .weight(1f)
                    .defaultMinSize()
            ) {
                Text(text = key)
            }
    }

}
