/*
 * Binds a URL to an ImageView. A blank URL shows the placeholder, a Bitmap already in ImageCache
 * is set directly, and anything else goes to Glide.
 */
package com.example.danmaku.app.utils

import android.content.Context
import android.widget.ImageView
import com.bumptech.glide.Glide
import com.example.danmaku.network.OkHttpClientProvider

/**
 * 图片加载：先查 [ImageCache]，否则交给 Glide（地址按服务器设置换算）；url 为空时显示占位图。
 */
object ImageLoader {

    fun loadImage(context: Context, url: String?, imageView: ImageView, placeholder: Int?) {
        if (url.isNullOrBlank()) {
            placeholder?.let { imageView.setImageResource(it) }
            return
        }
        // The cache is looked up with the raw url, while Glide is given the resolved one.
        ImageCache.get(url)?.let {
            imageView.setImageBitmap(it)
            return
        }
        var request = Glide.with(context).load(OkHttpClientProvider.resolveUrl(url))
        // The same resource is shown while loading and on failure.
        if (placeholder != null) request = request.placeholder(placeholder).error(placeholder)
        request.into(imageView)
    }
}
