/*
 * Maps a sex string, trimmed and lowercased, to true for female, false for male, or null when
 * blank or unrecognized.
 */
package com.example.danmaku.app.utils

object CharacterSexUtils {
    fun isFemale(sex: String?): Boolean? {
        if (sex.isNullOrBlank()) return null
        return when (sex.trim().lowercase()) {
            "女", "female", "f" -> true
            "男", "male", "m" -> false
            else -> null
        }
    }
}
