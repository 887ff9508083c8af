// Stand-in for the Huawei HMS Push Kit SDK (not served by any registry): the service base class
// the app extends; the push service calls onNewToken / onMessageReceived.
package com.huawei.hms.push

import android.app.Service
import android.content.Intent
import android.os.IBinder

open class HmsMessageService : Service() {
    override fun onBind(intent: Intent?): IBinder? = null
    open fun onNewToken(token: String?) {}
    open fun onMessageReceived(message: RemoteMessage?) {}
}
