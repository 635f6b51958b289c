/*
 * Wraps account requests to the server: login, verification code, profile fetch, tag update and
 * deletion. Each function builds its request from its arguments and hands it to postJson or
 * getJson along with the caller's callbacks. Most of them turn a thrown exception into a failure
 * call, using the exception's message or a fixed fallback text; deleteUser drops the exception
 * without reporting it. Only getUserInfo reads the reply itself, checking its code field and
 * mapping its data object to User.
 */
package com.renlelia.love.app.services

import com.alibaba.fastjson2.JSONArray
import com.alibaba.fastjson2.JSONObject
import com.renlelia.love.app.config.GlobalConfig
import com.renlelia.love.app.models.User
import com.renlelia.love.app.utils.getJson
import com.renlelia.love.app.utils.postJson
import java.net.URLEncoder

fun login(
    phone: String, verifyCode: String, birthday: String? = null, gender: Int? = null, sign: String? = null, tags: List<String>? = null,
    success: (response: String) -> Unit,
    failure: (error: String) -> Unit
) {
    val json = JSONObject()
    json["phone"] = phone
    json["verifyCode"] = verifyCode
    // Optional fields are added only when non-null, so a login with just a phone and a code sends
    // two keys.
    birthday?.let { json["birthday"] = it }
    gender?.let { json["gender"] = it }
    sign?.let { json["sign"] = it }
    tags?.let { json["tags"] = it }
    
    try {
        postJson(GlobalConfig.loginApi, json, success, failure)
    } catch (e: Exception) {
        val errorMessage = e.message ?: "请求失败"
        failure(errorMessage)
    }
}

fun getVerifyCode(
    phone: String,
    success: (response: String) -> Unit,
    failure: (error: String) -> Unit
) {
    try {
        // The phone is URL-encoded so that characters such as + survive in the query string as
        // %2B.
        getJson("${GlobalConfig.getVerifyCodeApi}?phone=${URLEncoder.encode(phone, "UTF-8")}", success, failure)
    } catch (e: Exception) {
        val errorMessage = e.message ?: "请求失败"
        failure(errorMessage)
    }
}

fun getUserInfo(
    success: (response: User) -> Unit,
    failure: (error: String) -> Unit
) {
    try {
        getJson(
            GlobalConfig.getUserInfoApi, 
            { response ->
                if (response.isEmpty()) {
                    failure("获取用户信息失败")
                    return@getJson
                }
                try {
                    val json = JSONObject.parse(response)
                    val codeValue = json.getInteger("code")
                    // Any code other than 200, including a missing one, reports the same fixed
                    // failure text as every other check in this callback.
                    if (codeValue == null || codeValue != 200) {
                        failure("获取用户信息失败")
                        return@getJson
                    }
                    val dataObj = json.getJSONObject("data")
                    if (dataObj == null) {
                        failure("获取用户信息失败")
                        return@getJson
                    }
                    val user = dataObj.toJavaObject(User::class.java)
                    if (user == null) {
                        failure("获取用户信息失败")
                        return@getJson
                    }
                    success(user)
                } catch (e: Exception) {
                    // Parse or mapping errors also report the fixed text instead of escaping the
                    // callback.
                    failure("获取用户信息失败")
                }
            },
            { error ->
                failure(error)
            }
        )
    } catch (e: Exception) {
        val errorMessage = e.message ?: "请求失败"
        failure(errorMessage)
    }
}

fun updateUserTags(
    tags: List<String>,
    success: (response: String) -> Unit,
    failure: (error: String) -> Unit
) {
    try {
        // The tag list goes as a JSON array string in the fifth argument, and the JSONObject body
        // is null.
        postJson(GlobalConfig.updateUserTagsApi, null, success, failure, JSONArray.toJSONString(tags))
    } catch (e: Exception) {
        val errorMessage = e.message ?: "请求失败"
        failure(errorMessage)
    }
}

fun deleteUser(
    success: (response: String) -> Unit,
    failure: (error: String) -> Unit
) {
    try {
        postJson(GlobalConfig.deleteUserApi, null, success, failure)
    } catch (_: Exception) {
    }
}
