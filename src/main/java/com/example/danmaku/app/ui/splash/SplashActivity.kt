/*
 * The splash screen runs a version check first and then picks the next screen. Control flows from
 * onCreate to checkVersionUpdate, then to checkLoginStatus, either directly or through the
 * AppUpdateHandler callback. From there, attemptAutoLogin leads to navigateToMain (onboarding or
 * main), and every failure leads to navigateToLogin. Three flags are shared across the class:
 * isUpdating cancels delayed navigation when it fires, isShowingUpdateDialog holds back
 * continueToNextScreen, and isInstallingApk drives a timeout in onResume that restarts the login
 * check. Public setters let other code change these flags while the splash is on screen.
 */
package com.example.danmaku.app.ui.splash

import android.content.Intent
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.util.Log
import android.view.View
import androidx.lifecycle.lifecycleScope
import com.example.danmaku.BuildConfig
import com.example.danmaku.R
import com.example.danmaku.app.data.Repository.UserInfoRepositorySingleton
import com.example.danmaku.app.data.model.Result
import com.example.danmaku.app.ui.BaseActivity
import com.example.danmaku.app.ui.login.LoginActivity
import com.example.danmaku.app.utils.AppUpdateHandler
import com.example.danmaku.app.ui.login.OnboardingActivity
import com.example.danmaku.app.ui.main.MainActivity
import com.example.danmaku.app.utils.ProfileOnboardingHelper
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.coroutines.launch

class SplashActivity : BaseActivity() {
    // 用于标记是否正在进行更新流程
    private var isUpdating = false
    
    // 用于标记是否正在显示更新对话框
    private var isShowingUpdateDialog = false
    
