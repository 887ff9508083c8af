/*
 * Sends text to a backend moderation endpoint and turns the response's data object into a
 * ModerationResult. The call is blocking, and any failure is logged and treated as a pass.
 */
package com.example.danmaku.app.utils

import android.util.Log
import com.example.danmaku.network.OkHttpClientProvider
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONObject

/**
 * 文本内容审核：POST https://backend.example/api/moderation/text/ {"text"}
 * -> {"code":200,"data":{"pass","riskLevel","labels"}}。同步调用，需在后台线程执行；
 * 审核服务不可用时放行并记录日志。
 */
class AliyunTextModerationService {

    /**
     * riskLevel is null when the field is missing or empty; labels is then an empty string.
     */
    data class ModerationResult(val pass: Boolean, val riskLevel: String?, val labels: String)

    fun moderate(text: String): ModerationResult {
        return try {
            val body = JSONObject().put("text", text).toString().toRequestBody("application/json".toMediaType())
            val request = Request.Builder().url(MODERATION_URL).post(body).build()
            // execute blocks the calling thread; use closes the response afterwards.
            OkHttpClientProvider.client.newCall(request).execute().use { response ->
                val data = JSONObject(response.body?.string().orEmpty()).getJSONObject("data")
                ModerationResult(
                    pass = data.getBoolean("pass"),
                    riskLevel = data.optString("riskLevel").takeIf { it.isNotEmpty() },
                    labels = data.optString("labels")
                )
            }
        } catch (e: Exception) {
            // Reached for network errors, a non-JSON body or a body without data; the HTTP status
            // code is not checked.
            Log.e(TAG, "文本审核请求失败，默认放行", e)
            ModerationResult(pass = true, riskLevel = null, labels = "")
        }
    }

    companion object {
        private const val TAG = "AliyunTextModeration"
        private const val MODERATION_URL = "https://backend.example/api/moderation/text/"
    }
}
