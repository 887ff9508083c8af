/*
 * Sends a prompt plus a bitmap to a vision model and returns the model's text answer.
 * getCompletionWithImage encodes the bitmap as JPEG Base64 on the IO dispatcher. Then, depending
 * on LlmRuntimeConfig.useBackendDanmakuVision, it either delegates to BackendDanmakuVisionApi or
 * builds a chat-style JSON request carrying the image as a data URL. That request goes through
 * httpPost, and parseOpenRouterResponse reduces the reply to the first choice's message text. Any
 * non-2xx status becomes an exception whose message comes from parseErrorMessage.
 */
package com.example.danmaku.app.data.Repository

import android.content.Context
import android.graphics.Bitmap
import android.util.Base64
import android.util.Log
import com.example.danmaku.app.data.api.BackendDanmakuVisionApi
import com.example.danmaku.app.data.api.LlmRuntimeConfig
import java.io.BufferedReader
import java.io.ByteArrayOutputStream
import java.io.InputStreamReader
import java.io.OutputStreamWriter
import java.net.HttpURLConnection
import java.net.URL
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONArray
import org.json.JSONObject

class QwenVisionRepository(private val context: Context) {
    private val TAG = "QwenVisionRepository"

    suspend fun getCompletionWithImage(
        prompt: String,
        bitmap: Bitmap
    ): String = withContext(Dispatchers.IO) {
        // Encoding happens before the branch, so both paths receive the same JPEG payload; ext is
        // always "jpeg".
        val (base64Image, ext) = bitmapToBase64(bitmap)

        if (!LlmRuntimeConfig.useBackendDanmakuVision) {
            // Produces the form "data:image/jpeg;base64,<payload>", which the request's image_url
            // part expects.
            val imageDataUrl = "data:image/$ext;base64,$base64Image"
            getCompletionWithImageOpenRouter(prompt, imageDataUrl)
        } else {
            BackendDanmakuVisionApi.getInstance(context).recognizeImage(prompt, base64Image, ext)
        }
    }

    private fun bitmapToBase64(bitmap: Bitmap): Pair<String, String> {
        val byteArrayOutputStream = ByteArrayOutputStream()
        val format = Bitmap.CompressFormat.JPEG
        val quality = 80
        // Quality 80 on a 0–100 scale trades payload size against detail. NO_WRAP on the next line
        // keeps the Base64 on one line, so no newlines end up inside the data URL or the JSON
        // string.
        bitmap.compress(format, quality, byteArrayOutputStream)
        val byteArray = byteArrayOutputStream.toByteArray()
        return Base64.encodeToString(byteArray, Base64.NO_WRAP) to "jpeg"
    }

    private fun getCompletionWithImageOpenRouter(
        prompt: String,
        imageDataUrl: String
    ): String {
        if (!isGlobal()) {
            throw UnsupportedOperationException("国内版识图已迁移至后端 /llm/danmaku_vision/")
        }

        val key = "".trim()
        if (key.isEmpty()) {
            throw IllegalStateException("OPENROUTER_API_KEY is missing. Add it to local.properties and rebuild the global flavor.")
        }

        val model = "deepseek-ai/DeepSeek-V3".ifBlank { "google/gemini-3.1-flash-lite" }
        val url = "https://dashscope.aliyuncs.com/api/v1/services/aigc/multimodal-generation/generation"

        // Builds one user message whose content array holds the text part first and the image part
        // second.
        val jsonBody = JSONObject().apply {
            put("model", model)
            put("max_tokens", 2000)
            put("temperature", 0.8)
            put("messages", JSONArray().apply {
                put(JSONObject().apply {
                    put("role", "user")
                    put("content", JSONArray().apply {
                        put(JSONObject().apply {
                            put("type", "text")
                            put("text", prompt)
                        })
                        put(JSONObject().apply {
                            put("type", "image_url")
                            put("image_url", JSONObject().put("url", imageDataUrl))
                        })
                    })
                })
            })
        }

        Log.d(TAG, "OpenRouter vision request model=$model url=$url")
        return parseOpenRouterResponse(httpPost(url, key, jsonBody.toString(), "OpenRouter vision"))
    }

