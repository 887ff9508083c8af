/*
 * Mirrors the screen through a MediaProjection virtual display into an ImageReader sized to the
 * display, and converts one frame to a Bitmap on demand. initialize must run before captureScreen.
 * It begins by calling release, so calling it again rebuilds the display and the reader.
 */
package com.example.danmaku.app.data.api

import android.content.Context
import android.graphics.Bitmap
import android.graphics.PixelFormat
import android.hardware.display.DisplayManager
import android.hardware.display.VirtualDisplay
import android.media.ImageReader
import android.media.projection.MediaProjection
import android.os.Handler
import android.os.Looper
import kotlinx.coroutines.delay

/** 通过 MediaProjection 把屏幕镜像到 ImageReader，按需取一帧 */
class ScreenShotApiImpl(val mediaProjection: MediaProjection) {
    private var imageReader: ImageReader? = null
    private var virtualDisplay: VirtualDisplay? = null
    private val projectionCallback = object : MediaProjection.Callback() {}

    fun initialize(context: Context) {
        release()
        val dm = context.resources.displayMetrics
        // Buffers up to two frames; acquireLatestImage skips to the newest and drops the older
        // one.
        val reader = ImageReader.newInstance(dm.widthPixels, dm.heightPixels, PixelFormat.RGBA_8888, 2)
        // Android 14 起创建虚拟屏前必须注册回调
        mediaProjection.registerCallback(projectionCallback, Handler(Looper.getMainLooper()))
        virtualDisplay = mediaProjection.createVirtualDisplay(
            "DanmakuScreenShot", dm.widthPixels, dm.heightPixels, dm.densityDpi,
            DisplayManager.VIRTUAL_DISPLAY_FLAG_AUTO_MIRROR, reader.surface, null, null
        )
        imageReader = reader
    }

    /** 取最新一帧，最多等待 2 秒 */
    suspend fun captureScreen(): Bitmap {
        val reader = imageReader ?: throw IllegalStateException("截图未初始化")
        // 40 tries with 50 ms waits give the two-second limit. A frame found earlier returns at
        // once, and use closes the image in either case.
        repeat(40) {
            reader.acquireLatestImage()?.use { image ->
                val plane = image.planes[0]
                // Rows may be padded beyond width*pixelStride. For example, width 1080,
                // pixelStride 4 and rowStride 4352 give 32 padding bytes, which is 8 extra pixels,
                // so the buffer is copied into a 1088-wide bitmap and then cropped back to 1080.
                val rowPadding = plane.rowStride - plane.pixelStride * image.width
                val padded = Bitmap.createBitmap(image.width + rowPadding / plane.pixelStride, image.height, Bitmap.Config.ARGB_8888)
                padded.copyPixelsFromBuffer(plane.buffer)
                return Bitmap.createBitmap(padded, 0, 0, image.width, image.height)
            }
            delay(50)
        }
        throw IllegalStateException("截图超时，未获取到屏幕画面")
    }

    fun release() {
        virtualDisplay?.release()
        virtualDisplay = null
        imageReader?.close()
        imageReader = null
        mediaProjection.unregisterCallback(projectionCallback)
    }
}
