/*
 * Two values naming a vertical direction, Up and Down.
 */
package com.renlelia.love.app.utils

enum class Direction {
    Up,
    Down
}
