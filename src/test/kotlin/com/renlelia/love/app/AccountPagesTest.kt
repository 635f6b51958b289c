/*
 * Robolectric tests for the payment, settings and account-cancellation screens, the web page
 * activity and the floating logo service. The tests that need the backend start StandIn before
 * each run. Each screen test uses an empty compose rule, since it builds its own activity with
 * Robolectric, and wraps it through screenRule. Results are checked through Robolectric shadows:
 * started activities and services, log tags, window-manager views and the web view's last loaded
 * address.
 */
package com.renlelia.love.app

import android.app.Activity
import android.app.Application
import android.content.Intent
import android.provider.Settings
import android.view.View
import android.view.ViewGroup
import android.webkit.WebView
import android.widget.ImageView
import androidx.compose.ui.test.assertIsEnabled
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.core.content.edit
import androidx.test.core.app.ApplicationProvider
import com.renlelia.love.app.activities.CancelAccountActivity
import com.renlelia.love.app.activities.HomeActivity
import com.renlelia.love.app.activities.PaymentActivity
import com.renlelia.love.app.activities.SettingsActivity
import com.renlelia.love.app.activities.WebViewActivity
import com.renlelia.love.app.config.GlobalConfig
import com.renlelia.love.app.services.FloatingLogoService
import com.renlelia.love.app.services.getUserInfo
import com.renlelia.love.app.utils.FloatingWindowPermissionHelper
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowLog
import org.robolectric.shadows.ShadowSettings
import org.robolectric.shadows.ShadowWindowManagerImpl
import java.net.URLDecoder

/**
 * Shorthand for the test application context, used for intents, the window manager and the
 * started-service shadow.
 */
private fun app() = ApplicationProvider.getApplicationContext<Application>()

@RunWith(RobolectricTestRunner::class)
class PaymentTest {
    val compose = createEmptyComposeRule()

    @get:Rule
    val rules = screenRule(compose)

    @Before
    fun server() {
        StandIn.start()
    }

    @Test
    fun selectedProductOrderReachesAlipay() {
        Robolectric.buildActivity(PaymentActivity::class.java).setup()
        // The product list loads asynchronously, so the test waits up to ten seconds for the
        // quarterly item before checking the other items.
        compose.waitUntil(10_000) { compose.onAllNodesWithText("季度会员").fetchSemanticsNodes().isNotEmpty() }
        listOf("月度会员", "¥18", "年度会员", "¥168").forEach { compose.onNodeWithText(it).assertExists() }
        compose.onNodeWithText("季度会员").performScrollTo().performClick()
        compose.onNodeWithText("立即支付").performScrollTo().performClick()
        compose.waitUntil(10_000) { ShadowLog.getLogsForTag("PaymentScreen").isNotEmpty() }
        // The order string is logged URL-encoded under the PaymentScreen tag; decoding it lets the
        // check match the JSON subject and amount of the chosen product, 季度会员 at 48.
        val order = URLDecoder.decode(ShadowLog.getLogsForTag("PaymentScreen").last().msg, "UTF-8")
        assertTrue(order, order.contains("\"subject\":\"季度会员\"") && order.contains("\"total_amount\":\"48\""))
        // The test waits for the AliPay tag first, so the next assertion reads the result of this
        // order rather than finding no log at all.
        waitFor { ShadowLog.getLogsForTag("AliPay").isNotEmpty() }
        assertFalse(ShadowLog.getLogsForTag("AliPay").last().msg.contains("resultStatus=9000"))
    }
}

/**
 * Runs on a fixed screen configuration of 360 by 800 dp.
 */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w360dp-h800dp")
class SettingsTest {
    val compose = createEmptyComposeRule()

    @get:Rule
    val rules = screenRule(compose)

    /**
     * Clicks a row and returns the next activity the settings activity started; each call takes
     * one entry from the shadow's queue, so taps must be checked in the order they happen.
     */
    private fun tap(row: String, act: Activity): Intent {
        compose.onNodeWithText(row).performClick()
        return shadowOf(act).nextStartedActivity
    }

    @Test
    fun rowsOpenTheirPagesAndLogOut() {
        // The token is put into both preferences and GlobalConfig, so the logout row has both to
        // clear, which the last two assertions check.
        prefs().edit { putString("user_token", "t-1") }
        GlobalConfig.userToken = "t-1"
        val act = Robolectric.buildActivity(SettingsActivity::class.java).setup().get()
        assertEquals(Settings.ACTION_INPUT_METHOD_SETTINGS, tap("启用键盘", act).action)
        tap("隐私", act).let {
            assertEquals(WebViewActivity::class.java.name, it.target())
            assertEquals("隐私协议", it.getStringExtra("title"))
        }
        // The about row opens the web page activity, which is checked here only by its url extra.
        assertEquals("https://vendor.example/", tap("关于", act).getStringExtra("url"))
        assertEquals(CancelAccountActivity::class.java.name, tap("注销账号", act).target())
        // Logging out must start HomeActivity and also clear both the stored token and the
        // in-memory one.
        assertEquals(HomeActivity::class.java.name, tap("退出登录", act).target())
        assertNull(prefs().getString("user_token", null))
        assertNull(GlobalConfig.userToken)
    }

