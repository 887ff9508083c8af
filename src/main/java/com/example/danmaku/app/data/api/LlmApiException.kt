/*
 * Carries a user-facing message as an IOException, so handlers for IO failures also catch it.
 */
package com.example.danmaku.app.data.api

import java.io.IOException

class LlmApiException(
    val userMessage: String,
    cause: Throwable? = null,
) : IOException(userMessage, cause)
