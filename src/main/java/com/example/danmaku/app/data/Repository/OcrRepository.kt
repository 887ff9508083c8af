/*
 * Turns a bitmap into cleaned-up text. recognizeThisImage runs the OCR API on the IO dispatcher
 * and passes its raw output to cleanRecognizedText. That step removes viewer and online counts,
 * live-status labels, play, like, coin and favorite counters, clock-style timestamps and player UI
 * words, then collapses whitespace. One shared instance is handed out by a double-checked
 * singleton.
 */
package com.example.danmaku.app.data.Repository

import android.graphics.Bitmap
import com.example.danmaku.app.data.api.OcrApiImpl
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

class OcrRepository private constructor(
    private val ocrApiImpl: OcrApiImpl = OcrApiImpl.getInstance()
) {
    companion object {
        /**
         * Makes an INSTANCE written inside the synchronized block visible to threads that read it
         * without the lock on the fast path.
         */
        @Volatile
        private var INSTANCE: OcrRepository? = null
        /**
         * Only the first call's ocrApiImpl is used; later calls return the cached instance and
         * ignore their argument.
         */
        fun getInstance(ocrApiImpl: OcrApiImpl): OcrRepository {
            return INSTANCE ?: synchronized(this) {
                INSTANCE ?: OcrRepository(ocrApiImpl).also { instance ->
                    INSTANCE = instance
                }
            }
        }
    }

    suspend fun recognizeThisImage(bitmap: Bitmap): String = withContext(Dispatchers.IO) {
        val rawText = ocrApiImpl.performOcr(bitmap)
        cleanRecognizedText(rawText)
    }

    suspend fun cleanRecognizedText(text: String): String = withContext(Dispatchers.IO) {
        removeBilibiliInterference(text)
    }

    private fun removeBilibiliInterference(text: String): String {
        var result = text

        // 移除观看人数、在线人数
        result = result.replace(Regex("\\d+人正在看"), "")
        // Matches "uid", an optional full-width or ASCII colon, then digits, so "uid：12345" is
        // removed whole.
        result = result.replace(Regex("uid[：:]?\\d+"), "")
        result = result.replace(Regex("\\d+人在线"), "")
        result = result.replace(Regex("\\d+在线"), "")

        // 移除直播相关
        result = result.replace(Regex("正在直播"), "")
        result = result.replace(Regex("直播中"), "")

        // 移除数据统计
        result = result.replace(Regex("播放量\\d+"), "")
        result = result.replace(Regex("\\d+次播放"), "")
        result = result.replace(Regex("\\d+万次播放"), "")
        result = result.replace(Regex("点赞\\d+"), "")
        result = result.replace(Regex("投币\\d+"), "")
        result = result.replace(Regex("收藏\\d+"), "")
        result = result.replace(Regex("\\d+点赞"), "")
        result = result.replace(Regex("\\d+投币"), "")
        result = result.replace(Regex("\\d+收藏"), "")

        // 移除时间戳
        result = result.replace(Regex("\\d{1,2}:\\d{2}(:\\d{2})?"), "")

        // 移除常见的UI文字
        result = result.replace("弹幕设置", "")
        result = result.replace("Danmaku settings", "")
        result = result.replace("关闭弹幕", "")
        result = result.replace("打开弹幕", "")
        result = result.replace("发送弹幕", "")
        result = result.replace("全屏", "")
        result = result.replace("倍速", "")
        result = result.replace("画质", "")
        result = result.replace("音量", "")
        // Runs after "弹幕设置" is removed. If the order were reversed, a stray "弹幕" would be left
        // behind.
        result = result.replace("设置", "")
        result = result.replace("更多", "")
        result = result.replace("分享", "")
        result = result.replace("下载", "")

        // 清理多余空格
        result = result.replace(Regex("\\s+"), " ").trim()

        return result
    }
}
