/*
 * Shows the cancel-account screen by handing CancelAccountContent's shared composable lambda to
 * setContent.
 */
package com.renlelia.love.app.activities

import android.os.Bundle
import androidx.activity.compose.setContent
import com.renlelia.love.app.core.KComponentActivity

class CancelAccountActivity : KComponentActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContent(content = CancelAccountContent.screen)
    }
}
