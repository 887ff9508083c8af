// Stand-in for the Honor push SDK (not served by any registry): keeps the profile ids and the
// notification-centre switch in memory and hands out this install's made-up push token.
package com.hihonor.push.sdk

import android.content.Context
import stubs.push.DeviceToken

class HonorPushClient private constructor() {
    private var context: Context? = null
    private val profileIds = mutableListOf<String>()
    private var notificationCenterOn = false

    fun init(context: Context, autoInit: Boolean) {
        this.context = context.applicationContext
    }

    fun checkSupportHonorPush(context: Context): Boolean = true

    fun queryProfileIds(callback: HonorPushCallback<List<String>>) = callback.onSuccess(profileIds.toList())

    fun addProfileId(profileId: String, callback: HonorPushCallback<Int>) {
        profileIds += profileId
        callback.onSuccess(0)
    }

    fun getNotificationCenterStatus(callback: HonorPushCallback<Boolean>) = callback.onSuccess(notificationCenterOn)

    fun turnOnNotificationCenter(callback: HonorPushCallback<Void?>) {
        notificationCenterOn = true
        callback.onSuccess(null)
    }

    fun getPushToken(callback: HonorPushCallback<String?>) {
        val ctx = context ?: return callback.onFailure(-1, "not initialized")
        callback.onSuccess(DeviceToken.of(ctx, "honor"))
    }

    companion object {
        private val instance = HonorPushClient()
        @JvmStatic
        fun getInstance() = instance
    }
}
