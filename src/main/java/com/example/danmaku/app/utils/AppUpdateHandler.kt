/*
 * Gives screens a single entry point for update checks and the about-us badge refresh, passing
 * each call and its callbacks to VersionUpdateManager.
 */
package com.example.danmaku.app.utils

import android.app.Activity
import android.content.Context

/**
 * 页面调用版本更新的入口，转交 [VersionUpdateManager]（应用内自行下载安装，不走应用商店更新）。
 */
object AppUpdateHandler {

    /**
     * Passes the optional callback through; it is run by VersionUpdateManager.
     */
    fun refreshAboutUsBadgesInBackground(context: Context, onAfterSnapshotUpdated: (() -> Unit)? = null) =
        VersionUpdateManager.refreshAboutUsBadgesInBackground(context, onAfterSnapshotUpdated)

    /**
     * onBadgeStateChanged lets the about-us page redraw its dots when the manager reports a
     * change.
     */
    fun checkUpdateFromAboutUs(activity: Activity, onBadgeStateChanged: (() -> Unit)? = null) =
        VersionUpdateManager.checkUpdateFromAboutUs(activity, onBadgeStateChanged)

    /** 启动页检查：无更新、跳过、失败或更新弹窗结束后都会回调 [onDone]（强制更新时不回调） */
    fun checkUpdateOnSplash(activity: Activity, onDone: () -> Unit) =
        VersionUpdateManager.checkUpdate(activity, onUpdateDismissed = onDone, onNoUpdate = onDone)

    /** 从「安装未知应用」设置页返回后继续待处理的下载 */
    fun onActivityResume(activity: Activity) = VersionUpdateManager.checkPendingDownload(activity)

    /** 安装权限设置页以 startActivity 打开，结果在 [onActivityResume] 处理，这里没有需要处理的请求码 */
    @Suppress("UNUSED_PARAMETER")
    fun onActivityResult(activity: Activity, requestCode: Int, resultCode: Int) = Unit
}
