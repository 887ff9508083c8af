/*
 * Holds danmaku style and spawning settings as one immutable value; every field has a default, so
 * callers override only what they need.
 */
package com.example.danmaku.app.data.model

import android.graphics.Color

/**
 * 弹幕样式配置及业务状态
 */
data class DanmakuStyleConfig(
    // 基础样式设置
    val fontSize: Float = 12f,
    val textColor: Int = Color.WHITE,
    val textColors: List<Int> = emptyList(),
    val speed: Float = 1.0f,
    val alpha: Float = 0.8f,
    val isBold: Boolean = true,
    val fontFamily: String = "sans-serif",
    val trackCount: Int = 4,
    val spawnCount: Int = 20,
    val spawnIntervalMs: Long = 500L
) {
    companion object {
        /**
         * Returns a fresh instance built entirely from the constructor defaults.
         */
        fun createDefault() = DanmakuStyleConfig()
    }
}
