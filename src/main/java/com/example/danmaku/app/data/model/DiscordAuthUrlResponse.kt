/*
 * Response envelope pairing a numeric code and optional message with the nullable auth-URL
 * payload.
 */
package com.example.danmaku.app.data.model

data class DiscordAuthUrlResponse(
    val code: Int,
    val message: String?,
    val data: DiscordAuthUrlData?
)
