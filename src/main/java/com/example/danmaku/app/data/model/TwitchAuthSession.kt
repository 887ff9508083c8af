/*
 * Holds a non-null authorization URL for starting Twitch sign-in.
 */
package com.example.danmaku.app.data.model

data class TwitchAuthSession(
    val authUrl: String
)
