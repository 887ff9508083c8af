/*
 * Keeps a push registration ID and its vendor in shared preferences and sends it, off the main
 * thread, to a backend endpoint chosen by vendor. reportOrCache saves the pair as pending and then
 * calls flushPendingIfPossible, which reads that pair and the user token from two separate
 * preference files. Without a token, only the five vendors matched in the flush are sent. Only a
 * successful response moves the pair from the pending keys to the last-reported keys; every other
 * outcome leaves it pending for a later flush.
 */
package com.example.danmaku.app.utils

import android.content.Context
import android.os.Build
import android.util.Log
import com.example.danmaku.network.OkHttpClientProvider
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONObject

/**
 * 推送 registerId 上报的统一工具：
 * 1. 本地缓存待上报的 vendor / registerId；
 * 2. 已登录（存在 TOKEN）时立即上报；
 * 3. 未登录时（小米、OPPO、荣耀、VIVO、华为除外）保留待上报ID，暂不请求后端。
 */
object PushRegisterReporter {

    /**
     * Holds the pending and last-reported pairs; the token is read from the separate file
     * USER_PREFS under USER_TOKEN_KEY.
     */
    private const val PREFS = "push_register_report"
    private const val USER_PREFS = "user_prefs"
    private const val USER_TOKEN_KEY = "TOKEN"
    private const val KEY_PENDING_VENDOR = "pending_vendor"
    private const val KEY_PENDING_REGISTER_ID = "pending_register_id"
    private const val KEY_LAST_REPORTED_VENDOR = "last_reported_vendor"
    private const val KEY_LAST_REPORTED_REGISTER_ID = "last_reported_register_id"

    /**
     * Only one pending pair exists across all vendors, so each call overwrites the previous
     * pending vendor and ID.
     */
    fun reportOrCache(context: Context, vendor: String, registerId: String?) {
        // Null and whitespace-only IDs both become empty, e.g. " " trims to nothing and returns
        // early; other IDs are stored trimmed.
        val normalized = registerId?.trim().orEmpty()
        if (normalized.isEmpty()) {
            Log.w(TAG, "registerId 为空，忽略上报 vendor=$vendor")
            return
        }
        // The application context is what gets stored and passed to the background work, rather
        // than the caller's context.
        val appContext = context.applicationContext
        // 1) 始终缓存待上报ID
        savePending(appContext, vendor, normalized)
        // 2) 尝试立即上报
        flushPendingIfPossible(appContext)
    }

