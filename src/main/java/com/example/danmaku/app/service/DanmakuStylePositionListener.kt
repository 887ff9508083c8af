/*
 * Keeps the danmaku's vertical position in sync with a SeekBar. The label shows the current
 * progress on every change. Drags by the user also move the window, update the danmaku on screen
 * and save the value.
 */
package com.example.danmaku.app.service

import android.util.Log
import android.view.WindowManager
import android.widget.SeekBar
import android.widget.TextView

class DanmakuStylePositionListener(
    private val tvPositionValue: TextView,
    private val service: DanmakuService
) : SeekBar.OnSeekBarChangeListener {

    override fun onProgressChanged(seekBar: SeekBar, progress: Int, fromUser: Boolean) {
        tvPositionValue.text = service.danmakuPositionLabel(progress)
        
        // 根据SeekBar的值实时更新弹幕位置
        if (fromUser && service.windowParams != null && service.rootView != null) {
            val params = service.windowParams!!
            val screenHeight = service.resources.displayMetrics.heightPixels
            val danmakuHeight = params.height
            val maxY = (screenHeight - danmakuHeight).coerceAtLeast(0) // 确保maxY不为负数
            // Progress is a percentage of the free vertical space, e.g. screen 2000, window 400,
            // progress 25 gives y = 1600 * 25 / 100 = 400.
            val newY = (maxY * progress / 100f).toInt()
            
            // 更新窗口位置
            params.y = newY
            
            // 立即应用到当前正在显示的弹幕
            service.updateDanmakuPosition(progress)
            
            // 立即保存到SharedPreferences
            val prefs = service.getSharedPreferences("danmaku_settings", android.content.Context.MODE_PRIVATE)
            val editor = prefs.edit()
            // The raw progress is stored, not the computed pixel y.
            editor.putInt("danmaku_position", progress)
            // apply() writes in the background, so frequent drag events don't block the UI thread.
            editor.apply()
            
            Log.d(service.TAG, "弹幕位置已保存到SharedPreferences: $progress")
        }
    }

    override fun onStartTrackingTouch(seekBar: SeekBar) {}
    override fun onStopTrackingTouch(seekBar: SeekBar?) {
        // 滑动结束时不需要额外操作，因为已经在onProgressChanged中实时更新了
    }
}
