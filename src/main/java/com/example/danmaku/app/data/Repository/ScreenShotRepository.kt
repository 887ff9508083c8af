/*
 * Singleton that owns the current ScreenShotApiImpl. initialize swaps in a new capture channel
 * when a different MediaProjection arrives, performScreenShotOnce grabs one frame, and
 * enhanceScreenshot crops or shrinks a frame.
 */
package com.example.danmaku.app.data.Repository

import android.content.Context
import android.graphics.Bitmap
import android.media.projection.MediaProjection
import com.example.danmaku.app.data.api.ScreenShotApiImpl

class ScreenShotRepository private constructor(private var api: ScreenShotApiImpl) {

    /** 用给定的 MediaProjection 重新建立截图通道 */
    fun initialize(context: Context, mediaProjection: MediaProjection) {
        // Compares by reference: a new projection releases the old channel first, while the same
        // projection is only reinitialized.
        if (api.mediaProjection !== mediaProjection) {
            api.release()
            api = ScreenShotApiImpl(mediaProjection)
        }
        api.initialize(context)
    }

    suspend fun performScreenShotOnce(): Bitmap = api.captureScreen()

    /**
     * 游戏画面只保留下方 40% 的剧情对话区域；其他应用整屏缩到最长边 1280 像素以内
     */
    fun enhanceScreenshot(shot: Bitmap, gameName: String): Bitmap {
        if (gameName != "none") {
            // For example, a shot 2400 pixels high gives top 1440, keeping rows 1440 through 2399.
            val top = (shot.height * 0.6f).toInt()
            return Bitmap.createBitmap(shot, 0, top, shot.width, shot.height - top)
        }
        // For example, 2560x1440 gives scale 0.5 and a 1280x720 result; a shot already within 1280
        // is returned unchanged.
        val scale = 1280f / maxOf(shot.width, shot.height)
        if (scale >= 1f) return shot
        return Bitmap.createScaledBitmap(shot, (shot.width * scale).toInt(), (shot.height * scale).toInt(), true)
    }

    companion object {
        @Volatile
        private var INSTANCE: ScreenShotRepository? = null

        fun getInstance(api: ScreenShotApiImpl): ScreenShotRepository =
            INSTANCE ?: synchronized(this) { INSTANCE ?: ScreenShotRepository(api).also { INSTANCE = it } }
    }
}
