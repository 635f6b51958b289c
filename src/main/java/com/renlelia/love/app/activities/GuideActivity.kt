/*
 * Runs the onboarding flow. It draws a Compose pager over a gradient background and tracks whether
 * this app's keyboard is enabled in system settings and set as the default. It also collects
 * gender, birthday, zodiac and tags from the pager's callbacks into Compose state. A content
 * observer on the default-input-method setting, together with a refresh in onResume, keeps the two
 * keyboard flags current; the observer is registered in onCreate and unregistered in onDestroy. On
 * finish the answers and a has-seen flag go to the "app_preferences" file, then
 * ChatExampleActivity opens and this activity finishes.
 */
package com.renlelia.love.app.activities

import android.content.Intent
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.provider.Settings
import android.view.inputmethod.InputMethodManager
import androidx.activity.compose.setContent
import androidx.appcompat.app.AlertDialog
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.size
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.unit.dp
import androidx.compose.ui.zIndex
import androidx.core.content.edit
import com.alibaba.fastjson2.JSONArray
import com.renlelia.love.app.R
import com.renlelia.love.app.components.GuidePager
import com.renlelia.love.app.config.GlobalConfig
import com.renlelia.love.app.core.KComponentActivity
import com.renlelia.love.app.observers.InputMethodObserver
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

class GuideActivity : KComponentActivity() {

    private val imeManager by lazy { getSystemService(INPUT_METHOD_SERVICE) as InputMethodManager }
    
    /**
     * Backed by Compose state, so GuidePager recomposes whenever refreshButtonStatus changes it;
     * the private setter keeps writes inside this class.
     */
    var isImeEnabled by mutableStateOf(false)
        private set
    
    var isImeSelected by mutableStateOf(false)
        private set
    
    private var currentInputMethodId by mutableStateOf("")

    // 添加 selectedGender 状态变量
    var selectedGender: Int? by mutableStateOf(null)
    /**
     * Kept as a Date here and turned into a yyyyMMdd string only when saved.
     */
    var selectedBirthday: Date? by mutableStateOf(null)
    var selectedZodiac by mutableStateOf("")
    /**
     * Each pager callback replaces the whole list; saveUserData may later append preset tags to
     * it.
     */
    var selectedTags by mutableStateOf(emptyList<String>())