    // 用于标记是否正在安装APK
    private var isInstallingApk = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_splash)

        // 设置启动页背景色为白色
        window.statusBarColor = android.graphics.Color.WHITE
        window.navigationBarColor = android.graphics.Color.WHITE
        // 设置系统栏为深色图标
        window.decorView.systemUiVisibility = window.decorView.systemUiVisibility or View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR

        // 执行版本检测
        checkVersionUpdate()
    }

    /**
     * Auto-login is tried only when a TOKEN is stored and AUTO_LOGIN is true. A stored token with
     * the flag false or missing still goes to the login page.
     */
    private fun checkLoginStatus() {
        // 检查是否有保存的登录状态
        val sharedPreferences = getSharedPreferences("user_prefs", MODE_PRIVATE)
        val token = sharedPreferences.getString("TOKEN", null)
        val autoLogin = sharedPreferences.getBoolean("AUTO_LOGIN", false)

        if (token != null && autoLogin) {
            // 有登录token，尝试自动登录
            Log.d("SplashActivity", "检测到已保存的登录状态，尝试自动登录")
            attemptAutoLogin()
        } else {
            // 没有登录状态，跳转到登录页面
            Log.d("SplashActivity", "未检测到登录状态，跳转到登录页")
            navigateToLogin()
        }
    }

    /**
     * 尝试自动登录，成功跳转主页面，失败或异常跳转登录页
     */
    private fun attemptAutoLogin() {
        // The coroutine is bound to the activity lifecycle. Every non-Success result and every
        // thrown exception lead to the same place: the login page.
        lifecycleScope.launch {
            try {
                val repository = UserInfoRepositorySingleton.getInstance(applicationContext)
                when (repository.autoLogin()) {
                    is Result.Success -> {
                        Log.d("SplashActivity", "自动登录成功，跳转到主页面")
                        navigateToMain()
                    }
                    else -> {
                        Log.d("SplashActivity", "自动登录失败，跳转到登录页")
                        navigateToLogin()
                    }
                }
            } catch (e: Exception) {
                Log.e("SplashActivity", "自动登录过程中发生异常", e)
                navigateToLogin()
            }
        }
    }

    /**
     * 跳转到主页面，需要补充资料时跳转到引导页
     */
    private fun navigateToMain() {
        // The one-second delay runs on the main looper. isUpdating is read when the delay fires,
        // not when it is posted, so calling setUpdating(true) during the wait drops this
        // navigation.
        Handler(Looper.getMainLooper()).postDelayed({
            // 正在更新时取消跳转
            if (isUpdating) {
                Log.d("SplashActivity", "正在更新，取消跳转到主页面")
                return@postDelayed
            }
            lifecycleScope.launch {
                // 优先使用当前用户的 userId / token，为空时回退到本地缓存
                val repository = UserInfoRepositorySingleton.getInstance(applicationContext)
                // A null or blank userId from the current user falls back to the cached UUID. The
                // token is resolved the same way.
                val cachedUuid = repository.currentUser.value?.userId?.takeIf { it.isNotBlank() }
                    ?: repository.getCachedUserUuid()
                val token = repository.currentUser.value?.token?.takeIf { it.isNotBlank() }
                    ?: repository.getCachedToken()
                // 在 IO 线程拉取远端用户资料，token 为空时不请求
                val api = withContext(Dispatchers.IO) {
                    // With a blank token no request is made and api stays null.
                    // needsPostLoginOnboarding then receives a null isBasicReq along with the
                    // cached UUID.
                    if (token.isBlank()) null else repository.fetchUserInfoApi(token)
                }
                val next =
                    if (ProfileOnboardingHelper.needsPostLoginOnboarding(api?.isBasicReq, cachedUuid, repository)) {
                        Intent(this@SplashActivity, OnboardingActivity::class.java)
                    } else {
                        Intent(this@SplashActivity, MainActivity::class.java)
                    }
                // finish() removes the splash, so Back from the next screen does not return here.
                startActivity(next)
                finish()
            }
        }, 1000)
    }

    /**
     * 跳转到登录页面
     */
    private fun navigateToLogin() {
        // This delay is two seconds, double the main-page delay. It checks isUpdating and then the
        // finishing/destroyed state, so nothing starts after the activity is gone.
        Handler(Looper.getMainLooper()).postDelayed({
            // 正在更新时取消跳转
            if (isUpdating) {
                Log.d("SplashActivity", "正在更新，取消跳转到登录页")
                return@postDelayed
            }
            if (isFinishing || isDestroyed) return@postDelayed
            startActivity(Intent(this, LoginActivity::class.java))
            finish()
        }, 2000)
    }

    /**
     * 检查版本更新
     *
     * 两个开关都关闭时直接检查登录状态，否则在启动页进行版本检测，检测结束后继续登录检查。
     */
    private fun checkVersionUpdate() {
        // Any exception thrown while refreshing badges or starting the check is caught below.
        // Startup then still proceeds to the login check.
        try {
            // 后台刷新「关于我们」红点状态
            AppUpdateHandler.refreshAboutUsBadgesInBackground(applicationContext)

            // When both BuildConfig switches are off, no update check runs at all. Otherwise the
            // lambda clears the dialog flag and runs the login check, and AppUpdateHandler decides
            // when that happens.
            if (!BuildConfig.USE_PLAY_IN_APP_UPDATE && !BuildConfig.SHOW_SPLASH_VERSION_UPDATE_DIALOG) {
                checkLoginStatus()
            } else {
                AppUpdateHandler.checkUpdateOnSplash(this) {
                    isShowingUpdateDialog = false
                    checkLoginStatus() // 无论如何都继续登录检查
                }
            }

            // This logs that the check has started, not that it has finished. In the update branch
            // the login check may run later.
            Log.d("SplashActivity", "版本检查已启动")
        } catch (e: Exception) {
            Log.e("SplashActivity", "版本检查启动失败", e)
            isShowingUpdateDialog = false
            // 如果版本检测失败，继续执行登录检查
            checkLoginStatus()
        }
    }

    /**
     * 重置更新状态并继续执行登录检查
     */
    fun continueToNextScreen() {
        // 未显示更新对话框时才继续检查登录状态
        isUpdating = false
        // isUpdating is cleared first so that navigations posted from here on are not cancelled.
        // While the dialog flag is set the call does nothing more, because the checkUpdateOnSplash
        // callback clears that flag and runs the login check itself.
        if (!isShowingUpdateDialog) {
            checkLoginStatus()
        }
    }

    /**
     * 设置更新状态，用于其他地方标记正在更新
     */
    fun setUpdating(updating: Boolean) {
        // While this is true, any pending navigateToMain or navigateToLogin callback returns
        // without navigating when its delay expires.
        isUpdating = updating
        Log.d("SplashActivity", "设置更新状态: $updating")
    }

    /**
     * 设置安装状态
     */
    fun setInstallingApk(installing: Boolean) {
        // onResume reads this value to decide whether to start the install-cancel timeout.
        isInstallingApk = installing
        Log.d("SplashActivity", "设置安装状态: $installing")
    }

    /**
     * 处理从安装界面返回的情况
     * 如果正在安装APK但返回了SplashActivity，说明用户可能取消了安装
     * 注意：只有在没有进行下载流程时才重置状态，避免误判下载过程中的页面切换
     */
    override fun onResume() {
        super.onResume()
        Log.d("SplashActivity", "========== onResume() 被调用 ==========")
        Log.d("SplashActivity", "isUpdating = $isUpdating")
        Log.d("SplashActivity", "isInstallingApk = $isInstallingApk")
        Log.d("SplashActivity", "isShowingUpdateDialog = $isShowingUpdateDialog")
        Log.d("SplashActivity", "isFinishing = $isFinishing")
        Log.d("SplashActivity", "isDestroyed = $isDestroyed")

        // The update handler is notified on every resume, before any of the flag checks below.
        AppUpdateHandler.onActivityResume(this)
        
        // Returning here while an install is flagged starts a three-second check. If the flag is
        // still set and the activity is alive, the install is treated as abandoned. Each resume
        // posts its own check, but only the first to fire acts, because it clears the flag.
        if (isInstallingApk) {
            Log.d("SplashActivity", "⚠️ 检测到正在安装APK，启动3秒超时检测...")
            Handler(Looper.getMainLooper()).postDelayed({
                Log.d("SplashActivity", "========== 3秒超时检测 ==========")
                Log.d("SplashActivity", "当前 isUpdating = $isUpdating")
                Log.d("SplashActivity", "当前 isInstallingApk = $isInstallingApk")
                Log.d("SplashActivity", "当前 isFinishing = $isFinishing")
                Log.d("SplashActivity", "当前 isDestroyed = $isDestroyed")
                
                // 如果还在安装状态且页面正常，说明用户可能取消了安装
                if (isInstallingApk && !isFinishing && !isDestroyed) {
                    Log.d("SplashActivity", "❌ 用户可能取消了安装，重置更新状态并继续")
                    // Both flags are cleared before checkLoginStatus, otherwise the navigation it
                    // schedules would see isUpdating and cancel itself.
                    isUpdating = false
                    isInstallingApk = false
                    checkLoginStatus()
                } else {
                    Log.d("SplashActivity", "✅ 条件不满足，不重置状态")
                }
            }, 3000)
        } else if (isUpdating) {
            // 如果正在更新但没有在安装流程中，可能是下载中，不启动超时检测
            Log.d("SplashActivity", "ℹ️ 正在下载中，不启动超时检测（下载可能需要较长时间）")
        } else {
            // Neither an install nor a download is flagged, so resuming here changes nothing.
            Log.d("SplashActivity", "✅ 没有进行更新流程")
        }
    }
}
