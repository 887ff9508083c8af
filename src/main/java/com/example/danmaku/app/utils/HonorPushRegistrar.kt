/*
 * Registers the app with Honor push, but only after the user has accepted the privacy policy and
 * an app id is configured. Before registering, it logs two diagnostics: the SHA-256 fingerprint of
 * the signing certificate and whether assets/mcs-services.json can be opened. registerIfReady
 * initializes the client, stops on unsupported devices and otherwise queries profile ids, adding
 * the app id when it is missing. Whether the query or the add succeeds or fails, every callback
 * branch ends in ensureNotifyCenterAndFetch. That method checks the notification center, or tries
 * to turn it on, and every branch then calls fetchAndReportToken. Each step continues inside SDK
 * callbacks, so the chain is asynchronous and registerIfReady returns before any token arrives.
 */
package com.example.danmaku.app.utils

import android.app.Application
import android.content.pm.PackageManager
import android.content.pm.Signature
import android.os.Build
import android.util.Log
import com.example.danmaku.app.BuildConfig
import com.hihonor.push.sdk.HonorPushCallback
import com.hihonor.push.sdk.HonorPushClient
import java.security.MessageDigest
import java.util.Locale

/**
 * 荣耀推送注册。
 *
 * 依次确认 profileId 已包含 appId、通知中心已开启，再拉取 token 并上报；
 * 中间任一步失败也继续往下走。
 */
internal object HonorPushRegistrar {

    private const val TAG = "HonorPushRegistrar"

    fun registerIfReady(application: Application) {
        val privacyPolicyManager = PrivacyPolicyManager(application)
        if (!privacyPolicyManager.hasAgreedToPrivacyPolicy()) {
            Log.d(TAG, "未同意隐私政策，跳过 荣耀推送注册")
            return
        }
        if (BuildConfig.HONOR_PUSH_APP_ID.isBlank()) {
            Log.w(TAG, "HONOR_PUSH_APP_ID 未配置，跳过荣耀推送注册")
            return
        }

        // runCatching turns any failure, such as missing package info or no signature, into null,
        // so the fingerprint only affects this log line and never blocks registration.
        val certFp = runCatching { getHonorCertFingerprint(application) }.getOrNull()
        Log.i(
            TAG,
            "HonorPush config: appId=${BuildConfig.HONOR_PUSH_APP_ID} certFingerprint(SHA256)=${certFp ?: "null"}"
        )

        val hasAssetResult = runCatching {
            // The empty use block opens and immediately closes the stream; nothing is read, only
            // whether opening succeeds matters.
            application.assets.open("mcs-services.json").use { }
        }
        if (hasAssetResult.isSuccess) {
            Log.i(TAG, "assets/mcs-services.json 存在")
        }
        hasAssetResult.exceptionOrNull()?.let { t ->
            Log.w(TAG, "assets/mcs-services.json 不存在或不可读: ${t.message}")
        }

        // Only exceptions raised while this block runs are caught and logged here; the
        // registration itself never rethrows.
        runCatching {
            val client = HonorPushClient.getInstance()
            client.init(application, true)
            if (!client.checkSupportHonorPush(application)) {
                Log.w(TAG, "当前设备不支持荣耀推送")
                // return@runCatching leaves only the lambda, so on an unsupported device no
                // profile query or token request happens.
                return@runCatching
            }
            client.queryProfileIds(object : HonorPushCallback<List<String>> {
                override fun onSuccess(profileIds: List<String>?) {
                    // Each id is trimmed and blank entries are dropped, e.g. [" 123 ", " "]
                    // becomes ["123"]; a null list becomes empty, which leads to addProfileId.
                    val ids = profileIds?.mapNotNull { it.trim().ifEmpty { null } } ?: emptyList()
                    Log.i(TAG, "当前 profileIds=${ids.joinToString()}")
                    // An exact string match against the configured app id, checked after trimming.
                    if (BuildConfig.HONOR_PUSH_APP_ID in ids) {
                        ensureNotifyCenterAndFetch(client, application)
                    } else {
                        Log.i(TAG, "profileIds 未包含 appId=${BuildConfig.HONOR_PUSH_APP_ID}，尝试 addProfileId")
                        client.addProfileId(
                            BuildConfig.HONOR_PUSH_APP_ID,
                            object : HonorPushCallback<Int> {
                                override fun onSuccess(resultCode: Int?) {
                                    Log.i(TAG, "addProfileId 成功 code=$resultCode")
                                    ensureNotifyCenterAndFetch(client, application)
                                }

                                override fun onFailure(errorCode: Int, errorString: String) {
                                    Log.w(
                                        TAG,
                                        "addProfileId 失败 code=$errorCode msg=$errorString，仍继续拉取 token"
                                    )
                                    // 失败也继续拉一次，确保走通
                                    ensureNotifyCenterAndFetch(client, application)
                                }
                            }
                        )
                    }
                }

                override fun onFailure(errorCode: Int, errorString: String) {
                    Log.w(
                        TAG,
                        "queryProfileIds 失败 code=$errorCode msg=$errorString，继续兜底拉取 token"
                    )
                    // queryProfileIds 失败也继续拉一次，确保走通
                    ensureNotifyCenterAndFetch(client, application)
                }
            })
        }.onFailure { t ->
            Log.e(TAG, "荣耀推送注册异常", t)
        }
    }