    private lateinit var inputMethodObserver: InputMethodObserver
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // 注册输入法观察者
        inputMethodObserver = InputMethodObserver(Handler(Looper.getMainLooper()), this) {
            refreshButtonStatus()
        }
        val uri = Settings.Secure.getUriFor(Settings.Secure.DEFAULT_INPUT_METHOD)
        // With notifyForDescendants set to false, only changes to this exact setting URI fire the
        // observer.
        contentResolver.registerContentObserver(
            uri,
            false,
            inputMethodObserver
        )
        setContent {
            MaterialTheme {
                Box(
                    modifier = Modifier
                        .fillMaxSize()
                        .background(
                            Brush.verticalGradient(
                                colors = listOf(
                                    Color(0xFF9370DB), // 淡雅的紫色
                                    Color(0xFFD8BFD8), // 浅紫色
                                    Color.White
                                )
                            )
                        ),
                    contentAlignment = Alignment.TopStart
                ) {
                    Image(
                        painter = painterResource(id = R.drawable.guide_bg),
                        contentDescription = "Background decoration",
                        modifier = Modifier
                            .size(200.dp)
                            .align(Alignment.TopEnd) // 保持在右上角
                            .zIndex(1f),
                        contentScale = ContentScale.Fit,
                        alpha = 0.7f
                    )

                    // 你的现有内容
                    GuidePager(
                        isImeEnabled = isImeEnabled,
                        isImeSelected = isImeSelected,
                        onEnableImeClick = { openInputMethodSettings() },
                        onSelectImeClick = { showInputMethodPicker() },
                        onGenderSelected = { gender ->
                            selectedGender = gender // 更新选择的性别
                        },
                        onBirthdaySelected = { date, zodiac ->
                            selectedBirthday = date // 更新选择的生日
                            selectedZodiac = zodiac // 更新选择的星座
                        },
                        onTagsSelected = { tags ->
                            selectedTags = tags // 更新选择的标签
                        },
                        onFinish = {
                            saveUserData() // 保存用户数据
                            // 记录已经完成引导
                            val prefs = getSharedPreferences("app_preferences", MODE_PRIVATE)
                            prefs.edit {
                                // Written in its own edit block after saveUserData's block, so the
                                // two updates are applied one after the other to the same file.
                                putBoolean("has_seen_guide", true)
                            }
                            // 跳转到聊天示例页面
                            startActivity(
                                Intent(this@GuideActivity, ChatExampleActivity::class.java)
                            )
                            finish()
                        }
                    )
                }
            }
        }
    }
    /**
     * Enabling the keyboard happens in the system settings screen and does not change the watched
     * default-IME URI. Refreshing here catches that change when the user comes back.
     */
    override fun onResume() {
        super.onResume()
        // 每次页面显示时都刷新
        refreshButtonStatus()
    }

    override fun onDestroy() {
        super.onDestroy()
        // 取消注册内容观察者
        contentResolver.unregisterContentObserver(inputMethodObserver)
    }

    private fun refreshButtonStatus() {
        // 获取所有已启用的输入法列表
        val enabledInputMethods = imeManager.enabledInputMethodList
        // 获取当前默认输入法 ID
        val currentInputMethod = Settings.Secure.getString(
            contentResolver,
            Settings.Secure.DEFAULT_INPUT_METHOD
        )
        
        // 检查模块是否已启用
        isImeEnabled = enabledInputMethods.any { method ->
            method.packageName == packageName
        }
        
        // 检查模块是否已被选中
        isImeSelected = currentInputMethod.startsWith(packageName)

        currentInputMethodId = currentInputMethod
    }

    internal fun openInputMethodSettings() {
        // Leaves the app for the system keyboard list; returning runs onResume, which updates
        // isImeEnabled.
        startActivity(Intent(Settings.ACTION_INPUT_METHOD_SETTINGS))
    }

    internal fun showInputMethodPicker() {
        imeManager.showInputMethodPicker()
    }

    private fun showHelpDialog() {
        AlertDialog.Builder(this)
            .setTitle("如何快速切换输入法")
            .setMessage("""
                1. 点击任何文本输入框
                2. 在屏幕底部下拉通知栏
                3. 点击"选择输入法"
                4. 选择"Seek Deep Love"
            """.trimIndent())
            .setPositiveButton("知道了") { dialog, _ ->
                dialog.dismiss()
            }
            .show()
    }

    internal fun saveUserData() {
        // Same file and mode as the has_seen_guide flag written in onFinish.
        val prefs = getSharedPreferences("app_preferences", MODE_PRIVATE)
        prefs.edit {
            // A null or empty choice writes nothing, so any value already stored under that key is
            // kept.
            selectedGender?.let { putInt("user_gender", it) }
            // 将选择的 Date 对象转换为字符串格式
            selectedBirthday?.let {
                // Four-digit year, two-digit month, two-digit day, for example 20240307 for 7
                // March 2024.
                val date = SimpleDateFormat("yyyyMMdd", Locale.getDefault()).format(it)
                putString("user_birthday", date)
            }
            if (selectedZodiac.isNotEmpty()) putString("user_zodiac", selectedZodiac)
            if (selectedTags.isNotEmpty()) {
                // The top-up runs only when at least one tag was picked. If MIN_TAGS is 3, the
                // picks are ["a"] and preTags is ["a","b","c","d"], then "a" is skipped, "b" and
                // "c" are added, and the loop stops at ["a","b","c"]. If preTags runs out first,
                // the list stays short.
                if (selectedTags.size < GlobalConfig.MIN_TAGS) {
                    for (it in GlobalConfig.preTags) {
                        if (!selectedTags.contains(it)) {
                            // Builds a new list and reassigns the state property instead of
                            // changing the old list in place.
                            selectedTags += it
                        }
                        if (selectedTags.size >= GlobalConfig.MIN_TAGS) {
                            break
                        }
                    }
                }
                // Stored as a JSON array string; the same list is then copied into GlobalConfig as
                // a mutable list for use in memory.
                putString("user_tags", JSONArray.toJSONString(selectedTags))
                GlobalConfig.userTags = selectedTags.toMutableList()
            }
        }
    }
}
