/*
 * Shows the content from SettingsContent.screen and holds helpers for the input method settings
 * page and the input method picker. When a result with request code 100 returns, it starts
 * FloatingLogoService only if overlay drawing is now allowed.
 */
package com.renlelia.love.app.activities

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.provider.Settings
import android.view.inputmethod.InputMethodManager
import androidx.activity.compose.setContent
import com.renlelia.love.app.core.KComponentActivity
import com.renlelia.love.app.services.FloatingLogoService
import com.renlelia.love.app.utils.FloatingWindowPermissionHelper

class SettingsActivity : KComponentActivity() {

    /**
     * Lazy, so the system service is looked up on first use rather than before the activity is
     * ready.
     */
    private val imeManager by lazy { getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContent(content = SettingsContent.screen)
    }

    private fun openInputMethodSettings() {
        startActivity(Intent(Settings.ACTION_INPUT_METHOD_SETTINGS))
    }

    private fun showInputMethodPicker() {
        imeManager.showInputMethodPicker()
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Code 100 is matched whatever resultCode is, because the overlay permission check below
        // decides whether to start the service.
        if (requestCode == 100) {
            if (FloatingWindowPermissionHelper.canDrawOverlays(this)) {
                startService(Intent(this, FloatingLogoService::class.java))
            }
        }
    }
}
