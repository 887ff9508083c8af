package com.example.danmaku.app.data.model

import com.google.gson.annotations.SerializedName

// ============ 用户信息模型 ============
data class UserInfoApi(
    val uuid: String?,
    val username: String,
    /** 绑定邮箱，与 username 可不同 */
    val email: String? = null,
    @SerializedName("checkin_number") val checkinNumber: Int,
    @SerializedName("checkin_last_month") val checkinLastMonth: Int,
    @SerializedName("checkin_month") val checkinMonth: Int,
    @SerializedName("checkin_today") val checkinToday: Boolean,
    val nickname: String,
    @SerializedName("registration_time") val registrationTime: String?,
    val birthday: String,
    val volume: Int,
    @SerializedName("mouse_sensitivity") val mouseSensitivity: Int,
    val icon: String,
    @SerializedName("cumulative_duration") val cumulativeDuration: Long,
    val introduce: String,
    val integral: Int,
    // 扩展字段（可选）：均提供默认值，缺失时不影响解析
    @SerializedName("cota") val cota: String? = null,
    @SerializedName("is_setpwd") val isSetPwd: Int? = 0,             // 是否已设置密码
    @SerializedName("is_verified") val isVerified: Boolean = false,
    val lang: String = "zh",
    @SerializedName("talk_frequency") val talkFrequency: Int = 0,
    @SerializedName("cv_interval") val cvInterval: Int = 0,
    @SerializedName("body_amplitude") val bodyAmplitude: Int = 0,
    @SerializedName("eye_amplitude") val eyeAmplitude: Int = 0,
    val contellation: String = "",
    val animal: String = "",
    val prefix: String = "",
    @SerializedName("phone_number") val phoneNumber: String = "",
    @SerializedName("invitation_code") val invitationCode: String = "",
    val inviter: String = "",
    @SerializedName("she_invitation_code") val sheInvitationCode: String = "",
    @SerializedName("zyb_first_ship") val zybFirstShip: Int = 0,
    @SerializedName("tanmu_env") val tanmuEnv: List<Map<String, String>> = emptyList(),
    // 到期时间/绑定状态与性别
    @SerializedName("cota_expire_time") val cotaExpireTime: String? = null,
    @SerializedName("wechat_bound") val wechatBound: Boolean = false,
    @SerializedName("is_bind_wx") val isBindWx: Int = 0,
    @SerializedName("qq_bound") val qqBound: Boolean = false,
    @SerializedName("is_bind_qq") val isBindQq: Int = 0,
    @SerializedName("gender") val gender: String? = null,
    @SerializedName("is_basic_req") val isBasicReq: Int? = null
) {
    /** 绑定邮箱地址：以 email 为准，仅用 username 补空 */
    fun boundEmail(): String =
        email?.trim()?.takeIf { it.isNotEmpty() } ?: username.trim()
}
