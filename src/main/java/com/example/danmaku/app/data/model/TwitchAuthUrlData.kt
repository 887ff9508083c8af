/*
 * Parsed auth_url payload whose URL is nullable, unlike TwitchAuthSession.
 */
package com.example.danmaku.app.data.model

import com.google.gson.annotations.SerializedName

data class TwitchAuthUrlData(
    @SerializedName("auth_url")
    val authUrl: String?
)
