/*
 * Calls two backend LLM endpoints through one OkHttpClient: one turns a chat message array into
 * generated role text, either at once or streamed as server-sent events, and one checks role names
 * for sensitive content. Both paths first build a Bearer header from a token provider that reads
 * shared preferences and then the user repository cache. They post JSON and, on a non-2xx status,
 * turn the body's "message" into an LlmApiException. Successful bodies go through layered parsers
 * that try data.content and then choices[0] delta or message content. Failures come back as
 * Result.failure instead of being thrown.
 */
package com.example.danmaku.app.data.api

import android.content.Context
import android.util.Log
import com.example.danmaku.app.data.Repository.UserInfoRepositorySingleton
import com.example.danmaku.network.OkHttpClientProvider
import com.google.gson.Gson
import com.google.gson.JsonArray
import com.google.gson.JsonObject
import java.util.concurrent.TimeUnit
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONArray
import org.json.JSONObject

/**
 * 角色生成后端 API（/api/llm/doubao/role_generate/）
 *
 * - 请求体仅含 messages / stream / temperature / max_tokens。
 * - 响应兼容：[parseMessageContent] 优先 `data.content`，
 *   再回退 `choices[].delta` / `choices[].message`；非流式成功为 `{"code":200,"data":{"content":"…"}}`。
 *   SSE 逐行增量可能为 `data.choices[].delta.content`，见 [parseStreamDelta]。
 */
