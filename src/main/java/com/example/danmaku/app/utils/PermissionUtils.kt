/*
 * Checks and requests overlay and screen-capture access. Both requests go through an
 * ActivityResultLauncher that the caller registered.
 */
package com.example.danmaku.app.utils

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.media.projection.MediaProjectionManager
import android.net.Uri
import android.provider.Settings
import androidx.activity.result.ActivityResultLauncher

/**
 * 悬浮窗与屏幕捕获权限
 */
object PermissionUtils {

    fun hasOverlayPermission(context: Context): Boolean = Settings.canDrawOverlays(context)

    /** 打开本应用的悬浮窗权限设置页，返回后由 [launcher] 的回调处理 */
    fun requestOverlayPermission(context: Context, launcher: ActivityResultLauncher<Intent>) {
        // The package: URI opens this app's own entry rather than the list of all apps.
        launcher.launch(Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, Uri.parse("package:${context.packageName}")))
    }

    /** 发起系统屏幕捕获授权，结果（resultCode + data）由 [launcher] 的回调处理 */
    fun requestScreenCapturePermission(activity: Activity, launcher: ActivityResultLauncher<Intent>) {
        val manager = activity.getSystemService(Context.MEDIA_PROJECTION_SERVICE) as MediaProjectionManager
        // The resultCode and data from this launch are the arguments that
        // MediaProjectionSingleton.createMediaProjection takes.
        launcher.launch(manager.createScreenCaptureIntent())
    }
}
