package com.example.danmaku.app.data.model

/**
 * Discord 登录会话，包含授权链接与 PKCE code_verifier
 */
data class DiscordAuthSession(
    val authUrl: String,
    val codeVerifier: String,
    val state: String? = null
)
