/*
 * Finds the current foreground app from UsageStatsManager events and checks package names against
 * a fixed list of supported games.
 */
package com.example.danmaku.app.utils

import android.app.usage.UsageEvents
import android.app.usage.UsageStatsManager
import android.content.Context

/** 前台应用识别：已支持游戏的包名，以及当前前台应用（需要使用情况访问权限） */
object ForegroundAppMonitor {
    /** 已支持游戏的包名 */
    val knownGamePackageNames: List<String> = listOf(
        "com.miHoYo.Yuanshen",
        "com.miHoYo.hkrpg",
        "com.miHoYo.Nap",
        "com.shenlan.m.reverse1999",
        "com.papegames.lysk",
        "com.papegames.evol",
        "com.netease.sjzw"
    )

    /**
     * An empty prefix matches every listed package.
     */
    fun packagesMatchingPrefix(prefix: String): List<String> = knownGamePackageNames.filter { it.startsWith(prefix) }

    /** 最近 10 秒内最后切到前台的应用包名，取不到时为 null */
    fun foregroundPackage(context: Context): String? {
        val usm = context.getSystemService(Context.USAGE_STATS_SERVICE) as? UsageStatsManager ?: return null
        val now = System.currentTimeMillis()
        // Only the last 10 seconds are scanned. An app resumed 30 s ago with no later resume event
        // yields null.
        val events = usm.queryEvents(now - 10_000, now) ?: return null
        // One Event object is reused; getNextEvent overwrites it on each pass.
        val event = UsageEvents.Event()
        var last: String? = null
        while (events.hasNextEvent()) {
            events.getNextEvent(event)
            // Later resume events overwrite earlier ones, so the most recently resumed package
            // wins.
            if (event.eventType == UsageEvents.Event.ACTIVITY_RESUMED) last = event.packageName
        }
        return last
    }

    fun isKnownGame(packageName: String?): Boolean = packageName != null && packageName in knownGamePackageNames
}
