package com.example.danmaku.app.utils

/**
 * 角色管理中已存在的同名角色（添加前的覆盖检查用）
 */
data class ManagedCharacterConflict(
    val name: String,
    val isSquareAssetCharacter: Boolean,
    val isDiscoverDefaultCharacter: Boolean,
    val isDefaultGroupAssetOnly: Boolean
)
