/*
 * Runs a home screen that switches a foreground DanmakuService on and off and shows an
 * hours:minutes:seconds counter while it runs. Starting first needs overlay permission, then
 * either reuses a screen-capture grant held by MediaProjectionSingleton or asks for a new one
 * through screenCaptureLauncher. Both start paths launch the service, persist a start timestamp,
 * swap the launch button for the counter and, 1.5 s later, broadcast a request to show the
 * floating sidebar. On view creation and on every resume, checkServiceStatusAndUpdateUI compares
 * the in-memory isDanmakuRunning flag with whether the service is really running, and realigns the
 * counter from the stored timestamp.
 */
package com.example.danmaku.app.ui.home

import android.app.ActivityManager
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.TextView
import android.widget.Toast
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment
import com.example.danmaku.R
import com.example.danmaku.app.service.DanmakuService
import com.example.danmaku.app.ui.search.SearchFragment
import com.example.danmaku.app.utils.DanmakuLiveSessionHelper
import com.example.danmaku.app.utils.MediaProjectionSingleton
import com.example.danmaku.app.utils.PermissionUtils

class HomeFragment : Fragment() {
    
    /**
     * Both launchers are registered in onCreate because the Activity Result API requires
     * registration before the fragment is started, so they already exist when a click needs them.
     */
    private lateinit var screenCaptureLauncher: ActivityResultLauncher<Intent>
    private lateinit var overlayPermissionLauncher: ActivityResultLauncher<Intent>
    
    // 按钮和倒计时组件
    private var launchButton: ImageView? = null
    private var countdownContainer: FrameLayout? = null
    private var countdownTimeText: TextView? = null
    private var countdownHandler: Handler? = null
    private var countdownRunnable: Runnable? = null
    /**
     * The UI's belief about the service. It can drift from reality, for example when the service
     * stops elsewhere, and checkServiceStatusAndUpdateUI corrects it.
     */
    private var isDanmakuRunning = false
    /**
     * Advanced locally by the tick runnable and recomputed from serviceStartTime whenever the
     * counter restarts.
     */
    private var elapsedSeconds = 0
    /**
     * 0 means no known start time. A non-zero value mirrors what is persisted under
     * KEY_SERVICE_START_TIME.
     */
    private var serviceStartTime: Long = 0 // 服务启动时间戳
    
