/*
 * Shows a Compose splash screen while a background coroutine requests remote configuration and,
 * when a token is present, the user's info, then keeps the screen up for at least two seconds
 * before moving on. Config values from the response's data field replace GlobalConfig defaults
 * only when they are present and non-empty. navigateToNextScreen then reloads the user, token and
 * tags from the "app_preferences" store and opens either the guide or the chat example screen
 * based on the has_seen_guide flag. It finishes this activity, so going back does not return to
 * the splash.
 */
package com.renlelia.love.app.activities

import android.content.Intent
import android.content.SharedPreferences
import android.os.Bundle
import android.util.Log
import androidx.activity.compose.setContent
import androidx.appcompat.app.AppCompatActivity
import androidx.compose.runtime.LaunchedEffect
import com.alibaba.fastjson2.JSON
import com.alibaba.fastjson2.JSONArray
import com.renlelia.love.app.config.GlobalConfig
import com.renlelia.love.app.models.ConfigData
import com.renlelia.love.app.models.DataWithConfigs
import com.renlelia.love.app.services.getUserInfo
import com.renlelia.love.app.utils.RequestMethod
import com.renlelia.love.app.utils.getUserByShared
import com.renlelia.love.app.views.SplashScreen
import com.tencent.bugly.crashreport.CrashReport
import java.io.IOException
import java.util.Date
import java.util.logging.Logger
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.delay
import okhttp3.Call
import okhttp3.Callback
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response

class SplashActivity : AppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // Crash reporting is set up before any branching, so it covers both the skip path and the
        // splash path.
        CrashReport.initCrashReport(getApplicationContext(), "YOUR_BUGLY_APP_ID", false);

        // shouldSkipSplash returns false, so the splash path is always taken.
        if (shouldSkipSplash()) {
            navigateToNextScreen()
            return
        }

        setContent {
            SplashScreen()
            // Keyed on the constant true, the effect runs once when it enters the composition and
            // is cancelled if it leaves.
            LaunchedEffect(true) {
                val beginTime = Date().time

                // enqueue hands the config call to OkHttp and returns at once, and the result
                // arrives through the Callback below on OkHttp's own thread.
                val preConfigResult = async(Dispatchers.IO) {
                    // 预取配置
                    val configApi = GlobalConfig.configApi;
                    val method = RequestMethod.GET
                    val onSuccess: (DataWithConfigs) -> Unit = { configs ->
                        try {
                            // Each field is applied only when set, so an empty tags list or a null
                            // maxRequestTimes leaves the existing GlobalConfig value in place. Any
                            // exception here is logged rather than propagated.
                            val configData: ConfigData = configs.configs
                            if (!configData.tags.isNullOrEmpty()) {
                                GlobalConfig.preTags = configData.tags;
                            }
                            if (configData.maxRequestTimes != null) {
                                GlobalConfig.MAX_TRY_USED_TIMES = configData.maxRequestTimes;
                            }
                            if (!configData.kbTags.isNullOrEmpty()) {
                                GlobalConfig.chatTags = configData.kbTags;
                            }
                        } catch (e: Exception) {
                            Logger.getLogger("SplashActivity").warning("数据处理错误: ${e.message}");
                        }
                    }
                    val onError: (IOException) -> Unit = { error ->
                        Logger.getLogger("SplashActivity").warning("error: $error");
                    }
                    val client = OkHttpClient()
                    val builder = Request.Builder().url(configApi)
                    when (method) {
                        RequestMethod.GET -> builder.get()
                        RequestMethod.POST -> throw IllegalArgumentException("POST 请求需要提供 RequestBody")
                    }
                    client.newCall(builder.build()).enqueue(object : Callback {
                        override fun onFailure(call: Call, e: IOException) {
                            onError(e)
                        }

                        // Every failure is passed to onError as an IOException: a non-2xx status,
                        // an empty body, a data field that fails to map to DataWithConfigs, or any
                        // other exception while reading.
                        override fun onResponse(call: Call, response: Response) {
                            try {
                                if (response.isSuccessful) {
                                    val body = response.body.string()
                                    if (body.isNotEmpty()) {
                                        Log.d("makeOkHttpRequest", "Method: $method, url: $configApi, resp: $body")
                                        try {
                                            // 配置数据位于响应的 data 字段
                                            val data = JSON.parseObject(body)
                                                .getObject("data", DataWithConfigs::class.java)
                                            onSuccess(data)
                                        } catch (e: Exception) {
                                            onError(IOException("JSON 解析出错: ${e.message}\n响应数据: $body", e))
                                        }
                                    } else {
                                        onError(IOException("响应体为空"))
                                    }
                                } else {
                                    response.close()
                                    onError(IOException("请求失败，状态码: ${response.code}"))
                                }
                            } catch (e: Exception) {
                                onError(IOException("请求处理错误: ${e.message}", e))
                            }
                        }
                    })
                    // The token is checked as GlobalConfig holds it at this moment, because
                    // navigateToNextScreen only loads it from preferences afterwards.
                    if (GlobalConfig.userToken != null) {
                        // 获取用户信息
                        getUserInfo(
                            success = { user ->
                                Logger.getLogger("SplashActivity").info("获取用户信息成功: $user");
                                GlobalConfig.userInfo = user;
                            },
                            failure = { error ->
                                Logger.getLogger("SplashActivity").info("获取用户信息失败: $error");
                            }
                        );
                    }
                }

                preConfigResult.await();
                val elapsedTime = Date().time - beginTime;
                // Tops the wait up to 2000 ms measured from the start of the effect. For example,
                // 700 ms elapsed gives a remaining value of 1300 and a 1.3 s delay, while 2300 ms
                // elapsed gives −300 and no delay.
                val remaining: Long = 2000 - elapsedTime;

                if (remaining > 0) {
                    // 启动页至少停留 2 秒
                    delay(remaining)
                }

                navigateToNextScreen()
            }
        }
    }

    fun navigateToNextScreen() {
        val sharedPreferences: SharedPreferences =
            getSharedPreferences("app_preferences", MODE_PRIVATE)
        // Preference values replace whatever GlobalConfig holds, including any userInfo that the
        // getUserInfo success callback stored earlier.
        GlobalConfig.userInfo = getUserByShared(sharedPreferences);
        GlobalConfig.userToken = sharedPreferences.getString("user_token", null);
        // Tags are stored as a JSON string array, and the default "[]" parses to an empty list.
        // userTags is cleared before addAll, so the stored tags replace the old ones instead of
        // being appended.
        val tagsJson = sharedPreferences.getString("user_tags", "[]");
        val tags = JSONArray.parseArray(tagsJson, String::class.java);
        GlobalConfig.userTags.clear();
        GlobalConfig.userTags.addAll(tags);
        Log.d("SplashActivity", "用户标签: $tags");
        val hasSeenGuide: Boolean = sharedPreferences.getBoolean("has_seen_guide", false)
        // A false or missing has_seen_guide opens GuideActivity; otherwise ChatExampleActivity
        // opens.
        val intent = if (!hasSeenGuide) {
            Intent(this, GuideActivity::class.java)
        } else {
            Intent(this, ChatExampleActivity::class.java)
        }
        startActivity(intent)
        finish()
    }

    // 检查是否跳过启动页
    private fun shouldSkipSplash(): Boolean {
        return false
    }
}
