/*
 * Holds one composable lambda rendering CancelAccountScreen, which CancelAccountActivity passes to
 * setContent.
 */
package com.renlelia.love.app.activities

import androidx.compose.runtime.Composable
import com.renlelia.love.app.views.CancelAccountScreen

internal object CancelAccountContent {
    internal val screen: @Composable () -> Unit = { CancelAccountScreen() }
}
