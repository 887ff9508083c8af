/*
 * Hosts the main screen. Before any view is inflated, it may send the user to onboarding based on
 * the cached token. It then builds the bottom tab bar, the fragment container and a side drawer
 * that is bound to UserViewModel's user. Activity-result launchers are registered for overlay,
 * notification, screen-capture and audio permissions. A chain of delayed main-looper posts runs
 * the first-run permission dialogs; they share the "perm_prefs" SharedPreferences, where
 * "permissions_shown_once" limits automatic prompts to the first run. A granted screen capture is
 * handed to DanmakuService as a foreground service start. Back press and a left swipe share one
 * press-twice-within-2s rule for going to the home screen.
 */
package com.example.danmaku.app.ui.main

import android.Manifest
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.SharedPreferences
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.util.Log
import android.view.MotionEvent
import android.view.View
import android.view.inputmethod.InputMethodManager
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
import androidx.core.content.ContextCompat
import androidx.core.view.GravityCompat
import androidx.drawerlayout.widget.DrawerLayout
import androidx.fragment.app.Fragment
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.lifecycleScope
import com.example.danmaku.R
import com.example.danmaku.app.data.Repository.UserInfoRepositorySingleton
import com.example.danmaku.app.data.model.LoggedInUser
import com.example.danmaku.app.ui.BaseActivity
import com.example.danmaku.app.ui.danmaku.DanmakuSettingsFragment
import com.example.danmaku.app.ui.guide.GuideOverlay
import com.example.danmaku.app.ui.home.HomeFragment
import com.example.danmaku.app.ui.login.OnboardingActivity
import com.example.danmaku.app.ui.profile.ProfileFragment
import com.example.danmaku.app.ui.search.SearchFragment
import com.example.danmaku.app.ui.square.CharacterSquareFragment
import com.example.danmaku.app.utils.DanmakuLiveSessionHelper
import com.example.danmaku.app.utils.FixedToast
import com.example.danmaku.app.utils.GuideManager
import com.example.danmaku.app.utils.ImageLoader
import com.example.danmaku.app.utils.MediaProjectionSingleton
import com.example.danmaku.app.utils.NotificationPermissionHelper
import com.example.danmaku.app.utils.PermissionHelper
import com.example.danmaku.app.utils.PermissionNoticeDialog
import com.example.danmaku.app.utils.PermissionUtils
import com.example.danmaku.app.utils.ProfileOnboardingHelper
import com.example.danmaku.app.viewModel.UserViewModel
import com.example.danmaku.app.viewModel.UserViewModelFactory
import com.example.danmaku.databinding.ActivityMainBinding
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking

class MainActivity : BaseActivity() {
    private lateinit var binding: ActivityMainBinding
    /**
     * Set to true whenever a DanmakuService start is issued here, and to false on a failed start
     * or a stop, always together with an updateUIState call.
     */
    private var isDanmakuRunning = false
    private var currentUser: LoggedInUser? = null
    /**
     * Forwarded as the "force_harmony_mode" extra on each of the four DanmakuService start intents
     * built in this class; nothing shown here reassigns it.
     */
    private var forceHarmonyMode = false
    private var screenCaptureIntent: Intent? = null
    private lateinit var userViewModel: UserViewModel
    /**
     * All four launchers are registered in onCreate, and calling launch on one before that line
     * has run throws, because they are lateinit.
     */
    private lateinit var overlayPermissionLauncher: ActivityResultLauncher<Intent>
    private lateinit var postNotificationsPermissionLauncher: ActivityResultLauncher<String>
    private lateinit var screenCaptureLauncher: ActivityResultLauncher<Intent>
    private lateinit var audioPermissionLauncher: ActivityResultLauncher<Array<String>>
    /**
     * Lateinit: it is only assigned in initAudioPermissionReceiver, so an early return from
     * onCreate leaves it unset, and the unregister in onDestroy then throws and is caught there.
     */
    private lateinit var audioPermissionReceiver: android.content.BroadcastReceiver
    /**
     * True from onResume until onPause, so it marks the window in which the activity is in the
     * foreground.
     */
    private var isActivityStable = false
    private lateinit var tabManager: TabManager
    /** 首页新手引导浮层 */
    private var guideOverlay: GuideOverlay? = null
    /** 本实例内已进入首次自动权限流程 */
    private var autoPermissionFlowStarted = false

