/*
 * Gson models for AI clone requests and responses. SerializedName maps snake_case JSON keys to
 * these properties, and every response field except code is nullable, so absent keys read as null.
 */
package com.example.danmaku.app.data.model

import com.google.gson.annotations.SerializedName

// ============ AI 分身 ============
data class AiCloneData(
    @SerializedName("clone_name") val cloneName: String?,
    val username: String?,
    val intro: String?,
    @SerializedName("share_code") val shareCode: String?,
    val sex: String?,
    @SerializedName("clone_avatar") val cloneAvatar: String?
)

data class GetAiCloneByShareCodeRequest(
    @SerializedName("share_code") val shareCode: String
)

data class GetAiCloneByShareCodeResponse(val code: Int, val message: String?, val data: AiCloneData?)

/** 当前用户的分身；data 为 null 表示没有分身 */
data class GetUserAiCloneResponse(val code: Int, val message: String?, val data: AiCloneData?)

/**
 * sex and cloneAvatar default to null, and Gson's default settings leave null fields out of the
 * request body.
 */
data class UpsertAiCloneRequest(
    @SerializedName("clone_name") val cloneName: String,
    val intro: String,
    val sex: String? = null,
    @SerializedName("clone_avatar") val cloneAvatar: String? = null
)

/** data 为保存后的分身（含分享码） */
data class UpsertAiCloneResponse(val code: Int, val message: String?, val data: AiCloneData?)
