package com.example.danmaku.app.ui.main

/**
 * 聊天消息：isUser 为 true 时是用户消息，否则是 AI 消息
 */
data class LLMChatMessage(
    val content: String,
    val isUser: Boolean
)
