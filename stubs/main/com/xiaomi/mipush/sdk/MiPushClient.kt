// Stand-in for the Xiaomi MiPush SDK (not served by any registry): registerPush makes up this
// install's reg id and broadcasts the "register" result to the app's PushMessageReceiver.
package com.xiaomi.mipush.sdk

import android.content.Context
import android.content.Intent
import stubs.push.DeviceToken

object MiPushClient {
    const val ACTION_RECEIVE = "com.xiaomi.mipush.RECEIVE_MESSAGE"
    internal const val EXTRA_COMMAND = "command_message"

    @JvmStatic
    fun registerPush(context: Context, appId: String, appKey: String) {
        val result = MiPushCommandMessage("register", listOf(DeviceToken.of(context, "xiaomi")), 0L, null)
        context.sendBroadcast(
            Intent(ACTION_RECEIVE).setPackage(context.packageName).putExtra(EXTRA_COMMAND, result)
        )
    }
}
