/*
 * An LruCache of decoded Bitmaps keyed by URL. It is filled by blocking OkHttp downloads and read
 * by ImageLoader.
 */
package com.example.danmaku.app.utils

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.util.Log
import android.util.LruCache
import com.example.danmaku.network.OkHttpClientProvider
import okhttp3.Request

/**
 * 进程内共享的网络图片缓存（按 url）。预加载在调用方线程同步下载，请在后台线程调用；
 * [ImageLoader] 优先使用这里的图片。
 */
object ImageCache {
    private const val TAG = "ImageCache"

    /** 以 KB 计，上限为最大内存的 1/8 */
    private val cache = object : LruCache<String, Bitmap>((Runtime.getRuntime().maxMemory() / 1024 / 8).toInt()) {
        // Counts in KB to match the max size, so a bitmap under 1 KB counts as 0.
        override fun sizeOf(key: String, value: Bitmap): Int = value.byteCount / 1024
    }

    fun get(url: String): Bitmap? = cache.get(url)

    /** 下载并缓存图片；已缓存时直接返回 */
    fun preloadImage(url: String) {
        if (url.isBlank() || cache.get(url) != null) return
        val request = Request.Builder().url(url).build()
        // Network exceptions thrown by execute reach the caller; use closes the response on every
        // path.
        OkHttpClientProvider.client.newCall(request).execute().use { response ->
            if (!response.isSuccessful) {
                Log.w(TAG, "预加载图片失败: ${response.code} $url")
                return
            }
            // An empty body or bytes that can't be decoded skip caching without a log.
            val bitmap = response.body?.bytes()?.let { BitmapFactory.decodeByteArray(it, 0, it.size) } ?: return
            cache.put(url, bitmap)
        }
    }

    fun removeImage(url: String) {
        cache.remove(url)
    }

    fun clearCache() {
        cache.evictAll()
    }
}
