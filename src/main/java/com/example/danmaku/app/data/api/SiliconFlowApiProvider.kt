/*
 * Lazily builds one process-wide SiliconFlowApi, delegated to BackendDanmakuLlmApiImpl, and caches
 * it using double-checked locking.
 */
package com.example.danmaku.app.data.api

import android.content.Context

/**
 * 对外单例：实现由 BackendDanmakuLlmApiImpl 提供，调用方无需改。
 */
object SiliconFlowApiProvider {

    @Volatile
    private var instance: SiliconFlowApi? = null

    fun getInstance(context: Context): SiliconFlowApi {
        return instance ?: synchronized(this) {
            // applicationContext is stored so that no Activity is retained.
            instance ?: create(context.applicationContext).also { instance = it }
        }
    }

    private fun create(context: Context): SiliconFlowApi {
        return BackendDanmakuLlmApiImpl.getInstance(context)
    }
}
