/*
 * Sends danmaku prompts and text-to-speech requests to a backend over OkHttp, returning reply text
 * or audio bytes through the SiliconFlowApi contract. Each request first builds a Bearer header
 * from the token provider, then runs a blocking call on Dispatchers.IO. Failures that are not
 * already LlmApiException become one carrying a user-facing message. The streaming entry point
 * sends one non-streaming request and passes the whole reply to onDelta once. Two volatile fields
 * record the chat call, so another thread can cancel it and the error handler can tell a
 * cancellation from a real failure.
 */
package com.example.danmaku.app.data.api

import android.content.Context
import android.os.SystemClock
import android.util.Log
import com.example.danmaku.app.data.Repository.UserInfoRepositorySingleton
import com.example.danmaku.network.OkHttpClientProvider
import com.google.gson.Gson
import com.google.gson.JsonArray
import com.google.gson.JsonObject
import java.io.IOException
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.Call
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody

/**
 * 弹幕 / TTS 走后端接口。
 * - 弹幕：Authorization + chat/completions 风格 JSON body，非流式，一次请求拿完整文本
 * - TTS：Authorization + JSON body，响应为音频字节
 * - Token：优先 user_prefs 的 TOKEN，否则 UserInfoRepository 缓存
 */
class BackendDanmakuLlmApiImpl private constructor(
    private val client: OkHttpClient,
    private val tokenProvider: () -> String?,
) : SiliconFlowApi {

    /**
     * Trimming any trailing slash lets the URLs below join the base with exactly one slash.
     */
    private val apiBase = "https://backend.example/api/".trimEnd('/')
    private val chatUrl = "$apiBase/llm/guiji/scene/"
    private val ttsUrl = "$apiBase/llm/guiji/tts/"

    private val gson = Gson()

    /**
     * Set only while a chat request is running, so cancelActiveStream has a call to reach;
     * text-to-speech calls are never stored here.
     */
    @Volatile
    private var activeStreamCall: Call? = null

    /**
     * Unlike activeStreamCall, this keeps the last chat call after it finishes, so the IOException
     * handler can still check isCanceled once the finally block has cleared activeStreamCall.
     */
    @Volatile
    private var lastStreamCall: Call? = null

    /**
     * Cancelling makes the blocked execute() throw an IOException, which chatCompletionStream
     * treats as a silent stop.
     */
    override fun cancelActiveStream() {
        activeStreamCall?.cancel()
        activeStreamCall = null
    }

    override suspend fun chatCompletionStream(
        text: String,
        onDelta: (String) -> Unit,
    ): Unit = withContext(Dispatchers.IO) {
        // onDelta runs once with the full text; it is never called on cancel or failure.
        try {
            val auth = resolveAuthHeader()
            Log.d(TAG, "弹幕请求(非流式) url=$chatUrl promptLen=${text.length}")
            val full = requestChatCompletionNonStream(
                userContent = text,
                authHeader = auth,
            )
            onDelta(full)
            Log.i(TAG, "弹幕请求完成，长度=${full.length}")
        } catch (e: LlmApiException) {
            // Rethrown as-is so messages already chosen (missing token, HTTP failure, empty reply)
            // are not wrapped a second time.
            throw e
        } catch (e: IOException) {
            // A cancelled call returns normally with no text and no error.
            if (lastStreamCall?.isCanceled() == true) {
                Log.d(TAG, "弹幕请求已取消")
                return@withContext
            }
            Log.e(TAG, "弹幕请求异常", e)
            throw LlmApiException(LlmUserFacingErrors.fromThrowable(e), e)
        } catch (e: Exception) {
            Log.e(TAG, "弹幕请求异常", e)
            throw LlmApiException(LlmUserFacingErrors.fromThrowable(e), e)
        }
    }

    /**
     * Unlike chatCompletionStream, a cancelled call here is reported as an error, because its
     * IOException reaches the generic catch.
     */
    override suspend fun chatCompletion(text: String): String = withContext(Dispatchers.IO) {
        try {
            val auth = resolveAuthHeader()
            Log.d(TAG, "非流式弹幕请求 promptLen=${text.length}")
            requestChatCompletionNonStream(userContent = text, authHeader = auth)
        } catch (e: LlmApiException) {
            throw e
        } catch (e: Exception) {
            Log.e(TAG, "弹幕非流式请求异常", e)
            throw LlmApiException(LlmUserFacingErrors.fromThrowable(e), e)
        }
    }

    private fun requestChatCompletionNonStream(
        userContent: String,
        authHeader: String,
    ): String {
        // The request holds a single user message, with no system message or history.
        val messagesArr = JsonArray().apply {
            add(JsonObject().apply {
                addProperty("role", "user")
                addProperty("content", userContent)
            })
        }
        val payload = JsonObject().apply {
            add("messages", messagesArr)
            addProperty("stream", false)
            addProperty("temperature", 0.7)
            addProperty("max_tokens", 2000)
        }
        val body = payload.toString().toRequestBody("application/json".toMediaType())
        val request = Request.Builder()
            .url(chatUrl)
            .post(body)
            .addHeader("Content-Type", "application/json")
            .addHeader("Authorization", authHeader)
            .build()

        val call = client.newCall(request)
        // The call is registered before execute() so a cancel from another thread can reach it
        // while it blocks.
        activeStreamCall = call
        lastStreamCall = call
        val httpStart = SystemClock.uptimeMillis()
        try {
            call.execute().use { response ->
                val bodyText = response.body?.string().orEmpty()
                val httpCost = SystemClock.uptimeMillis() - httpStart
                Log.i(
                    PERF_TAG,
                    "step=7.llm_http | httpCost=${httpCost}ms | code=${response.code} | url=$chatUrl",
                )
                if (!response.isSuccessful) {
                    Log.e(TAG, "弹幕请求失败: ${response.code} - $bodyText")
                    throw LlmApiException(parseBackendErrorMessage(bodyText, response.code))
                }
                // Null from the parser means there was no usable text, which is reported as an
                // empty response.
                return parseJsonChatContent(bodyText)
                    ?: throw LlmApiException(LlmUserFacingErrors.emptyResponse())
            }
        } finally {
            // The identity check avoids clearing a newer call that another request registered
            // meanwhile.
            if (activeStreamCall === call) activeStreamCall = null
        }
    }

    /**
     * 兼容多种 JSON 形态：
     * - `data.content`
     * - OpenAI 兼容 `data.choices[0].message.content`
     * - 根级 `content`
     */
    private fun parseJsonChatContent(body: String): String? {
        if (body.isBlank()) return null
        return try {
            val root = gson.fromJson(body, JsonObject::class.java)
            // A body "code" other than 200 fails even on HTTP success, using the body's "message"
            // if present. A non-numeric code throws inside asInt and ends as null through the
            // generic catch.
            if (root.has("code") && root.get("code").asInt != 200) {
                throw LlmApiException(
                    root.get("message")?.asString
                        ?: LlmUserFacingErrors.danmakuFailed()
                )
            }
            // Fallback order is data.content, then data.choices, then the root-level content;
            // blank values are skipped. For example, {"data":{"content":" "},"content":"hi"}
            // returns "hi".
            root.getAsJsonObject("data")?.get("content")?.asString
                ?.takeIf { it.isNotBlank() }?.let { return it }
            val dataObj = root.getAsJsonObject("data")
            parseOpenAiStyleContent(dataObj)?.let { return it }
            root.get("content")?.asString
                ?.takeIf { it.isNotBlank() }
        } catch (e: LlmApiException) {
            throw e
        } catch (_: Exception) {
            null
        }
    }

    private fun parseOpenAiStyleContent(data: JsonObject?): String? {
        if (data == null) return null
        return try {
            // Only the first choice is read; an empty array throws on get(0) and ends as null.
            val message = data.getAsJsonArray("choices")
                ?.get(0)
                ?.asJsonObject
                ?.getAsJsonObject("message")
            // A JSON null content counts as missing, and the text is trimmed, unlike the
            // data.content path.
            message?.get("content")?.takeIf { !it.isJsonNull }?.asString
                ?.trim()
                ?.takeIf { it.isNotEmpty() }
        } catch (_: Exception) {
            null
        }
    }

    /**
     * 后端 TTS：POST JSON { "text", "voice", "speed" }，返回音频二进制。
     *
     * @param text 要合成的文本
     * @param voice 发音人 ID
     * @return 音频字节
     */
    override suspend fun textToSpeech(text: String, voice: String): ByteArray = withContext(Dispatchers.IO) {
        try {
            // Only the first 80 characters of the text are logged.
            Log.d(TAG, "TTS 请求: ${text.take(80)}, voice=$voice")

            val payload = JsonObject().apply {
                addProperty("text", text)
                addProperty("voice", voice)
                addProperty("speed", 1.0)
            }

            val body = payload.toString().toRequestBody("application/json".toMediaType())
            val request = Request.Builder()
                .url(ttsUrl)
                .post(body)
                .addHeader("Content-Type", "application/json")
                .addHeader("Authorization", resolveAuthHeader())
                .build()

            client.newCall(request).execute().use { response ->
                val contentType = response.header("Content-Type").orEmpty()
                val rawBytes = response.body?.bytes()
                // A JSON content type is treated as an error even with a 2xx status; its bytes are
                // decoded as UTF-8 to extract a message.
                if (!response.isSuccessful || rawBytes == null || contentType.contains("json", ignoreCase = true)) {
                    val errorMsg = rawBytes?.toString(Charsets.UTF_8).orEmpty()
                    Log.e(TAG, "TTS 失败: ${response.code} - $errorMsg")
                    throw LlmApiException(parseBackendErrorMessage(errorMsg, response.code))
                }
                Log.i(TAG, "TTS 成功，音频大小: ${rawBytes.size} bytes")
                rawBytes
            }
        } catch (e: LlmApiException) {
            throw e
        } catch (e: Exception) {
            Log.e(TAG, "TTS 异常", e)
            throw LlmApiException(LlmUserFacingErrors.fromThrowable(e), e)
        }
    }

    private fun resolveAuthHeader(): String {
        // The token is read on every request, so a login after this object is created takes effect
        // immediately.
        val rawToken = tokenProvider()?.trim().orEmpty()
        if (rawToken.isEmpty()) {
            Log.e(TAG, "用户 Token 为空，无法请求后端 LLM")
            throw LlmApiException("请先登录后再使用弹幕功能")
        }
        // "abc" becomes "Bearer abc", while "bearer abc" is sent unchanged because the prefix
        // check ignores case.
        return if (rawToken.startsWith("Bearer ", ignoreCase = true)) rawToken else "Bearer $rawToken"
    }

    /**
     * A non-blank "message" field in the body wins; otherwise the text comes from the HTTP code
     * and raw body.
     */
    private fun parseBackendErrorMessage(errorBody: String, httpCode: Int): String {
        if (errorBody.isNotBlank()) {
            try {
                val root = gson.fromJson(errorBody, JsonObject::class.java)
                val message = root.get("message")?.takeIf { !it.isJsonNull }?.asString
                if (!message.isNullOrBlank()) return message
            } catch (_: Exception) {
                // keep fallback below
            }
        }
        return LlmUserFacingErrors.fromHttp(httpCode, errorBody)
    }

    companion object {
        private const val TAG = "BackendDanmakuLlmApi"
        private const val PERF_TAG = "DanmakuPerf"
        private const val USER_PREFS = "user_prefs"

        @Volatile
        private var instance: BackendDanmakuLlmApiImpl? = null

        /**
         * Double-checked locking builds one shared instance. The context passed on later calls is
         * ignored, and only the application context is kept.
         */
        fun getInstance(context: Context): BackendDanmakuLlmApiImpl {
            val appCtx = context.applicationContext
            return instance ?: synchronized(this) {
                instance ?: BackendDanmakuLlmApiImpl(
                    client = createClient(),
                    tokenProvider = { readAuthToken(appCtx) },
                ).also { instance = it }
            }
        }

        private fun readAuthToken(context: Context): String? {
            val prefs = context.getSharedPreferences(USER_PREFS, Context.MODE_PRIVATE)
            // A non-blank TOKEN in user_prefs takes priority; otherwise the repository's cached
            // token is used, with blank treated as absent.
            prefs.getString("TOKEN", null)?.trim()?.takeIf { it.isNotEmpty() }?.let { return it }
            return UserInfoRepositorySingleton.getInstance(context).cachedToken
                .trim()
                .takeIf { it.isNotEmpty() }
        }

        /**
         * Built from the shared client with longer limits: 120 s between reads and 180 s for the
         * whole call, which suits long generations and audio downloads.
         */
        private fun createClient(): OkHttpClient {
            return OkHttpClientProvider.client.newBuilder()
                .readTimeout(120, TimeUnit.SECONDS)
                .callTimeout(180, TimeUnit.SECONDS)
                .build()
        }
    }
}
