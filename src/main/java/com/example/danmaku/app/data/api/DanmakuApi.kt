/*
 * Contract for danmaku network calls: uploading one item, and fetching a game's danmaku file body
 * as raw text.
 */
package com.example.danmaku.app.data.api

import com.example.danmaku.app.data.model.DanmakuItem
import com.example.danmaku.app.data.model.Result

interface DanmakuApi {
    suspend fun uploadDanmaku(danmakuItem: DanmakuItem): Result<String>
    suspend fun fetchDanmakuFileFromServer(gameName: String): String
}
