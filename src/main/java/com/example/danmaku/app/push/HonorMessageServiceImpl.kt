/*
 * Receives Honor push callbacks: each new token is logged in shortened form and handed to
 * PushRegisterReporter under the "honor" tag, while data messages are only logged.
 */
package com.example.danmaku.app.push

import android.util.Log
import com.example.danmaku.app.utils.PushRegisterReporter
import com.hihonor.push.sdk.HonorMessageService
import com.hihonor.push.sdk.HonorPushDataMsg

class HonorMessageServiceImpl : HonorMessageService() {

    override fun onNewToken(token: String) {
        super.onNewToken(token)
        // Only the first 20 characters of the token reach the log.
        Log.i(TAG, "onNewToken token=${token.take(20)}")
        PushRegisterReporter.reportOrCache(this, "honor", token)
    }

    override fun onMessageReceived(msg: HonorPushDataMsg) {
        super.onMessageReceived(msg)
        val type = msg.type
        val msgId = msg.msgId
        val data = msg.data
        // A null data body is printed as "null" because of the safe call.
        Log.i(TAG, "收到荣耀推送透传 type=$type msgId=$msgId data=${data?.take(200)}")
    }

    companion object {
        private const val TAG = "HonorPush"
    }
}
