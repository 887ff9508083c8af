// Stand-in for the vivo push SDK (not served by any registry): the receiver base class the app
// declares; a broadcast carrying a reg id is handed to onReceiveRegId.
package com.vivo.push.sdk

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import com.vivo.push.model.UPSNotificationMessage

open class OpenClientPushMessageReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {
        intent.getStringExtra("reg_id")?.let { onReceiveRegId(context, it) }
    }

    open fun onReceiveRegId(context: Context, regId: String) {}
    open fun onNotificationMessageClicked(context: Context, msg: UPSNotificationMessage) {}
}