    /**
     * The order here matters: the onboarding redirect must run before inflation, the launchers
     * must exist before handleScreenCaptureIntent and the delayed permission posts use them, and
     * the audio receiver is registered only after audioPermissionLauncher exists.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // 展示主界面前检查是否需要登录后引导
        val singleton = UserInfoRepositorySingleton.getInstance(applicationContext)
        // A non-blank in-memory value wins; a null user or a blank id or token falls back to the
        // cached value. For example, an in-memory token of "" still reads the cached token.
        val userInMemory = singleton.currentUser.value
        val uuid = userInMemory?.userId?.takeIf { it.isNotBlank() }
            ?: singleton.getCachedUserUuid()
        val token = userInMemory?.token?.takeIf { it.isNotBlank() }
            ?: singleton.getCachedToken()
        if (!token.isNullOrBlank()) {
            // Blocks onCreate until the user-info fetch and the onboarding check both return, so
            // the redirect decision is made before anything is inflated.
            val needBasicReq = runBlocking {
                val info = singleton.fetchUserInfoApi(token)
                // When the fetch yields null, info?.isBasicReq passes null, and the helper then
                // decides from uuid and the singleton alone.
                ProfileOnboardingHelper.needsPostLoginOnboarding(info?.isBasicReq, uuid, singleton)
            }
            if (needBasicReq) {
                // uuid may be null here and is passed on as the "user_id" extra anyway. Returning
                // skips every setup step below, so this instance never registers launchers, tabs
                // or the receiver.
                startActivity(Intent(this, OnboardingActivity::class.java).putExtra("user_id", uuid))
                finish()
                return
            }
        }

        setupStatusBar()

        try {
            binding = ActivityMainBinding.inflate(layoutInflater)
            setContentView(binding.root)
        } catch (e: Exception) {
            Log.e("MainActivity", "UI初始化失败", e)
            // On an inflation failure the activity stays open with no content view, and none of
            // the launchers or tabs below are set up.
            return
        }

        // 监听返回栈变化，动态隐藏/显示底部Tab
        supportFragmentManager.addOnBackStackChangedListener {
            updateBottomTabBarForTopFragment()
        }
        // 初始进入时也做一次判定
        updateBottomTabBarForTopFragment()

        // 初始化ViewModel
        val repository = UserInfoRepositorySingleton.getInstance(applicationContext)
        val viewModelFactory = UserViewModelFactory(repository)
        // The provider is scoped to this activity, so the same UserViewModel instance survives
        // configuration changes and keeps its currentUser LiveData.
        userViewModel = ViewModelProvider(this, viewModelFactory).get(UserViewModel::class.java)
        // A first snapshot only; the observer below overwrites it on every emission.
        currentUser = userViewModel.currentUser.value

        // 初始化底部Tab
        setupBottomTabs()

        // 初始化侧边抽屉
        val drawerLayout = findViewById<DrawerLayout>(R.id.drawer_layout)
        val sideDrawer = findViewById<View>(R.id.side_drawer)
        // Locked closed, so the drawer cannot be opened by a swipe; the settings click below still
        // closes it explicitly.
        drawerLayout?.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED)
        val ivAvatar = sideDrawer?.findViewById<ImageView>(R.id.iv_avatar)
        val tvUsername = sideDrawer?.findViewById<TextView>(R.id.tv_username)
        val tvMember = sideDrawer?.findViewById<TextView>(R.id.tv_member_expiry)
        // 统一从ViewModel获取用户信息
        userViewModel.currentUser.observe(this, Observer { user ->
            try {
                currentUser = user
                // 先显示本地信息
                tvUsername?.text = user?.displayName ?: ""
                val token = user?.token
                if (user != null && !token.isNullOrBlank()) {
                    // 获取 repository 实例
                    val repository = UserInfoRepositorySingleton.getInstance(applicationContext)
                    lifecycleScope.launch {
                        try {
                            // Two separate requests: getUserInfoFromApi supplies the nickname and
                            // icon, and fetchUserInfoApi supplies cotaExpireTime. Each may be
                            // null, and each part of the drawer is updated independently.
                            val userInfo = repository.getUserInfoFromApi(token)
                            val loginData = repository.fetchUserInfoApi(token)
                            if (userInfo != null) {
                                // Fallback order is the API nickname, then the local displayName,
                                // then an empty string.
                                tvUsername?.text = userInfo.nickname ?: user.displayName ?: ""
                                val avatarUrl = userInfo.icon
                                if (!avatarUrl.isNullOrBlank()) {
                                    ivAvatar?.let {
                                        ImageLoader.loadImage(this@MainActivity, avatarUrl, it, R.drawable.tuanzi)
                                    }
                                }
                            }
                            if (loginData != null) {
                                // Only non-empty text replaces the member line, so a missing or
                                // unparsable expiry keeps whatever text was there before.
                                val expiryText = formatCotaExpire(loginData.cotaExpireTime)
                                if (expiryText.isNotEmpty()) {
                                    tvMember?.text = expiryText
                                }
                            }
                        } catch (e: Throwable) {
                            Log.e("MainActivity", "更新侧边栏用户信息失败", e)
                        }
                    }
                }
            } catch (e: Exception) {
                Log.e("MainActivity", "侧边栏观察者异常", e)
            }
        })

        // 初始化设置项点击事件
        val llSettings = sideDrawer?.findViewById<LinearLayout>(R.id.ll_settings)
        llSettings?.setOnClickListener {
            // 关闭侧边栏并跳转到设置页面
            drawerLayout?.closeDrawer(GravityCompat.START)
            val intent = Intent(this, SettingsActivity::class.java)
            startActivity(intent)
        }

        // 初始化全局MediaProjection单例
        MediaProjectionSingleton.getInstance().init(applicationContext)


        // 初始化悬浮窗权限申请
        overlayPermissionLauncher = registerForActivityResult(
            androidx.activity.result.contract.ActivityResultContracts.StartActivityForResult()
        ) { _ ->
            if (PermissionUtils.hasOverlayPermission(this)) {
                // 悬浮窗权限已授权，检查屏幕捕获权限
                checkAndRequestScreenCapturePermission()
            } else {
                // 用户未授权
                Toast.makeText(
                    this,
                    getString(R.string.overlay_permission_required),
                    Toast.LENGTH_SHORT
                ).show()
                // 不再继续申请屏幕捕获权限
            }
        }

        // 通知权限（Android 13+）申请
        postNotificationsPermissionLauncher = registerForActivityResult(
            ActivityResultContracts.RequestPermission()
        ) { granted ->
            val prefs = getSharedPreferences("perm_prefs", Context.MODE_PRIVATE)
            // Only a grant writes the suppress flag. A denial leaves it unset, so
            // maybeShowPushNotificationPermissionGuide can show its dialog again on a later
            // onCreate.
            if (granted) {
                prefs.edit().putBoolean(KEY_PUSH_NOTIFICATION_GUIDE_SUPPRESS, true).apply()
                FixedToast.showShort(this, getString(R.string.push_notification_granted_hint))
            } else {
                FixedToast.showShort(this, getString(R.string.push_notification_denied_hint))
            }
        }

        // 初始化屏幕捕获权限申请
        screenCaptureLauncher = registerForActivityResult(
            androidx.activity.result.contract.ActivityResultContracts.StartActivityForResult()
        ) { result ->
            when (result.resultCode) {
                RESULT_OK -> {
                    if (result.data != null) {
                        val serviceIntent = Intent(this, com.example.danmaku.app.service.DanmakuService::class.java).apply {
                            putExtra("resultCode", result.resultCode)
                            putExtra("data", result.data)
                            putExtra("force_harmony_mode", forceHarmonyMode)
                        }
                        // startForegroundService is used because the service is started from the
                        // app; on API 26+ the service must call startForeground shortly after
                        // starting.
                        ContextCompat.startForegroundService(this, serviceIntent)
                        isDanmakuRunning = true
                        updateUIState(true)
                    } else {
                        showPermissionErrorDialog(getString(R.string.permission_data_error))
                        isDanmakuRunning = false
                        updateUIState(false)
                    }
                }
                RESULT_CANCELED -> {
                    Toast.makeText(this, getString(R.string.screen_capture_permission_cancelled), Toast.LENGTH_LONG).show()
                    isDanmakuRunning = false
                    updateUIState(false)
                }
                else -> {
                    try {
                        if (result.data != null) {
                            val serviceIntent = Intent(this, com.example.danmaku.app.service.DanmakuService::class.java).apply {
                                putExtra("resultCode", result.resultCode)
                                putExtra("data", result.data)
                                putExtra("force_harmony_mode", forceHarmonyMode)
                            }
                            ContextCompat.startForegroundService(this, serviceIntent)
                            isDanmakuRunning = true
                            updateUIState(true)
                        } else {
                            showPermissionErrorDialog(getString(R.string.main_permission_select_correct_app))
                            isDanmakuRunning = false
                            updateUIState(false)
                        }
                    } catch (e: Exception) {
                        showPermissionErrorDialog(getString(R.string.permission_request_failed))
                        isDanmakuRunning = false
                        updateUIState(false)
                    }
                }
            }
        }

        // 检查是否是强制重新申请屏幕捕获权限的请求
        handleScreenCaptureIntent(intent)

        // 初始化音频权限申请
        audioPermissionLauncher = registerForActivityResult(
            androidx.activity.result.contract.ActivityResultContracts.RequestMultiplePermissions()
        ) { permissions ->
            val allGranted = permissions.values.all { it }
            if (allGranted) {
                Log.d("MainActivity", "✅ 音频权限已授予")
                Toast.makeText(this, getString(R.string.audio_permission_granted), Toast.LENGTH_SHORT).show()
                // 音频权限授予后，发送广播重新初始化ASR
                val reinitIntent = Intent("ACTION_REINIT_ASR")
                // setPackage restricts delivery of the ACTION_REINIT_ASR broadcast to receivers in
                // this app's own package.
                reinitIntent.setPackage(packageName)
                sendBroadcast(reinitIntent)
                Log.d("MainActivity", "已发送ASR重新初始化广播")
            } else {
                Log.w("MainActivity", "❌ 音频权限被拒绝")
                Toast.makeText(this, getString(R.string.audio_permission_denied), Toast.LENGTH_LONG).show()
            }
        }

        // 延迟检查权限
        Handler(Looper.getMainLooper()).postDelayed({
            if (isFinishing || isDestroyed) return@postDelayed
            // 优先检查UsageStats权限
            checkAndRequestUsageStatsPermission()
            // 然后检查其他权限并启动服务
            Handler(Looper.getMainLooper()).postDelayed({
                if (isFinishing || isDestroyed) return@postDelayed
                autoStartDanmakuService()
            }, 1000)
        }, 2000)
        // At about 5200 ms, after the other delayed posts; this post carries no finishing check of
        // its own because maybeShowPushNotificationPermissionGuide performs one first.
        Handler(Looper.getMainLooper()).postDelayed({
            maybeShowPushNotificationPermissionGuide()
        }, 5200L)

        // 初始化音频权限广播接收器
        initAudioPermissionReceiver()

        // 检查是否需要显示弹幕设置
        if (intent?.getBooleanExtra("show_danmaku_settings", false) == true) {
            Log.d("MainActivity", "onCreate: 接收到显示弹幕设置的请求")
            Handler(Looper.getMainLooper()).postDelayed({
                if (isFinishing || isDestroyed) return@postDelayed
                if (::tabManager.isInitialized) tabManager.let {
                    it.selectTab(TabManager.TabType.SETTING)
                    showFragment(com.example.danmaku.app.ui.danmaku.DanmakuSettingsFragment.newInstance())
                }
            }, 500)
        }
    }

    /**
     * 处理屏幕捕获权限意图
     */
    private fun handleScreenCaptureIntent(intent: Intent?) {
        // Only acts when EXTRA_FORCE_SCREEN_CAPTURE is true. It launches the system capture
        // request directly, skipping both the notice dialog and the perm_prefs gates.
        intent?.let {
            if (it.getBooleanExtra(EXTRA_FORCE_SCREEN_CAPTURE, false)) {
                Log.d("MainActivity", "收到强制重新申请屏幕捕获权限请求")
                // 直接申请新的屏幕捕获权限
                PermissionUtils.requestScreenCapturePermission(this, screenCaptureLauncher)
            }
        }
    }