    /**
     * 将待上报的注册ID推送至后端。
     * 未登录时（小米、OPPO、荣耀、VIVO、华为除外）保留待上报ID，暂不请求。
     */
    fun flushPendingIfPossible(context: Context) {
        val appContext = context.applicationContext
        // Runs in a new IO-dispatcher scope, so the call returns at once and the outcome shows
        // only in the logs and preference keys.
        CoroutineScope(Dispatchers.IO).launch {
            val prefs = appContext.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
            val pendingVendor = prefs.getString(KEY_PENDING_VENDOR, null)?.trim().orEmpty()
            val pendingRegisterId = prefs.getString(KEY_PENDING_REGISTER_ID, null)?.trim().orEmpty()
            if (pendingVendor.isEmpty() || pendingRegisterId.isEmpty()) return@launch

            val token = appContext.getSharedPreferences(USER_PREFS, Context.MODE_PRIVATE)
                .getString(USER_TOKEN_KEY, null)
                ?.trim()
                .orEmpty()
            
            // 如果是小米、OPPO、荣耀、VIVO、华为推送，允许未登录时也尝试注册
            val isXiaomi = pendingVendor.equals("xiaomi", ignoreCase = true)
            val isOppo = pendingVendor.equals("oppo", ignoreCase = true)
            val isHonor = pendingVendor.equals("honor", ignoreCase = true)
            val isVivo = pendingVendor.equals("vivo", ignoreCase = true)
            val isHuawei = pendingVendor.equals("huawei", ignoreCase = true)
            // Matching ignores case; these vendors may be sent with an empty token, in which case
            // no Authorization header is added.
            val allowUnauthenticated = isXiaomi || isOppo || isHonor || isVivo || isHuawei
            
            // With no token and any other vendor, the pending pair stays stored for a later flush.
            if (token.isEmpty() && !allowUnauthenticated) {
                Log.d(TAG, "用户未登录，暂不推送注册ID上报 vendor=$pendingVendor")
                return@launch
            }

            val xiaomiUrl = "https://api.danmaku.example/api/tasker/mipush_add_regid/"
            val oppoUrl = "https://api.danmaku.example/api/tasker/oppopush_add_regid/"
            val honorUrl = "https://api.danmaku.example/api/tasker/honorpush_add_regid/"
            val vivoUrl = "https://api.danmaku.example/api/tasker/vivopush_add_regid/"
            val huaweiUrl = "https://api.danmaku.example/api/tasker/huaweipush_add_regid/"
            val commonUrl = ""
            
            // 根据厂商选择对应的URL和JSON格式
            val (targetUrl, jsonObject) = when {
                // The first matching branch sets both endpoint and body: vendor-specific endpoints
                // get only reg_id, while the fallback body carries vendor, ID, device brand, model
                // and package name.
                isXiaomi -> {
                    // 小米专用接口：只传递reg_id
                    xiaomiUrl to JSONObject().put("reg_id", pendingRegisterId)
                }
                isOppo && oppoUrl.isNotEmpty() -> {
                    // OPPO专用接口：只传递reg_id
                    oppoUrl to JSONObject().put("reg_id", pendingRegisterId)
                }
                isHonor && honorUrl.isNotEmpty() -> {
                    // 荣耀专用接口：只传递reg_id
                    honorUrl to JSONObject().put("reg_id", pendingRegisterId)
                }
                isVivo && vivoUrl.isNotEmpty() -> {
                    // VIVO专用接口：只传递reg_id
                    vivoUrl to JSONObject().put("reg_id", pendingRegisterId)
                }
                isHuawei && huaweiUrl.isNotEmpty() -> {
                    // 华为专用接口：只传递reg_id
                    huaweiUrl to JSONObject().put("reg_id", pendingRegisterId)
                }
                else -> {
                    // 其他厂商使用通用格式
                    commonUrl to JSONObject()
                        .put("vendor", pendingVendor)
                        .put("register_id", pendingRegisterId)
                        .put("device_brand", Build.BRAND ?: "")
                        .put("device_model", Build.MODEL ?: "")
                        .put("package_name", appContext.packageName)
                }
            }
            
            // Returning here comes before the duplicate check and leaves the pending pair stored.
            if (targetUrl.isEmpty()) {
                val urlKey = when {
                    isXiaomi -> "MI_PUSH_ADD_REGID_URL"
                    else -> "PUSH_REGISTER_REPORT_URL"
                }
                Log.d(TAG, "$urlKey 未配置，暂不请求后端，保留待上报 vendor=$pendingVendor")
                return@launch
            }

            val lastVendor = prefs.getString(KEY_LAST_REPORTED_VENDOR, null)?.trim().orEmpty()
            val lastRegisterId = prefs.getString(KEY_LAST_REPORTED_REGISTER_ID, null)?.trim().orEmpty()
            // Values equal to the last successful report return without a request, and the pending
            // keys are not cleared in this case.
            if (lastVendor == pendingVendor && lastRegisterId == pendingRegisterId) {
                Log.d(TAG, "registerId 未变化，跳过重复上报 vendor=$pendingVendor")
                return@launch
            }

            try {
                val requestBody = jsonObject.toString().toRequestBody("application/json; charset=utf-8".toMediaType())
                val builder = Request.Builder()
                    .url(targetUrl)
                    .post(requestBody)
                
                // 只有在有token时才添加Authorization header
                if (token.isNotEmpty()) {
                    // A stored token "abc" is sent as "Bearer abc"; one already starting with
                    // "Bearer " is sent unchanged.
                    builder.addHeader("Authorization", if (token.startsWith("Bearer ")) token else "Bearer $token")
                }
                
                val request = builder.build()

                // execute blocks this IO thread until the response arrives, and use closes it; a
                // non-2xx status becomes an exception, so the bookkeeping below is skipped.
                OkHttpClientProvider.client.newCall(request).execute().use { response ->
                    if (!response.isSuccessful) {
                        val bodyText = response.body?.string().orEmpty()
                        throw IllegalStateException("HTTP ${response.code}: $bodyText")
                    }
                }

                // Recording the last-reported pair and clearing the pending pair happen in one
                // edit; apply writes to disk asynchronously.
                prefs.edit()
                    .putString(KEY_LAST_REPORTED_VENDOR, pendingVendor)
                    .putString(KEY_LAST_REPORTED_REGISTER_ID, pendingRegisterId)
                    .remove(KEY_PENDING_VENDOR)
                    .remove(KEY_PENDING_REGISTER_ID)
                    .apply()

                Log.i(TAG, "推送注册ID上报成功 vendor=$pendingVendor")
            } catch (t: Throwable) {
                // Any failure, network or HTTP, is only logged, and the pending pair remains for
                // the next flush.
                Log.e(TAG, "推送注册ID上报失败 vendor=$pendingVendor", t)
            }
        }
    }

    /**
     * The vendor is saved exactly as passed in and is trimmed only when the flush reads it back.
     */
    private fun savePending(context: Context, vendor: String, registerId: String) {
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
            .edit()
            .putString(KEY_PENDING_VENDOR, vendor)
            .putString(KEY_PENDING_REGISTER_ID, registerId)
            .apply()
        Log.d(TAG, "已缓存待上报注册ID vendor=$vendor")
    }

    private const val TAG = "PushRegisterReporter"
}
