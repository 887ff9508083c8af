// Stand-in for the Xiaomi MiPush SDK (not served by any registry): the receiver base class the app
// declares; it hands a command result broadcast by MiPushClient to the app's callbacks.
package com.xiaomi.mipush.sdk

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent

open class PushMessageReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {
        val message = intent.getSerializableExtra(MiPushClient.EXTRA_COMMAND) as? MiPushCommandMessage ?: return
        onCommandResult(context, message)
        onReceiveRegisterResult(context, message)
    }

    open fun onNotificationMessageClicked(context: Context, message: MiPushMessage) {}
    open fun onNotificationMessageArrived(context: Context, message: MiPushMessage) {}
    open fun onCommandResult(context: Context, message: MiPushCommandMessage) {}
    open fun onReceiveRegisterResult(context: Context, message: MiPushCommandMessage) {}
    open fun onRequirePermissions(context: Context, permissions: Array<out String>) {}
}
