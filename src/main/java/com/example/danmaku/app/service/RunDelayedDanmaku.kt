/*
 * Waits for the given delay, then shows the item on the main thread only if output is still
 * accepted and the danmaku view is present.
 */
package com.example.danmaku.app.service

import android.util.Log
import com.example.danmaku.app.data.model.DanmakuItem
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.withContext

internal suspend fun DanmakuService.runDelayedDanmaku(delayMs: Long, danmakuItem: DanmakuItem) {
    try {
        delay(delayMs)
        // These checks come after the delay because the state can change while waiting.
        if (!isAcceptingDanmakuOutput()) return
        if (!isDanmakuViewAdded || danmakuView == null) return
        withContext(Dispatchers.Main) {
            showDelayedDanmaku(danmakuItem)
        }
    } catch (e: Exception) {
        Log.e(TAG, "延迟添加弹幕失败", e)
    }
}
