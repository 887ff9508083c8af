/*
 * Payload carried inside DiscordAuthUrlResponse; SerializedName maps the snake_case JSON keys onto
 * these properties, and state needs no annotation because its key already matches.
 */
package com.example.danmaku.app.data.model

import com.google.gson.annotations.SerializedName

data class DiscordAuthUrlData(
    @SerializedName("auth_url")
    val authUrl: String?,
    @SerializedName("code_verifier")
    val codeVerifier: String? = null,
    @SerializedName("code_challenge")
    val codeChallenge: String? = null,
    val state: String? = null,
    @SerializedName("redirect_uri")
    val redirectUri: String? = null
)
