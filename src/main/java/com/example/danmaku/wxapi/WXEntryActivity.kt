/*
 * Handles the WeChat SDK's callback intents. onCreate and onNewIntent both pass the intent to the
 * IWXAPI, which dispatches to onReq or onResp on this handler. A successful auth response with a
 * code is saved with its arrival time in the wechat_login preferences and broadcast inside the
 * app. Other responses log the error and show a toast. The activity finishes after handling each
 * outcome.
 */
package com.example.danmaku.wxapi

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.util.Log
import com.example.danmaku.app.utils.FixedToast
import com.example.danmaku.app.utils.WeChatLoginHelper
import com.tencent.mm.opensdk.modelbase.BaseReq
import com.tencent.mm.opensdk.modelbase.BaseResp
import com.tencent.mm.opensdk.modelmsg.SendAuth
import com.tencent.mm.opensdk.openapi.IWXAPI
import com.tencent.mm.opensdk.openapi.IWXAPIEventHandler

/**
 * 微信回调入口（微信 SDK 约定的 包名.wxapi.WXEntryActivity）
 *
 * 授权成功后把 code 以应用内广播 "com.example.danmaku.wechat.login.success"（extra wechat_code）交给
 * LoginActivity / AccountSecurityActivity / PersonalCenterActivity，并写入 "wechat_login" 备用，随后关闭。
 */
class WXEntryActivity : Activity(), IWXAPIEventHandler {

    /**
     * Null until onCreate runs initWeChat.
     */
    private var api: IWXAPI? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        api = WeChatLoginHelper.initWeChat(this, WeChatLoginHelper.getWeChatAppId(this))
        handleWeChatIntent(intent)
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        // Replaces the stored intent so that getIntent reflects the latest callback and not the
        // one that first launched the activity.
        setIntent(intent)
        handleWeChatIntent(intent)
    }

    /**
     * The != true check treats both a false result and a null api as unhandled.
     */
    private fun handleWeChatIntent(intent: Intent) {
        // 不是微信发来的消息时直接关闭
        if (api?.handleIntent(intent, this) != true) finish()
    }

    override fun onReq(req: BaseReq?) {
        finish()
    }

    override fun onResp(resp: BaseResp?) {
        // The safe cast gives null for responses that are not SendAuth.Resp, so only auth
        // responses that carry a code can take the success branch.
        val code = (resp as? SendAuth.Resp)?.code
        if (resp?.errCode == BaseResp.ErrCode.ERR_OK && !code.isNullOrEmpty()) {
            Log.d("WXEntryActivity", "微信授权成功，转交code")
            // The code is stored with the epoch-millisecond time it arrived.
            getSharedPreferences("wechat_login", MODE_PRIVATE).edit()
                .putString("pending_code", code)
                .putLong("pending_code_time", System.currentTimeMillis())
                .apply()
            // setPackage limits delivery to receivers in this app's own package.
            sendBroadcast(
                Intent("com.example.danmaku.wechat.login.success")
                    .setPackage(packageName)
                    .putExtra("wechat_code", code)
            )
        } else {
            Log.w("WXEntryActivity", "微信授权未完成: errCode=${resp?.errCode}, errStr=${resp?.errStr}")
            // Only ERR_USER_CANCEL gets the cancellation message. Any other error code, a null
            // resp, or an OK response without a code gets the generic failure text.
            FixedToast.showShort(this, if (resp?.errCode == BaseResp.ErrCode.ERR_USER_CANCEL) "已取消微信授权" else "微信授权失败，请重试")
        }
        finish()
    }
}
