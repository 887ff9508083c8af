/*
 * Receives MiPush broadcasts. Registration outcomes arrive through two callbacks that apply the
 * same check: command "register" and result code 0. Only onReceiveRegisterResult forwards the
 * regId to PushRegisterReporter, while onCommandResult just logs, so a success is reported from
 * one place. Notification and permission callbacks only log.
 */
package com.example.danmaku.app.push

import android.content.Context
import android.util.Log
import com.example.danmaku.app.utils.PushRegisterReporter
import com.xiaomi.mipush.sdk.MiPushCommandMessage
import com.xiaomi.mipush.sdk.MiPushMessage
import com.xiaomi.mipush.sdk.PushMessageReceiver

class MiPushMessageReceiver : PushMessageReceiver() {
    override fun onNotificationMessageClicked(context: Context, message: MiPushMessage) {
        Log.d(TAG, "通知点击: ${message.content}")
    }

    override fun onNotificationMessageArrived(context: Context, message: MiPushMessage) {
        Log.d(TAG, "通知到达: ${message.content}")
    }

    /**
     * 注册/订阅类命令的结果。注册成功时 command=register 且 resultCode=0，arg0 为 regId（与 [onReceiveRegisterResult] 一致）。
     */
    override fun onCommandResult(context: Context, message: MiPushCommandMessage) {
        val cmd = message.command
        // The safe call covers a null argument list, and getOrNull(0) yields null for an empty
        // one, so arg0 may be null.
        val arg0 = message.commandArguments?.getOrNull(0)
        // The result code is compared with 0L because it is a Long. Any other code or command
        // falls to the debug log.
        if ("register" == cmd && message.resultCode == 0L) {
            Log.i(TAG, "注册命令成功, regId=$arg0")
        } else {
            Log.d(
                TAG,
                "命令回调: command=$cmd result=${message.resultCode} reason=${message.reason} arg0=$arg0",
            )
        }
    }

    /**
     * 注册结果在此回调中返回，commandArguments 的第 0 个元素为 regId。
     * 注册成功后交由 [PushRegisterReporter] 上报或缓存本机 regId。
     */
    override fun onReceiveRegisterResult(context: Context, message: MiPushCommandMessage) {
        val cmd = message.command
        val arg0 = message.commandArguments?.getOrNull(0)
        if ("register" == cmd && message.resultCode == 0L) {
            Log.i(TAG, "onReceiveRegisterResult 成功 regId=$arg0 （可上报后端关联用户）")
            // arg0 can still be null here if the argument list was empty, and it is passed on as
            // is.
            PushRegisterReporter.reportOrCache(context, "xiaomi", arg0)
        } else {
            Log.w(
                TAG,
                "onReceiveRegisterResult 失败 result=${message.resultCode} reason=${message.reason} regId=$arg0",
            )
        }
    }

    /**
     * SDK 需要运行时权限时回调，仅记录日志。
     */
    override fun onRequirePermissions(context: Context, permissions: Array<out String>) {
        Log.w(TAG, "MiPush 需要权限: ${permissions.contentToString()}")
    }

    companion object {
        private const val TAG = "MiPush_release"
    }
}
