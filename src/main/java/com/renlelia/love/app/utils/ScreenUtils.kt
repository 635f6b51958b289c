/*
 * Classifies a rectangle as Up or Down against half the screen height, and one crossing the middle
 * counts as Up.
 */
package com.renlelia.love.app.utils

import androidx.compose.ui.geometry.Rect

fun getInScreenDirection(rect: Rect, screenRect: Rect): Direction {
    return when {
        rect.bottom < screenRect.height / 2 -> Direction.Up
        rect.top > screenRect.height / 2 -> Direction.Down
        else -> Direction.Up
    }
}
