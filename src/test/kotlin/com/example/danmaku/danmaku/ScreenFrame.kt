package com.example.danmaku.danmaku

import android.graphics.Bitmap
import android.media.Image
import android.media.ImageReader
import java.nio.ByteBuffer
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.annotation.RealObject
import org.robolectric.shadows.ShadowImageReader
import org.robolectric.util.ReflectionHelpers
import org.robolectric.util.ReflectionHelpers.ClassParameter

/**
 * Robolectric's ImageReader keeps no pixels, so no frame of another app ever reaches the service's virtual display.
 * These shadows play the display: while [bitmap] is set, each acquire on the service's ImageReader gets an image
 * whose RGBA plane holds it (scaled to the reader's size).
 */
object ScreenFrame {
    @Volatile
    var bitmap: Bitmap? = null
}

@Implements(value = ImageReader::class, isInAndroidSdk = false)
class ShadowFrameImageReader : ShadowImageReader() {
    private var served = false

    /** One image per acquire: acquireLatestImage keeps acquiring until the reader reports no buffer (1). */
    @Implementation
    override fun nativeImageSetup(image: Image): Int {
        if (ScreenFrame.bitmap == null) return super.nativeImageSetup(image)
        served = !served
        return if (served) 0 else 1
    }
}

@Implements(className = "android.media.ImageReader\$SurfaceImage", isInAndroidSdk = false)
class ShadowFrameSurfaceImage : ShadowImageReader.ShadowSurfaceImage() {
    @RealObject
    lateinit var image: Image

    @Implementation
    protected fun nativeCreatePlanes(numPlanes: Int, hardwareBufferFormat: Int, usage: Long): Any {
        val frame = Bitmap.createScaledBitmap(ScreenFrame.bitmap!!, image.width, image.height, false)
        val buffer = ByteBuffer.allocateDirect(frame.byteCount)
        frame.copyPixelsToBuffer(buffer)
        buffer.rewind()
        val planeClass = Class.forName("android.media.ImageReader\$SurfaceImage\$SurfacePlane")
        val plane = ReflectionHelpers.callConstructor(
            planeClass,
            ClassParameter(image.javaClass, image),
            ClassParameter.from(Int::class.javaPrimitiveType, frame.width * 4),
            ClassParameter.from(Int::class.javaPrimitiveType, 4),
            ClassParameter.from(ByteBuffer::class.java, buffer)
        )
        return java.lang.reflect.Array.newInstance(planeClass, 1).also { java.lang.reflect.Array.set(it, 0, plane) }
    }
}
