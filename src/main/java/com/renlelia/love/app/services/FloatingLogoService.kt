/*
 * Keeps the floating_logo layout in a top-right overlay window for as long as the service exists.
 * onCreate adds the view to the window manager and keeps it in floatingView, and onDestroy removes
 * it and clears the field. onBind returns null, so the service is only started, never bound.
 */
package com.renlelia.love.app.services

import android.app.Service
import android.content.Intent
import android.graphics.PixelFormat
import android.os.Build
import android.os.IBinder
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.WindowManager
import com.renlelia.love.app.R

/**
 * Shows the app logo in an overlay window while the service runs.
 */
class FloatingLogoService : Service() {
    private val windowManager by lazy { getSystemService(WINDOW_SERVICE) as WindowManager }
    private var floatingView: View? = null

    override fun onBind(intent: Intent?): IBinder? = null

    override fun onCreate() {
        super.onCreate()
        // From API 26 an overlay must use TYPE_APPLICATION_OVERLAY; older releases fall back to
        // the deprecated TYPE_PHONE.
        val type = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY
        } else {
            @Suppress("DEPRECATION")
            WindowManager.LayoutParams.TYPE_PHONE
        }
        // FLAG_NOT_FOCUSABLE lets key input keep going to the window underneath the logo.
        val params = WindowManager.LayoutParams(
            WindowManager.LayoutParams.WRAP_CONTENT,
            WindowManager.LayoutParams.WRAP_CONTENT,
            type,
            WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE,
            PixelFormat.TRANSLUCENT
        ).apply { gravity = Gravity.TOP or Gravity.END }
        floatingView = LayoutInflater.from(this).inflate(R.layout.floating_logo, null).also {
            windowManager.addView(it, params)
        }
    }

    override fun onDestroy() {
        // The view is removed before super.onDestroy, so the overlay does not outlive the service.
        floatingView?.let { windowManager.removeView(it) }
        floatingView = null
        super.onDestroy()
    }
}
