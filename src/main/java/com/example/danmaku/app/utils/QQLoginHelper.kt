/*
 * Wraps the QQ SDK login flow. App ID and key are resolved from manifest meta-data first, then
 * from the SharedPreferences file "app_config", then from a fixed fallback string. The save
 * methods write the same keys that the getters read. The expected order is getQQAppId, then initQQ
 * (which enables the SDK privacy grant only if the user agreed, before creating the instance),
 * then requestQQLogin with that instance. Every failure is logged and turned into a null or false
 * result instead of being thrown to the caller.
 */
package com.example.danmaku.app.utils

import android.app.Activity
import android.content.Context
import android.content.pm.PackageManager
import android.os.Build
import android.util.Log
import com.tencent.tauth.IUiListener
import com.tencent.tauth.Tencent

/**
 * QQ登录辅助类
 * 
 * 使用腾讯QQ互联SDK实现QQ第三方登录
 */
object QQLoginHelper {
    private const val TAG = "QQLoginHelper"

    /**
     * 若用户已同意隐私政策，向 QQ OpenSDK 授权采集敏感信息。
     * 在 [initQQ] 中按本地政策状态决策，未同意时不开启采集开关。
     */
    fun applyPrivacyGrantIfAgreed(context: Context) {
        // Any Throwable from reading the policy state counts as not agreed, so the grant stays off
        // by default.
        val agreed = try {
            PrivacyPolicyManager(context).hasAgreedToPrivacyPolicy()
        } catch (e: Throwable) {
            false
        }
        if (!agreed) {
            Log.d(TAG, "用户未同意隐私政策，不开启 QQ OpenSDK 敏感信息采集开关")
            return
        }
        try {
            // The device model is passed as the second argument, with an empty string if the
            // platform field is null.
            Tencent.setIsPermissionGranted(true, Build.MODEL ?: "")
            Log.d(TAG, "已向 QQ OpenSDK 授权敏感信息采集（用户已同意隐私）")
        } catch (e: Throwable) {
            Log.e(TAG, "设置 QQ OpenSDK 隐私授权失败", e)
        }
    }

    /**
     * 初始化QQ SDK
     * 
     * @param context 上下文
     * @param appId QQ应用ID
     * @return Tencent实例，如果初始化失败返回null
     */
    fun initQQ(context: Context, appId: String): Tencent? {
        return try {
            // getQQAppId never returns an empty string, because its last step is a non-empty
            // literal, so this check only rejects IDs that come from other sources.
            if (appId.isEmpty()) {
                Log.e(TAG, "QQ AppID为空，无法初始化SDK")
                return null
            }
            
            // 确保使用Activity或Application Context
            val sdkContext = if (context is Activity) context else context.applicationContext
            // The grant runs before createInstance, so the SDK sees the user's choice from its
            // first call.
            applyPrivacyGrantIfAgreed(sdkContext)
            val tencent = Tencent.createInstance(appId, sdkContext)
            Log.d(TAG, "QQ SDK初始化成功，AppID: $appId, Context类型: ${sdkContext.javaClass.simpleName}")
            tencent
        } catch (e: Exception) {
            Log.e(TAG, "初始化QQ SDK异常", e)
            null
        }
    }

    /**
     * 发起QQ登录
     * 
     * @param activity Activity上下文
     * @param tencent QQ SDK实例
     * @param listener 登录监听器
     * @return 是否成功发起登录
     */
    fun requestQQLogin(
        activity: Activity,
        tencent: Tencent?,
        listener: IUiListener
    ): Boolean {
        // A null instance, for example from a failed initQQ, is rejected before any SDK call.
        if (tencent == null) {
            Log.e(TAG, "QQ SDK未初始化，Tencent实例为null")
            return false
        }
        
        return try {
            Log.d(TAG, "========== 开始QQ登录流程 ==========")
            // 检查QQ是否已安装
            var qqInstalled = false
            try {
                qqInstalled = tencent.isQQInstalled(activity)
                Log.d(TAG, "QQ客户端安装状态检查: $qqInstalled")
            } catch (e: Exception) {
                Log.e(TAG, "检查QQ安装状态异常", e)
                e.printStackTrace()
            }
            
            if (!qqInstalled) {
                Log.e(TAG, "未安装QQ客户端，无法进行QQ登录")
                return false
            }
            
            Log.d(TAG, "QQ客户端已安装，准备调用tencent.login()...")
            Log.d(TAG, "Activity: ${activity.javaClass.simpleName}")
            Log.d(TAG, "Scope: get_simple_userinfo")
            Log.d(TAG, "Listener: ${listener.javaClass.simpleName}")
            
            // 发起登录，使用 get_simple_userinfo 作为基础权限
            try {
                // Scope is fixed to get_simple_userinfo. Returning true only means this call did
                // not throw; the login result arrives later through listener.
                tencent.login(activity, "get_simple_userinfo", listener)
                Log.d(TAG, "tencent.login()调用成功，应该会跳转到QQ应用")
                Log.d(TAG, "如果未跳转，请检查：")
                Log.d(TAG, "  1. QQ开放平台的包名和签名配置是否正确")
                Log.d(TAG, "  2. QQ开放平台的权限是否已审核通过")
                Log.d(TAG, "  3. AndroidManifest中的Activity配置是否正确")
                Log.d(TAG, "==================================")
                true
            } catch (e: Exception) {
                Log.e(TAG, "tencent.login()调用时发生异常", e)
                e.printStackTrace()
                false
            }
        } catch (e: Exception) {
            Log.e(TAG, "发起QQ登录异常", e)
            e.printStackTrace()
            false
        }
    }

