/*
 * Receives OPPO HeyTap data messages and only logs their title, content, message ID, task ID and
 * app ID. Nothing is forwarded or stored, and no token handling happens here.
 */
package com.example.danmaku.app.push

import android.content.Context
import android.util.Log
import com.heytap.msp.push.mode.DataMessage
import com.heytap.msp.push.service.DataMessageCallbackService

/**
 * OPPO HeyTap 透传/自定义 DataMessage 接收。
 */
class OppoDataMessageService : DataMessageCallbackService() {

    override fun processMessage(context: Context, message: DataMessage) {
        Log.i(
            TAG,
            "收到 OPPO 透传: title=${message.title}, content=${message.content}, msgId=${message.messageID}, taskId=${message.taskID}, appId=${message.appId}",
        )
    }

    companion object {
        private const val TAG = "OppoPushData"
    }
}
