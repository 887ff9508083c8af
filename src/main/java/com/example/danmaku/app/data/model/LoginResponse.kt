/*
 * Login reply whose token may sit at top level or nested in data.
 */
package com.example.danmaku.app.data.model

data class LoginResponse(
    val message: String,
    val code: Int,
    val token: String? = null,
    val data: LoginTokenData? = null
) {
    /**
     * Top-level token wins unless null or blank; a token of "  " falls back to data.token.
     */
    fun resolvedToken(): String? {
        return token
            ?.trim()
            ?.takeIf { it.isNotEmpty() }
            ?: data?.token
                ?.trim()
                ?.takeIf { it.isNotEmpty() }
    }
}
