/*
 * Base activity that lays content edge to edge behind the system bars on creation. It always
 * clears the status bar colour and clears the navigation bar colour only when it judges the device
 * to use gesture navigation.
 */
package com.renlelia.love.app.core

import android.graphics.Color
import android.os.Build
import android.os.Bundle
import android.view.WindowInsets

import androidx.appcompat.app.AppCompatActivity
import androidx.core.view.WindowCompat

// 创建自定义Activity基类
open class KComponentActivity : AppCompatActivity() {
  override fun onCreate(savedInstanceState: Bundle?) {
    super.onCreate(savedInstanceState)
    
    setupDisplayMode()
  }
  
  // 检测是否为全面屏手势导航
  private fun isFullScreenNavigation(): Boolean {
    return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
      // Android 11 及以上版本
      val windowInsets = window.decorView.rootWindowInsets
      // Gesture navigation counts as true only when insets exist and the navigation bars are
      // hidden; null insets, as before the view is attached, give false.
      windowInsets != null && !windowInsets.isVisible(WindowInsets.Type.navigationBars())
    } else {
      // Android 10 及以下版本，通过屏幕高度判断
      val displayMetrics = resources.displayMetrics
      // For example, 2400 by 1080 gives about 2.22 and counts as full screen, 1920 by 1080 gives
      // 1.78 and does not, and landscape gives below 1.
      val heightPixels = displayMetrics.heightPixels
      val widthPixels = displayMetrics.widthPixels
      // 如果屏幕比例超过2:1，可能是全面屏
      (heightPixels.toFloat() / widthPixels) > 2.0f
    }
  }
  
  // 显示模式设置
  private fun setupDisplayMode() {
    // The window draws behind the system bars; the screens pad themselves with the bar insets.
    WindowCompat.setDecorFitsSystemWindows(window, false)
    window.statusBarColor = Color.TRANSPARENT
    // A visible three-button bar keeps its own colour so it is not drawn over content.
    if (isFullScreenNavigation()) {
      window.navigationBarColor = Color.TRANSPARENT
    }
  }
}
