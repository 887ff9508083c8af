/*
 * Fetches a Huawei push token through HMS and passes it to PushRegisterReporter.reportOrCache
 * under "huawei". Before fetching, it checks that the privacy policy is accepted, the app id is
 * set, the code runs in the main process and the HMS availability status is 0. The blocking
 * getToken call, with its retries, runs on a single-thread executor held by the object, so
 * repeated registerIfReady calls queue one after another instead of running in parallel.
 */
package com.example.danmaku.app.utils

import android.app.ActivityManager
import android.app.Application
import android.content.Context
import android.util.Log
import com.example.danmaku.app.BuildConfig
import com.huawei.hms.aaid.HmsInstanceId
import com.huawei.hms.api.HuaweiApiAvailability
import java.util.concurrent.Executors

/**
 * 华为推送（HMS Core）SDK 侧注册。
 *
 * 未同意隐私政策、非主进程或 HMS 不可用时跳过；否则在后台线程拉取华为 token 并上报。
 */
internal object HuaweiPushRegistrar {

    private const val TAG = "HuaweiPushRegistrar"
    private const val APP_ID = BuildConfig.HUAWEI_PUSH_APP_ID
    private val executor = Executors.newSingleThreadExecutor()

    fun registerIfReady(application: Application) {
        val privacyPolicyManager = PrivacyPolicyManager(application)
        if (!privacyPolicyManager.hasAgreedToPrivacyPolicy()) {
            Log.d(TAG, "未同意隐私政策，跳过华为推送注册")
            return
        }
        if (APP_ID.isBlank()) {
            Log.w(TAG, "HUAWEI_PUSH_APP_ID 未配置，跳过华为推送（请在 gradle.properties 填写并在 AGC 开通推送）")
            return
        }
        // Other processes return silently, without logging.
        if (!isMainProcess(application)) {
            return
        }
        val availability = HuaweiApiAvailability.getInstance()
        val status = availability.isHuaweiMobileServicesAvailable(application)
        // Only status 0 counts as available; any other code skips registration.
        if (status != 0) {
            Log.d(
                TAG,
                "HMS 不可用(code=$status)，跳过华为推送。真机联调需安装 HMS Core；code 含义见 HuaweiApiAvailability 文档"
            )
            return
        }
        executor.execute {
            runCatching {
                val token = fetchTokenWithRetry(application)
                // A null or blank token is only logged, never reported.
                if (token.isNullOrBlank()) {
                    Log.d(
                        TAG,
                        "getToken 仍为空（HMS 可能稍后通过 onNewToken 下发）；若 Logcat 已有 HuaweiPush onNewToken 则属正常"
                    )
                } else {
                    Log.i(TAG, "华为推送 token 已获取: ${token.take(20)}")
                    PushRegisterReporter.reportOrCache(application, "huawei", token)
                }
            }.onFailure { t ->
                Log.e(TAG, "华为推送 getToken 异常", t)
            }
        }
    }

    /**
     * getToken 为空时按固定间隔重试若干次；被中断则放弃并返回 null。
     */
    private fun fetchTokenWithRetry(application: Application): String? {
        val instance = HmsInstanceId.getInstance(application)
        val maxAttempts = 5
        val intervalMs = 400L
        // This makes up to 5 getToken calls with 400 ms pauses between them and no pause after the
        // last, so at most 4 sleeps, about 1.6 s of waiting.
        for (attempt in 0 until maxAttempts) {
            val token = instance.getToken(APP_ID, "HCM")
            if (!token.isNullOrBlank()) {
                return token
            }
            if (attempt < maxAttempts - 1) {
                try {
                    Thread.sleep(intervalMs)
                } catch (_: InterruptedException) {
                    break
                }
            }
        }
        return null
    }

    internal fun isMainProcess(context: Context): Boolean {
        val pid = android.os.Process.myPid()
        val mainProcess = context.packageName
        val mgr = context.getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager
        // A process counts as main only when its process name equals the package name; a null
        // process list yields false, which skips registration.
        return mgr.runningAppProcesses?.any {
            it.pid == pid && it.processName == mainProcess
        } ?: false
    }
}
