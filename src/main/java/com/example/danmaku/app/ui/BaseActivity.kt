/*
 * Base activity that pins font scale to 1. On screens narrower than 600dp it rewrites display
 * density so a 390dp design width spans the shorter side; wider screens keep system density and
 * free orientation. onCreate locks orientation, applies density, then posts the bottom-inset
 * setup. onResume and onConfigurationChanged apply density again. Activity results and resume are
 * forwarded to AppUpdateHandler, and subclasses can call setupStatusBar for transparent
 * edge-to-edge bars.
 */
package com.example.danmaku.app.ui

import android.content.Intent
import android.content.pm.ActivityInfo
import android.content.res.Configuration
import android.graphics.Color
import android.os.Build
import android.os.Bundle
import android.util.DisplayMetrics
import android.util.Log
import android.view.View
import android.view.ViewGroup
import android.view.WindowInsetsController
import androidx.appcompat.app.AppCompatActivity
import androidx.core.view.ViewCompat
import androidx.core.view.WindowInsetsCompat
import androidx.core.view.updatePadding
import com.example.danmaku.AppLocationApplication
import com.example.danmaku.app.utils.AppUpdateHandler

/**
 * 所有 Activity 的基类，用于统一处理沉浸式全屏功能和基于真实 dp 的统一缩放
 * 
 * 缩放策略说明：
 * 1. 手机设备：使用基于真实dp的密度适配，设计宽度390dp
 * 2. 大屏设备（平板、Android TV）：优先使用系统配置的 smallestScreenWidthDp
 *    - 如果 smallestScreenWidthDp >= 600，则使用系统标准配置，不强制应用 390dp 设计宽度
 *    - 如果 smallestScreenWidthDp < 600，回退到 390dp 适配
 */
open class BaseActivity : AppCompatActivity() {
    
    companion object {
        private const val DESIGN_WIDTH_DP_PHONE = 390f // 手机设计宽度390dp
        private const val SMALLEST_WIDTH_DP_TABLET = 600 // 大屏设备阈值（平板、Android TV等）
    }
    
    /**
     * 包装基础上下文，固定字体缩放为 1
     */
    override fun attachBaseContext(newBase: android.content.Context) {
        // The base context's configuration object is changed before a new context is built from
        // it, so text ignores the user's font size setting.
        val config = newBase.resources.configuration
        config.fontScale = 1f
        val newContext = newBase.createConfigurationContext(config)
        super.attachBaseContext(newContext)
    }
    
    /**
     * 应用自定义密度适配，按需求设置系统级density
     * - 手机：按设计宽度390dp计算density和densityDpi
     * - 大屏（平板、Android TV等）：使用系统配置；读取configuration失败时，按手机处理
     */
    private fun setCustomDensity() {
        try {
            // 首先检查是否为大屏设备（基于smallestScreenWidthDp）
            val configuration = resources.configuration
            val smallestScreenWidthDp = configuration.smallestScreenWidthDp
            val screenWidthDp = configuration.screenWidthDp
            val screenHeightDp = configuration.screenHeightDp
            
            // 优先使用smallestScreenWidthDp，如果不存在或为0，则使用screenWidthDp/screenHeightDp中的最小值
            val effectiveSmallestWidth = when {
                // When smallestScreenWidthDp is 0 but the screen is 800x1280dp, 800 is used and
                // the tablet path applies. When every value is 0, the result is 0 and the phone
                // path runs.
                smallestScreenWidthDp > 0 -> smallestScreenWidthDp
                minOf(screenWidthDp, screenHeightDp) > 0 -> minOf(screenWidthDp, screenHeightDp)
                else -> 0
            }
            
            // 对于大屏设备（平板、Android TV等），优先使用系统配置的density
            // 如果smallestScreenWidthDp >= 600，说明是大屏设备，应该使用系统标准配置
            if (effectiveSmallestWidth >= SMALLEST_WIDTH_DP_TABLET) {
                // 让系统使用其默认的density配置
                return
            }
        } catch (e: Exception) {
            // 如果读取configuration失败，回退到手机处理逻辑（不中断流程）
            Log.w("BaseActivity", "读取 smallestScreenWidthDp 失败，继续按手机处理", e)
        }
        
        // 手机或回退逻辑：使用基于真实dp的密度适配
        // 使用缓存的设计宽度（在Application中获取）
        val screenWidthPx = AppLocationApplication.cachedDesignWidthPx.takeIf { it > 0 } 
            ?: run {
                // 如果缓存未初始化，使用WindowManager获取屏幕尺寸
                val wm = getSystemService(WINDOW_SERVICE) as android.view.WindowManager
                // Taking the smaller dimension keeps the design width tied to the short side in
                // landscape too.
                val metrics = DisplayMetrics()
                @Suppress("DEPRECATION")
                wm.defaultDisplay.getMetrics(metrics)
                minOf(metrics.widthPixels, metrics.heightPixels)
            }
        
        // Example: a 1080px short side gives 1080 / 390 ≈ 2.769 density, and densityDpi = (160 ×
        // 2.769).toInt() = 443. scaledDensity is set equal to density, so sp and dp match.
        val density = screenWidthPx / DESIGN_WIDTH_DP_PHONE
        val densityDpi = (DisplayMetrics.DENSITY_DEFAULT * density).toInt()
        
        // 设置当前 Activity 的 resources.displayMetrics
        try {
            val displayMetrics = resources.displayMetrics
            displayMetrics.density = density
            displayMetrics.scaledDensity = density
            displayMetrics.densityDpi = densityDpi
            
            // 同步设置 Application 的 resources.displayMetrics
            (application as? AppLocationApplication)?.resources?.displayMetrics?.apply {
                this.density = density
                this.scaledDensity = density
                this.densityDpi = densityDpi
            }
        } catch (e: Exception) {
            // 如果resources未初始化，记录警告
            Log.w("BaseActivity", "无法设置density，resources未初始化", e)
        }
    }
    