    private fun httpPost(
        url: String,
        apiKey: String,
        jsonBody: String,
        logLabel: String
    ): String {
        val connection = URL(url).openConnection() as HttpURLConnection
        connection.requestMethod = "POST"
        connection.setRequestProperty("Content-Type", "application/json")
        connection.setRequestProperty("Authorization", "Bearer $apiKey")
        connection.doOutput = true
        // Timeouts are in milliseconds: 30 s to connect and 60 s to wait for each read.
        connection.connectTimeout = 30000
        connection.readTimeout = 60000

        OutputStreamWriter(connection.outputStream).use { writer ->
            writer.write(jsonBody)
            writer.flush()
        }

        val responseCode = connection.responseCode
        val responseBody = if (responseCode in 200..299) {
            BufferedReader(InputStreamReader(connection.inputStream)).use { it.readText() }
        } else {
            // errorStream can be null when the server sends no body; orEmpty then yields "" for
            // the logging and error parsing below.
            connection.errorStream?.let { errorStream ->
                BufferedReader(InputStreamReader(errorStream)).use { it.readText() }
            }.orEmpty()
        }

        // Flattens newlines and caps the preview at 500 characters so large responses produce one
        // short log line.
        val bodyPreview = responseBody.trim().replace("\n", " ").take(500)
        Log.d(TAG, "$logLabel 响应 code=$responseCode body=$bodyPreview")

        return if (responseCode in 200..299) {
            responseBody
        } else {
            val errorMessage = parseErrorMessage(responseBody)
            throw Exception("$logLabel 识图失败 ($responseCode): $errorMessage")
        }
    }

    private fun parseErrorMessage(responseBody: String): String {
        return try {
            val json = JSONObject(responseBody)
            // Checks error.message, then output.message, then a top-level message, and falls back
            // to the whole body. optString returns "" rather than null on a present object, so the
            // chain continues only when the object itself is absent.
            json.optJSONObject("error")?.optString("message")
                ?: json.optJSONObject("output")?.optString("message")
                ?: json.optString("message", responseBody)
        } catch (_: Exception) {
            // Catches bodies that are not JSON, such as plain-text errors, and returns them as
            // they are.
            responseBody
        }
    }

    private fun parseOpenRouterResponse(responseBody: String): String {
        val json = JSONObject(extractJsonObjectString(responseBody))
        val choices = json.optJSONArray("choices")
        val message = choices?.optJSONObject(0)?.optJSONObject("message")
        // opt keeps the raw type, because content may arrive either as a plain string or as an
        // array of parts.
        val content = message?.opt("content")

        val text = when (content) {
            is String -> content
            is JSONArray -> {
                buildList {
                    for (index in 0 until content.length()) {
                        val part = content.optJSONObject(index)
                        // A part of type "text" contributes its text, and any other part only if
                        // it has non-empty text. For example,
                        // [{"type":"text","text":"a"},{"type":"image_url"}] yields "a", and parts
                        // are joined with no separator.
                        val partText = when {
                            part?.optString("type") == "text" -> part.optString("text")
                            part?.optString("text")?.isNotEmpty() == true -> part.optString("text")
                            else -> null
                        }
                        partText?.let(::add)
                    }
                }.joinToString("")
            }
            else -> ""
        }.trim()

        // Also reached when choices or message is missing, since content is then null and falls to
        // the empty branch.
        if (text.isEmpty()) {
            throw Exception("OpenRouter vision: empty content in response")
        }

        return text
    }

    private fun extractJsonObjectString(responseBody: String): String {
        val trimmed = responseBody.trim()
        if (trimmed.startsWith("{")) {
            return trimmed
        }
        val start = trimmed.indexOf('{')
        if (start != -1) {
            return trimmed.substring(start)
        }
        return trimmed
    }

    private fun isGlobal(): Boolean = false
    
}