class BackendDoubaoRoleApi private constructor(
    private val client: OkHttpClient,
    private val tokenProvider: () -> String?
) {

    private val gson = Gson()

    private val apiBase = "https://backend.example/api/".trimEnd('/')
    private val roleGenerateUrl = "$apiBase/llm/doubao/role_generate/"
    private val sensitiveDetectUrl = "$apiBase/llm/doubao/sensitive_detect/"

    companion object {
        private const val TAG = "BackendDoubaoRoleApi"
        private const val USER_PREFS = "user_prefs"

        /**
         * Volatile makes the instance written inside the lock visible to threads that read it
         * without the lock in getInstance.
         */
        @Volatile
        private var instance: BackendDoubaoRoleApi? = null

        /**
         * Double-checked locking: the unlocked read covers the common case, and the recheck inside
         * synchronized ensures concurrent first calls build only one instance. Only the
         * application context is captured, and the token lambda runs on each request, so a login
         * after creation is still picked up.
         */
        fun getInstance(context: Context): BackendDoubaoRoleApi {
            val app = context.applicationContext
            return instance ?: synchronized(this) {
                instance ?: BackendDoubaoRoleApi(createClient()) {
                    readAuthToken(app)
                }.also { instance = it }
            }
        }

        /**
         * A trimmed non-empty "TOKEN" in preferences wins; otherwise the repository's cached token
         * is used, and null is returned when both are blank.
         */
        private fun readAuthToken(context: Context): String? {
            val prefs = context.getSharedPreferences(USER_PREFS, Context.MODE_PRIVATE)
            val fromPrefs = prefs.getString("TOKEN", null)?.trim()?.takeIf { it.isNotEmpty() }
            if (fromPrefs != null) return fromPrefs
            val fromRepo = UserInfoRepositorySingleton.getInstance(context).cachedToken.trim()
            return fromRepo.takeIf { it.isNotEmpty() }
        }

        /**
         * newBuilder reuses the shared client's pool and settings. The 120 s read timeout bounds
         * each gap between streamed chunks, while the 180 s call timeout bounds the whole
         * exchange, including reading the stream.
         */
        private fun createClient(): OkHttpClient {
            return OkHttpClientProvider.client.newBuilder()
                .readTimeout(120, TimeUnit.SECONDS)
                .callTimeout(180, TimeUnit.SECONDS)
                .build()
        }
    }

    /**
     * 调用角色生成接口。
     *
     * @param messages  消息数组
     * @param stream    是否使用流式输出
     * @param onDelta   流式增量回调（非流式时仅在完成后回调一次完整内容）
     * @return 成功时返回完整生成文本
     */
    fun generateCharacters(
        messages: JSONArray,
        stream: Boolean,
        temperature: Double = 0.3,
        maxTokens: Int = 2000,
        onDelta: ((String) -> Unit)? = null
    ): Result<String> {
        return try {
            // With no token this throws LlmApiException carrying a login prompt, which the first
            // catch returns unchanged as a failure.
            val authHeader = resolveAuthHeader()
            val bodyJson = JSONObject().apply {
                put("messages", messages)
                put("stream", stream)
                put("temperature", temperature)
                put("max_tokens", maxTokens)
            }

            Log.d(TAG, "角色生成请求 stream=$stream url=$roleGenerateUrl")

            val request = Request.Builder()
                .url(roleGenerateUrl)
                .post(bodyJson.toString().toRequestBody("application/json; charset=utf-8".toMediaType()))
                .addHeader("Content-Type", "application/json")
                .addHeader("Authorization", authHeader)
                .build()

            // use closes the response, including an open stream, on every exit; the returns inside
            // the inline lambda leave generateCharacters directly.
            client.newCall(request).execute().use { response ->
                if (!response.isSuccessful) {
                    val errorBody = response.body?.string().orEmpty()
                    Log.e(TAG, "角色生成失败: ${response.code} - ${errorBody.take(500)}")
                    return Result.failure(
                        LlmApiException(
                            parseBackendErrorMessage(errorBody, response.code)
                        )
                    )
                }

                // Streaming consumes the body line by line as SSE; the non-streaming branch reads
                // it whole.
                val fullText = if (stream) {
                    val body = response.body ?: return Result.failure(
                    LlmApiException(LlmUserFacingErrors.characterGenerationFailed())
                )
                val source = body.source()
                val buffer = StringBuilder()
                while (true) {
                    // readUtf8Line returns null at end of stream, so the loop stops either there
                    // or at a [DONE] marker.
                    val line = source.readUtf8Line() ?: break
                    val trimmed = line.trim()
                    // Blank lines separate SSE events and lines starting with ":" are SSE
                    // comments, so neither carries text.
                    if (trimmed.isEmpty() || trimmed.startsWith(":")) continue
                    // Lines without a "data:" prefix are parsed as they are, so bare JSON lines
                    // also work; "data: {...}" becomes "{...}".
                    val data = if (trimmed.startsWith("data:")) trimmed.removePrefix("data:").trim() else trimmed
                    if (data == "[DONE]") break
                    // Lines that are not JSON, or have no content, yield null and are skipped
                    // silently.
                    val delta = parseStreamDelta(data)
                    if (!delta.isNullOrEmpty()) {
                        buffer.append(delta)
                        onDelta?.invoke(delta)
                    }
                }
                buffer.toString()
            } else {
                val responseBody = response.body?.string().orEmpty()
                // This may throw LlmApiException when the JSON carries a non-200 "code" even
                // though HTTP succeeded; the first catch returns it as is.
                val content = parseMessageContent(responseBody)
                if (content != null) {
                    Log.d(
                        TAG,
                        "角色生成完成 contentLen=${content.length} preview=${content.take(120)}"
                    )
                    // In this mode onDelta fires once, with the whole text.
                    onDelta?.invoke(content)
                }
                content
            }

            // Blank text is a failure even if onDelta already delivered whitespace pieces from a
            // stream.
            if (fullText != null && fullText.isNotBlank()) {
                Result.success(fullText)
            } else {
                Result.failure(
                    LlmApiException(
                        LlmUserFacingErrors.characterGenerationFailed()
                    )
                )
            }
            }
        } catch (e: LlmApiException) {
            Result.failure(e)
        } catch (e: Exception) {
            // Other errors, such as IO failures or timeouts, get the generic user message, with
            // the original exception kept as the cause.
            Log.e(TAG, "角色生成异常", e)
            Result.failure(
                LlmApiException(
                    LlmUserFacingErrors.characterGenerationFailed(),
                    e
                )
            )
        }
    }

    /**
     * 角色名称敏感检测（/api/llm/doubao/sensitive_detect/）
     * 入参为角色名称字符串数组
     */
    fun detectSensitiveNames(names: List<String>): Result<SensitiveDetectResult> {
        // Names are trimmed and blanks dropped; an empty result returns "no sensitive names"
        // without a token check or any network call.
        val nameList = names.map { it.trim() }.filter { it.isNotEmpty() }
        if (nameList.isEmpty()) {
            return Result.success(SensitiveDetectResult(hasSensitive = false, sensitiveNames = emptyList()))
        }
        return try {
            val authHeader = resolveAuthHeader()
            // 请求体使用 names 字段
            val body = JsonObject().apply {
                add("names", JsonArray().apply { nameList.forEach { add(it) } })
            }
            Log.d(TAG, "敏感检测请求 names=${nameList.size}")
            val request = Request.Builder()
                .url(sensitiveDetectUrl)
                .post(
                    body.toString().toRequestBody("application/json".toMediaType())
                )
                .addHeader("Content-Type", "application/json")
                .addHeader("Authorization", authHeader)
                .build()
            // The body is read before the status check so the same string serves both the error
            // message and the parsing.
            client.newCall(request).execute().use { response ->
                val responseBody = response.body?.string().orEmpty()
                if (!response.isSuccessful) {
                    Log.e(TAG, "敏感检测失败: ${response.code} - ${responseBody.take(500)}")
                    return Result.failure(
                        LlmApiException(parseBackendErrorMessage(responseBody, response.code))
                    )
                }
                val content = parseMessageContent(responseBody)
                // The first try parses the content string as JSON, e.g. data.content =
                // "{\"hasSensitive\":true,\"sensitiveNames\":[\"x\"]}". If there is no content,
                // the empty string gives null and the raw body is tried as a flat object. Only if
                // both fail is a failure returned.
                val result = parseSensitiveDetectContent(content.orEmpty())
                    ?: parseSensitiveDetectFromWrapper(responseBody)
                    ?: return Result.failure(LlmApiException(LlmUserFacingErrors.characterGenerationFailed()))
                Result.success(result)
            }
        } catch (e: LlmApiException) {
            Result.failure(e)
        } catch (e: Exception) {
            Log.e(TAG, "敏感检测异常", e)
            Result.failure(LlmApiException(LlmUserFacingErrors.characterGenerationFailed(), e))
        }
    }

    /**
     * Accepts hasSensitive either at the top level or under "data". Non-JSON input, a non-array
     * sensitiveNames or a non-boolean flag throws inside the try and yields null.
     */
    private fun parseSensitiveDetectFromWrapper(responseBody: String): SensitiveDetectResult? {
        return try {
            val root = gson.fromJson(responseBody, JsonObject::class.java)
            if (root.has("hasSensitive")) {
                return SensitiveDetectResult(
                    hasSensitive = root.get("hasSensitive").asBoolean,
                    sensitiveNames = root.getAsJsonArray("sensitiveNames")?.map { it.asString }
                        ?.filter { it.isNotBlank() } ?: emptyList()
                )
            }
            val data = root.getAsJsonObject("data") ?: return null
            if (!data.has("hasSensitive")) return null
            SensitiveDetectResult(
                hasSensitive = data.get("hasSensitive").asBoolean,
                sensitiveNames = data.getAsJsonArray("sensitiveNames")?.map { it.asString }
                    ?.filter { it.isNotBlank() } ?: emptyList()
            )
        } catch (_: Exception) {
            null
        }
    }

    /**
     * 从 SSE 单行 payload 中提取 delta 文本。
     */
    private fun parseStreamDelta(payload: String): String? {
        return try {
            val root = JSONObject(payload)
            // Each SSE payload is parsed on its own; a non-JSON line throws here and becomes null.
            extractChoicesContentFromJson(root)
        } catch (_: Exception) {
            null
        }
    }

    /**
     * 在顶层或 data 中尝试取 `choices[0].delta.content` / `choices[0].message.content`。
     * 兼容：顶层 choices、data.choices、或响应体无 data 包装。
     */
    private fun extractChoicesContentFromJson(obj: JSONObject): String? {
        // The search order is top-level choices, then data.choices, then a plain data.content
        // string; the first non-empty hit wins.
        extractChoicesContentFromRoot(obj)?.let { return it }
        obj.optJSONObject("data")?.let { inner ->
            extractChoicesContentFromRoot(inner)?.let { return it }
            // 部分实现：data.content 直接为完整正文
            inner.optString("content", "").trim().takeIf { it.isNotEmpty() }?.let { return it }
        }
        return null
    }

    private fun extractChoicesContentFromRoot(root: JSONObject): String? {
        val choices = root.optJSONArray("choices") ?: return null
        // Only the first choice is read, with delta before message, so a streaming chunk and a
        // full reply share one path.
        val choice0 = choices.optJSONObject(0) ?: return null
        choice0.optJSONObject("delta")?.let { delta ->
            extractTextContent(delta.opt("content"))?.let { return it }
        }
        choice0.optJSONObject("message")?.let { msg ->
            extractTextContent(msg.opt("content"))?.let { return it }
        }
        return null
    }

    /**
     * Content may be a plain string or an array of parts; anything else, including null, gives
     * null, and an empty string counts as absent.
     */
    private fun extractTextContent(content: Any?): String? {
        when (content) {
            is String -> return content.takeIf { it.isNotEmpty() }
            is JSONArray -> {
                val text = buildString {
                    for (i in 0 until content.length()) {
                        val part = content.optJSONObject(i) ?: continue
                        // Both branches append the part's text, so the type does not change the
                        // output; e.g.
                        // [{"type":"text","text":"A"},{"type":"image_url"},{"text":"B"}] gives
                        // "AB".
                        when (part.optString("type")) {
                            "text" -> append(part.optString("text"))
                            else -> part.optString("text").takeIf { it.isNotEmpty() }?.let { append(it) }
                        }
                    }
                }
                return text.takeIf { it.isNotEmpty() }
            }
            else -> return null
        }
    }

    private fun parseMessageContent(responseBody: String): String? {
        if (responseBody.isBlank()) return null
        return try {
            val body = responseBody.trim()
            val root = JSONObject(body)
            // A missing "code" counts as success, and a code that is not an int is read as 200 by
            // optInt. For {"code":500,"message":"x"} this throws with message "x".
            if (root.has("code")) {
                val code = root.optInt("code", 200)
                if (code != 200) {
                    // The fallback is used only when "message" is absent.
                    val message = root.optString("message", LlmUserFacingErrors.characterGenerationFailed())
                    throw LlmApiException(message)
                }
            }
            // {"code":200,"data":{"content":"..."}}
            root.optJSONObject("data")?.let { data ->
                data.optString("content", "").trim().takeIf { it.isNotEmpty() }?.let { return it }
                // 兼容：data 内仍为 choices 结构
                extractChoicesContentFromJson(data)?.let { return it }
            }
            // 兼容：无 data 包装，choices 在顶层
            extractChoicesContentFromJson(root)
        } catch (e: LlmApiException) {
            // Business errors pass through to the caller's catch; any other parse error becomes
            // null.
            throw e
        } catch (_: Exception) {
            null
        }
    }

    /** 敏感检测助手约定：content 内为 JSON 字符串 {hasSensitive,sensitiveNames} */
    private fun parseSensitiveDetectContent(content: String): SensitiveDetectResult? {
        if (content.isBlank()) return null
        return try {
            val obj = JSONObject(content)
            // A missing flag defaults to false, so any JSON object in the content gives a result
            // and the wrapper parser is then not tried.
            val hasSensitive = obj.optBoolean("hasSensitive", false)
            val names = obj.optJSONArray("sensitiveNames")?.let { arr ->
                buildList {
                    for (i in 0 until arr.length()) {
                        arr.optString(i).trim().takeIf { it.isNotEmpty() }?.let(::add)
                    }
                }
            } ?: emptyList()
            SensitiveDetectResult(hasSensitive = hasSensitive, sensitiveNames = names)
        } catch (_: Exception) {
            null
        }
    }

    /**
     * The provider's result is trimmed on every call, and an empty token throws rather than
     * sending an unauthenticated request.
     */
    private fun resolveAuthHeader(): String {
        val tokenRaw = tokenProvider()?.trim().orEmpty()
        if (tokenRaw.isEmpty()) {
            Log.e(TAG, "用户 Token 为空，无法请求后端角色生成")
            throw LlmApiException("请先登录后再使用角色生成功能")
        }
        // The case-insensitive check avoids a doubled prefix: "abc" becomes "Bearer abc", while
        // "bearer abc" is kept as it is.
        return if (tokenRaw.startsWith("Bearer ", ignoreCase = true)) tokenRaw else "Bearer $tokenRaw"
    }

    /**
     * The body's "message" field wins when it is a non-blank string. Non-JSON bodies or a
     * non-string message throw inside the try and fall through to the mapping by HTTP status.
     */
    private fun parseBackendErrorMessage(errorBody: String, httpCode: Int): String {
        if (errorBody.isNotBlank()) {
            try {
                val json = gson.fromJson(errorBody, JsonObject::class.java)
                json.get("message")?.asString?.takeIf { it.isNotBlank() }?.let { return it }
            } catch (_: Exception) {
                // ignore parse failure
            }
        }
        return LlmUserFacingErrors.fromHttp(httpCode, errorBody)
    }
}