    @Test
    fun floatingWindowNeedsOverlayPermission() {
        // With overlay drawing denied, tapping the row must open the permission screen for this
        // package with request code 100 instead of starting the service.
        ShadowSettings.setCanDrawOverlays(false)
        val act = Robolectric.buildActivity(SettingsActivity::class.java).setup().get()
        compose.onNodeWithText("显示悬浮窗").performClick()
        val request = shadowOf(act).nextStartedActivityForResult
        assertEquals(100, request.requestCode)
        assertEquals(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, request.intent.action)
        assertEquals("package:${act.packageName}", request.intent.dataString)
        // A cancelled result while the permission is still denied must start nothing.
        shadowOf(act).receiveResult(request.intent, Activity.RESULT_CANCELED, null)
        assertNull(shadowOf(app()).nextStartedService)

        ShadowSettings.setCanDrawOverlays(true)
        // Once the permission is granted, the result callback starts FloatingLogoService, and a
        // later tap starts it directly.
        shadowOf(act).receiveResult(request.intent, Activity.RESULT_OK, null)
        assertEquals(FloatingLogoService::class.java.name, shadowOf(app()).nextStartedService.target())
        compose.onNodeWithText("显示悬浮窗").performClick()
        assertEquals(FloatingLogoService::class.java.name, shadowOf(app()).nextStartedService.target())
        // With the permission already granted, requestPermission opens no activity.
        FloatingWindowPermissionHelper.requestPermission(act, 100)
        assertNull(shadowOf(act).nextStartedActivityForResult)
    }
}

@RunWith(RobolectricTestRunner::class)
class CancelAccountTest {
    val compose = createEmptyComposeRule()

    @get:Rule
    val rules = screenRule(compose)

    @Before
    fun server() {
        StandIn.start()
    }

    @Test
    fun countdownThenDeletesAccountAndClearsSession() {
        // Cleared before phoneLoginToken is called; the returned token is then stored both in
        // preferences and in GlobalConfig, as for a logged-in session.
        GlobalConfig.userToken = null
        val token = phoneLoginToken("13900000009")
        prefs().edit { putString("user_token", token) }
        GlobalConfig.userToken = token

        // The clock is manual so the 15-second countdown can be stepped: after 14 s the button
        // still shows a count and is disabled, and after 16 s in total it reads 申请注销 and is
        // enabled.
        compose.mainClock.autoAdvance = false
        val act = Robolectric.buildActivity(CancelAccountActivity::class.java).setup().get()
        compose.onNodeWithText("申请注销（15秒）").assertIsNotEnabled()
        compose.mainClock.advanceTimeBy(14_000)
        compose.onNodeWithText("申请注销（", substring = true).assertIsNotEnabled()
        compose.mainClock.advanceTimeBy(2_000)
        compose.onNodeWithText("申请注销").assertIsEnabled().performClick()
        // The delete request finishes asynchronously, so the test waits until an activity has been
        // started before reading it.
        waitFor { shadowOf(act).peekNextStartedActivity() != null }
        assertEquals(HomeActivity::class.java.name, shadowOf(act).nextStartedActivity.target())
        assertNull(prefs().getString("user_token", null))
        assertNull(GlobalConfig.userToken)

        var answer: String? = null
        // Reuses the deleted account's token for getUserInfo to confirm the server now rejects it;
        // the token is cleared again afterwards so later code starts logged out.
        GlobalConfig.userToken = token
        getUserInfo({ answer = "found" }, { answer = it })
        waitFor { answer != null }
        GlobalConfig.userToken = null
        assertEquals("未登录或登录已失效", answer)
    }
}

@RunWith(RobolectricTestRunner::class)
class WebViewActivityTest {
    val compose = createEmptyComposeRule()

    @get:Rule
    val rules = screenRule(compose)

    /**
     * Searches the view tree depth-first and returns the first WebView found, because AndroidView
     * places it inside its own container.
     */
    private fun View.webView(): WebView? =
        this as? WebView ?: (this as? ViewGroup)?.let { g -> (0 until g.childCount).firstNotNullOfOrNull { g.getChildAt(it).webView() } }

    @Test
    fun showsTitleAndLoadsUrl() {
        val intent = Intent(app(), WebViewActivity::class.java)
            .putExtra("url", "https://vendor.example/app/privacy-agreement.html").putExtra("title", "隐私协议")
        val act = Robolectric.buildActivity(WebViewActivity::class.java, intent).setup().get()
        compose.onNodeWithText("隐私协议").assertExists()
        val web = act.window.decorView.webView()!!
        // The shadow records the last loadUrl argument, which must be the url extra unchanged.
        assertEquals("https://vendor.example/app/privacy-agreement.html", shadowOf(web).lastLoadedUrl)
    }
}

@RunWith(RobolectricTestRunner::class)
class FloatingLogoServiceTest {
    @Test
    fun addsLogoWindowAndRemovesItOnDestroy() {
        // The shadow window manager lists every added view, so the test can count the logo
        // windows.
        val wm = Shadow.extract<ShadowWindowManagerImpl>(app().getSystemService(Application.WINDOW_SERVICE))
        val service = Robolectric.buildService(FloatingLogoService::class.java).create()
        // Exactly one window must hold the logo image after create, and none after destroy.
        assertEquals(1, wm.views.count { it.findViewById<ImageView>(R.id.floating_logo_image) != null })
        service.destroy()
        assertTrue(wm.views.none { it.findViewById<View>(R.id.floating_logo_image) != null })
    }
}
