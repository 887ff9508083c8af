/*
 * Holds one square tag's key, label resource and optional JSON asset path.
 */
package com.example.danmaku.app.ui.square

data class SquareTagDefinition(
    val key: String,
    val labelResId: Int,
    val jsonAssetPath: String? = null
)
