/*
 * Sends analytics point logs as fire-and-forget coroutines on Dispatchers.IO. The two public
 * methods differ only in the type tag. report reads the cached token and then calls
 * AuthApiImpl.addPointLog.
 */
package com.example.danmaku.app.utils

import android.content.Context
import android.util.Log
import com.example.danmaku.app.data.Repository.UserInfoRepositorySingleton
import com.example.danmaku.app.data.api.AuthApiImpl
import com.example.danmaku.app.data.model.PointLogRequest
import com.example.danmaku.network.OkHttpClientProvider
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch

/**
 * 埋点上报（auth/add_point_log/）：后台发送，未登录时跳过，失败只记日志，不影响调用方。
 */
object PointLogHelper {
    private const val TAG = "PointLogHelper"
    private const val TYPE_SEND_PERSONA_PROMPT = "SEND_PERSONA_PROMPT"
    private const val TYPE_REPLY_PERSONA = "REPLY_PERSONA"

    /**
     * SupervisorJob keeps one failed report from cancelling the others in this scope.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    /**
     * Created on the first report, not when the object loads.
     */
    private val authApi by lazy { AuthApiImpl(OkHttpClientProvider.authClient) }

    /** 用户发送关键词生成角色 */
    fun reportSendPersonaPrompt(context: Context, keywords: String) = report(context, TYPE_SEND_PERSONA_PROMPT, keywords)

    /** 角色生成成功 */
    fun reportReplyPersona(context: Context, content: String) = report(context, TYPE_REPLY_PERSONA, content)

    private fun report(context: Context, type: String, content: String) {
        // Only the application context goes into the coroutine, so a passed activity isn't held
        // while it runs.
        val appContext = context.applicationContext
        scope.launch {
            try {
                val token = UserInfoRepositorySingleton.getInstance(appContext).cachedToken
                // A blank token means the user is logged out, and nothing is sent.
                if (token.isBlank()) {
                    Log.d(TAG, "未登录，跳过上报 $type")
                    return@launch
                }
                authApi.addPointLog(token, PointLogRequest(type, content))
            } catch (e: Exception) {
                // Errors end here and never reach the caller.
                Log.w(TAG, "上报 $type 失败: ${e.message}")
            }
        }
    }
}
