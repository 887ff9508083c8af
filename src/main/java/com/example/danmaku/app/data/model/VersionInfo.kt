package com.example.danmaku.app.data.model

import com.google.gson.annotations.SerializedName

/**
 * 服务端最新版本信息；versionCode 为数字字符串。
 */
data class VersionInfo(
    @SerializedName("version_code") val versionCode: String,
    @SerializedName("version_name") val versionName: String,
    @SerializedName("update_intro") val updateIntro: String?,
    @SerializedName("download_url") val downloadUrl: String,
    @SerializedName("is_force_update") val isForceUpdate: Boolean
)
