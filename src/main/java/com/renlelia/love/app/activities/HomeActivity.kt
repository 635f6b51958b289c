/*
 * Shows the home screen after copying the stored user and token from the "app_preferences" store
 * into GlobalConfig, so later screens can read them. Logout clears those stored keys and both
 * globals, then relaunches this same activity.
 */
package com.renlelia.love.app.activities

import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.os.Bundle
import androidx.activity.compose.setContent
import androidx.core.content.edit
import com.renlelia.love.app.config.GlobalConfig
import com.renlelia.love.app.core.KComponentActivity
import com.renlelia.love.app.utils.getUserByShared
import com.renlelia.love.app.views.HomeScreen

class HomeActivity : KComponentActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val sharedPreferences: SharedPreferences = getSharedPreferences("app_preferences", Context.MODE_PRIVATE)
        GlobalConfig.userInfo = getUserByShared(sharedPreferences)
        GlobalConfig.userToken = sharedPreferences.getString("user_token", null)
        setContent {
            HomeScreen(onClickLogout = {
                sharedPreferences.edit {
                    remove("user_token")
                    remove("user_info")
                    remove("user_nickname")
                    apply()
                }
                GlobalConfig.userInfo = null
                GlobalConfig.userToken = null
                startActivity(Intent(this, HomeActivity::class.java).apply {
                    // Together these flags clear the existing task before the new instance starts.
                    // Back cannot return to a screen built while signed in, and the fresh instance
                    // rereads the now emptied preferences.
                    flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK
                })
            })
        }
    }
}
