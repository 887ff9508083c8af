/*
 * Registers with Xiaomi push only after three checks pass, in this order: privacy agreement, a
 * non-blank app ID and key from BuildConfig, and running in the main process.
 */
package com.example.danmaku.app.utils

import android.app.Application
import android.util.Log
import com.example.danmaku.app.BuildConfig
import com.xiaomi.mipush.sdk.MiPushClient

/**
 * 小米推送注册。
 *
 * 未同意隐私政策、未配置 appId/appKey 或非主进程时跳过；否则向 MiPush 注册，
 * regId 由 MiPushMessageReceiver.onReceiveRegisterResult 回调后上报。
 */
internal object MiPushRegistrar {

    private const val TAG = "MiPushRegistrar"

    fun registerIfReady(application: Application) {
        if (!PrivacyPolicyManager(application).hasAgreedToPrivacyPolicy()) {
            Log.d(TAG, "未同意隐私政策，跳过小米推送注册")
            return
        }
        if (BuildConfig.XIAOMI_PUSH_APP_ID.isBlank() || BuildConfig.XIAOMI_PUSH_APP_KEY.isBlank()) {
            Log.w(TAG, "XIAOMI_PUSH_APP_ID/APP_KEY 未配置，跳过小米推送注册")
            return
        }
        // Reuses HuaweiPushRegistrar's process check so that only the main process registers;
        // other processes return without a log.
        if (!HuaweiPushRegistrar.isMainProcess(application)) {
            return
        }
        MiPushClient.registerPush(application, BuildConfig.XIAOMI_PUSH_APP_ID, BuildConfig.XIAOMI_PUSH_APP_KEY)
    }
}
