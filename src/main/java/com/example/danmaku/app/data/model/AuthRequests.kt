/*
 * Gson request bodies for the auth endpoints. Property names become the JSON keys unless
 * SerializedName overrides them; for example, phoneNumber is sent as phone_number.
 */
package com.example.danmaku.app.data.model

import com.google.gson.annotations.SerializedName

// ============ 账号相关请求体 ============
data class LoginRequest(
    val username: String,
    val password: String
)

data class LoginVerificationRequest(
    val phone: String,
    val verification: String
)

data class RegisterRequest(
    val username: String,
    val password: String
)

data class SetPasswordRequest(
    val password: String
)

data class ResetPasswordRequest(
    val code: String,
    val phone: String,
    @SerializedName("new_password")
    val newPassword: String
)

data class BindPhoneNumberRequest(
    val username: String,
    @SerializedName("phone_number")
    val phoneNumber: String,
    val code: String
)

/**
 * WeChat login and WeChat binding send the same appid and code keys.
 */
data class WeChatLoginRequest(
    val appid: String,
    val code: String
)

data class BindWechatRequest(
    val appid: String,
    val code: String
)

/**
 * QQ login and QQ binding both send the access_token and openid keys, declared in opposite order;
 * JSON key order has no effect.
 */
data class QQLoginRequest(
    @SerializedName("access_token")
    val accessToken: String,
    @SerializedName("openid")
    val openId: String
)

data class BindQQRequest(
    val openid: String,
    @SerializedName("access_token")
    val accessToken: String
)

/** 积分日志：type 为事件类型，content 为事件内容 */
data class PointLogRequest(
    val type: String,
    val content: String
)

data class CheckinMonthRequest(
    val year: Int,
    val month: Int
)
