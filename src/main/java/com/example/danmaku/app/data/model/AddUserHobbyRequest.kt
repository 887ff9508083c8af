package com.example.danmaku.app.data.model

import com.google.gson.annotations.SerializedName

/**
 * 添加用户爱好请求数据类
 */
data class AddUserHobbyRequest(
    @SerializedName("hobby")
    val hobby: String
)
