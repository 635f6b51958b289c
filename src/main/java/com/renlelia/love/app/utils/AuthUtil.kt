/*
 * Reads the JSON string stored under the user_info key and parses it into a User, or returns null
 * when the key is absent.
 */
package com.renlelia.love.app.utils

import android.content.SharedPreferences

import com.alibaba.fastjson2.JSONObject
import com.renlelia.love.app.models.User

fun getUserByShared(sharedPrefs: SharedPreferences): User? {
    val userInfo = sharedPrefs.getString("user_info", null) ?: return null
    return JSONObject.parseObject(userInfo, User::class.java)
}
