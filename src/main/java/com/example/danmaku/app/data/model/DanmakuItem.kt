package com.example.danmaku.app.data.model

/**
 * 一条弹幕：id 在本次运行内唯一；anchor / game_name 用于上传与锚点弹幕，username / avatarUrl 为发言角色与头像
 */
data class DanmakuItem(
    val id: Long,
    val message: String,
    val anchor: String = "",
    val game_name: String = "",
    val username: String = "",
    val avatarUrl: String = ""
)
