/*
 * Maps HTTP status codes and thrown exceptions from AI calls to short user-facing messages,
 * choosing English or Chinese from DanmakuPromptConfig.isGlobal at the moment of each call.
 * fromHttp branches on status ranges. fromThrowable first returns a message carried by an
 * LlmApiException, then recurses down the cause chain, and only then classifies by exception type
 * and lowercased message text. Every path ends in one of the private message helpers or the public
 * danmakuFailed fallback, so callers always get a string.
 */
package com.example.danmaku.app.data.api

import java.io.IOException
import java.net.SocketTimeoutException
import java.net.UnknownHostException

/**
 * 将 HTTP 状态码与异常转换为可读提示。
 * [DanmakuPromptConfig.isGlobal] 为 true 时输出英文给用户。
 */
object LlmUserFacingErrors {

    /**
     * Each message helper reads DanmakuPromptConfig.isGlobal on every call, so the language
     * follows the current setting at the time of the call.
     */
    fun danmakuFailed(): String =
        if (DanmakuPromptConfig.isGlobal) {
            "Couldn't generate danmaku. Please try again later."
        } else {
            "\u5f39\u5e55\u751f\u6210\u5931\u8d25\uff0c\u8bf7\u7a0d\u540e\u518d\u8bd5"
        }

    fun emptyResponse(): String =
        if (DanmakuPromptConfig.isGlobal) {
            "No reply from AI. Please try again."
        } else {
            "AI \u6682\u672a\u8fd4\u56de\u5185\u5bb9\uff0c\u8bf7\u7a0d\u540e\u518d\u8bd5"
        }

    fun visionFailed(): String =
        if (DanmakuPromptConfig.isGlobal) {
            "Image recognition failed. Please try again later."
        } else {
            "\u622a\u56fe\u8bc6\u56fe\u5931\u8d25\uff0c\u8bf7\u7a0d\u540e\u518d\u8bd5"
        }

    fun characterGenerationFailed(): String =
        if (DanmakuPromptConfig.isGlobal) {
            "Character generation failed. Check your network and try again."
        } else {
            "\u89d2\u8272\u751f\u6210\u5931\u8d25\uff0c\u8bf7\u68c0\u67e5\u7f51\u7edc\u540e\u91cd\u8bd5"
        }

    /**
     * Order matters here: 401/403, 402 and 429 are tested before the broad 400..499 range. A 429,
     * for example, yields the rate-limit text rather than the generic unavailable text, and a code
     * outside 400..599, such as 302, falls through to danmakuFailed.
     */
    fun fromHttp(httpCode: Int, errorBody: String?): String {
        // A null body becomes empty, so the substring checks in authOrQuotaMessage need no null
        // handling, and lowercasing makes those checks case-insensitive.
        val body = (errorBody ?: "").lowercase()
        return when {
            httpCode == 401 || httpCode == 403 -> authOrQuotaMessage(body)
            httpCode == 402 -> serviceUnavailable()
            httpCode == 429 -> rateLimited()
            httpCode in 500..599 -> serverError()
            httpCode in 400..499 -> serviceUnavailable()
            else -> danmakuFailed()
        }
    }

    fun fromThrowable(throwable: Throwable?): String {
        if (throwable == null) return danmakuFailed()
        if (throwable is LlmApiException) return throwable.userMessage
        val cause = throwable.cause
        if (cause is LlmApiException) return cause.userMessage
        // The recursion walks the cause chain, and the identity check stops a throwable that names
        // itself as its own cause. Any nested result other than the generic fallback wins, so an
        // UnknownHostException wrapped in a RuntimeException still yields the network message.
        if (cause != null && cause !== throwable) {
            val nested = fromThrowable(cause)
            if (nested != danmakuFailed() || cause is LlmApiException) return nested
        }
        return when {
            throwable is UnknownHostException || throwable is SocketTimeoutException -> networkError()
            // A plain IOException counts as a network failure only when its message contains one
            // of the keywords checked in isNetworkRelated.
            throwable is IOException && isNetworkRelated(throwable) -> networkError()
            else -> {
                // The message is lowercased, so keywords such as quota, credit or payment match in
                // any case and map to the service-unavailable text, while other messages get the
                // generic failure text.
                val msg = (throwable.message ?: "").lowercase()
                when {
                    msg.contains("\u4f59\u989d") || msg.contains("quota") || msg.contains("insufficient") ||
                        msg.contains("credit") || msg.contains("billing") || msg.contains("payment") -> serviceUnavailable()
                    msg.contains("\u7845\u57fa") || msg.contains("openrouter") || msg.contains("api") ||
                        msg.contains("ark") || msg.contains("http") -> danmakuFailed()
                    else -> danmakuFailed()
                }
            }
        }
    }

    /**
     * Expects the body already lowercased by fromHttp.
     */
    private fun authOrQuotaMessage(lowerBody: String): String {
        val quotaHint = lowerBody.contains("\u4f59\u989d") || lowerBody.contains("quota") ||
            lowerBody.contains("insufficient") || lowerBody.contains("credit") ||
            lowerBody.contains("billing") || lowerBody.contains("payment")
        return if (quotaHint) {
            serviceUnavailable()
        } else {
            serviceUnavailable()
        }
    }

    private fun serviceUnavailable(): String =
        if (DanmakuPromptConfig.isGlobal) {
            "AI service is temporarily unavailable. Please try again later."
        } else {
            "AI \u670d\u52a1\u6682\u4e0d\u53ef\u7528\uff0c\u8bf7\u7a0d\u540e\u518d\u8bd5"
        }

    private fun rateLimited(): String =
        if (DanmakuPromptConfig.isGlobal) {
            "Too many requests. Please wait a moment and try again."
        } else {
            "\u8bf7\u6c42\u8fc7\u4e8e\u9891\u7e41\uff0c\u8bf7\u7a0d\u540e\u518d\u8bd5"
        }

    private fun serverError(): String =
        if (DanmakuPromptConfig.isGlobal) {
            "AI service error. Please try again later."
        } else {
            "AI \u670d\u52a1\u5f02\u5e38\uff0c\u8bf7\u7a0d\u540e\u518d\u8bd5"
        }

    private fun networkError(): String =
        if (DanmakuPromptConfig.isGlobal) {
            "Network error. Check your connection and try again."
        } else {
            "\u7f51\u7edc\u4e0d\u7a33\u5b9a\uff0c\u8bf7\u68c0\u67e5\u7f51\u7edc\u540e\u91cd\u8bd5"
        }

    /**
     * Case-insensitive substring match; a null message becomes empty and so never matches, while
     * any message containing "connection", such as "connection reset", does.
     */
    private fun isNetworkRelated(e: IOException): Boolean {
        val m = (e.message ?: "").lowercase()
        return m.contains("timeout") || m.contains("timed out") ||
            m.contains("unable to resolve") || m.contains("failed to connect") ||
            m.contains("connection") || m.contains("network")
    }
}
