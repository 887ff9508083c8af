/*
 * Holds fixed runtime switches and prompt text. The three backend flags and isGlobal are constant
 * getters, while the prompt values are read from DanmakuPromptConfig on every access.
 */
package com.example.danmaku.app.data.api

/**
 * LLM 弹幕运行时开关。
 */
object LlmRuntimeConfig {

    /** 弹幕 LLM 是否走后端接口 */
    val useBackendDanmakuLlm: Boolean get() = true

    /** 弹幕识图是否走后端接口 */
    val useBackendDanmakuVision: Boolean get() = true

    /** 豆包角色弹幕是否走后端接口 */
    val useBackendDoubaoRole: Boolean get() = true

    val characterSysLanguage: String? get() = DanmakuPromptConfig.characterSysLanguage()

    fun danmakuSystemPrompt(): String = DanmakuPromptConfig.danmakuSystemPrompt()

    fun characterStyleSamplesSuffix(): String = DanmakuPromptConfig.characterStyleSamplesSuffix()

    val isGlobal: Boolean get() = false
}
