// Stand-in for the OPPO HeyTap push SDK (not served by any registry): register makes up this
// install's register id and hands it to the callback (code 0 = success).
package com.heytap.msp.push

import android.content.Context
import com.heytap.msp.push.callback.ICallBackResultService
import stubs.push.DeviceToken

object HeytapPushManager {
    @JvmStatic
    fun register(context: Context, appKey: String, appSecret: String, callback: ICallBackResultService) =
        callback.onRegister(0, DeviceToken.of(context, "oppo"))
}
