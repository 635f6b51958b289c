/*
 * Sends HTTP requests with OkHttp and reports the outcome through callbacks that run on an OkHttp
 * worker thread, not the UI thread. postJson and getJson attach a Bearer token from
 * GlobalConfig.userToken when it is set and non-empty. They count a reply as a success only when
 * its JSON body has code 200, and they pass the raw body to success. makeOkHttpRequest instead
 * unwraps the body's data field into a reified type and reports every error as an IOException.
 * Each call builds a new OkHttpClient.
 */
package com.renlelia.love.app.utils

import android.util.Log

import com.alibaba.fastjson2.JSON
import com.alibaba.fastjson2.JSONObject
import com.renlelia.love.app.config.GlobalConfig

import java.io.IOException
import java.util.logging.Logger

import okhttp3.Call
import okhttp3.Callback
import okhttp3.Headers
import okhttp3.MediaType.Companion.toMediaTypeOrNull
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody
import okhttp3.RequestBody.Companion.toRequestBody
import okhttp3.Response

/**
 * Parsed once and shared as the content type of postJson request bodies.
 */
val JSONMediaType = "application/json; charset=utf-8".toMediaTypeOrNull()


/**
 * 发送 post 请求，并处理结果。
 * 当状态码为200，且返回数据中code为200时，调用 success 处理成功，否则调用 failure 处理失败。
 * success 和 failure 都是异步回调，需要在 UI 线程中处理。
 *
 * @param api String
 * @param data JSONObject
 * @param success Function1<String, Unit>，成功时调用
 * @param failure Function1<String, Unit>，失败时调用
 * @param stringData String? 直接使用该字符串作为 post 请求数据时使用该字段
 */
fun postJson(
    api: String,
    data: JSONObject? = null,
    success: (String) -> Unit,
    failure: (String) -> Unit,
    stringData: String? = null) {
    val client = OkHttpClient()
    // The body is stringData if given, else data serialized, else an empty object, so calling with
    // both null sends {}.
    val json = stringData ?: data?.toString() ?: "{}" // 转为字符串表示

    val requestBody = json.toRequestBody(JSONMediaType)

    val headers = mutableMapOf(
        "Content-Type" to "application/json; charset=utf-8",
        "Accept" to "application/json",
    )
    if (GlobalConfig.userToken != null) headers["Authorization"] = "Bearer ${GlobalConfig.userToken}"
    val headerBuilder = Headers.Builder()
    headers.forEach { headerBuilder.add(it.key, it.value) }

    val finalHeaders = headerBuilder.build()
    Logger.getLogger("HttpUtils").info("请求头: $finalHeaders")
    Logger.getLogger("HttpUtils").info("请求数据, API: $api, data: $data")
    val request = Request.Builder()
        .method("POST", requestBody).url(api)
        .addHeader("Content-Type", "application/json; charset=utf-8")
        .addHeader("Accept", "application/json")
    // A token that is null or empty sends no Authorization header.
    if (GlobalConfig.userToken != null && GlobalConfig.userToken != "") request.addHeader("Authorization", "Bearer ${GlobalConfig.userToken}")
    // enqueue returns at once, and exactly one of onFailure or onResponse runs later on a worker
    // thread.
    client.newCall(request.build()).enqueue(object : Callback {
        /**
         * Request 请求错误时，主要是网络错误引起的错误。
         *
         * @param call Call
         * @param e IOException
         */
        override fun onFailure(call: Call, e: IOException) {
            Logger.getLogger("HttpUtils").info("请求失败: ${e.message}")
            failure(e.message ?: "未知错误")
        }

        /**
         * Request 请求成功，Response 包含的是服务器返回的数据。
         * 这里需要判断两种情况，一种是 Response 请求的状态码为200，此时需要在验证下 body 数据是否有特定的错误码。
         *
         * @param call Call
         * @param response Response
         */
        override fun onResponse(call: Call, response: Response) {
            if (response.code == 200) {
                // string() reads the whole body and closes the response, so the body can be read
                // only once.
                val responseBody = response.body.string()

                Logger.getLogger("HttpUtils").info("返回数据: $responseBody")

                // Any parse exception becomes null rather than escaping the callback thread.
                val obj = try { JSONObject.parse(responseBody) } catch (e: Exception) { null }
                val code = obj?.getInteger("code")
                // An HTTP 200 still fails when the body is not JSON or its code is missing or not
                // 200; the body's msg is passed to failure.
                if (code == null || code != 200) {
                    failure(obj?.getString("msg") ?: "未知错误")
                    return
                }
                // success gets the full raw body string, so callers parse it themselves, for
                // example to reach its data field.
                success(responseBody)
            } else {
                Logger.getLogger("HttpUtils").info("请求失败: ${response.message}")
                // The body is never read on this path, so closing the response here releases the
                // connection.
                response.close()
                failure(response.message ?: "未知错误")
            }
        }

    })
}

