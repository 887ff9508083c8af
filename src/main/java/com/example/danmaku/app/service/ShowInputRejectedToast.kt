/*
 * Switches to the main dispatcher before showing a fixed short toast, so callers on any dispatcher
 * can use it.
 */
package com.example.danmaku.app.service

import android.widget.Toast
import kotlinx.coroutines.withContext

/** 输入审核未通过时提示 */
internal suspend fun DanmakuService.showInputRejectedToast() {
    withContext(kotlinx.coroutines.Dispatchers.Main) {
        Toast.makeText(this@showInputRejectedToast, "输入内容不合规，请调整后再试", Toast.LENGTH_SHORT).show()
    }
}