    override fun onNewIntent(intent: Intent) {
        // setIntent is not called, so getIntent() still returns the launch intent; only the intent
        // passed in is read here.
        super.onNewIntent(intent)
        // 处理新的 Intent，包括屏幕捕获权限申请
        handleScreenCaptureIntent(intent)
        Log.d("MainActivity", "onNewIntent 被调用，说明 MainActivity 已存在，复用现有实例")
        
        // 检查是否需要显示弹幕设置
        if (intent.getBooleanExtra("show_danmaku_settings", false)) {
            Log.d("MainActivity", "接收到显示弹幕设置的请求")
            // Unlike the same branch in onCreate, this one runs immediately, because tabs and the
            // container already exist when the instance is reused.
            if (::tabManager.isInitialized) tabManager.let {
                it.selectTab(TabManager.TabType.SETTING)
                    showFragment(com.example.danmaku.app.ui.danmaku.DanmakuSettingsFragment.newInstance())
            }
        }
    }

    override fun onResume() {
        super.onResume()
        isActivityStable = true
        // Re-synced on every resume, so granting notifications in system settings also stops the
        // push guide from reappearing.
        syncPushNotificationGuideSuppressIfGranted()
        checkAndShowGuide()
        // Re-aligns the tab highlight with the fragment actually in the container. An empty
        // container selects HOME and shows HomeFragment; other types, such as SearchFragment,
        // leave the selection unchanged.
        if (::tabManager.isInitialized) tabManager.let { tab ->
            val topFragment = supportFragmentManager.findFragmentById(R.id.fragment_container)
            when (topFragment) {
                is HomeFragment -> tab.selectTab(TabManager.TabType.HOME)
                is CharacterSquareFragment -> tab.selectTab(TabManager.TabType.SQUARE)
                is DanmakuSettingsFragment -> tab.selectTab(TabManager.TabType.SETTING)
                is ProfileFragment -> tab.selectTab(TabManager.TabType.MINE)
                null -> {
                    // 默认首页
                    tab.selectTab(TabManager.TabType.HOME)
                    showFragment(HomeFragment.newInstance())
                }
                else -> {}
            }
        }
    }

