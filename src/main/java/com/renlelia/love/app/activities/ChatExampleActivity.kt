/*
 * Shows a guided chat example until the stored guide step reaches 4, then the plain chat example,
 * which can move on to HomeActivity. On create it registers an observer on the
 * default-input-method setting, which onDestroy unregisters, and it preloads chat tags on the IO
 * dispatcher. A Compose state seeded from the stored guide step and updated by onStep decides
 * which screen is composed.
 */
package com.renlelia.love.app.activities

import android.content.Intent
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.provider.Settings
import android.view.inputmethod.InputMethodManager
import android.widget.Toast
import androidx.activity.compose.setContent
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import com.renlelia.love.app.config.GlobalConfig
import com.renlelia.love.app.core.KComponentActivity
import com.renlelia.love.app.observers.InputMethodObserver
import com.renlelia.love.app.views.ChatExampleScreen
import com.renlelia.love.app.views.GuideChatExampleScreen
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch

class ChatExampleActivity: KComponentActivity() {
    /**
     * Resolved on first use, so the system service lookup does not run while the activity is being
     * constructed.
     */
    private val imeManager by lazy {
        getSystemService(INPUT_METHOD_SERVICE) as InputMethodManager
    }
    /**
     * Created in onCreate; onDestroy needs this same instance to unregister it.
     */
    private lateinit var inputMethodObserver: InputMethodObserver

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        inputMethodObserver = InputMethodObserver(
            Handler(Looper.getMainLooper()),
            this,
            onImeChanged = {}
        )

        // Passing false means only the exact default-input-method URI notifies the observer, not
        // descendant URIs.
        contentResolver.registerContentObserver(
            Settings.Secure.getUriFor(Settings.Secure.DEFAULT_INPUT_METHOD),
            false, inputMethodObserver
        )

        GlobalScope.launch(Dispatchers.IO) {
            GlobalConfig.preloadChatTags()
        }

        setContent {
            val activity = this@ChatExampleActivity
            val guideStep = activity.getSharedPreferences("app_preferences", MODE_PRIVATE)
                ?.getInt("guide_step", 0)
            // remember keeps the first value across recompositions, so only onStep changes it
            // afterwards; a missing stored step reads as 0, which shows the guide.
            val stepRemember = remember { mutableStateOf(guideStep) }

            Box(modifier = Modifier.fillMaxSize()) {
                if (stepRemember.value != 4) {
                    GuideChatExampleScreen(
                        inputMethodManager = imeManager,
                        onStep = remember { { step -> stepRemember.value = step } },
                        onError = { message ->
                            activity.runOnUiThread {
                                // Posting through runOnUiThread shows the toast on the main thread
                                // even if onError is invoked from another thread.
                                Toast.makeText(activity, message, Toast.LENGTH_SHORT).show()
                            }
                        }
                    )
                } else {
                    // Starting HomeActivity and then finishing this activity means going back does
                    // not return to the example.
                    ChatExampleScreen(
                        imeManager = imeManager,
                        onNavigateToHome = {
                            activity.startActivity(
                                Intent(
                                    activity,
                                    HomeActivity::class.java
                                )
                            )
                            activity.finish()
                        }
                    )
                }
            }
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        contentResolver.unregisterContentObserver(inputMethodObserver)
    }
}
