/*
 * Carries whether sensitive content was found and which names matched.
 */
package com.example.danmaku.app.data.api

data class SensitiveDetectResult(
    val hasSensitive: Boolean,
    val sensitiveNames: List<String>
)
