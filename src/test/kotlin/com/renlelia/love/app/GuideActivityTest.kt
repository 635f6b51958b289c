/*
 * Drives GuideActivity through its pages under Robolectric: gender, age, tag choice, keyboard
 * generation and setup. It then checks what the guide saved to SharedPreferences and which
 * activity it started next. The birthday helpers it uses are tested directly as well. The compose
 * rule is wrapped by screenRule, so useDeviceKeyboard runs before the activity starts.
 * GlobalConfig.preTags is reset before each test, because the saved tag list is derived from it.
 */
package com.renlelia.love.app

import androidx.compose.ui.test.assertIsEnabled
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import com.alibaba.fastjson2.JSONArray
import com.renlelia.love.app.activities.ChatExampleActivity
import com.renlelia.love.app.activities.GuideActivity
import com.renlelia.love.app.config.GlobalConfig
import com.renlelia.love.app.views.calculateAge
import com.renlelia.love.app.views.getDaysInMonth
import com.renlelia.love.app.views.getZodiacSign
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.time.LocalDate

@RunWith(RobolectricTestRunner::class)
class GuideActivityTest {
    /**
     * Not a rule itself: screenRule chains it, so the default input method is set before this rule
     * launches GuideActivity, and the main looper is drained after the test.
     */
    private val compose = createAndroidComposeRule<GuideActivity>()

    /** A device has a default input method; the guide reads it on resume. */
    @get:Rule
    val rules = screenRule(compose) { useDeviceKeyboard() }

    /**
     * Eleven tags. Their order matters, because the expected saved list below is built by taking
     * them in this order.
     */
    private val tags = listOf(
        "🎧时尚达人", "🥤温柔成熟", "🌞阳光温暖", "😛最毒王者", "👔霸道总裁", "🐾小奶狗",
        "🌸情话专家", "🧠哲学稳重", "☯️道系青年", "💞真情告白", "🧬工科学霸"
    )

    @Before
    fun setUp() {
        // GlobalConfig is shared by every test in the JVM, so each test puts the tag pool back.
        GlobalConfig.preTags = tags
    }

    private fun click(text: String) = compose.onNodeWithText(text).performClick()

    /**
     * Polls the semantics tree for up to 10 seconds until some node shows the text, and throws
     * ComposeTimeoutException if none does.
     */
    private fun waitText(text: String) =
        compose.waitUntil(10_000) { compose.onAllNodesWithText(text).fetchSemanticsNodes().isNotEmpty() }

    @Test
    fun guideSavesProfileAndOpensChatExample() {
        // A gender must be picked before 下一步 is enabled, as bottomButtonGatedPerPage shows.
        click("男生")
        click("下一步")
        waitText("选择你的年龄")
        // The age page is left at its default. The assertions below expect that default to be
        // 2000-01-01, which falls in 摩羯座 because 水瓶座 only starts on 1/20.
        click("下一步")
        waitText("添加喜欢的「标签」到键盘")
        click("😛最毒王者")
        click("生成AI键盘")
        waitText("AI键盘已生成")
        click("开始设置")
        waitText("跳过设置")
        click("跳过设置")

        val p = prefs()
        // 男生 is stored as 1.
        assertEquals(1, p.getInt("user_gender", -1))
        assertEquals("20000101", p.getString("user_birthday", null))
        assertEquals("摩羯座", p.getString("user_zodiac", null))
        // The chosen tag comes first and is filled up to eight from preTags in order, skipping it:
        // 😛, then 🎧, 🥤, 🌞, 👔, 🐾, 🌸, 🧠.
        val expected = listOf("😛最毒王者") + tags.filter { it != "😛最毒王者" }.take(7)
        assertEquals(expected, JSONArray.parseArray(p.getString("user_tags", null), String::class.java))
        assertTrue(p.getBoolean("has_seen_guide", false))
        // Skipping the keyboard setup leads to ChatExampleActivity.
        assertEquals(
            ChatExampleActivity::class.java.name,
            shadowOf(compose.activity).nextStartedActivity.component!!.className
        )
    }

    @Test
    fun bottomButtonGatedPerPage() {
        compose.onNodeWithText("下一步").assertIsNotEnabled()
        click("女生")
        compose.onNodeWithText("下一步").assertIsEnabled().performClick()
        waitText("选择你的年龄")
        compose.onNodeWithText("下一步").assertIsEnabled().performClick()
        waitText("添加喜欢的「标签」到键盘")
        compose.onNodeWithText("生成AI键盘").assertIsNotEnabled()
        click("🎧时尚达人")
        compose.onNodeWithText("生成AI键盘").assertIsEnabled()
        // A second click on the same tag deselects it, which leaves none selected and disables
        // generation again.
        click("🎧时尚达人")
        compose.onNodeWithText("生成AI键盘").assertIsNotEnabled()
        click("🥤温柔成熟")
        click("生成AI键盘")
        waitText("正在生成你的AI键盘")
        // While generation runs, 开始设置 stays disabled.
        compose.onNodeWithText("开始设置").assertIsNotEnabled()
        waitText("AI键盘已生成")
        compose.onNodeWithText("开始设置").assertIsEnabled()
    }

    @Test
    fun birthdayHelpers() {
        // The first day of each sign, listed by month.
        val starts = listOf(
            Triple(1, 20, "水瓶座"), Triple(2, 19, "双鱼座"), Triple(3, 21, "白羊座"), Triple(4, 20, "金牛座"),
            Triple(5, 21, "双子座"), Triple(6, 22, "巨蟹座"), Triple(7, 23, "狮子座"), Triple(8, 23, "处女座"),
            Triple(9, 23, "天秤座"), Triple(10, 24, "天蝎座"), Triple(11, 23, "射手座"), Triple(12, 22, "摩羯座")
        )
        starts.forEachIndexed { i, (month, day, sign) ->
            assertEquals("$month/$day", sign, getZodiacSign(month, day))
            // The day before each start belongs to the previous sign. (i + 11) % 12 is i - 1
            // wrapped around, so for 1/19 it picks index 11, 摩羯座.
            assertEquals("$month/${day - 1}", starts[(i + 11) % 12].third, getZodiacSign(month, day - 1))
        }

        // Leap rules: 2000 is divisible by 400 and so has 29 days; 1900 is divisible by 100 but
        // not by 400 and has 28.
        assertEquals(29, getDaysInMonth(2000, 2))
        assertEquals(28, getDaysInMonth(1900, 2))
        assertEquals(29, getDaysInMonth(2024, 2))
        assertEquals(28, getDaysInMonth(2023, 2))
        assertEquals(30, getDaysInMonth(2023, 4))
        assertEquals(31, getDaysInMonth(2023, 12))

        // Ages are counted from today. Born exactly 20 years ago gives 20, and a day earlier still
        // gives 20. A day later, the birthday has not come yet this year, so the age is 19.
        val born = LocalDate.now().minusYears(20)
        fun age(d: LocalDate) = calculateAge(d.year, d.monthValue, d.dayOfMonth)
        assertEquals(20, age(born))
        assertEquals(20, age(born.minusDays(1)))
        assertEquals(19, age(born.plusDays(1)))
    }
}
