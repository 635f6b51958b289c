/*
 * Unregisters the preference change listener from the shared preferences when the Compose
 * disposable effect that holds this result is disposed.
 */
package com.renlelia.love.app.ui.layouts.keyboards

import android.content.SharedPreferences
import androidx.compose.runtime.DisposableEffectResult

internal class AIKeyboardPreferenceDisposable(
    private val sharedPreferences: SharedPreferences,
    private val listener: SharedPreferences.OnSharedPreferenceChangeListener
) : DisposableEffectResult {
    override fun dispose() = sharedPreferences.unregisterOnSharedPreferenceChangeListener(listener)
}
