/*
 * Uploads the reply text, and does nothing when dataManager is null.
 */
package com.example.danmaku.app.service

/**
 * 上传回复弹幕。
 */
internal suspend fun DanmakuService.uploadParsedReply(safeReply: String) {
    dataManager?.uploadUserDanmaku(safeReply)
}
