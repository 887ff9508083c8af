/*
 * Registers with HeyTap push after the same gates as the other registrars: privacy agreement, a
 * non-blank key and secret, and the main process. The registration callback passes a successful
 * registerId to PushRegisterReporter under the "oppo" tag.
 */
package com.example.danmaku.app.utils

import android.app.Application
import android.util.Log
import com.example.danmaku.app.BuildConfig
import com.heytap.msp.push.HeytapPushManager

/**
 * OPPO（HeyTap）推送注册。
 *
 * 未同意隐私政策、未配置 appKey/appSecret 或非主进程时跳过；否则注册并上报 registerId。
 */
internal object OppoPushRegistrar {

    private const val TAG = "OppoPushRegistrar"

    fun registerIfReady(application: Application) {
        if (!PrivacyPolicyManager(application).hasAgreedToPrivacyPolicy()) {
            Log.d(TAG, "未同意隐私政策，跳过 OPPO 推送注册")
            return
        }
        if (BuildConfig.OPPO_PUSH_APP_KEY.isBlank() || BuildConfig.OPPO_PUSH_APP_SECRET.isBlank()) {
            Log.w(TAG, "OPPO_PUSH_APP_KEY/APP_SECRET 未配置，跳过 OPPO 推送注册")
            return
        }
        // Non-main processes return silently, without the log the other checks write.
        if (!HuaweiPushRegistrar.isMainProcess(application)) {
            return
        }
        HeytapPushManager.register(
            application,
            BuildConfig.OPPO_PUSH_APP_KEY,
            BuildConfig.OPPO_PUSH_APP_SECRET,
        ) { responseCode, registerId ->
            if (responseCode == 0) {
                // Response code 0 is treated as success; any other code is only logged.
                PushRegisterReporter.reportOrCache(application, "oppo", registerId)
            } else {
                Log.w(TAG, "OPPO 推送注册失败 code=$responseCode")
            }
        }
    }
}
