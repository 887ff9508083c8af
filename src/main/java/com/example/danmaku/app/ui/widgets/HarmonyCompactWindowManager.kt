/*
 * Shows the danmaku container in a system overlay window and removes it again. show inflates the
 * layout and adds it as a full-width overlay at the top, with a fixed height from resources. The
 * window neither takes focus nor receives touches. Once the overlay is added, the container is
 * exposed through danmakuContainer. dismiss removes the window and clears both references so show
 * can run again.
 */
package com.example.danmaku.app.ui.widgets

import android.content.Context
import android.graphics.PixelFormat
import android.os.Build
import android.util.Log
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.WindowManager
import com.example.danmaku.R
import com.example.danmaku.app.ui.danmaku.DanmakuContainerView

/** 鸿蒙兼容模式：以紧凑悬浮窗显示弹幕容器 */
class HarmonyCompactWindowManager(private val context: Context) {
    private val windowManager = context.getSystemService(Context.WINDOW_SERVICE) as WindowManager
    private var rootView: View? = null
    /**
     * Readable outside, set only here; non-null only between a successful show and the next
     * dismiss.
     */
    var danmakuContainer: DanmakuContainerView? = null
        private set

    fun show(): Boolean {
        // Calling show again while shown adds no second window and reports success.
        if (rootView != null) return true
        return try {
            val view = LayoutInflater.from(context).inflate(R.layout.harmony_compact_danmaku_layout, null)
            // API 26 and up require TYPE_APPLICATION_OVERLAY; older versions use TYPE_PHONE.
            val type = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY
            } else {
                @Suppress("DEPRECATION") WindowManager.LayoutParams.TYPE_PHONE
            }
            // NOT_FOCUSABLE plus NOT_TOUCHABLE let input pass through to whatever is underneath.
            val params = WindowManager.LayoutParams(
                WindowManager.LayoutParams.MATCH_PARENT,
                context.resources.getDimensionPixelSize(R.dimen.danmaku_surface_height),
                type,
                WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE or WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE,
                PixelFormat.TRANSLUCENT
            ).apply { gravity = Gravity.TOP or Gravity.START }
            // Any exception here, including a refused overlay, is caught below and show returns
            // false.
            windowManager.addView(view, params)
            // Assigned only after addView succeeds, so a failed attempt leaves rootView null and a
            // later show tries again.
            rootView = view
            danmakuContainer = view.findViewById(R.id.danmakuContainer)
            true
        } catch (e: Exception) {
            Log.e("HarmonyCompactWindow", "鸿蒙紧凑弹幕窗口创建失败", e)
            false
        }
    }

    fun dismiss() {
        // A failing removeView is swallowed, and the fields are cleared either way.
        rootView?.let { runCatching { windowManager.removeView(it) } }
        rootView = null
        danmakuContainer = null
    }
}
