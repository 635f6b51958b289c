/*
 * Checks and requests the permission to draw over other apps. Below API 23 it always counts as
 * granted; from API 23 up, the request opens the system settings screen for this package.
 */
package com.renlelia.love.app.utils

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.provider.Settings

object FloatingWindowPermissionHelper {
    // 检查是否有悬浮窗权限
    fun canDrawOverlays(context: Context): Boolean {
        return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            Settings.canDrawOverlays(context)
        } else {
            // 安卓 6.0 以下无需动态授权
            true
        }
    }

    // 请求悬浮窗权限
    fun requestPermission(activity: Activity, requestCode: Int) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && !Settings.canDrawOverlays(activity)) {
            val intent = Intent(
                Settings.ACTION_MANAGE_OVERLAY_PERMISSION,
                Uri.parse("package:${activity.packageName}")
            )
            // The outcome arrives in the activity's onActivityResult with requestCode, and nothing
            // is started when the permission is already held.
            activity.startActivityForResult(intent, requestCode)
        }
    }
}
