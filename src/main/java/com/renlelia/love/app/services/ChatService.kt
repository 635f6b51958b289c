/*
 * Sends one chat message with the user's stored gender, birthday and zodiac sign from
 * SharedPreferences plus one chosen tag, passing the reply or error to the caller's callbacks.
 */
package com.renlelia.love.app.services

import android.content.SharedPreferences
import com.alibaba.fastjson2.JSONObject
import com.renlelia.love.app.config.GlobalConfig
import com.renlelia.love.app.utils.postJson

fun requestChat(
    tag: String,
    chatMsg: String,
    sharedPrefs: SharedPreferences,
    success: (response: String) -> Unit,
    failure: (error: String) -> Unit
) {
    // When a key is absent, a fixed default is sent instead, so the body still carries each field.
    val gender = sharedPrefs.getInt("user_gender", 1)
    val birthday = sharedPrefs.getString("user_birthday", "19900101")
    val tags = listOf(tag)
    val zodiac = sharedPrefs.getString("user_zodiac", "水瓶座")
    
    val json = JSONObject()
    json["birthday"] = birthday
    json["gender"] = gender
    json["tags"] = tags
    json["sign"] = zodiac
    json["message"] = chatMsg
    
    try {
        postJson(GlobalConfig.chatApi, json, success, failure)
    } catch (e: Exception) {
        val errorMessage = e.message ?: "请求失败"
        failure(errorMessage)
    }
}
