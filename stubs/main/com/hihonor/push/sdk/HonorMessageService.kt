// Stand-in for the Honor push SDK (not served by any registry): the service base class the app
// extends; the push service calls onNewToken / onMessageReceived.
package com.hihonor.push.sdk

import android.app.Service
import android.content.Intent
import android.os.IBinder

open class HonorMessageService : Service() {
    override fun onBind(intent: Intent?): IBinder? = null
    open fun onNewToken(token: String) {}
    open fun onMessageReceived(msg: HonorPushDataMsg) {}
}
