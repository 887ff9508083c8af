/*
 * Login result payload; Gson reads the discord_id key into discordId, and both fields may be null.
 */
package com.example.danmaku.app.data.model

import com.google.gson.annotations.SerializedName

data class DiscordLoginData(
    @SerializedName("discord_id")
    val discordId: String? = null,
    val token: String? = null
)
