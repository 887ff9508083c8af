/*
 * Answers whether the app may post notifications, choosing the check by API level.
 */
package com.example.danmaku.app.utils

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.os.Build
import androidx.core.app.NotificationManagerCompat
import androidx.core.content.ContextCompat

/**
 * 通知权限：Android 13+ 为运行时权限 POST_NOTIFICATIONS，更早版本看通知是否开启
 */
object NotificationPermissionHelper {

    fun hasPostNotificationsPermission(context: Context): Boolean =
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            ContextCompat.checkSelfPermission(context, Manifest.permission.POST_NOTIFICATIONS) == PackageManager.PERMISSION_GRANTED
        } else {
            // Before API 33 there is no runtime permission, so the user's app-level notification
            // switch decides.
            NotificationManagerCompat.from(context).areNotificationsEnabled()
        }
}