    /**
     * 获取QQ应用ID
     * 首先尝试从AndroidManifest.xml的meta-data中读取，如果失败则从SharedPreferences读取
     * 如果都未配置，则使用默认AppID
     */
    fun getQQAppId(context: Context): String {
        // 1. 优先从AndroidManifest.xml的meta-data中读取
        try {
            val applicationInfo = context.packageManager.getApplicationInfo(
                context.packageName,
                PackageManager.GET_META_DATA
            )
            val metaData = applicationInfo.metaData
            
            // 纯数字的meta-data值可能被读成Integer或Long
            val metaDataObj = metaData?.get("qq_app_id")
            val metaDataKey = when (metaDataObj) {
                is String -> metaDataObj
                is Int -> metaDataObj.toString()
                is Long -> metaDataObj.toString()
                else -> null
            }
            
            // The literal "YOUR_QQ_APP_ID" is treated the same as a missing value.
            if (!metaDataKey.isNullOrEmpty() && metaDataKey != "YOUR_QQ_APP_ID") {
                return metaDataKey
            }
        } catch (e: Exception) {
            // A lookup failure is only logged, and resolution continues with SharedPreferences.
            Log.e(TAG, "从meta-data读取QQ AppID失败", e)
        }
        
        // 2. 从SharedPreferences读取（用于运行时配置）
        val prefs = context.getSharedPreferences("app_config", Context.MODE_PRIVATE)
        val savedAppId = prefs.getString("qq_app_id", "")
        if (!savedAppId.isNullOrEmpty() && savedAppId != "YOUR_QQ_APP_ID") {
            return savedAppId
        }
        
        // 3. 使用默认AppID
        Log.w(TAG, "未找到QQ AppID配置，使用默认AppID")
        return "QQ_APP_ID_PLACEHOLDER"
    }

    /**
     * 保存QQ应用ID到SharedPreferences
     */
    fun saveQQAppId(context: Context, appId: String) {
        val prefs = context.getSharedPreferences("app_config", Context.MODE_PRIVATE)
        // apply() updates the in-memory preferences at once and writes to disk asynchronously, so
        // a later getQQAppId in the same process sees the new value.
        prefs.edit().putString("qq_app_id", appId).apply()
    }

    /**
     * 获取QQ应用Key
     */
    fun getQQAppKey(context: Context): String {
        // 1. 优先从AndroidManifest.xml的meta-data中读取
        try {
            val applicationInfo = context.packageManager.getApplicationInfo(
                context.packageName,
                PackageManager.GET_META_DATA
            )
            val metaData = applicationInfo.metaData
            // getString yields null for a non-String value, which then falls through to
            // SharedPreferences.
            val appKey = metaData?.getString("qq_app_key")
            
            if (!appKey.isNullOrEmpty() && appKey != "YOUR_QQ_APP_KEY") {
                return appKey
            }
        } catch (e: Exception) {
            Log.e(TAG, "从meta-data读取QQ APP Key失败", e)
        }
        
        // 2. 从SharedPreferences读取（用于运行时配置）
        val prefs = context.getSharedPreferences("app_config", Context.MODE_PRIVATE)
        val savedAppKey = prefs.getString("qq_app_key", "")
        // Same sentinel rule as the app ID: "YOUR_QQ_APP_KEY" counts as unconfigured.
        if (!savedAppKey.isNullOrEmpty() && savedAppKey != "YOUR_QQ_APP_KEY") {
            return savedAppKey
        }
        
        // 3. 使用默认APP Key
        return "QQ_APP_KEY_PLACEHOLDER"
    }

    /**
     * 保存QQ应用Key到SharedPreferences
     */
    fun saveQQAppKey(context: Context, appKey: String) {
        val prefs = context.getSharedPreferences("app_config", Context.MODE_PRIVATE)
        // This writes the key that getQQAppKey reads in its second step.
        prefs.edit().putString("qq_app_key", appKey).apply()
    }
}
