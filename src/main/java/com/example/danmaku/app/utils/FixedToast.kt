/*
 * Shows Toasts with the custom_toast layout, optionally tinted pink. Calls from other threads are
 * re-posted to the main looper, and each new Toast cancels the one before it, so messages replace
 * each other rather than queue.
 */
package com.example.danmaku.app.utils

import android.content.Context
import android.content.res.ColorStateList
import android.os.Handler
import android.os.Looper
import android.view.LayoutInflater
import android.widget.TextView
import android.widget.Toast
import androidx.core.content.ContextCompat
import com.example.danmaku.R

/**
 * 统一样式的 Toast（布局 custom_toast）。新 Toast 会替换仍在显示的上一条，避免排队；
 * 非主线程调用时转到主线程显示。
 */
object FixedToast {
    private val mainHandler = Handler(Looper.getMainLooper())
    /**
     * Read and written only on the main thread, because show moves there before touching it.
     */
    private var current: Toast? = null

    fun showShort(context: Context, text: String) = show(context, text, Toast.LENGTH_SHORT, false)

    fun showLong(context: Context, text: String) = show(context, text, Toast.LENGTH_LONG, false)

    /** 粉色背景的短 Toast */
    fun showShortPink(context: Context, text: String) = show(context, text, Toast.LENGTH_SHORT, true)

    private fun show(context: Context, text: String, duration: Int, pink: Boolean) {
        if (Looper.myLooper() != Looper.getMainLooper()) {
            // Re-enters show on the main thread with the same arguments, so the code below runs
            // only there.
            mainHandler.post { show(context, text, duration, pink) }
            return
        }
        // The application context keeps the Toast from holding a reference to a caller's activity.
        val appContext = context.applicationContext
        val view = LayoutInflater.from(appContext).inflate(R.layout.custom_toast, null)
        view.findViewById<TextView>(R.id.toast_text).text = text
        if (pink) {
            view.backgroundTintList = ColorStateList.valueOf(ContextCompat.getColor(appContext, R.color.pink_primary))
        }
        current?.cancel()
        @Suppress("DEPRECATION")
        current = Toast(appContext).apply {
            this.duration = duration
            this.view = view
            show()
        }
    }
}
