// Stand-in for the Huawei HMS Push Kit SDK (not served by any registry): hands out this install's
// push token (made up once and kept, see stubs.push.DeviceToken).
package com.huawei.hms.aaid

import android.content.Context
import stubs.push.DeviceToken

class HmsInstanceId private constructor(private val context: Context) {
    fun getToken(appId: String, scope: String): String? = DeviceToken.of(context, "huawei")

    companion object {
        @JvmStatic
        fun getInstance(context: Context) = HmsInstanceId(context.applicationContext)
    }
}