    override fun onPause() {
        super.onPause()
        isActivityStable = false
    }

    /**
     * 检查并显示新手引导
     */
    private fun checkAndShowGuide() {
        // GuideManager is checked on every resume. The null check means at most one overlay is
        // created per activity instance, because guideOverlay is only cleared in onDestroy. Each
        // completed step index is persisted through saveCurrentStep.
        if (GuideManager.shouldShowGuide(this)) {
            Handler(Looper.getMainLooper()).postDelayed({
                if (guideOverlay == null) {
                    guideOverlay = GuideOverlay(this).apply {
                        setOnStepCompleteListener { stepIndex ->
                            GuideManager.saveCurrentStep(this@MainActivity, stepIndex)
                        }
                    }
                    guideOverlay?.show()
                }
            }, 500)
        }
    }

    /**
     * Shared by onBackPressed and the left-swipe gesture, so a back press followed by a swipe
     * within 2 s also exits. Resetting it to 0 makes the next press show the hint again.
     */
    private var lastSwipeExitTime = 0L
    private var gestureStartX = 0f
    private var gestureStartY = 0f

    // 2秒内再次返回则回到桌面
    @Deprecated("Deprecated in Java")
    override fun onBackPressed() {
        // If the press only hid the keyboard, it ends there and does not count toward the exit
        // window.
        if (tryHideKeyboardForBack()) {
            lastSwipeExitTime = 0L
            return
        }
        // Only back-stack entries are popped, and showFragment adds none, so tab switches are not
        // undone by back.
        if (supportFragmentManager.backStackEntryCount > 0) {
            supportFragmentManager.popBackStack()
            lastSwipeExitTime = 0L
            return
        }
        // 主界面逻辑
        val currentTime = System.currentTimeMillis()
        // Example: a press at t=10000 toasts and stores 10000; a press at 11500 gives 1500 < 2000
        // and opens the home screen; a press at 12500 gives 2500, toasts again and restarts the
        // window. The activity is not finished, only moved behind the launcher.
        if (currentTime - lastSwipeExitTime < 2000) {
            val homeIntent = Intent(Intent.ACTION_MAIN).apply {
                addCategory(Intent.CATEGORY_HOME)
                flags = Intent.FLAG_ACTIVITY_NEW_TASK
            }
            startActivity(homeIntent)
        } else {
            FixedToast.showShortPink(this, getString(R.string.main_press_back_again))
            lastSwipeExitTime = currentTime
        }
    }

    // 只拦截向左快滑的返回操作
    // 快滑且有Fragment回退栈时，弹出Fragment
    // 快滑且无Fragment回退栈时，2秒内再次快滑回到桌面，否则提示
    // 其它情况不拦截
    override fun onTouchEvent(event: MotionEvent): Boolean {
        // Activity.onTouchEvent only receives touches that no view consumed, and only ACTION_DOWN
        // and ACTION_UP are read.
        when (event.action) {
            MotionEvent.ACTION_DOWN -> {
                gestureStartX = event.x
                gestureStartY = event.y
            }
            MotionEvent.ACTION_UP -> {
                val dx = event.x - gestureStartX
                val dy = event.y - gestureStartY
                val absX = kotlin.math.abs(dx)
                val absY = kotlin.math.abs(dy)
                // 只处理水平方向为主的快滑（absX > absY*2），且距离大于100像素
                if (dx < -100 && absX > absY * 2) { // 快速向左滑
                    if (supportFragmentManager.backStackEntryCount > 0) {
                        // Keyboard hiding is only tried when there is a back stack to pop, whereas
                        // onBackPressed tries it first in every case.
                        if (tryHideKeyboardForBack()) {
                            lastSwipeExitTime = 0L
                            return true
                        }
                        // 有Fragment回退栈，弹出Fragment
                        supportFragmentManager.popBackStack()
                        lastSwipeExitTime = 0L
                        return true
                    } else {
                        // 无Fragment回退栈，2秒内再次快滑回到桌面，否则提示
                        val currentTime = System.currentTimeMillis()
                        if (currentTime - lastSwipeExitTime < 2000) {
                            val homeIntent = Intent(Intent.ACTION_MAIN).apply {
                                addCategory(Intent.CATEGORY_HOME)
                                flags = Intent.FLAG_ACTIVITY_NEW_TASK
                            }
                            startActivity(homeIntent)
                        } else {
                            FixedToast.showShortPink(this, getString(R.string.main_press_back_again))
                            lastSwipeExitTime = currentTime
                        }
                        return true
                    }
                }
            }
        }
        return super.onTouchEvent(event)
    }

    private fun tryHideKeyboardForBack(): Boolean {
        // Returns false when nothing has focus or the service is unavailable; otherwise it returns
        // hideSoftInputFromWindow's result for the focused view's window.
        val focused = currentFocus ?: return false
        val imm = getSystemService(Context.INPUT_METHOD_SERVICE) as? InputMethodManager ?: return false
        return imm.hideSoftInputFromWindow(focused.windowToken, 0)
    }

