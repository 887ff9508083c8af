/*
 * Request body carrying the authorization code, with the optional PKCE verifier serialized under
 * the code_verifier key.
 */
package com.example.danmaku.app.data.model

import com.google.gson.annotations.SerializedName

data class DiscordLoginRequest(
    val code: String,
    @SerializedName("code_verifier")
    val codeVerifier: String? = null
)