    companion object {
        fun newInstance(): HomeFragment {
            return HomeFragment()
        }
        
        /**
         * This is a separate preferences file from "danmaku_settings", which holds the
         * danmaku_enabled flag.
         */
        private const val PREFS_NAME = "danmaku_service_prefs"
        private const val KEY_SERVICE_START_TIME = "service_start_time"
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        
        // Only RESULT_OK with non-null data starts the service. RESULT_OK with null data does
        // nothing and shows no toast.
        screenCaptureLauncher = registerForActivityResult(
            ActivityResultContracts.StartActivityForResult()
        ) { result ->
            if (result.resultCode == android.app.Activity.RESULT_OK) {
                val data = result.data
                if (data != null) {
                    // The grant's result code and data Intent are forwarded so the service can
                    // build the MediaProjection itself.
                    val serviceIntent = Intent(requireContext(), DanmakuService::class.java).apply {
                        putExtra("resultCode", result.resultCode)
                        putExtra("data", data)
                        // 使用刚获取的新授权，而非已有权限
                        putExtra("use_existing_permission", false)
                        putExtra("force_harmony_mode", false)
                    }
                    
                    // Because this is started as a foreground service, the service must call
                    // startForeground soon after it starts, or the system stops it.
                    ContextCompat.startForegroundService(requireContext(), serviceIntent)
                    requireContext().getSharedPreferences("danmaku_settings", Context.MODE_PRIVATE)
                        .edit()
                        .putBoolean("danmaku_enabled", true)
                        .apply()
                    
                    // 立即更新UI
                    isDanmakuRunning = true
                    serviceStartTime = System.currentTimeMillis()
                    saveServiceStartTime(serviceStartTime)
                    Log.d("HomeFragment", "弹幕服务已启动，等待服务创建 MediaProjection")
                    Toast.makeText(requireContext(), getString(R.string.home_live_started), Toast.LENGTH_SHORT).show()
                    showCountdownView()
                    
                    // 使用应用级别的 Context 发送广播
                    val appContext = requireContext().applicationContext
                    // The application context is captured before the delay, so the delayed
                    // broadcast does not call requireContext, which throws if the fragment
                    // detaches within the 1500 ms.
                    Handler(Looper.getMainLooper()).postDelayed({
                        sendFloatingSidebarBroadcast(appContext)
                    }, 1500)
                }
            } else {
                Toast.makeText(requireContext(), getString(R.string.home_screen_capture_required_live), Toast.LENGTH_SHORT).show()
            }
        }
        
        // The result code from the settings screen is ignored. Only the current overlay permission
        // state decides whether starting continues.
        overlayPermissionLauncher = registerForActivityResult(
            ActivityResultContracts.StartActivityForResult()
        ) {
            if (PermissionUtils.hasOverlayPermission(requireContext())) {
                checkAndStartDanmaku()
            } else {
                Toast.makeText(requireContext(), getString(R.string.home_overlay_required_live), Toast.LENGTH_SHORT).show()
            }
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val view = inflater.inflate(R.layout.fragment_home, container, false)
        
        // 品牌展示：若使用文字模式，隐藏 Logo，显示文字
        if (resources.getBoolean(R.bool.home_brand_use_text)) {
            view.findViewById<View>(R.id.iv_name)?.visibility = View.GONE
            view.findViewById<View>(R.id.tv_home_brand_name)?.visibility = View.VISIBLE
        }

        // 获取按钮和倒计时组件
        launchButton = view.findViewById(R.id.launch_barrage_button_fragment)
        countdownContainer = view.findViewById(R.id.countdown_container)
        countdownTimeText = view.findViewById(R.id.tv_countdown_time)

        // 设置点击事件
        launchButton?.setOnClickListener {
            handleLaunchButtonClick()
        }
        
        countdownContainer?.setOnClickListener {
            handleCountdownClick()
        }
        
        // The handler lives only as long as the view. onDestroyView nulls it, so a late tick
        // cannot repost itself.
        countdownHandler = Handler(Looper.getMainLooper())

        // 搜索图标点击事件
        view.findViewById<ImageView>(R.id.iv_search)?.setOnClickListener {
            showSearchFragment()
        }
        
        // 检查服务状态并恢复UI
        checkServiceStatusAndUpdateUI()
        
        return view
    }
    
    private fun showSearchFragment() {
        val searchFragment = SearchFragment.newInstance()
        // The search screen replaces this one and is added to the back stack, so Back returns
        // here. That rebuilds the view and reruns the status check in onCreateView.
        activity?.supportFragmentManager?.beginTransaction()
            ?.replace(R.id.fragment_container, searchFragment)
            ?.addToBackStack("search")
            ?.commit()
    }
    
    override fun onResume() {
        super.onResume()
        // 每次页面恢复时检查服务状态
        checkServiceStatusAndUpdateUI()
    }
    
    /**
     * 检查服务状态并更新UI
     */
    private fun checkServiceStatusAndUpdateUI() {
        // There are three cases: the service runs while the UI shows it off, the UI shows it on
        // while the service is stopped, or both agree it is running. Both-off needs nothing.
        val isServiceRunning = isServiceRunning(DanmakuService::class.java)
        
        if (isServiceRunning && !isDanmakuRunning) {
            // 服务正在运行但UI状态是关闭的，恢复倒计时视图
            isDanmakuRunning = true
            serviceStartTime = getServiceStartTime()
            
            // 计算已运行时间
            if (serviceStartTime > 0) {
                // Integer division truncates. A start stored 90 500 ms ago gives 90 seconds.
                elapsedSeconds = ((System.currentTimeMillis() - serviceStartTime) / 1000).toInt()
            } else {
                // 如果没有启动时间记录，使用当前时间
                serviceStartTime = System.currentTimeMillis()
                // Without a stored time the counter restarts at 00:00:00, and the current time is
                // persisted so later resumes stay consistent.
                saveServiceStartTime(serviceStartTime)
                elapsedSeconds = 0
            }
            
            showCountdownView()
            Log.d("HomeFragment", "检测到服务正在运行，恢复计时器视图，已运行时间: ${elapsedSeconds}秒")
        } else if (!isServiceRunning && isDanmakuRunning) {
            // 服务未运行但UI状态是开启的，恢复按钮视图
            isDanmakuRunning = false
            serviceStartTime = 0
            // The persisted timestamp is removed so a later check cannot revive a stale start
            // time.
            clearServiceStartTime()
            showLaunchButtonView()
            Log.d("HomeFragment", "检测到服务未运行，恢复按钮视图")
        } else if (isServiceRunning && isDanmakuRunning) {
            // 服务正在运行且UI状态也是对的，但需要检查启动时间是否变化（服务可能已重启）
            val savedStartTime = getServiceStartTime()
            // When the stored timestamp differs from the in-memory one, the stored value wins and
            // the elapsed time is recomputed from it.
            if (savedStartTime > 0 && savedStartTime != serviceStartTime) {
                // 启动时间已变化，服务已重启，重新对齐
                serviceStartTime = savedStartTime
                elapsedSeconds = ((System.currentTimeMillis() - serviceStartTime) / 1000).toInt()
                // 更新显示
                if (countdownContainer?.visibility == View.VISIBLE) {
                    showCountdownView()
                }
                Log.d("HomeFragment", "检测到服务重启（启动时间已变），重新对齐倒计时，已运行: ${elapsedSeconds}秒")
            }
            // 视图重建后倒计时视图可能未显示，恢复计时器视图
            if (countdownContainer?.visibility != View.VISIBLE) {
                showCountdownView()
            }
        }
    }
    
    /**
     * 检查服务是否正在运行
     */
    private fun isServiceRunning(serviceClass: Class<*>): Boolean {
        // getRunningServices is deprecated, and on newer Android versions it lists only the
        // caller's own services, which is enough to find DanmakuService by class name.
        val manager = requireContext().getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager
        @Suppress("DEPRECATION")
        for (service in manager.getRunningServices(Integer.MAX_VALUE)) {
            if (serviceClass.name == service.service.className) {
                return true
            }
        }
        return false
    }
    
    private fun handleLaunchButtonClick() {
        if (!isDanmakuRunning) {
            // 当前是关闭状态，点击开启
            if (!PermissionUtils.hasOverlayPermission(requireContext())) {
                Toast.makeText(requireContext(), getString(R.string.overlay_permission_required_start), Toast.LENGTH_SHORT).show()
                // Returns here. The overlayPermissionLauncher callback resumes the flow by calling
                // checkAndStartDanmaku once permission is present.
                PermissionUtils.requestOverlayPermission(requireContext(), overlayPermissionLauncher)
                return
            }
            checkAndStartDanmaku()
        } else {
            // 当前是开启状态，点击关闭
            stopDanmaku()
        }
    }
    
    private fun checkAndStartDanmaku() {
        val singleton = MediaProjectionSingleton.getInstance()
        
        // Reusing an existing grant skips the system capture prompt, and the service is told to
        // use the permission it already has.
        if (singleton.hasValidPermission()) {
            val serviceIntent = Intent(requireContext(), DanmakuService::class.java).apply {
                putExtra("use_existing_permission", true)
                putExtra("force_harmony_mode", false)
            }
            ContextCompat.startForegroundService(requireContext(), serviceIntent)
            isDanmakuRunning = true
            serviceStartTime = System.currentTimeMillis()
            saveServiceStartTime(serviceStartTime)
            requireContext().getSharedPreferences("danmaku_settings", Context.MODE_PRIVATE)
                .edit()
                .putBoolean("danmaku_enabled", true)
                .apply()
            Log.d("HomeFragment", "弹幕服务已启动（使用已有权限）")
            Toast.makeText(requireContext(), getString(R.string.home_live_started), Toast.LENGTH_SHORT).show()
            showCountdownView()
            
            // 使用应用级别的 Context 发送广播
            val appContext = requireContext().applicationContext
            Handler(Looper.getMainLooper()).postDelayed({
                sendFloatingSidebarBroadcast(appContext)
            }, 1500)
        } else {
            // 先请求录屏权限，结果由 screenCaptureLauncher 回调处理
            PermissionUtils.requestScreenCapturePermission(requireActivity(), screenCaptureLauncher)
        }
    }
    
    /**
     * The flag, the stored time and the view are reset only if stopLiveSession does not throw. On
     * an exception the UI stays in its running state and shows a failure toast.
     */
    private fun stopDanmaku() {
        try {
            // 统一使用辅助类停止会话
            val ctx = requireContext()
            DanmakuLiveSessionHelper.stopLiveSession(ctx)
            isDanmakuRunning = false
            serviceStartTime = 0
            clearServiceStartTime()
            Log.d("HomeFragment", "弹幕服务已停止")
            Toast.makeText(requireContext(), getString(R.string.home_live_ended), Toast.LENGTH_SHORT).show()
            showLaunchButtonView()
        } catch (e: Exception) {
            Log.e("HomeFragment", "Error stopping danmaku", e)
            Toast.makeText(requireContext(), getString(R.string.main_stop_danmaku_failed), Toast.LENGTH_SHORT).show()
        }
    }
    
    private fun handleCountdownClick() {
        stopDanmaku()
    }
    
    private fun showCountdownView() {
        launchButton?.visibility = View.GONE
        countdownContainer?.visibility = View.VISIBLE
        // 如果还没有启动时间，从零开始计时
        if (serviceStartTime == 0L) {
            elapsedSeconds = 0
        }
        startCountdown()
    }
    
    private fun showLaunchButtonView() {
        launchButton?.visibility = View.VISIBLE
        countdownContainer?.visibility = View.GONE
        stopCountdown()
    }
    
    private fun startCountdown() {
        // Removing any pending tick first keeps two tick loops from running at once. stopCountdown
        // also zeroes elapsedSeconds, which is then recomputed below when a start time exists.
        stopCountdown()
        
        // 确保计时器正确初始化
        if (serviceStartTime > 0) {
            // 根据服务启动时间重新计算
            elapsedSeconds = ((System.currentTimeMillis() - serviceStartTime) / 1000).toInt()
        }
        
        // 立即更新一次显示
        updateCountdownText()
        
        // Each tick adds one second instead of rereading the clock, so the display realigns with
        // the real start time only when startCountdown runs again.
        val runnable = object : Runnable {
            override fun run() {
                // 每次递增秒数并更新显示
                elapsedSeconds++
                updateCountdownText()
                countdownHandler?.postDelayed(this, 1000)
            }
        }
        countdownRunnable = runnable
        // The first tick is scheduled after one second because the text was already refreshed for
        // the current value.
        countdownHandler?.postDelayed(runnable, 1000)
    }
    
    private fun stopCountdown() {
        countdownRunnable?.let {
            countdownHandler?.removeCallbacks(it)
        }
        countdownRunnable = null
        elapsedSeconds = 0
    }
    
    private fun updateCountdownText() {
        // For example, 3725 s becomes 1 h, 2 min and 5 s, shown as 01:02:05. Hours are not capped,
        // so %02d only sets a minimum width, and 360000 s shows 100:00:00.
        val hours = elapsedSeconds / 3600
        val minutes = (elapsedSeconds % 3600) / 60
        val seconds = elapsedSeconds % 60
        val timeText = String.format("%02d:%02d:%02d", hours, minutes, seconds)
        countdownTimeText?.text = timeText
    }

    /**
     * 发送广播显示悬浮窗，使用指定的 Context
     */
    private fun sendFloatingSidebarBroadcast(appContext: Context) {
        try {
            // setPackage limits delivery to receivers inside this app's package.
            val broadcastIntent = Intent("ACTION_SHOW_FLOATING_SIDEBAR")
            broadcastIntent.setPackage(appContext.packageName)
            appContext.sendBroadcast(broadcastIntent)
            Log.d("HomeFragment", "已发送显示悬浮窗广播")
        } catch (e: Exception) {
            Log.e("HomeFragment", "显示悬浮窗失败", e)
        }
    }
    
    /**
     * 保存服务启动时间
     */
    private fun saveServiceStartTime(timestamp: Long) {
        // apply writes to disk asynchronously, but the in-memory preferences update at once, so an
        // immediate getServiceStartTime sees the new value.
        requireContext().getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
            .edit()
            .putLong(KEY_SERVICE_START_TIME, timestamp)
            .apply()
        Log.d("HomeFragment", "保存服务启动时间: $timestamp")
    }
    
    /**
     * 获取服务启动时间
     */
    private fun getServiceStartTime(): Long {
        // Returns 0 when nothing is stored, and callers treat 0 as an unknown start time.
        return requireContext().getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
            .getLong(KEY_SERVICE_START_TIME, 0)
    }
    
    /**
     * 清除服务启动时间
     */
    private fun clearServiceStartTime() {
        requireContext().getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
            .edit()
            .remove(KEY_SERVICE_START_TIME)
            .apply()
        Log.d("HomeFragment", "清除服务启动时间")
    }
    
    override fun onDestroyView() {
        super.onDestroyView()
        // Cancelling the pending tick and dropping the handler together stop the counter from
        // touching views that no longer exist.
        stopCountdown()
        countdownHandler = null
    }
}