    /**
     * 覆写 onConfigurationChanged，确保配置变更时重新应用自定义密度
     */
    override fun onConfigurationChanged(newConfig: Configuration) {
        // fontScale is reset before super so the configuration passed on already carries scale 1.
        if (newConfig.fontScale != 1f) {
            newConfig.fontScale = 1f
        }
        super.onConfigurationChanged(newConfig)
        // 重新应用自定义密度
        setCustomDensity()
    }
    
    override fun getResources(): android.content.res.Resources {
        val res = super.getResources()
        val config = res.configuration
        // If anything reports a non-1 font scale, a fresh context with scale 1 is created and its
        // resources returned; this happens on each such call.
        if (config.fontScale != 1f) {
            config.fontScale = 1f
            return createConfigurationContext(config).resources
        }
        return res
    }

    protected fun setupStatusBar() {
        // Transparent bars only show content beneath them once layout extends under them, which
        // the branch below arranges.
        window.statusBarColor = Color.TRANSPARENT
        window.navigationBarColor = Color.TRANSPARENT

        // API 30+ uses setDecorFitsSystemWindows and the insets controller to request dark
        // status-bar icons.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            // 沉浸式：内容延伸到系统栏下方
            window.setDecorFitsSystemWindows(false)
            // 使用新的 WindowInsetsController API 设置状态栏图标颜色
            window.decorView.windowInsetsController?.setSystemBarsAppearance(
                WindowInsetsController.APPEARANCE_LIGHT_STATUS_BARS,
                WindowInsetsController.APPEARANCE_LIGHT_STATUS_BARS
            )
        } else {
            // Older releases get the same edge-to-edge layout and light-status-bar look through
            // legacy visibility flags.
            @Suppress("DEPRECATION")
            window.decorView.systemUiVisibility =
                View.SYSTEM_UI_FLAG_LAYOUT_STABLE or
                    View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION or
                    View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN or
                    View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY or
                    View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR
        }
    }

    /**
     * 是否把导航栏高度作为底部内边距应用到页面根容器。
     * 默认开启，子类可覆写关闭。
     */
    protected open fun shouldApplyNavigationBarInsetToRoot(): Boolean = true

    /**
     * 将 Activity 结果转交给 AppUpdateHandler 处理。
     */
    @Deprecated("Deprecated in Java")
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Only requestCode and resultCode are forwarded; the result Intent is not.
        AppUpdateHandler.onActivityResult(this, requestCode, resultCode)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // 统一锁定方向：小屏固定竖屏，大屏（>=600dp）跟随系统
        lockOrientationByDevice()
        // Density is applied after super.onCreate and before any subclass inflates its layout.
        setCustomDensity()
        // 需在 DecorView attach 之后处理重叠与 insets
        window.decorView.post {
            applyNavigationBarInsetToRoot()
        }
    }
    
    override fun onResume() {
        super.onResume()
        // 在 Activity 恢复时重新应用自定义密度，确保一致性
        setCustomDensity()
        // 进入 Activity 后重新请求布局
        window.decorView.post {
            // Posted so the relayout runs after the density reapplied above.
            window.decorView.requestLayout()
        }
        
        AppUpdateHandler.onActivityResume(this)
    }
    
    /** 小屏强制竖屏；大屏不锁定方向。 */
    private fun lockOrientationByDevice() {
        // If reading the configuration throws, the width counts as 0 and the screen is locked to
        // portrait.
        val smallestDp = runCatching { resources.configuration.smallestScreenWidthDp }.getOrNull() ?: 0
        val isTablet = smallestDp >= SMALLEST_WIDTH_DP_TABLET
        requestedOrientation = if (isTablet) {
            ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED
        } else {
            ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
        }
    }

    
    /**
     * 把导航栏高度作为底部内边距应用到页面根容器，避免内容与导航栏重叠。
     * 沉浸式效果保留（windows 透明），仅调整根内容的 padding。
     */
    private fun applyNavigationBarInsetToRoot() {
        if (!shouldApplyNavigationBarInsetToRoot()) return
        val contentRoot = window.decorView.findViewById<View>(android.R.id.content) ?: return
        // Only the first child of the content frame, normally the subclass's root layout, gets the
        // padding.
        val child = (contentRoot as? ViewGroup)?.getChildAt(0) ?: return
        ViewCompat.setOnApplyWindowInsetsListener(child) { v, insets ->
            val navBottom = insets.getInsets(WindowInsetsCompat.Type.systemBars()).bottom
            v.updatePadding(bottom = navBottom)
            // Insets are returned unconsumed so descendant views still receive them.
            insets
        }
        // Requesting insets triggers the first dispatch, since the listener is attached after the
        // window is laid out.
        ViewCompat.requestApplyInsets(child)
    }
}
