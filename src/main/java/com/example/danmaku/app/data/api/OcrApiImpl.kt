/*
 * Turns a screenshot into text by JPEG-encoding it at quality 80, Base64-encoding it without line
 * breaks and sending it with a fixed prompt to the backend vision API. A vision failure is treated
 * as no text and gives an empty string. init must run before performOcr, which throws otherwise.
 */
package com.example.danmaku.app.data.api

import android.content.Context
import android.graphics.Bitmap
import android.util.Base64
import java.io.ByteArrayOutputStream

/**
 * 文字识别：把截图交给后端识图接口（/llm/danmaku_vision/），要求只输出图中文字
 */
class OcrApiImpl private constructor() {
    private var appContext: Context? = null

    fun init(context: Context) {
        appContext = context.applicationContext
    }

    suspend fun performOcr(bitmap: Bitmap): String {
        val context = appContext ?: throw IllegalStateException("OCR 未初始化")
        val out = ByteArrayOutputStream()
        bitmap.compress(Bitmap.CompressFormat.JPEG, 80, out)
        val base64 = Base64.encodeToString(out.toByteArray(), Base64.NO_WRAP)
        // 图中没有文字时接口回答为空（识图接口把空回答报为 visionFailed），按无文字处理，调用方据空串改用其他截图
        return try {
            BackendDanmakuVisionApi.getInstance(context).recognizeImage(OCR_PROMPT, base64, "jpeg")
        } catch (e: LlmApiException) {
            // Only an exact visionFailed message is mapped to an empty string; any other
            // LlmApiException, and any other exception, propagates.
            if (e.message == LlmUserFacingErrors.visionFailed()) "" else throw e
        }
    }

    companion object {
        private const val OCR_PROMPT = "识别图片中的全部文字，按从上到下的顺序原样输出，不要解释，没有文字时输出空。"

        @Volatile
        private var instance: OcrApiImpl? = null

        fun getInstance(): OcrApiImpl = instance ?: synchronized(this) { instance ?: OcrApiImpl().also { instance = it } }
    }
}
