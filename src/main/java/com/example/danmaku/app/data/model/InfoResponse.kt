/*
 * Reply wrapping a status code, a message and a user info object.
 */
package com.example.danmaku.app.data.model

data class InfoResponse(
    val message: String,
    val code: Int,
    val info: UserInfoApi
)
