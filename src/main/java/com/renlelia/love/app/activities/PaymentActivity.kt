/*
 * Hosts PaymentScreen after copying the stored user and token into GlobalConfig. Back just
 * finishes the activity, and each pay request passes the given order string to PayTask.
 */
package com.renlelia.love.app.activities

import android.content.Context
import android.content.SharedPreferences
import android.os.Bundle
import android.util.Log
import androidx.activity.compose.setContent
import com.alipay.sdk.app.PayTask
import com.renlelia.love.app.config.GlobalConfig
import com.renlelia.love.app.core.KComponentActivity
import com.renlelia.love.app.utils.getUserByShared
import com.renlelia.love.app.views.PaymentScreen

class PaymentActivity : KComponentActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val sharedPreferences: SharedPreferences = getSharedPreferences("app_preferences", Context.MODE_PRIVATE)
        GlobalConfig.userInfo = getUserByShared(sharedPreferences)
        GlobalConfig.userToken = sharedPreferences.getString("user_token", null)
        setContent {
            PaymentScreen(
                onBackClick = {
                    finish()
                },
                onPay = { url ->
                    // 处理支付逻辑
                    Thread {
                        // Each pay request starts its own thread so payV2 waits for the payment
                        // flow away from the UI thread. The result is only logged and never passed
                        // back to the screen.
                        val alipay = PayTask(this@PaymentActivity)
                        val result = alipay.payV2(url, true)
                        Log.d("AliPay", "支付结果：$result")
                    }.start()
                }
            )
        }
    }
}
