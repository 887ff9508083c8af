package com.example.danmaku.app.data.model

/**
 * 角色编辑保存数据
 */
data class CharacterEditSaveData(
    val characterId: String,
    val name: String,
    val gender: Int,
    val label: String,
    val appearance: String,
    val characterSetting: String,
    val catchphrase: String,
    val behavior: String,
    val speechStyle: String,
    val hobbies: String,
    val followSystemColor: Boolean,
    val danmakuColor: Int?,
    val imageUrl: String?
)
