/*
 * Key function that returns null for any label it is given.
 */
package com.renlelia.love.app.ui.layouts.keyboards

object ButtonGridNoKey : Function1<String, Nothing?> {
    override fun invoke(p1: String): Nothing? = null
}
