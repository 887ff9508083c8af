package com.example.danmaku.app.data.model

/**
 * 已登录用户：userId 为用户 uuid，displayName 为昵称，token 原样作为 Authorization 头发送。
 */
data class LoggedInUser(
    val userId: String,
    val displayName: String,
    val token: String
)
