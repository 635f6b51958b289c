/*
 * Runs the login flow. It restores stored user state, builds a profile payload from saved
 * preferences and passes it to LoginScreen. A 200 response carries a token, which is saved before
 * getUserInfo is called. On either outcome of that call the activity opens HomeActivity and
 * finishes. Non-200 responses and errors only show a toast and leave the user on this screen.
 */
package com.renlelia.love.app.activities

import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.os.Bundle
import android.widget.Toast
import androidx.activity.compose.setContent
import com.alibaba.fastjson2.JSONArray
import com.alibaba.fastjson2.JSONObject
import com.renlelia.love.app.config.GlobalConfig
import com.renlelia.love.app.core.KComponentActivity
import com.renlelia.love.app.services.getUserInfo
import com.renlelia.love.app.utils.getUserByShared
import com.renlelia.love.app.views.LoginScreen
import java.util.logging.Logger

class LoginActivity : KComponentActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val sharedPreferences: SharedPreferences = getSharedPreferences("app_preferences", Context.MODE_PRIVATE)
        GlobalConfig.userInfo = getUserByShared(sharedPreferences)
        GlobalConfig.userToken = sharedPreferences.getString("user_token", null)
        // Defaults apply when nothing was saved yet: gender 1, the birthday string "19900101" and
        // the sign "水瓶座".
        val gender = sharedPreferences.getInt("user_gender", 1)
        val birthday = sharedPreferences.getString("user_birthday", "19900101")
        val tags = GlobalConfig.userTags
        val sign = sharedPreferences.getString("user_zodiac", "水瓶座")
        // The payload keys differ from the preference keys. "user_zodiac" is sent as "sign", and
        // tags come from GlobalConfig.userTags rather than from preferences.
        val requestDataJson = JSONObject()
        requestDataJson["birthday"] = birthday
        requestDataJson["gender"] = gender
        requestDataJson["tags"] = tags
        requestDataJson["sign"] = sign
        setContent {
            // LoginScreen receives the payload and three callbacks. onSuccess gets the raw
            // response text, parsed as JSON with an integer "code", a "msg" used on failure and
            // the token under "data".
            LoginScreen(
                requestDataJson,
                onBack={
                    this@LoginActivity.startActivity(Intent(this@LoginActivity, HomeActivity::class.java))
                    this@LoginActivity.finish()
                },
                onSuccess = { result ->
                    Logger.getLogger("LoginActivity").info("登录成功")
                    val jsonObject = JSONObject.parse(result)
                    val code = jsonObject.getInteger("code")
                    if (code != 200) {
                        // Any code other than 200, including a missing one (getInteger gives null,
                        // which is not 200), ends here after a toast of msg. No token is stored
                        // and the screen stays open.
                        val msg = jsonObject.getString("msg")
                        runOnUiThread {
                            Toast.makeText(this@LoginActivity, msg, Toast.LENGTH_SHORT).show()
                        }
                        return@LoginScreen
                    }
                    val token = jsonObject.getString("data")
                    val editor = sharedPreferences.edit()
                    editor.putString("user_token", token)
                    editor.apply()
                    // 设置userToken
                    GlobalConfig.userToken = token
                    getUserInfo({ user ->
                        Logger.getLogger("LoginActivity").info("获取用户信息成功: $user")
                        // The fetched profile replaces the user restored at startup, both in
                        // memory and in preferences as "user_info" JSON.
                        GlobalConfig.userInfo = user
                        val tags = user.tags
                        val editor = sharedPreferences.edit()
                        editor.putString("user_info", JSONObject.toJSONString(user))
                        // Tags get their own key as a JSON array string; toList() converts the
                        // collection to a list before serializing.
                        editor.putString("user_tags", JSONArray.toJSONString(tags.toList()))
                        editor.apply()
                        // Updating GlobalConfig.userTags matters because the next login payload
                        // reads its tags from there.
                        GlobalConfig.userTags = tags
                        runOnUiThread {
                            Toast.makeText(this@LoginActivity, "登录成功", Toast.LENGTH_SHORT).show()
                        }
                        // 登录成功后跳转到主页
                        this@LoginActivity.startActivity(Intent(this@LoginActivity, HomeActivity::class.java))
                        // finish() removes the login screen, so Back from home does not return to
                        // it.
                        this@LoginActivity.finish()
                    }, { errorMessage ->
                        Logger.getLogger("LoginActivity").info("获取用户信息失败: $errorMessage")
                        runOnUiThread {
                            Toast.makeText(this@LoginActivity, errorMessage, Toast.LENGTH_SHORT).show()
                        }
                        // 获取用户信息失败后跳转到主页
                        this@LoginActivity.startActivity(Intent(this@LoginActivity, HomeActivity::class.java))
                        // A failed profile fetch still goes home. The token saved above stays, and
                        // GlobalConfig.userInfo keeps whatever was restored at startup.
                        this@LoginActivity.finish()
                    })
                    return@LoginScreen
                },
                onError = {errorMessage->
                    runOnUiThread {
                        // onError only shows the message. No preference or global changes, and the
                        // activity stays open.
                        Toast.makeText(this@LoginActivity, errorMessage, Toast.LENGTH_SHORT).show()
                    }
                }
            )
        }
    }
}
