/*
 * Shows a reply item in the active container only while danmaku output is accepted; otherwise it
 * is dropped.
 */
package com.example.danmaku.app.service

import com.example.danmaku.app.data.model.DanmakuItem

internal suspend fun DanmakuService.addReplyDanmakuIfAccepting(danmakuItem: DanmakuItem) {
    if (isAcceptingDanmakuOutput()) {
        addDanmakuToActiveContainer(danmakuItem)
    }
}