    private fun initAudioPermissionReceiver() {
        // Reacts only to "ACTION_REQUEST_AUDIO_PERMISSION", which lets other components of the app
        // trigger the runtime audio request, since that request needs this activity's launcher.
        audioPermissionReceiver = object : android.content.BroadcastReceiver() {
            override fun onReceive(context: Context?, intent: Intent?) {
                Log.d("MainActivity", "广播接收器收到广播: ${intent?.action}")
                when (intent?.action) {
                    "ACTION_REQUEST_AUDIO_PERMISSION" -> {
                        Log.d("MainActivity", "收到申请音频权限广播，开始申请权限")
                        requestAudioPermission()
                    }
                }
            }
        }
        
        // 注册广播接收器（Android 13+ 不导出）
        try {
            val filter = IntentFilter("ACTION_REQUEST_AUDIO_PERMISSION")
            // From API 33 the receiver is registered with RECEIVER_NOT_EXPORTED, so broadcasts
            // from other apps are not delivered to it.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                registerReceiver(audioPermissionReceiver, filter, Context.RECEIVER_NOT_EXPORTED)
            } else {
                registerReceiver(audioPermissionReceiver, filter)
            }
            Log.d("MainActivity", "音频权限广播接收器已注册")
        } catch (e: Exception) {
            // A registration failure is only logged; the unregister in onDestroy then fails and is
            // caught there.
            Log.e("MainActivity", "广播接收器注册失败", e)
        }
    }

    private fun requestAudioPermission() {
        Log.d("MainActivity", "requestAudioPermission() 被调用")
        // When audio permission is already held, only a toast is shown and no broadcast is sent.
        if (!PermissionHelper.hasAudioPermission(this)) {
            Log.d("MainActivity", "音频权限未授予，开始申请权限")
            // INTERNET and ACCESS_NETWORK_STATE are requested in the same batch, so their entries
            // also appear in the result map checked with all { it }.
            val permissions = arrayOf(
                Manifest.permission.RECORD_AUDIO,
                Manifest.permission.INTERNET,
                Manifest.permission.ACCESS_NETWORK_STATE
            )
            Log.d("MainActivity", "启动权限申请: ${permissions.joinToString()}")
            audioPermissionLauncher.launch(permissions)
        } else {
            Log.d("MainActivity", "音频权限已授予")
            Toast.makeText(this, getString(R.string.audio_permission_granted), Toast.LENGTH_SHORT).show()
        }
    }

    private fun autoStartDanmakuService() {
        // 检查权限状态，HarmonyOS特殊处理
        // 共享SharedPreferences
        val prefs = getSharedPreferences("perm_prefs", MODE_PRIVATE)
        // The flag is written before any dialog appears, so this automatic flow runs once per
        // install, however the dialogs are answered.
        val isPermissionApplied = prefs.getBoolean("permissions_shown_once", false)
        if (isPermissionApplied) {
            Log.d("MainActivity", "权限已申请过，不再自动弹出，用户可通过设置手动申请")
            return
        }
        prefs.edit().putBoolean("permissions_shown_once", true).apply()
        // Marks this instance as being in the first-run flow, so the later screen-capture step is
        // not blocked by the flag written just above.
        autoPermissionFlowStarted = true
        // 1. 检查悬浮窗权限
        if (!PermissionUtils.hasOverlayPermission(this)) {
            // 检查是否需要HarmonyOS特殊处理
            val isPTAC = Build.MANUFACTURER.equals("HUAWEI", ignoreCase = true) || 
                        Build.MANUFACTURER.equals("HONOR", ignoreCase = true) || 
                        Build.MANUFACTURER.equals("PTAC", ignoreCase = true) ||
                        Build.BRAND.equals("HUAWEI", ignoreCase = true) ||
                        Build.BRAND.equals("HONOR", ignoreCase = true) ||
                        Build.BRAND.equals("Hinova", ignoreCase = true) ||
                        Build.MODEL.contains("Nova", ignoreCase = true) ||
                        Build.MODEL.contains("MIZ-BD00", ignoreCase = true)
            val message = if (isPTAC) {
                getString(R.string.main_overlay_permission_message_huawei)
            } else {
                getString(R.string.main_overlay_permission_message)
            }
            // Agreeing opens the overlay settings through overlayPermissionLauncher, whose
            // callback continues to checkAndRequestScreenCapturePermission; declining ends the
            // flow for this run.
            PermissionNoticeDialog.show(
                context = this,
                title = getString(R.string.main_overlay_permission_title),
                message = message,
                positiveText = getString(R.string.main_agree_continue),
                negativeText = getString(R.string.main_not_now),
                false,
                onAgree = {
                    Toast.makeText(this, getString(R.string.main_requesting_overlay), Toast.LENGTH_SHORT).show()
                    PermissionUtils.requestOverlayPermission(this, overlayPermissionLauncher)
                },
                onDisagree = {
                    Log.d("MainActivity", "用户选择暂不授权悬浮窗权限")
                }
            )
            return
        }
        // 2. 检查屏幕捕获权限，直接申请
        checkAndRequestScreenCapturePermission()
    }

    // 检查UsageStats权限
    private fun checkAndRequestUsageStatsPermission() {
        val prefs = getSharedPreferences("perm_prefs", MODE_PRIVATE)
        // Read at about 2000 ms, before autoStartDanmakuService sets the flag, so on a first run
        // this dialog is shown and on later runs it is skipped.
        val hasShownOnce = prefs.getBoolean("permissions_shown_once", false)
        if (!PermissionHelper.hasUsageStatsPermission(this)) {
            if (hasShownOnce) {
                Log.d("MainActivity", "权限已申请过，不再自动弹出UsageStats权限")
                return
            }
            Log.d("MainActivity", "首次登录，申请UsageStats权限")
            PermissionNoticeDialog.show(
                context = this,
                title = getString(R.string.main_usage_stats_permission_title),
                message = getString(R.string.main_usage_stats_permission_message),
                positiveText = getString(R.string.main_go_settings),
                negativeText = getString(R.string.main_not_now),
                false,
                onAgree = {
                    PermissionHelper.requestUsageStatsPermission(this)
                },
                onDisagree = {
                    Log.d("MainActivity", "用户选择暂不授权UsageStats权限")
                }
            )
        } else {
            Log.d("MainActivity", "UsageStats权限已授予")
        }
    }

    // 检查并申请屏幕捕获权限
    private fun checkAndRequestScreenCapturePermission() {
        val mediaProjectionSingleton = MediaProjectionSingleton.getInstance()
        val prefs = getSharedPreferences("perm_prefs", MODE_PRIVATE)
        val screenDeclined = prefs.getBoolean("screen_denied", false)
        // Devices matched by this manufacturer/brand check always have the stored projection
        // cleared and always go down the dialog path, even when a projection was held.
        val isMIUI = android.os.Build.MANUFACTURER.equals("Xiaomi", ignoreCase = true) ||
                     android.os.Build.BRAND.equals("Xiaomi", ignoreCase = true) ||
                     android.os.Build.BRAND.equals("Redmi", ignoreCase = true)
        
        if (isMIUI) {
            Log.d("MainActivity", "检测到小米/HyperOS系统，强制重新申请权限避免复用卡死")
            // 清理可能存在的无效MediaProjection
            mediaProjectionSingleton.mediaProjection = null
        }
        
        // Any other device with a valid permission skips the dialog and starts the service after
        // the delay in startExistingDanmakuService.
        if (!isMIUI && mediaProjectionSingleton.hasValidPermission()) {
            startExistingDanmakuService()
        } else {
            val hasShownOnce = prefs.getBoolean("permissions_shown_once", false)
            // Gate example: on the first run, autoStart sets both the pref and
            // autoPermissionFlowStarted, so the dialog shows; a call in a later instance with the
            // pref already set returns without a prompt.
            if (hasShownOnce && !autoPermissionFlowStarted) {
                Log.d("MainActivity", "权限已申请过，不再自动弹出屏幕捕获权限")
                return
            }
            val message = getString(R.string.main_screen_capture_permission_message) + 
                         if (isMIUI) getString(R.string.main_screen_capture_hyperos_note) else ""
            PermissionNoticeDialog.show(
                context = this,
                title = getString(R.string.main_screen_capture_permission_title),
                message = message,
                positiveText = getString(R.string.main_agree_continue),
                negativeText = getString(R.string.main_not_now),
                false,
                onAgree = {
                    Toast.makeText(this, getString(R.string.main_requesting_screen_capture), Toast.LENGTH_SHORT).show()
                    PermissionUtils.requestScreenCapturePermission(this, screenCaptureLauncher)
                },
                onDisagree = {
                    Log.d("MainActivity", "用户选择暂不授权屏幕捕获权限")
                }
            )
        }
    }

    /**
     * All permission flags in this class live in the same "perm_prefs" file, opened with
     * MODE_PRIVATE.
     */
    private fun permPrefsForPush(): SharedPreferences =
        getSharedPreferences("perm_prefs", MODE_PRIVATE)

    /** 已授予系统通知时写入 suppress */
    private fun syncPushNotificationGuideSuppressIfGranted() {
        // POST_NOTIFICATIONS is only a runtime permission from API 33, so older versions are a
        // no-op.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU) return
        if (NotificationPermissionHelper.hasPostNotificationsPermission(this)) {
            permPrefsForPush().edit().putBoolean(KEY_PUSH_NOTIFICATION_GUIDE_SUPPRESS, true).apply()
        }
    }

    private fun maybeShowPushNotificationPermissionGuide() {
        // Checks run in this order: finishing, API level, syncing the grant, already granted, then
        // suppressed. The dialog appears only when the permission is missing and no suppress flag
        // is set.
        if (isFinishing || isDestroyed) return
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU) return
        syncPushNotificationGuideSuppressIfGranted()
        if (NotificationPermissionHelper.hasPostNotificationsPermission(this)) return
        if (permPrefsForPush().getBoolean(KEY_PUSH_NOTIFICATION_GUIDE_SUPPRESS, false)) return

        PermissionNoticeDialog.show(
            context = this,
            title = getString(R.string.push_notification_guide_title),
            message = getString(R.string.push_notification_guide_message),
            positiveText = getString(R.string.push_notification_guide_positive),
            negativeText = getString(R.string.push_notification_guide_negative),
            true,
            onAgree = {
                postNotificationsPermissionLauncher.launch(Manifest.permission.POST_NOTIFICATIONS)
            },
            onDisagree = {
                permPrefsForPush().edit().putBoolean(KEY_PUSH_NOTIFICATION_GUIDE_SUPPRESS, true).apply()
                Log.d("MainActivity", "用户选择暂不开通通知推送引导")
            }
        )
    }

    // 启动已存在的DanmakuService
    private fun startExistingDanmakuService() {
        // The outer catch only covers posting the runnable; failures while starting the service
        // are handled by the inner catch, which also clears the stored projection.
        try {
            // 延迟启动服务
            Handler(Looper.getMainLooper()).postDelayed({
                try {
                    Log.d("MainActivity", "延迟启动服务，确保MIUI资源释放完成")
                    val serviceIntent = Intent(this, com.example.danmaku.app.service.DanmakuService::class.java).apply {
                        putExtra("use_existing_permission", true)
                        putExtra("force_harmony_mode", forceHarmonyMode)
                    }
                    ContextCompat.startForegroundService(this, serviceIntent)
                    isDanmakuRunning = true
                    updateUIState(true)
                } catch (e: Exception) {
                    Log.e("DanmakuDebug", "延迟启动服务失败", e)
                    Toast.makeText(this, getString(R.string.main_start_danmaku_failed_reapply), Toast.LENGTH_LONG).show()
                    // 清理失败的MediaProjection
                    MediaProjectionSingleton.getInstance().mediaProjection = null
                }
            }, 1500) // 延迟1.5秒启动
        } catch (e: Exception) {
            Log.e("DanmakuDebug", "Error preparing to start existing danmaku service", e)
            Toast.makeText(this, getString(R.string.main_prepare_start_failed), Toast.LENGTH_SHORT).show()
        }
    }

    // 启动弹幕服务，没有MediaProjection时申请屏幕捕获权限
    private fun startDanmakuService() {
        try {
            // A null projection leads to a capture request instead, and the service is then
            // started from screenCaptureLauncher's result callback.
            val mediaProjection = MediaProjectionSingleton.getInstance().mediaProjection
            if (mediaProjection == null) {
                Log.e("DanmakuDebug", "MediaProjection is null, requesting permission")
                PermissionUtils.requestScreenCapturePermission(this, screenCaptureLauncher)
                return
            }
            val serviceIntent = Intent(this, com.example.danmaku.app.service.DanmakuService::class.java).apply {
                putExtra("use_existing_permission", true)
                putExtra("force_harmony_mode", forceHarmonyMode)
            }
            ContextCompat.startForegroundService(this, serviceIntent)
            isDanmakuRunning = true
            updateUIState(true)
        } catch (e: Exception) {
            Log.e("DanmakuDebug", "Error starting danmaku", e)
            Toast.makeText(this, getString(R.string.main_start_danmaku_failed), Toast.LENGTH_SHORT).show()
            isDanmakuRunning = false
            updateUIState(false)
        }
    }

    private fun stopDanmaku() {
        // The running flag and the toast are updated only when stopLiveSession returns normally;
        // on an exception the earlier state is kept.
        try {
            DanmakuLiveSessionHelper.stopLiveSession(this)
            isDanmakuRunning = false
            updateUIState(false)
        } catch (e: Exception) {
            Log.e("DanmakuDebug", "Error stopping danmaku", e)
            Toast.makeText(this, getString(R.string.main_stop_danmaku_failed), Toast.LENGTH_SHORT).show()
        }
    }

    private fun updateUIState(isRunning: Boolean) {
        // 简化版本，只显示Toast状态
        val message = if (isRunning) getString(R.string.main_danmaku_started) else getString(R.string.main_danmaku_stopped)
        // Reports the state only through a toast; no view reflects it.
        FixedToast.showShort(this, message)
    }

    // 格式化会员到期时间
    fun formatCotaExpire(dateStr: String?): String {
        // Null or blank input returns "".
        if (dateStr.isNullOrBlank()) return ""
        return try {
            // The input is parsed with English day and month names (Locale.US). The output uses
            // the device's default time zone, so a value in GMT shows shifted by the local offset,
            // for example by 8 hours at GMT+8. Any parse failure returns "".
            val sdfIn = java.text.SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss z", java.util.Locale.US)
            val date = sdfIn.parse(dateStr) ?: return ""
            val sdfOut = java.text.SimpleDateFormat("yyyy-MM-dd HH:mm", java.util.Locale.getDefault())
            "会员期限：${sdfOut.format(date)}"
        } catch (e: Exception) {
            ""
        }
    }

    private fun showPermissionErrorDialog(message: String) {
        // The confirm button re-launches the system capture request directly, bypassing the
        // perm_prefs gates; cancel just dismisses.
        PermissionNoticeDialog.show(
            context = this,
            title = getString(R.string.main_permission_failed_title),
            message = message,
            positiveText = getString(R.string.main_ok),
            negativeText = getString(R.string.main_cancel),
            true,
            onAgree = {
                PermissionUtils.requestScreenCapturePermission(this, screenCaptureLauncher)
            },
            onDisagree = null
        )
    }

    override fun onDestroy() {
        // The overlay is hidden first so it is not left attached to the finishing window.
        guideOverlay?.hide()
        guideOverlay = null
        try {
            unregisterReceiver(audioPermissionReceiver)
        } catch (e: Exception) {
            Log.e("MainActivity", "注销广播接收器失败", e)
        }
        // 只释放MediaProjection资源，不停止DanmakuService
        MediaProjectionSingleton.getInstance().releaseMediaProjection()
        super.onDestroy()
    }

    // 初始化底部Tab和Fragment容器切换
    private fun setupBottomTabs() {
        val tabHome = findViewById<LinearLayout>(R.id.tab_home)
        val tabSquare = findViewById<LinearLayout>(R.id.tab_square)
        val tabSettings = findViewById<LinearLayout>(R.id.tab_setting)
        val tabMine = findViewById<LinearLayout>(R.id.tab_mine)
        val ivHome = findViewById<ImageView>(R.id.iv_home)
        val ivSquare = findViewById<ImageView>(R.id.iv_square)
        val ivSettings = findViewById<ImageView>(R.id.iv_setting)
        val ivMine = findViewById<ImageView>(R.id.iv_mine)
        val bottomTabBar = findViewById<LinearLayout>(R.id.bottom_tab_bar)
        // 适配全面屏底部虚拟按键，动态为底部导航栏添加高度为导航栏高度+20dp的底部内边距
        val marginPx = (20 * resources.displayMetrics.density).toInt()
        androidx.core.view.ViewCompat.setOnApplyWindowInsetsListener(bottomTabBar) { v, insets ->
            val navInset = insets.getInsets(androidx.core.view.WindowInsetsCompat.Type.systemBars()).bottom
            v.setPadding(v.paddingLeft, v.paddingTop, v.paddingRight, navInset + marginPx)
            insets
        }
        // 初始化时请求一次insets
        androidx.core.view.ViewCompat.requestApplyInsets(bottomTabBar)
        tabManager = TabManager(tabHome, tabSquare, tabSettings, tabMine, ivHome, ivSquare, ivSettings, ivMine, bottomTabBar)
        // 默认显示首页Fragment
        if (supportFragmentManager.findFragmentById(R.id.fragment_container) == null) {
            showFragment(HomeFragment.newInstance())
        }

        tabHome.setOnClickListener {
            // Each tab always updates the highlight but replaces the fragment only when a
            // different type is showing, so re-tapping the current tab keeps its existing
            // instance.
            val isHome = supportFragmentManager.findFragmentById(R.id.fragment_container) is HomeFragment
            tabManager.selectTab(TabManager.TabType.HOME)
            if (!isHome) showFragment(HomeFragment.newInstance())
        }
        tabSquare.setOnClickListener {
            val isSquare = supportFragmentManager.findFragmentById(R.id.fragment_container) is CharacterSquareFragment
            tabManager.selectTab(TabManager.TabType.SQUARE)
            if (!isSquare) showFragment(CharacterSquareFragment.newInstance())
        }
        tabSettings.setOnClickListener {
            val isSetting = supportFragmentManager.findFragmentById(R.id.fragment_container) is DanmakuSettingsFragment
            tabManager.selectTab(TabManager.TabType.SETTING)
            if (!isSetting) showFragment(DanmakuSettingsFragment.newInstance())
        }
        tabMine.setOnClickListener {
            val isMine = supportFragmentManager.findFragmentById(R.id.fragment_container) is ProfileFragment
            tabManager.selectTab(TabManager.TabType.MINE)
            if (!isMine) showFragment(ProfileFragment.newInstance())
        }
        tabMine.visibility = View.VISIBLE
    }

    /**
     * 根据当前顶层Fragment动态显示/隐藏底部Tab
     * - SearchFragment：隐藏底部Tab
     * - 其它：显示底部Tab
     */
    private fun updateBottomTabBarForTopFragment() {
        // Does nothing when the tab bar view is absent. Only SearchFragment hides the bar; any
        // other or no fragment shows it.
        val bottomTabBar = findViewById<LinearLayout>(R.id.bottom_tab_bar) ?: return
        val topFragment = supportFragmentManager.findFragmentById(R.id.fragment_container)
        val shouldShow = when (topFragment) {
            is HomeFragment -> true
            is CharacterSquareFragment -> true
            is DanmakuSettingsFragment -> true
            is ProfileFragment -> true
            is SearchFragment -> false
            else -> true
        }
        setBottomTabBarVisible(shouldShow, bottomTabBar)
    }

    /**
     * 控制底部Tab显示/隐藏，并动态调整Fragment容器的约束
     */
    private fun setBottomTabBarVisible(visible: Boolean, bottomTabBar: LinearLayout) {
        // Visible: the container's bottom is anchored to the top of the tab bar. Hidden: it is
        // anchored to the parent's bottom, so it fills the freed space.
        bottomTabBar.visibility = if (visible) View.VISIBLE else View.GONE
        // 动态调整fragment_container的底部约束
        val fragmentContainer = findViewById<FrameLayout>(R.id.fragment_container) ?: return
        val params = fragmentContainer.layoutParams
        if (params is androidx.constraintlayout.widget.ConstraintLayout.LayoutParams) {
            if (visible) {
                params.bottomToTop = R.id.bottom_tab_bar
                params.bottomToBottom = androidx.constraintlayout.widget.ConstraintSet.UNSET
            } else {
                params.bottomToTop = androidx.constraintlayout.widget.ConstraintSet.UNSET
                params.bottomToBottom = androidx.constraintlayout.widget.ConstraintSet.PARENT_ID
            }
            // Assigning the params back triggers a new layout. Parents that are not
            // ConstraintLayout only get the visibility change.
            fragmentContainer.layoutParams = params
        }
    }

    private fun showFragment(fragment: Fragment) {
        // replace without addToBackStack drops the previous fragment, so back cannot return to it.
        // commit() runs asynchronously, so findFragmentById still returns the old fragment until
        // the transaction executes.
        supportFragmentManager.beginTransaction()
            .replace(R.id.fragment_container, fragment)
            .commit()
    }

    /**
     * 提供给外部调用，切换到CharacterSquareFragment
     */
    fun switchToCharacterSquareFragment() {
        // 切换底部导航栏选中状态
        tabManager.selectTab(TabManager.TabType.SQUARE)
        // 替换fragment_container内容为CharacterSquareFragment
        showFragment(CharacterSquareFragment.newInstance())
    }

    /**
     * 提供给外部调用，切换到HomeFragment
     */
    fun switchToHomeFragment() {
        // 切换底部导航栏选中状态
        tabManager.selectTab(TabManager.TabType.HOME)
        // 替换fragment_container内容为HomeFragment
        showFragment(HomeFragment.newInstance())
    }

    // Tab状态切换逻辑
    private fun updateTabState(imageView: ImageView?, isSelected: Boolean) {
        // For the four known icon ids, it resets the drawable and sets alpha to 1.0 when selected
        // or 0.5 otherwise; any other id is ignored.
        imageView ?: return
        when {
            imageView.id == R.id.iv_home -> {
                imageView.setImageResource(R.drawable.main)
                imageView.alpha = if (isSelected) 1.0f else 0.5f
            }
            imageView.id == R.id.iv_square -> {
                imageView.setImageResource(R.drawable.lighting)
                imageView.alpha = if (isSelected) 1.0f else 0.5f
            }
            imageView.id == R.id.iv_setting -> {
                imageView.setImageResource(R.drawable.setting)
                imageView.alpha = if (isSelected) 1.0f else 0.5f
            }
            imageView.id == R.id.iv_mine -> {
                imageView.setImageResource(R.drawable.me)
                imageView.alpha = if (isSelected) 1.0f else 0.5f
            }
        }
    }

    /**
     * Answers false to the BaseActivity hook; this activity instead adds the bottom system-bar
     * inset itself, as tab bar padding in setupBottomTabs.
     */
    override fun shouldApplyNavigationBarInsetToRoot(): Boolean = false

    companion object {
        /**
         * Public so other components can set it on an intent to this activity; it is read in
         * handleScreenCaptureIntent from both onCreate and onNewIntent.
         */
        const val EXTRA_FORCE_SCREEN_CAPTURE = "force_screen_capture"
        /** true 表示不再触发自动推送引导（与 POST_NOTIFICATIONS 已授予或用户选择暂不开通一致） */
        private const val KEY_PUSH_NOTIFICATION_GUIDE_SUPPRESS = "push_notification_guide_suppress"
    }
}
