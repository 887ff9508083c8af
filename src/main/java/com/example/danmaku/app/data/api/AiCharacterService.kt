/*
 * Generates character lists from a chat-completions model and screens names, choosing per call
 * between a backend role API and a direct HTTP request. Both generation methods build the same
 * system and user messages. When LlmRuntimeConfig.useBackendDoubaoRole is set, they delegate to
 * BackendDoubaoRoleApi; otherwise they POST a body from buildDirectApiBody to chatCompletionsUrl
 * using the shared client. The blocking variant returns one string normalized to a JSON array,
 * while the streaming variant hands each text fragment to onDelta as it arrives. Failures come
 * back as Result.failure wrapping LlmApiException instead of being thrown, and execute() blocks
 * the calling thread.
 */
package com.example.danmaku.app.data.api

import android.content.Context
import android.util.Log
import com.example.danmaku.BuildConfig
import com.example.danmaku.network.OkHttpClientProvider
import java.util.concurrent.TimeUnit
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONArray
import org.json.JSONObject

/**
 * 角色生成服务。
 *
 * - 启用后端角色链路时：走 BackendDoubaoRoleApi。
 * - 其他情况：直连 Ark / OpenRouter。
 */
class AiCharacterService(
    private val context: Context,
    private val apiKey: String = "YOUR_ARK_API_KEY",
    private val baseUrl: String = "https://ark.cn-beijing.volces.com/api/v3",
    private val model: String = "YOUR_ARK_BOT_ID",
    private val useBotApi: Boolean = BuildConfig.AI_CHARACTER_USE_BOT_API,
) {

    /**
     * This getter reads the config on every access, so changing the flag reroutes the next call
     * without building a new service.
     */
    private val useBackendRoleApi: Boolean
        get() = LlmRuntimeConfig.useBackendDoubaoRole

    /**
     * With useBotApi set, the request goes to "$baseUrl/bots/chat/completions"; otherwise it goes
     * to "$baseUrl/chat/completions".
     */
    private val chatCompletionsUrl: String
        get() = if (useBotApi) "$baseUrl/bots/chat/completions" else "$baseUrl/chat/completions"

    /**
     * The condition is evaluated once at construction. Both branches derive from the shared
     * client, keep its other settings and set a 120 s read timeout and a 180 s whole-call timeout.
     */
    private val client: OkHttpClient = if (DanmakuPromptConfig.isGlobal) {
        OkHttpClientProvider.client.newBuilder()
            .readTimeout(120, TimeUnit.SECONDS)
            .callTimeout(180, TimeUnit.SECONDS)
            .build()
    } else {
        OkHttpClientProvider.client.newBuilder()
            .readTimeout(120, TimeUnit.SECONDS)
            .callTimeout(180, TimeUnit.SECONDS)
            .build()
    }

    /**
     * OpenRouter 独立配置：在 JSON body 中添加 web_search 工具。
     * 仅 global 模式生效，让 OpenRouter 在生成角色时自动联网搜索补充信息。
     */
    private fun JSONObject.appendOpenRouterWebSearchTool() {
        // Outside global mode the body is left without a tools entry.
        if (!DanmakuPromptConfig.isGlobal) return
        val tools = JSONArray().apply {
            put(
                JSONObject().apply {
                    put("type", "openrouter:web_search")
                    put("parameters", JSONObject().apply {
                        put("engine", "exa")
                        // The search is capped at 5 results per search and 10 in total, restricted
                        // to the single listed domain.
                        put("max_results", 5)
                        put("max_total_results", 10)
                        put("allowed_domains", JSONArray().apply {
                            put("en.wikipedia.org")
                        })
                    })
                },
            )
        }
        put("tools", tools)
    }

    /** 构建角色生成的 system / user 消息 */
    private fun buildCharacterGenerationMessages(sysLanguage: String, userText: String): JSONArray {
        // Both prompts depend on sysLanguage, and the backend and direct paths send this same
        // two-message array.
        val systemPrompt = DanmakuPromptConfig.characterGenerationSystemPrompt(sysLanguage)
        val userPrompt = DanmakuPromptConfig.characterGenerationUserPrompt(sysLanguage, userText)
        return JSONArray().apply {
            put(JSONObject(mapOf("role" to "system", "content" to systemPrompt)))
            put(JSONObject(mapOf("role" to "user", "content" to userPrompt)))
        }
    }

    /** 构建直连 Ark / OpenRouter 的请求体 */
    private fun buildDirectApiBody(sysLanguage: String, userText: String, stream: Boolean): JSONObject {
        val messages = buildCharacterGenerationMessages(sysLanguage, userText)
        val rootObj = JSONObject().apply {
            put("model", model)
            put("messages", messages)
            // Every direct request uses a fixed temperature of 0.3.
            put("temperature", 0.3)
            put("stream", stream)
        }
        // response_format and flush are added only for the bot endpoint, and flush mirrors the
        // stream flag.
        if (useBotApi) {
            rootObj.put("response_format", JSONObject(mapOf("type" to "json_object")))
            rootObj.put("flush", stream)
        }
        rootObj.appendOpenRouterWebSearchTool()
        return rootObj
    }

    /**
     * The backend result also passes through ensureJsonArrayString, so both routes hand the caller
     * the same array-shaped string.
     */
    fun generateCharacters(sysLanguage: String, userText: String): Result<String> {
        if (useBackendRoleApi) {
            val messages = buildCharacterGenerationMessages(sysLanguage, userText)
            return BackendDoubaoRoleApi.getInstance(context)
                .generateCharacters(messages, false)
                .map { ensureJsonArrayString(it) }
        }
        return generateCharactersDirect(sysLanguage, userText)
    }

    /** 直连 Ark / OpenRouter 获取非流式结果 */
    private fun generateCharactersDirect(sysLanguage: String, userText: String): Result<String> {
        try {
            val url = chatCompletionsUrl
            val rootObj = buildDirectApiBody(sysLanguage, userText, false)

            val requestBody = rootObj.toString()
                .toRequestBody("application/json; charset=utf-8".toMediaType())
            val request = Request.Builder()
                .url(url)
                .addHeader("Authorization", "Bearer $apiKey")
                .addHeader("Content-Type", "application/json")
                .post(requestBody)
                .build()

            // use closes the response on every return path, including the HTTP error branch.
            client.newCall(request).execute().use { response ->
                if (!response.isSuccessful) {
                    val errBody = response.body?.string()
                    Log.e(TAG, "generateCharacters HTTP ${response.code}: $errBody")
                    return Result.failure(LlmApiException(LlmUserFacingErrors.fromHttp(response.code, errBody)))
                }
                // A missing body becomes "", which JSONObject rejects with an exception; the catch
                // below turns that into a generation failure.
                val bodyStr = response.body?.string() ?: ""
                val root = JSONObject(bodyStr)
                // A missing choices, message or content entry yields "", which
                // ensureJsonArrayString then turns into "[]".
                val content = root
                    .optJSONArray("choices")
                    ?.optJSONObject(0)
                    ?.optJSONObject("message")
                    ?.optString("content")
                    ?.trim()
                    .orEmpty()
                return Result.success(ensureJsonArrayString(content))
            }
        } catch (e: Exception) {
            Log.e(TAG, "generateCharacters error", e)
            // Any exception, whether network, timeout or parse, maps to the same user-facing
            // error, and the original exception is kept as the cause.
            return Result.failure(LlmApiException(LlmUserFacingErrors.characterGenerationFailed(), e))
        }
    }

    /** 确保返回的内容是 JSON 数组格式，如果模型在外层包了文字则尝试提取 */
    private fun ensureJsonArrayString(content: String): String {
        val trimmed = content.trim()
        // Text that already starts with '[' is returned unchanged, even if it is not valid JSON.
        if (trimmed.startsWith("[")) return trimmed
        val start = trimmed.indexOf('[')
        val end = trimmed.lastIndexOf(']')
        // The span runs from the first '[' to the last ']'. For example, "Result: [{\"n\":1}] ok"
        // gives "[{\"n\":1}]". If no ']' follows a '[', the method returns "[]".
        if (start >= 0 && end > start) return trimmed.substring(start, end + 1)
        return "[]"
    }

    /**
     * onDelta runs on the calling thread once per non-empty fragment, and the returned Result only
     * reports whether the stream finished.
     */
    fun generateCharactersStream(
        sysLanguage: String,
        userText: String,
        onDelta: (String) -> Unit,
    ): Result<Unit> {
        if (useBackendRoleApi) {
            val messages = buildCharacterGenerationMessages(sysLanguage, userText)
            // The backend result value is discarded, so text reaches the caller only through
            // onDelta.
            return BackendDoubaoRoleApi.getInstance(context)
                .generateCharacters(messages, false, onDelta = onDelta)
                .map { Unit }
        }
        return generateCharactersStreamDirect(sysLanguage, userText, onDelta)
    }

    /** 直连 Ark / OpenRouter 获取流式结果 */
    private fun generateCharactersStreamDirect(
        sysLanguage: String,
        userText: String,
        onDelta: (String) -> Unit,
    ): Result<Unit> {
        try {
            val url = chatCompletionsUrl
            val rootObj = buildDirectApiBody(sysLanguage, userText, true)

            if (DanmakuPromptConfig.isGlobal) {
                Log.d(TAG, "OpenRouter character generation with web_search enabled, model=$model")
            }

            val requestBody = rootObj.toString()
                .toRequestBody("application/json; charset=utf-8".toMediaType())
            val request = Request.Builder()
                .url(url)
                .addHeader("Authorization", "Bearer $apiKey")
                .addHeader("Content-Type", "application/json")
                .post(requestBody)
                .build()

            client.newCall(request).execute().use { response ->
                if (!response.isSuccessful) {
                    val errBody = response.body?.string()
                    Log.e(TAG, "generateCharactersStream HTTP ${response.code}: $errBody")
                    return Result.failure(LlmApiException(LlmUserFacingErrors.fromHttp(response.code, errBody)))
                }
                // The body is read as server-sent events, one line at a time.
                val source = response.body?.source() ?: return Result.failure(IllegalStateException("Empty body"))
                var line: String?
                while (source.readUtf8Line().also { line = it } != null) {
                    var s = line!!.trim()
                    if (s.isEmpty()) continue
                    // A line such as "data: {...}" becomes "{...}", and lines without the prefix
                    // are parsed as they stand.
                    if (s.startsWith("data:")) s = s.removePrefix("data:").trim()
                    // Reading stops at the end marker, and any remaining bytes are dropped when
                    // use closes the response.
                    if (s == "[DONE]") break
                    try {
                        val json = JSONObject(s)
                        val choices = json.optJSONArray("choices")
                        val delta = choices?.optJSONObject(0)
                        // message.content is used only when the delta object is absent; a delta
                        // without content gives "" from optString and the fragment is skipped.
                        val content = delta?.optJSONObject("delta")?.optString("content")
                            ?: delta?.optJSONObject("message")?.optString("content")
                        if (!content.isNullOrEmpty()) onDelta(content)
                    } catch (e: Exception) {
                        // 单行处理失败时跳过该行，继续读取后续数据
                    }
                }
                // A stream that ends without [DONE] also counts as success.
                return Result.success(Unit)
            }
        } catch (e: Exception) {
            Log.e(TAG, "generateCharactersStream error", e)
            return Result.failure(LlmApiException(LlmUserFacingErrors.characterGenerationFailed(), e))
        }
    }

    /**
     * In direct mode no request is made, and every list is reported as not sensitive with no
     * flagged names.
     */
    fun detectSensitiveNames(names: List<String>): Result<SensitiveDetectResult> {
        if (!useBackendRoleApi) {
            // direct 模式下跳过敏感词检测，直接放行
            return Result.success(SensitiveDetectResult(false, emptyList()))
        }
        return BackendDoubaoRoleApi.getInstance(context).detectSensitiveNames(names)
    }

    companion object {
        private const val TAG = "AiCharacterService"

        @JvmStatic
        fun cleanJsonContent(fullContent: String): String {
            // With MULTILINE, ^ and $ match at each line, so an opening ```json plus the
            // whitespace after it and a closing ``` are removed wherever they sit. For example,
            // "```json\n[1]\n```" becomes "[1]".
            return fullContent.replace(Regex("^```json\\s*|\\s*```$", RegexOption.MULTILINE), "").trim()
        }
    }
}