/**
 * Works like postJson but sends a GET, with an optional finally callback that is invoked after
 * failure or success returns.
 */
fun getJson(api: String, success: (String) -> Unit, failure: (String) -> Unit, finally: (() -> Unit)? = null) {
    val client = OkHttpClient()

    val request = Request.Builder().url(api).get()
        .addHeader("Content-Type", "application/json; charset=utf-8")
        .addHeader("Accept", "application/json")
    if (GlobalConfig.userToken != null && GlobalConfig.userToken != "") request.addHeader("Authorization", "Bearer ${GlobalConfig.userToken}")

    client.newCall(request.build()).enqueue(object : Callback {
        override fun onFailure(call: Call, e: IOException) {
            Logger.getLogger("HttpUtils").info("请求失败: ${e.message}")
            failure(e.message ?: "未知错误")
            finally?.invoke()
        }

        override fun onResponse(call: Call, response: Response) {
            // Reading the body this way also closes the response.
            val responseBody = response.body.string()
            Logger.getLogger("HttpUtils").info("返回数据: $responseBody")

            // The HTTP status is not checked, so any response is judged only by its JSON code
            // field; a body that is not JSON fails.
            val obj = try { JSONObject.parse(responseBody) } catch (e: Exception) { null }
            val code = obj?.getInteger("code")
            if (code == null || code != 200) {
                // For example, a body of {"code":401,"msg":"x"} passes x to failure, and then
                // finally runs.
                failure(obj?.getString("msg") ?: "未知错误")
                finally?.invoke()
                return
            }
            success(responseBody)
            finally?.invoke()
        }
    })
}

// 发送 GET 或 POST 请求，并将返回数据中的 data 字段解析为 T
inline fun <reified T> makeOkHttpRequest(
    url: String,
    method: RequestMethod = RequestMethod.GET,
    body: RequestBody? = null,
    crossinline success: (T) -> Unit,
    noinline failure: ((IOException) -> Unit)? = null,
    noinline finally: (() -> Unit)? = null
) {

    // Because the function is inline with a reified T, T::class.java names the caller's type at
    // runtime. success is crossinline because it is called inside the Callback object, and the
    // nullable callbacks are noinline so that object can hold them.
    val client = OkHttpClient()
    val requestBuilder = Request.Builder().url(url)
    when (method) {
        RequestMethod.GET -> requestBuilder.get()
        RequestMethod.POST -> {
            // A POST without a body throws here, on the caller's thread, before anything is
            // enqueued.
            body?.let { requestBuilder.post(it) } ?: throw IllegalArgumentException("POST 请求需要提供 RequestBody")
        }

    }
    val request = requestBuilder.build()
    val call = client.newCall(request)
    call.enqueue(object : Callback {
        override fun onFailure(call: Call, e: IOException) {
            try {
                // finally still runs if failure throws, and a null failure leaves only finally to
                // run.
                failure?.invoke(e)
            } finally {
                finally?.invoke()
            }
        }

        override fun onResponse(call: Call, response: Response) {
            try {
                // isSuccessful accepts any 2xx status, unlike the exact 200 check in postJson.
                if (response.isSuccessful) {
                    val responseBody = response.body.string()
                    // An empty 2xx body, such as a 204 reply, is reported as a failure.
                    if (responseBody.isNotEmpty()) {
                        Log.d("makeOkHttpRequest", "Method: $method, url: $url, resp: $responseBody")
                        try {
                            // 这里是自己定义的返回体，做了解包处理
                            val json = JSON.parseObject(responseBody)
                            // The code field is not checked here; only data is mapped to T.
                            val data = json.getObject("data", T::class.java)
                            success(data)
                        } catch (e: Exception) {
                            // Parse errors and any exception thrown by success itself are reported
                            // together as one IOException that carries the raw body.
                            failure?.invoke(IOException("JSON 解析出错: ${e.message}\n响应数据: $responseBody", e))
                        }
                    } else {
                        failure?.invoke(IOException("响应体为空"))
                    }
                } else {
                    response.close()
                    failure?.invoke(IOException("请求失败，状态码: ${response.code}"))
                }
            } catch (e: Exception) {
                // Catches errors outside the parse step, such as a failure while reading the body,
                // and keeps the original as the cause.
                failure?.invoke(IOException("请求处理错误: ${e.message}", e))
            } finally {
                finally?.invoke()
            }
        }
    })
}
