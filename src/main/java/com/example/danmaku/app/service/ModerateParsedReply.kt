/*
 * Sends a reply string to the text moderation service and returns its result unchanged.
 */
package com.example.danmaku.app.service

import com.example.danmaku.app.utils.AliyunTextModerationService

/**
 * 调用阿里云审核回复内容，返回审核结果。
 */
internal suspend fun DanmakuService.moderateParsedReply(reply: String): AliyunTextModerationService.ModerationResult {
    return aliyunTextModerationService.moderate(reply)
}
