/*
 * Google sign-in body; SerializedName maps camelCase properties to snake_case JSON keys.
 */
package com.example.danmaku.app.data.model

import com.google.gson.annotations.SerializedName

data class GoogleLoginRequest(
    // 谷歌唯一id
    @SerializedName("google_id")
    val googleId: String,

    @SerializedName("email")
    val email: String,

    // 也要带上谷歌默认的姓名
    @SerializedName("full_name")
    val fullName: String
)
