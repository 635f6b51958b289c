package com.renlelia.love.app

import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.core.content.edit
import com.renlelia.love.app.activities.ChatExampleActivity
import com.renlelia.love.app.activities.GuideActivity
import com.renlelia.love.app.activities.SplashActivity
import com.renlelia.love.app.config.GlobalConfig
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class SplashActivityTest {
    val compose = createEmptyComposeRule()

    @get:Rule
    val rules = screenRule(compose)

    @Before
    fun server() {
        StandIn.start()
    }

    @Test
    fun firstRunLoadsConfigAndOpensGuide() {
        // Set to 1 first, so that reaching 3 shows the splash overwrote it.
        GlobalConfig.MAX_TRY_USED_TIMES = 1
        val splash = Robolectric.buildActivity(SplashActivity::class.java).setup().get()
        compose.onNodeWithText("Seek Deep Love").assertExists()
        compose.waitUntil(10_000) { shadowOf(splash).peekNextStartedActivity() != null }
        assertEquals(GuideActivity::class.java.name, shadowOf(splash).nextStartedActivity.component!!.className)
        // The config may arrive after navigation, so this polls.
        waitFor { GlobalConfig.MAX_TRY_USED_TIMES == 3 }
        assertEquals("🌸情话专家", GlobalConfig.chatTags.first())
    }

    @Test
    fun seenGuideOpensChatExample() {
        // The flag the guide writes when it finishes, as GuideActivityTest checks.
        prefs().edit { putBoolean("has_seen_guide", true) }
        val splash = Robolectric.buildActivity(SplashActivity::class.java).setup().get()
        compose.waitUntil(10_000) { shadowOf(splash).peekNextStartedActivity() != null }
        assertEquals(ChatExampleActivity::class.java.name, shadowOf(splash).nextStartedActivity.component!!.className)
    }
}
