/*
 * Lazily created singleton that turns a screen-capture grant into a MediaProjection and keeps it
 * for later users. releaseMediaProjection stops it and clears it.
 */
package com.example.danmaku.app.utils

import android.content.Context
import android.content.Intent
import android.media.projection.MediaProjection
import android.media.projection.MediaProjectionManager

/** 全局录屏授权：保存 MediaProjection，供弹幕服务复用 */
class MediaProjectionSingleton private constructor() {
    @Volatile
    var mediaProjection: MediaProjection? = null
    private var appContext: Context? = null

    fun init(context: Context) {
        appContext = context.applicationContext
    }

    /** 由录屏授权结果创建 MediaProjection 并保存 */
    fun createMediaProjection(context: Context, resultCode: Int, data: Intent): MediaProjection? {
        // If init wasn't called, falls back to the passed context and stores its application
        // context for later calls.
        val ctx = appContext ?: context.applicationContext.also { appContext = it }
        val manager = ctx.getSystemService(Context.MEDIA_PROJECTION_SERVICE) as MediaProjectionManager
        mediaProjection = manager.getMediaProjection(resultCode, data)
        return mediaProjection
    }

    /**
     * True whenever a projection object is held; it isn't re-checked with the system.
     */
    fun hasValidPermission(): Boolean = mediaProjection != null

    fun releaseMediaProjection() {
        try {
            mediaProjection?.stop()
        } catch (_: Exception) {
        }
        // Cleared even if stop threw, since that exception is swallowed above.
        mediaProjection = null
    }

    companion object {
        @Volatile
        private var instance: MediaProjectionSingleton? = null

        /**
         * Double-checked locking: the volatile field lets the fast path skip the lock once the
         * instance exists.
         */
        fun getInstance(): MediaProjectionSingleton =
            instance ?: synchronized(this) { instance ?: MediaProjectionSingleton().also { instance = it } }
    }
}
