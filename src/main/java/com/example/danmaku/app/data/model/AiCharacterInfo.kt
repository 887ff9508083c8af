package com.example.danmaku.app.data.model

/**
 * AI人设信息类。
 */
data class AiCharacterInfo(
    val id: String,
    val name: String,
    val personality: String,
    var isEnabled: Boolean = true,
    val isDefault: Boolean = false,
    val sex: String? = null,
    val imageUrl: String? = null,
    val isSquareAssetCharacter: Boolean = false,
    val label: String? = null,
    val appearance: String? = null,
    val catchphrase: String? = null,
    val behavior: String? = null,
    val speechStyle: String? = null,
    val hobbies: String? = null
)
