/*
 * Response envelope for login: a numeric code, an optional message and a nullable DiscordLoginData
 * payload.
 */
package com.example.danmaku.app.data.model

data class DiscordLoginResponse(
    val code: Int,
    val message: String?,
    val data: DiscordLoginData?
)
