/*
 * Runs once per process at start-up. It caches the screen's shorter side in pixels, creates the
 * shared QQ SDK instance, and then calls each of the four vendor push registrars, each of which
 * decides on its own whether to register.
 */
package com.example.danmaku

import android.app.Application
import com.example.danmaku.app.utils.HonorPushRegistrar
import com.example.danmaku.app.utils.HuaweiPushRegistrar
import com.example.danmaku.app.utils.MiPushRegistrar
import com.example.danmaku.app.utils.OppoPushRegistrar
import com.example.danmaku.app.utils.QQLoginHelper
import com.tencent.tauth.Tencent

/**
 * 应用入口：缓存屏幕短边像素（供 BaseActivity 做密度适配），初始化全局 QQ SDK 实例，并按需注册各厂商推送。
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
        // Taking the minimum makes the value the same in either orientation: 1080x2400 in portrait
        // and 2400x1080 in landscape both give 1080.
        cachedDesignWidthPx = minOf(metrics.widthPixels, metrics.heightPixels)
        mTencent = QQLoginHelper.initQQ(this, QQLoginHelper.getQQAppId(this))
        // 每次启动都注册推送（是否同意隐私政策、是否主进程由各注册器自行判断）
        MiPushRegistrar.registerIfReady(this)
        OppoPushRegistrar.registerIfReady(this)
        HonorPushRegistrar.registerIfReady(this)
        HuaweiPushRegistrar.registerIfReady(this)
    }
}