    private fun ensureNotifyCenterAndFetch(client: HonorPushClient, application: Application) {
        client.getNotificationCenterStatus(object : HonorPushCallback<Boolean> {
            override fun onSuccess(status: Boolean?) {
                // Comparing with true treats a null status the same as false, so null also
                // triggers turnOnNotificationCenter.
                if (status == true) {
                    fetchAndReportToken(client, application)
                    return
                }
                Log.i(TAG, "通知中心当前未开启，尝试 turnOnNotificationCenter")
                client.turnOnNotificationCenter(object : HonorPushCallback<Void?> {
                    override fun onSuccess(v: Void?) {
                        Log.i(TAG, "turnOnNotificationCenter 成功")
                        fetchAndReportToken(client, application)
                    }

                    override fun onFailure(errorCode: Int, errorString: String) {
                        Log.w(
                            TAG,
                            "turnOnNotificationCenter 失败 code=$errorCode msg=$errorString"
                        )
                        // 失败也继续尽可能取 token
                        fetchAndReportToken(client, application)
                    }
                })
            }

            override fun onFailure(errorCode: Int, errorString: String) {
                Log.w(
                    TAG,
                    "getNotificationCenterStatus 失败 code=$errorCode msg=$errorString，继续获取 token"
                )
                // A failed status query still goes straight to the token request, without trying
                // to turn the center on.
                fetchAndReportToken(client, application)
            }
        })
    }

    private fun fetchAndReportToken(client: HonorPushClient, application: Application) {
        client.getPushToken(object : HonorPushCallback<String?> {
            override fun onSuccess(token: String?) {
                // Only the first 20 characters go to the log; a null token logs an empty string.
                val preview = token?.take(20)
                Log.i(TAG, "荣耀推送 token 获取成功 token=${preview ?: ""}")
                // The token is passed on as received, so a null token from a successful callback
                // still reaches reportOrCache.
                PushRegisterReporter.reportOrCache(application, "honor", token)
            }

            override fun onFailure(errorCode: Int, errorString: String) {
                // A token failure ends the chain; nothing here retries.
                Log.w(TAG, "荣耀推送 token 获取失败 code=$errorCode msg=$errorString")
            }
        })
    }

    /**
     * 取当前包签名证书的 SHA-256 指纹（大写十六进制）。
     *
     * API 28+ 用 GET_SIGNING_CERTIFICATES，更低版本用 GET_SIGNATURES。
     */
    private fun getHonorCertFingerprint(context: Application): String {
        val pm = context.packageManager
        val packageName = context.packageName

        // On API 28 and later, the current APK signers are preferred and the first entry of the
        // signing history is the fallback; in every branch only the first certificate is hashed.
        val signature: Signature? = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            val flags = PackageManager.GET_SIGNING_CERTIFICATES
            val pkg = pm.getPackageInfo(packageName, flags)
            pkg.signingInfo?.apkContentsSigners?.firstOrNull()
                ?: pkg.signingInfo?.signingCertificateHistory?.firstOrNull()
        } else {
            @Suppress("DEPRECATION")
            val flags = PackageManager.GET_SIGNATURES
            @Suppress("DEPRECATION")
            val pkg = pm.getPackageInfo(packageName, flags)
            @Suppress("DEPRECATION")
            pkg.signatures?.firstOrNull()
        }

        // Throwing here is caught by the runCatching in registerIfReady, which logs "null" as the
        // fingerprint.
        val sig = signature ?: throw IllegalStateException("no signatures found")
        val bytes = sig.toByteArray()
        val md = MessageDigest.getInstance("SHA-256")
        val digest = md.digest(bytes)
        val sb = StringBuilder(digest.size * 2)
        for (b in digest) {
            // Masking gives the unsigned value 0..255, e.g. byte -1 becomes 255, which prints as
            // "FF".
            val v = b.toInt() and 0xFF
            // Values below 16 are padded, e.g. 10 becomes "0A", so each byte yields two characters
            // and the 32-byte digest gives 64 characters.
            if (v < 16) sb.append('0')
            sb.append(Integer.toHexString(v).uppercase(Locale.ROOT))
        }
        return sb.toString()
    }
}
