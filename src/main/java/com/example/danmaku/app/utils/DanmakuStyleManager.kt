/*
 * Keeps one process-wide danmaku style. init loads the saved JSON once, and updateStyleConfig
 * replaces the value, saves it and notifies listeners. If update runs before init, it still
 * changes memory and reaches listeners, but nothing is saved.
 */
package com.example.danmaku.app.utils

import android.content.Context
import android.content.SharedPreferences
import androidx.startup.Initializer
import com.example.danmaku.app.data.model.DanmakuStyleConfig
import com.google.gson.Gson

/** 弹幕样式配置：保存在 SharedPreferences（danmaku_style），变更通知给正在显示的弹幕 */
object DanmakuStyleManager {
    private const val PREFS = "danmaku_style"
    private const val KEY_CONFIG = "style_config"
    private val gson = Gson()
    private var prefs: SharedPreferences? = null
    private val listeners = mutableListOf<(DanmakuStyleConfig) -> Unit>()

    @Volatile
    var currentStyleConfig: DanmakuStyleConfig = DanmakuStyleConfig.createDefault()
        private set

    fun init(context: Context) {
        val p = context.applicationContext.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
        prefs = p
        // A missing key or JSON that Gson can't parse keeps the built-in default.
        p.getString(KEY_CONFIG, null)?.let { json ->
            runCatching { gson.fromJson(json, DanmakuStyleConfig::class.java) }.getOrNull()?.let { currentStyleConfig = it }
        }
    }

    /**
     * The property getter already compiles to getCurrentStyleConfig, so this function needs a
     * different JVM name to avoid a clash.
     */
    @JvmName("getStyleConfig")
    fun getCurrentStyleConfig(): DanmakuStyleConfig = currentStyleConfig

    fun updateStyleConfig(config: DanmakuStyleConfig) {
        currentStyleConfig = config
        prefs?.edit()?.putString(KEY_CONFIG, gson.toJson(config))?.apply()
        // Listeners run on a copy taken under the lock, after the lock is released. A callback may
        // therefore add or remove listeners without a concurrent-modification error.
        synchronized(listeners) { listeners.toList() }.forEach { it(config) }
    }

    fun addListener(listener: (DanmakuStyleConfig) -> Unit) = synchronized(listeners) { listeners.add(listener) }

    fun removeListener(listener: (DanmakuStyleConfig) -> Unit) = synchronized(listeners) { listeners.remove(listener) }

    /** 应用启动时（androidx.startup）读取已保存的样式 */
    class StartupInitializer : Initializer<Unit> {
        /**
         * Loads the saved style when androidx.startup runs this initializer; it depends on no
         * other initializer.
         */
        override fun create(context: Context) = init(context)
        override fun dependencies(): List<Class<out Initializer<*>>> = emptyList()
    }
}
