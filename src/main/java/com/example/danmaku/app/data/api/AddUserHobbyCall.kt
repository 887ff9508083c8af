/*
 * Extension on AuthApiImpl that runs a prepared OkHttp request synchronously, parses the body with
 * parseBizCodeJson and returns that result. It logs each stage, and any Exception leaves as an
 * IOException.
 */
package com.example.danmaku.app.data.api

import android.util.Log

import com.example.danmaku.app.data.model.UpdateUserInfoResponse

import java.io.IOException

import okhttp3.Request

private const val TAG = "AddUserHobby"

/**
 * add_user_hobby：HTTP 成功但 body.code 不为 200 时只记录日志，仍返回解析结果。
 */
suspend fun AuthApiImpl.addUserHobbyCall(
    httpRequest: Request,
    jsonBody: String,
): UpdateUserInfoResponse {
    try {
        Log.d(TAG, "url=${httpRequest.url} body=$jsonBody")
        val response = client.newCall(httpRequest).execute()
        // A missing body is replaced by "{}" so the parser always receives a JSON object.
        val raw = response.body?.string() ?: "{}"
        val parsed = parseBizCodeJson(raw)
        Log.d(
            TAG,
            "http=${response.code} ok=${response.isSuccessful} raw=$raw parsedCode=${parsed.code} parsedMsg=${parsed.message}"
        )

        if (!response.isSuccessful) {
            Log.e(TAG, "HTTP error ${response.code} message=${response.message} body=$raw")
            // Prefers the server's message; if it is blank, the hint reads e.g. "add_user_hobby
            // HTTP 500".
            val hint = parsed.message.ifBlank { "add_user_hobby HTTP ${response.code}" }
            throw IOException(hint)
        }

        if (parsed.code != 200) {
            Log.e(TAG, "biz code=${parsed.code} msg=${parsed.message}")
        }
        return parsed
    } catch (e: Exception) {
        Log.e(TAG, "exception: ${e.message}", e)
        // The IOException thrown at a non-2xx status passes through unchanged, while other
        // failures such as parse errors are wrapped, so callers only need to catch IOException.
        when (e) {
            is IOException -> throw e
            else -> throw IOException("Error add_user_hobby", e)
        }
    }
}
