/*
 * Handles WeChat SDK callbacks and turns a successful authorization response into an app login.
 * onCreate registers the app, checks that the WeChat client is installed, and passes the launching
 * intent to the SDK, which then calls onReq or onResp. When onResp gets an OK SendAuth response,
 * getAccessToken posts the authorization code to the login endpoint. A 200 reply yields a token,
 * which is stored in the "app_preferences" store and in GlobalConfig, and then getUserInfo fetches
 * the profile. The profile and tags are cached in the same store, and HomeActivity opens in a
 * fresh task.
 */
package com.renlelia.love.app.wxapi

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.util.Log
import android.widget.Toast
import com.alibaba.fastjson2.JSONArray
import com.alibaba.fastjson2.JSONObject
import com.renlelia.love.app.activities.HomeActivity
import com.renlelia.love.app.config.GlobalConfig
import com.renlelia.love.app.services.getUserInfo
import com.renlelia.love.app.utils.getUserByShared
import com.renlelia.love.app.utils.postJson
import com.tencent.mm.opensdk.modelbase.BaseReq
import com.tencent.mm.opensdk.modelbase.BaseResp
import com.tencent.mm.opensdk.modelmsg.SendAuth
import com.tencent.mm.opensdk.openapi.IWXAPI
import com.tencent.mm.opensdk.openapi.IWXAPIEventHandler
import com.tencent.mm.opensdk.openapi.WXAPIFactory
import java.util.logging.Logger

class WXEntryActivity : Activity(), IWXAPIEventHandler {

    /** 微信API实例 */
    private val wxApi: IWXAPI by lazy { WXAPIFactory.createWXAPI(this, "YOUR_WECHAT_APP_ID", true) }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // 注册APP到微信
        wxApi.registerApp("YOUR_WECHAT_APP_ID")

        // Without the client the activity closes before handleIntent, so no callback is processed.
        if (!wxApi.isWXAppInstalled) {
            Toast.makeText(this, "请先安装微信客户端", Toast.LENGTH_SHORT)
                .show()
            finish()
            return
        }

        // handleIntent dispatches to onReq or onResp with this activity as handler; any exception
        // closes the activity.
        try {
            // 处理微信回调
            wxApi.handleIntent(intent, this)
        } catch (e: Exception) {
            Log.e("WXEntryActivity", "微信回调处理失败", e)
            Toast.makeText(this, "微信回调处理失败", Toast.LENGTH_SHORT).show()
            finish()
        }
    }

    /**
     * Incoming requests from WeChat are not handled; the activity just closes.
     */
    override fun onReq(req: BaseReq?) {
        finish()
    }

    /**
     * Maps errCode to a toast message. Login starts only for an ERR_OK response that is a
     * SendAuth.Resp; any other OK response just shows "操作成功".
     */
    override fun onResp(resp: BaseResp) {
        val msg = when (resp.errCode) {
            BaseResp.ErrCode.ERR_OK -> {
                // 获取授权码成功
                if (resp is SendAuth.Resp) {
                    val code = resp.code
                    Log.d("WXEntryActivity", "获取到微信授权码: $code")
                    // The "登录成功" toast appears as soon as the request is started, before the
                    // server has replied.
                    getAccessToken(code!!)
                    "登录成功"
                } else {
                    "操作成功"
                }
            }

            BaseResp.ErrCode.ERR_USER_CANCEL -> "操作取消"
            BaseResp.ErrCode.ERR_AUTH_DENIED -> "请求被拒绝"
            else -> "错误码: ${resp.errCode}"
        }
        Log.d("WXEntryActivity", "微信响应: $msg")
        runOnUiThread { Toast.makeText(this, msg, Toast.LENGTH_SHORT).show() }
        // 关闭当前回调页
        finish()
    }

    /**
     * Builds the login payload from the code and cached profile fields, then chains the login
     * request and the profile fetch through nested callbacks.
     */
    private fun getAccessToken(code: String) {
        val sharedPreferences = getSharedPreferences("app_preferences", Context.MODE_PRIVATE)

        // Reloads the cached user and token into GlobalConfig before the request is sent.
        GlobalConfig.userInfo = getUserByShared(sharedPreferences)
        GlobalConfig.userToken = sharedPreferences.getString("user_token", null)

        val gender = sharedPreferences.getInt("user_gender", 1)
        val birthday = sharedPreferences.getString("user_birthday", "")
        val tags = sharedPreferences.getString("user_tags", "[]")
        // The tags default to "[]", so when nothing is saved the array is empty.
        val tagArray = JSONArray.parse(tags)
        val zodiac = sharedPreferences.getString("user_zodiac", "")
        val postInfo = JSONObject()

        // 附带本地保存的用户资料一起提交
        if (tagArray.isNotEmpty()) {
            postInfo["birthday"] = birthday
            postInfo["gender"] = gender
            postInfo["tags"] = tagArray
            postInfo["sign"] = zodiac
        }
        postInfo["code"] = code
        postJson(
            GlobalConfig.wechatLoginApi, postInfo,
            { res ->
                Log.d("WXEntryActivity", "getAccessToken: $res")
                val loginBody = JSONObject.parse(res)
                val code = loginBody.getInteger("code")
                // A missing or non-200 "code" shows the server's "msg" and stops here, so no token
                // is stored.
                if (code == null || code != 200) {
                    runOnUiThread {
                        Toast.makeText(this, loginBody.getString("msg"), Toast.LENGTH_SHORT)
                            .show()
                    }
                    return@postJson
                }
                // "data" holds the token, written under the same "user_token" key read at startup,
                // and set in GlobalConfig before getUserInfo is called.
                val token = loginBody.getString("data")
                val sharedEdit = sharedPreferences.edit()
                sharedEdit.putString("user_token", token)
                sharedEdit.apply()
                GlobalConfig.userToken = token
                getUserInfo(
                    { userInfo ->
                        Logger.getLogger("LoginActivity").info("获取用户信息成功: $userInfo")
                        GlobalConfig.userInfo = userInfo
                        val userTags = userInfo.tags
                        val userEdit = sharedPreferences.edit()
                        // Rewrites "user_info" and "user_tags", which the next getAccessToken
                        // reads back.
                        userEdit.putString("user_info", JSONObject.toJSONString(userInfo))
                        userEdit.putString(
                            "user_tags",
                            JSONArray.toJSONString(userTags.toList())
                        )
                        userEdit.apply()
                        GlobalConfig.userTags = userTags
                        // NEW_TASK with CLEAR_TASK removes the existing task, so HomeActivity
                        // becomes its root.
                        startActivity(
                            Intent(
                                this,
                                HomeActivity::class.java
                            ).setFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK)
                        )
                        finish()
                    },
                    { error ->
                        Logger.getLogger("LoginActivity").info("获取用户信息失败: $error")
                        runOnUiThread {
                            Toast.makeText(
                                this,
                                "获取用户信息失败: $error",
                                Toast.LENGTH_SHORT
                            )
                                .show()
                        }
                        finish()
                    }
                )
            },
            { error ->
                Log.e("WXEntryActivity", "getAccessToken error: $error")
                runOnUiThread { Toast.makeText(this, "登录失败: $error", Toast.LENGTH_SHORT).show() }
                finish()
            }
        )
    }
}
