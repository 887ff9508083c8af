/*
 * Adds the fetched list in one batch, only while output is accepted and streamedCount shows that
 * no item was streamed.
 */
package com.example.danmaku.app.service

import android.util.Log
import com.example.danmaku.app.data.model.DanmakuItem
import java.util.concurrent.atomic.AtomicInteger

/**
 * 更新弹幕UI（流式回调未上屏时，批量添加）。
 */
internal suspend fun DanmakuService.updateDanmakuUi(
    streamedCount: AtomicInteger,
    danmakuItems: List<DanmakuItem>?
) {
    Log.d(TAG, "开始更新UI，添加弹幕到视图...")

    // Returns early once output has stopped, so a finished fetch cannot repopulate the screen.
    if (!isAcceptingDanmakuOutput()) {
        Log.d(TAG, "弹幕已停止，跳过本轮批量上屏")
        return
    }

    // 如果流式回调没触发但返回了完整数据，一次性添加
    if (streamedCount.get() == 0) {
        danmakuItems?.forEach { item ->
            addDanmakuToActiveContainer(item)
            Log.d(TAG, "已添加弹幕: ${item.message}")
        }
    }

    Log.d(TAG, "UI更新完成")
}
