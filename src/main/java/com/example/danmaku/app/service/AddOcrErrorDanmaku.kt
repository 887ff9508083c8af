/*
 * Adds an OCR error item to the active danmaku container, switching to the main dispatcher first
 * so the container update runs on the main thread.
 */
package com.example.danmaku.app.service

import com.example.danmaku.app.data.model.DanmakuItem
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** 在主线程把 OCR 错误弹幕加入当前活动的弹幕容器 */
internal suspend fun DanmakuService.addOcrErrorDanmaku(errorDanmaku: DanmakuItem) {
    withContext(Dispatchers.Main) {
        addDanmakuToActiveContainer(errorDanmaku)
    }
}
