/*
 * Handles Huawei Push Kit callbacks. A non-blank token goes to PushRegisterReporter under the
 * "huawei" tag, and incoming messages are only logged.
 */
package com.example.danmaku.app.push

import android.util.Log
import com.example.danmaku.app.utils.PushRegisterReporter
import com.huawei.hms.push.HmsMessageService
import com.huawei.hms.push.RemoteMessage

/**
 * 华为 Push Kit：token 刷新与透传/通知回调。
 */
class HuaweiMessagingService : HmsMessageService() {

    override fun onNewToken(token: String?) {
        super.onNewToken(token)
        // Null, empty or whitespace-only tokens are skipped, so only a usable token is reported.
        if (!token.isNullOrBlank()) {
            Log.i(TAG, "onNewToken $token")
            PushRegisterReporter.reportOrCache(this, "huawei", token)
        }
    }

    override fun onMessageReceived(message: RemoteMessage?) {
        super.onMessageReceived(message)
        // Only the sender and the data map's keys are logged, never the values.
        Log.i(
            TAG,
            "onMessageReceived from=${message?.from} dataKeys=${message?.dataOfMap?.keys}",
        )
    }

    companion object {
        private const val TAG = "HuaweiPush"
    }
}
