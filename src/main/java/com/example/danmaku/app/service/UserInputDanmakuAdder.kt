/*
 * When run, adds the prepared danmaku item to the service's active container, then logs the given
 * text at debug level.
 */
package com.example.danmaku.app.service

import android.util.Log
import com.example.danmaku.app.data.model.DanmakuItem

internal class UserInputDanmakuAdder(
    private val service: DanmakuService,
    private val danmakuItem: DanmakuItem,
    private val safeText: String,
) : Runnable {
    override fun run() {
        service.addDanmakuToActiveContainer(danmakuItem)
        Log.d(service.TAG, "用户输入弹幕已添加到视图: $safeText，带用户头像")
    }
}
