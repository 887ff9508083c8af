/*
 * Ends a live danmaku session by stopping DanmakuService and storing the danmaku_enabled setting
 * as false.
 */
package com.example.danmaku.app.utils

import android.content.Context
import android.content.Intent
import android.util.Log
import com.example.danmaku.app.service.DanmakuService

/** 结束直播会话：停止弹幕服务并记下开关状态（任意线程可调用） */
object DanmakuLiveSessionHelper {
    fun stopLiveSession(context: Context) {
        // Uses the application context, so it works from any component.
        val app = context.applicationContext
        // Locks on the object so concurrent calls perform the stop and the write one at a time.
        synchronized(this) {
            app.stopService(Intent(app, DanmakuService::class.java))
            app.getSharedPreferences("danmaku_settings", Context.MODE_PRIVATE)
                .edit().putBoolean("danmaku_enabled", false).apply()
        }
        Log.d("DanmakuLiveSession", "直播会话已结束")
    }
}
