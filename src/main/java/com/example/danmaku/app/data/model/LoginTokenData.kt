/*
 * Nested login data object that may carry a nullable token.
 */
package com.example.danmaku.app.data.model

data class LoginTokenData(
    val token: String? = null
)
