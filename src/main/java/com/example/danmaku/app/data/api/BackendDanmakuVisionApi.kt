/*
 * Sends a screenshot and an instruction to the backend vision endpoint and returns the recognized
 * text. recognizeImage checks its input and builds a Bearer header through resolveAuthHeader. It
 * then posts JSON on the IO dispatcher and hands the body to parseVisionContent on success or to
 * parseBackendErrorMessage on failure. Failures meant for the user surface as LlmApiException. One
 * shared instance reuses a client with longer timeouts and reads the token again on every request,
 * so a new login takes effect without rebuilding the object.
 */
package com.example.danmaku.app.data.api

import android.content.Context
import android.os.SystemClock
import android.util.Log
import com.example.danmaku.app.data.Repository.UserInfoRepositorySingleton
import com.example.danmaku.network.OkHttpClientProvider
import com.google.gson.Gson
import com.google.gson.JsonObject
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody

/**
 * 弹幕截图识别：调用后端 /llm/danmaku_vision/ 接口
 *
 * User-Token 从 SharedPreferences / UserInfoRepositorySingleton 读取
 */
class BackendDanmakuVisionApi private constructor(
    private val client: OkHttpClient,
    private val tokenProvider: () -> String?,
) {
    private val visionUrl = "https://api.danmaku.example/api/" + "/llm/danmaku_vision/"
    private val gson = Gson()

    suspend fun recognizeImage(
        prompt: String,
        imageBase64: String,
        imageFormat: String = "jpeg",
    ): String = withContext(Dispatchers.IO) {
        // An empty prompt or image is rejected before the token is read, so these checks fail
        // without any network call.
        val promptTrimmed = prompt.trim()
        if (promptTrimmed.isEmpty()) {
            throw LlmApiException("识图指令不能为空")
        }
        val base64Trimmed = imageBase64.trim()
        if (base64Trimmed.isEmpty()) {
            throw LlmApiException("截图数据为空")
        }
        val authHeader = resolveAuthHeader()

        val json = JsonObject().apply {
            addProperty("image_base64", base64Trimmed)
            addProperty("image_format", imageFormat)
            addProperty("prompt", promptTrimmed)
        }

        Log.d(
            TAG,
            "$visionUrl promptLen=${promptTrimmed.length}${base64Trimmed.length}",
        )

        val body = json.toString()
        val request = Request.Builder()
            .url(visionUrl)
            .post(body.toRequestBody("application/json".toMediaType()))
            .addHeader("Content-Type", "application/json")
            .addHeader("Authorization", authHeader)
            .build()

        val httpStart = SystemClock.uptimeMillis()
        // execute blocks the IO thread, and use closes the response even when parsing throws.
        client.newCall(request).execute().use { response ->
            val responseBody = response.body?.string().orEmpty()
            Log.i(
                PERF_TAG,
                "step=5.vision_http | " +
                    "httpCost=${SystemClock.uptimeMillis() - httpStart}ms | " +
                    "code=${response.code}${base64Trimmed.length}",
            )
            // For a non-2xx response, a message field in the backend's JSON wins; otherwise a
            // generic text is built from the HTTP code.
            if (!response.isSuccessful) {
                Log.e(TAG, "${response.code} - ${responseBody.take(500)}")
                throw LlmApiException(parseBackendErrorMessage(responseBody, response.code))
            }
            // return@use makes the parsed content the result of use and so of withContext; a blank
            // or unparsable body falls through to the generic vision failure.
            parseVisionContent(responseBody)?.let { return@use it }
            throw LlmApiException(LlmUserFacingErrors.visionFailed())
        }
    }

    /**
     * Accepts a raw or already prefixed token: " abc " becomes "Bearer abc", while "bearer abc" is
     * sent unchanged because the prefix check ignores case.
     */
    private fun resolveAuthHeader(): String {
        val token = tokenProvider()?.trim().orEmpty()
        if (token.isEmpty()) {
            Log.e(TAG, "用户 Token 为空，无法请求后端识图")
            throw LlmApiException("请先登录后再使用弹幕功能")
        }
        return if (token.startsWith("Bearer ", ignoreCase = true)) {
            token
        } else {
            "Bearer $token"
        }
    }

    /**
     * Returns null for a blank or malformed body, and a backend code other than 200 throws with
     * the backend's message. Content comes from data.content first, then from a top-level content,
     * trimmed: {"code":200,"data":{"content":" hi "}} yields "hi".
     */
    private fun parseVisionContent(body: String): String? {
        if (body.isBlank()) return null
        return try {
            val root = gson.fromJson(body, JsonObject::class.java)
            if (root.has("code") && root.get("code").asInt != 200) {
                throw LlmApiException(
                    root.get("message")?.asString ?: LlmUserFacingErrors.visionFailed(),
                )
            }
            val data = root.getAsJsonObject("data")
            data?.get("content")?.asString?.trim()?.takeIf { it.isNotEmpty() }
                ?: root.get("content")?.asString?.trim()?.takeIf { it.isNotEmpty() }
        } catch (e: LlmApiException) {
            // Rethrown so the backend's own message is not turned into null by the generic catch
            // below.
            throw e
        } catch (_: Exception) {
            null
        }
    }

    /**
     * A JSON error body with a non-blank message is shown as it is; anything else, including
     * non-JSON bodies, goes to LlmUserFacingErrors.fromHttp.
     */
    private fun parseBackendErrorMessage(errorBody: String?, httpCode: Int): String {
        if (!errorBody.isNullOrBlank()) {
            try {
                val root = gson.fromJson(errorBody, JsonObject::class.java)
                root.get("message")?.asString?.takeIf { it.isNotBlank() }?.let { return it }
            } catch (_: Exception) { }
        }
        return LlmUserFacingErrors.fromHttp(httpCode, errorBody)
    }

    companion object {
        private const val PERF_TAG = "DanmakuPerf"
        private const val TAG = "BackendDanmakuVisionApi"
        private const val USER_PREFS = "user_prefs"

        @Volatile
        private var instance: BackendDanmakuVisionApi? = null

        /**
         * Double-checked locking on the volatile field creates a single instance, and only the
         * application context is captured by the token lambda.
         */
        fun getInstance(context: Context): BackendDanmakuVisionApi {
            val app = context.applicationContext
            return instance ?: synchronized(this) {
                instance ?: BackendDanmakuVisionApi(
                    client = createClient(),
                    tokenProvider = { readAuthToken(app) },
                ).also { instance = it }
            }
        }

        /**
         * The SharedPreferences token wins and the repository's cached token is the fallback;
         * blank values count as missing.
         */
        private fun readAuthToken(context: Context): String? {
            val prefsToken = context.getSharedPreferences(USER_PREFS, Context.MODE_PRIVATE)
                .getString("TOKEN", null)
                ?.trim()
                ?.takeIf { it.isNotEmpty() }
            if (prefsToken != null) return prefsToken
            return UserInfoRepositorySingleton.getInstance(context).cachedToken
                .trim()
                .takeIf { it.isNotEmpty() }
        }

        /**
         * Built with newBuilder from the shared client, so it keeps that client's connection pool
         * and interceptors while allowing 90 s between reads and 120 s for the whole call.
         */
        private fun createClient(): OkHttpClient {
            return OkHttpClientProvider.client.newBuilder()
                .readTimeout(90, TimeUnit.SECONDS)
                .callTimeout(120, TimeUnit.SECONDS)
                .build()
        }
    }
}
