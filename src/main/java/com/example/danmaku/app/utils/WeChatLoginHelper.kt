/*
 * Reads the WeChat AppID from manifest meta-data, creates and registers an IWXAPI with it, and
 * sends an snsapi_userinfo authorization request. initWeChat needs the AppID, and
 * requestWeChatLogin needs the API that initWeChat returns.
 */
package com.example.danmaku.app.utils

import android.content.Context
import android.content.pm.PackageManager
import android.util.Log
import com.tencent.mm.opensdk.modelmsg.SendAuth
import com.tencent.mm.opensdk.openapi.IWXAPI
import com.tencent.mm.opensdk.openapi.WXAPIFactory

/**
 * 微信登录辅助类（微信开放 SDK）
 *
 * 授权结果由 [com.example.danmaku.wxapi.WXEntryActivity] 接收并以广播交给登录/绑定页面
 */
object WeChatLoginHelper {
    private const val TAG = "WeChatLoginHelper"

    /** 微信 AppID：取 AndroidManifest.xml 的 meta-data wechat_app_id，未配置时为空串 */
    fun getWeChatAppId(context: Context): String =
        try {
            // A missing meta-data bundle or key gives the same empty string as a failed lookup.
            context.packageManager.getApplicationInfo(context.packageName, PackageManager.GET_META_DATA)
                .metaData?.getString("wechat_app_id").orEmpty()
        } catch (e: Exception) {
            Log.e(TAG, "读取微信AppID失败", e)
            ""
        }

    /** 创建 IWXAPI 并向微信注册本应用，失败返回 null */
    fun initWeChat(context: Context, appId: String): IWXAPI? =
        try {
            // The third argument asks the SDK to check the app signature.
            WXAPIFactory.createWXAPI(context, appId, true).also { it.registerApp(appId) }
        } catch (e: Exception) {
            Log.e(TAG, "初始化微信SDK失败", e)
            null
        }

    /** 拉起微信授权（snsapi_userinfo），未安装微信或发送失败返回 false */
    fun requestWeChatLogin(api: IWXAPI?): Boolean {
        // A null api, which initWeChat returns on failure, returns false before the SDK is
        // touched.
        if (api == null || !api.isWXAppInstalled) return false
        val req = SendAuth.Req().apply {
            scope = "snsapi_userinfo"
            // The state value comes back in the authorization response, so the receiver can match
            // the response to this request.
            state = "danmaku_wechat_login"
        }
        return api.sendReq(req)
    }
}
