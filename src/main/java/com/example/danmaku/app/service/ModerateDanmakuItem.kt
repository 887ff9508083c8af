/*
 * Sends a danmaku item's message text to the text moderation service and returns its result
 * unchanged.
 */
package com.example.danmaku.app.service

import com.example.danmaku.app.data.model.DanmakuItem
import com.example.danmaku.app.utils.AliyunTextModerationService

/**
 * 调用阿里云审核弹幕内容，返回审核结果。
 */
internal suspend fun DanmakuService.moderateDanmakuItem(item: DanmakuItem): AliyunTextModerationService.ModerationResult {
    return aliyunTextModerationService.moderate(item.message)
}
