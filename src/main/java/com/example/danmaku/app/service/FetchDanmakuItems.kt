/*
 * Fetches danmaku items, showing each streamed item as it arrives and counting it in the caller's
 * counter. updateDanmakuUi then adds the returned list only if that count is zero, so items are
 * not shown twice.
 */
package com.example.danmaku.app.service

import android.util.Log
import com.example.danmaku.app.data.model.DanmakuItem
import java.util.concurrent.atomic.AtomicInteger

/**
 * 拉取弹幕数据（如支持流式，则逐条上屏）。
 */
internal suspend fun DanmakuService.fetchDanmakuItems(streamedCount: AtomicInteger): List<DanmakuItem>? {
    Log.d(TAG, "开始获取弹幕数据...")

    // Returns null when dataManager is null. Each item is counted before posting, even if the
    // posted block never runs.
    val danmakuItems = dataManager?.getDanmakuList(
        isAutoDanmaku,
        isAutoTranslate
    ) { item ->
        streamedCount.incrementAndGet()
        // 流式回调：逐条投递上屏
        postDanmakuIfActive {
            addDanmakuToActiveContainer(item)
            Log.d(TAG, "流式添加弹幕: ${item.message}")
        }
    }

    Log.d(TAG, "获取到弹幕数据: ${danmakuItems?.size ?: 0} 条")
    return danmakuItems
}
