package com.example.danmaku.app.data.model

// ============ 账号相关响应体：code 为 200 表示成功 ============
data class RegisterResponse(val code: Int, val message: String?)

data class SetPasswordResponse(val code: Int, val message: String)

data class ResetPasswordResponse(val code: Int, val message: String)

data class BindPhoneNumberResponse(val code: Int, val message: String)

data class BindQQResponse(val code: Int, val message: String)

data class BindWechatResponse(val code: Int, val message: String)

data class DeleteUserResponse(val code: Int, val message: String)

data class UpdateUserInfoResponse(val code: Int, val message: String)

data class AddPointLogResponse(val code: Int, val message: String?)

data class LogoutResponse(val message: String)

data class CheckinResponse(val code: Int, val message: String?)

/** days：该月已签到的日期（几号） */
data class CheckinMonthResponse(val code: Int, val message: String?, val days: List<Int>?)

/** 文件上传结果：data 为文件 URL */
data class UploadResult(val code: Int, val message: String?, val data: String?)

/** auth_url 在 data 中，可能缺失 */
data class TwitchAuthUrlResponse(val code: Int, val message: String?, val data: TwitchAuthUrlData?)
