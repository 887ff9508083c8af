/*
 * Receives vivo push callbacks: a new regId is logged in masked form and passed to
 * PushRegisterReporter under the "vivo" tag with the application context, and notification clicks
 * are only logged.
 */
package com.example.danmaku.app.push

import android.content.Context
import android.util.Log
import com.example.danmaku.app.utils.PushRegisterReporter
import com.vivo.push.model.UPSNotificationMessage
import com.vivo.push.sdk.OpenClientPushMessageReceiver

class VivoPushMessageReceiver : OpenClientPushMessageReceiver() {

    override fun onReceiveRegId(context: Context, regId: String) {
        Log.i(TAG, "onReceiveRegId regId=${mask(regId)}")
        PushRegisterReporter.reportOrCache(context.applicationContext, "vivo", regId)
    }

    override fun onNotificationMessageClicked(context: Context, msg: UPSNotificationMessage) {
        Log.d(TAG, "onNotificationMessageClicked title=${msg.title} content=${msg.content} params=${msg.params}")
    }

    /**
     * Keeps the first 8 and last 4 characters of the trimmed id, so "abcdefghijklmnop" becomes
     * "abcdefgh...mnop". An id shorter than 12 characters overlaps, so "abc" becomes "abc...abc".
     * A null or blank id gives an empty string.
     */
    private fun mask(id: String?): String {
        if (id.isNullOrBlank()) return ""
        val t = id.trim()
        return "${t.take(8)}...${t.takeLast(4)}"
    }

    companion object {
        private const val TAG = "VivoPush_release"
    }
}
