package com.example.danmaku

import android.app.Application
import com.example.danmaku.app.utils.QQLoginHelper
import com.tencent.tauth.Tencent

/**
 * 应用入口：缓存屏幕短边像素（供 BaseActivity 做密度适配），并初始化全局 QQ SDK 实例。
 */
class AppLocationApplication : Application() {

    companion object {
        /** 屏幕短边（px），<= 0 表示尚未缓存 */
        var cachedDesignWidthPx: Int = 0

        /** 全局 QQ SDK 实例，初始化失败时为 null */
        var mTencent: Tencent? = null
    }

    override fun onCreate() {
        super.onCreate()
        val metrics = resources.displayMetrics
        cachedDesignWidthPx = minOf(metrics.widthPixels, metrics.heightPixels)
        mTencent = QQLoginHelper.initQQ(this, QQLoginHelper.getQQAppId(this))
    }
}
