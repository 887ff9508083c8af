package com.example.danmaku.app.ui.square

/**
 * 角色广场条目（id 即角色名）
 */
data class CharacterSquareItem(
    val id: String,
    val name: String,
    val description: String,
    val tag: String = "",
    val imageUrl: String? = null,
    val sex: String? = null,
    var isFavorite: Boolean = false,
    val isDefault: Boolean = false,
    var isAdded: Boolean = false
)
