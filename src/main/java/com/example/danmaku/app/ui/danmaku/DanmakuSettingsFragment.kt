/*
 * Runs a settings screen that starts and stops the danmaku overlay service and edits the shared
 * danmaku style: font size, speed, alpha, colors, track count and spawn mode, plus a daily time
 * window. Style values live in DanmakuStyleManager; each change reads the current config and
 * replaces it with a copy that has one or more fields changed. Toggles, times, slider position and
 * mode are kept in the "danmaku_settings" preferences. On resume the fragment loads settings,
 * corrects the on/off switch to match whether the service is actually running, and listens for
 * display-state broadcasts until pause, when everything is saved again. Track count and mode are
 * linked both ways: picking a mode moves the track slider, and dragging the slider picks the
 * matching mode.
 */
package com.example.danmaku.app.ui.danmaku

import android.app.Activity
import android.app.ActivityManager
import android.app.TimePickerDialog
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.graphics.Color
import android.graphics.drawable.GradientDrawable
import android.graphics.drawable.LayerDrawable
import android.os.Build
import android.os.Bundle
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.SeekBar
import android.widget.TextView
import android.widget.Toast
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment
import com.example.danmaku.R
import com.example.danmaku.app.data.model.DanmakuStyleConfig
import com.example.danmaku.app.service.DanmakuService
import com.example.danmaku.app.utils.DanmakuLiveSessionHelper
import com.example.danmaku.app.utils.DanmakuStyleManager
import com.example.danmaku.app.utils.MediaProjectionSingleton
import com.example.danmaku.app.utils.PermissionUtils
import java.util.Calendar

class DanmakuSettingsFragment : Fragment() {

    companion object {
        /**
         * Builds the fragment with no arguments bundle, so all state comes from preferences and
         * DanmakuStyleManager in onResume.
         */
        fun newInstance(): DanmakuSettingsFragment {
            return DanmakuSettingsFragment()
        }
        
        /**
         * A preferences file separate from "danmaku_settings"; the code here uses it only for the
         * service start time key.
         */
        private const val PREFS_NAME = "danmaku_service_prefs"
        private const val KEY_SERVICE_START_TIME = "service_start_time"
        
        // 颜色选项列表（与 setupColorSelection 中的顺序一致）
        private val COLOR_OPTIONS = listOf(
            android.graphics.Color.WHITE,      // 0: 白色
            android.graphics.Color.RED,       // 1: 红色
            android.graphics.Color.parseColor("#6A0DAD"),  // 2: 深紫色
            android.graphics.Color.parseColor("#008080"),  // 3: 深青色
            android.graphics.Color.YELLOW,     // 4: 黄色
            android.graphics.Color.parseColor("#98FB98"), // 5: 薄荷绿
            android.graphics.Color.BLACK,      // 6: 黑色
            android.graphics.Color.BLUE,       // 7: 蓝色
            android.graphics.Color.parseColor("#DA70D6"), // 8: 亮紫色
            android.graphics.Color.parseColor("#87CEEB"), // 9: 浅蓝色
            android.graphics.Color.parseColor("#FFA500"), // 10: 橙色
            android.graphics.Color.MAGENTA     // 11: 品红色
        )
    }

    /**
     * Starts true, but onResume overwrites it first from the "danmaku_enabled" preference and then
     * from the real running state in syncDanmakuEnabledState, so the switch ends up showing
     * whether the service runs.
     */
    private var isDanmakuEnabled = true
    /**
     * Gates the start and end time click handlers and controls whether the picker row is visible;
     * it is persisted on every toggle and again in saveSettings.
     */
    private var isTimePeriodEnabled = false
    /**
     * Set to wall-clock milliseconds whenever this fragment starts the service and also persisted
     * under PREFS_NAME; stopDanmaku resets only this in-memory copy to 0.
     */
    private var serviceStartTime: Long = 0L
    
    // 保存每个颜色选项的 ImageView 引用
    private val colorViews = mutableListOf<ImageView>()
    // 保存当前选中的颜色集合
    private val selectedColors = mutableSetOf<Int>()

    /**
     * All lateinit views are bound in initViews during onViewCreated; onResume runs after that, so
     * loadSettings can safely use them, but any earlier access throws
     * UninitializedPropertyAccessException.
     */
    private lateinit var llTimePickers: LinearLayout
    private lateinit var tvStartTime: TextView
    private lateinit var tvEndTime: TextView
    private lateinit var ivTimePeriodEnabled: ImageView
    private lateinit var ivDanmakuEnabled: ImageView
    
    // 弹幕样式控件
    private lateinit var seekbarFontSize: SeekBar
    private lateinit var seekbarSpeed: SeekBar
    private lateinit var seekbarAlpha: SeekBar
    private lateinit var seekbarPosition: SeekBar
    /**
     * Shows the label for the position slider's bucket; updatePositionValue keeps it in step with
     * the progress.
     */
    private lateinit var tvPositionValue: TextView
    private lateinit var seekbarTrackCount: SeekBar
    /**
     * Shows the track count as text; it is updated from the slider listeners, applyMode and
     * loadSettings, never read back.
     */
    private lateinit var tvTrackCountValue: TextView
    private lateinit var btnModeGentle: Button
    private lateinit var btnModeNormal: Button
    private lateinit var btnModeFurious: Button
    
    // 当前选中的模式：null表示无模式选中，gentle/normal/furious表示选中了对应模式
    private var selectedMode: String? = null

    // 录屏与悬浮窗权限申请
    private lateinit var screenCaptureLauncher: ActivityResultLauncher<Intent>
    /**
     * Both launchers are registered in onCreate because activity-result registration must happen
     * before the fragment reaches the STARTED state.
     */
    private lateinit var overlayPermissionLauncher: ActivityResultLauncher<Intent>
    
    // 广播接收器：接收弹幕显示状态变化
    private val danmakuDisplayReceiver = object : BroadcastReceiver() {
        // Changes only the in-memory flag and the icon; the new value reaches the preferences at
        // the next onPause through saveSettings. A missing extra counts as enabled.
        override fun onReceive(context: Context?, intent: Intent?) {
            if (intent != null && intent.action == "ACTION_DANMAKU_DISPLAY_CHANGED") {
                val displayEnabled = intent.getBooleanExtra("display_enabled", true)
                isDanmakuEnabled = displayEnabled
                updateDanmakuEnabledIcon()
                Log.d("DanmakuSettingsFragment", "收到弹幕显示状态变化广播: $displayEnabled")
            }
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        
        // 注册屏幕捕获权限申请
        screenCaptureLauncher = registerForActivityResult(
            ActivityResultContracts.StartActivityForResult()
        ) { result ->
            if (result.resultCode == Activity.RESULT_OK && result.data != null) {
                // 用户授权成功，启动弹幕服务
                val intent = Intent(requireContext(), DanmakuService::class.java).apply {
                    // The capture result code and the returned Intent go to the service as extras.
                    // startDanmakuAfterServiceSettled sends the same two flags, but with
                    // use_existing_permission true and no capture data.
                    putExtra("resultCode", result.resultCode)
                    putExtra("data", result.data)
                    putExtra("use_existing_permission", false)
                    putExtra("force_harmony_mode", false)
                }
                // Uses startForegroundService, which ContextCompat routes to the right platform
                // call for the running API level.
                ContextCompat.startForegroundService(requireContext(), intent)
                // The start time is kept in memory and also written to the separate PREFS_NAME
                // file.
                serviceStartTime = System.currentTimeMillis()
                saveServiceStartTime(serviceStartTime)
                
                // 保存状态
                val prefs = requireContext().getSharedPreferences("danmaku_settings", android.content.Context.MODE_PRIVATE)
                // The enabled flag is persisted right away rather than waiting for saveSettings in
                // onPause.
                prefs.edit().putBoolean("danmaku_enabled", true).apply()
                isDanmakuEnabled = true
                updateDanmakuEnabledIcon()
                
                Log.d("DanmakuSettingsFragment", "弹幕服务已启动，等待服务创建 MediaProjection")
                
                Toast.makeText(requireContext(), getString(R.string.home_live_started), Toast.LENGTH_SHORT).show()
                
                // 延迟显示悬浮窗，给服务一些时间来创建 MediaProjection
                val appContext = requireContext().applicationContext
                android.os.Handler(android.os.Looper.getMainLooper()).postDelayed({
                    sendFloatingSidebarBroadcast(appContext)
                }, 1500L) // 延迟1.5秒
            }
        }
        
        // 注册悬浮窗权限申请
        overlayPermissionLauncher = registerForActivityResult(
            ActivityResultContracts.StartActivityForResult()
        ) { result ->
            if (PermissionUtils.hasOverlayPermission(requireContext())) {
                // The activity result code is ignored; the permission is re-checked directly. On
                // success the whole start chain in checkAndStartDanmaku runs again from its first
                // check.
                checkAndStartDanmaku()
            } else {
                Toast.makeText(requireContext(), getString(R.string.home_overlay_required), Toast.LENGTH_SHORT).show()
                // A refused overlay grant leaves the switch shown as off; the preference is
                // corrected later by saveSettings or syncDanmakuEnabledState.
                isDanmakuEnabled = false
                updateDanmakuEnabledIcon()
            }
        }
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // Inflated with attachToRoot false because the fragment manager attaches the returned view
        // itself.
        return inflater.inflate(R.layout.fragment_danmaku_settings, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        
        // 初始化 UI 组件
        initViews(view)
    }
    
    /**
     * Order matters: loadSettings sets the switch from the preference, then
     * syncDanmakuEnabledState overrides it with the service's real state, and only then is the
     * receiver registered.
     */
    override fun onResume() {
        super.onResume()
        
        // 加载保存的设置
        loadSettings()
        
        // 同步弹幕开关状态（检查服务是否在运行）
        syncDanmakuEnabledState()
        
        // 注册广播接收器接收弹幕显示状态变化
        val filter = IntentFilter("ACTION_DANMAKU_DISPLAY_CHANGED")
        // From API 33 a runtime-registered receiver must declare whether it is exported; this one
        // is marked not exported, so only broadcasts from inside the app reach it.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            requireContext().registerReceiver(danmakuDisplayReceiver, filter, Context.RECEIVER_NOT_EXPORTED)
        } else {
            requireContext().registerReceiver(danmakuDisplayReceiver, filter)
        }
        Log.d("DanmakuSettingsFragment", "已注册弹幕显示状态广播接收器")
    }
    
    override fun onPause() {
        super.onPause()
        
        // 保存设置
        saveSettings()
        
        // 注销广播接收器
        try {
            // Wrapped in try because unregistering a receiver that is not currently registered
            // throws IllegalArgumentException.
            requireContext().unregisterReceiver(danmakuDisplayReceiver)
            Log.d("DanmakuSettingsFragment", "已注销弹幕显示状态广播接收器")
        } catch (e: Exception) {
            Log.e("DanmakuSettingsFragment", "注销广播接收器失败", e)
        }
    }
    
    /**
     * 同步弹幕开关状态，检查服务是否在运行
     */
    private fun syncDanmakuEnabledState() {
        // Writes the preference only when the flag actually disagrees with the service, e.g. the
        // flag is true but the service was killed, so the icon flips to off.
        val isRunning = isServiceRunning()
        if (isDanmakuEnabled != isRunning) {
            isDanmakuEnabled = isRunning
            updateDanmakuEnabledIcon()
            
            val prefs = requireContext().getSharedPreferences("danmaku_settings", android.content.Context.MODE_PRIVATE)
            prefs.edit().putBoolean("danmaku_enabled", isDanmakuEnabled).apply()
        }
    }
    
    /**
     * 检查弹幕服务是否在运行
     */
    private fun isServiceRunning(): Boolean {
        // Scans the running services, with no limit on the list size, and matches on the fully
        // qualified DanmakuService class name.
        val activityManager = requireContext().getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager
        for (service in activityManager.getRunningServices(Integer.MAX_VALUE)) {
            if (DanmakuService::class.java.name == service.service.className) {
                return true
            }
        }
        return false
    }
    
    /**
     * 检查并启动弹幕
     */
    private fun checkAndStartDanmaku() {
        // 检查悬浮窗权限
        if (!PermissionUtils.hasOverlayPermission(requireContext())) {
            // Without the overlay permission, the start is abandoned here; the overlay launcher
            // callback re-enters this method once the user returns.
            Toast.makeText(requireContext(), getString(R.string.home_overlay_required), Toast.LENGTH_SHORT).show()
            PermissionUtils.requestOverlayPermission(requireContext(), overlayPermissionLauncher)
            return
        }
        
        // 检查服务是否已在运行
        if (isServiceRunning()) {
            // An already running service is left alone, and the switch state is not changed here.
            Log.d("DanmakuSettingsFragment", "弹幕服务已在运行，跳过重复启动")
            return
        }
        
        // 稍作延迟后再启动弹幕
        android.os.Handler(android.os.Looper.getMainLooper()).postDelayed({
            // The 400 ms delay runs on the main looper; the isAdded check skips the start if the
            // fragment was detached meanwhile, since requireContext and requireActivity would
            // throw.
            if (!isAdded) return@postDelayed
            startDanmakuAfterServiceSettled()
        }, 400L)
    }
    
    /**
     * 有可用录屏授权时直接启动弹幕服务，否则申请 MediaProjection
     */
    private fun startDanmakuAfterServiceSettled() {
        // With a still-valid capture grant held in MediaProjectionSingleton, the service is
        // started without asking again; otherwise the capture request path below is taken.
        if (MediaProjectionSingleton.getInstance().hasValidPermission()) {
            val intent = Intent(requireContext(), DanmakuService::class.java).apply {
                putExtra("use_existing_permission", true)
                putExtra("force_harmony_mode", false)
            }
            // Mirrors the post-grant branch in screenCaptureLauncher: record and persist the start
            // time, persist enabled, update the icon, toast, and send the sidebar broadcast 1.5 s
            // later.
            ContextCompat.startForegroundService(requireContext(), intent)
            serviceStartTime = System.currentTimeMillis()
            saveServiceStartTime(serviceStartTime)
            
            val prefs = requireContext().getSharedPreferences("danmaku_settings", android.content.Context.MODE_PRIVATE)
            prefs.edit().putBoolean("danmaku_enabled", true).apply()
            isDanmakuEnabled = true
            updateDanmakuEnabledIcon()
            
            Log.d("DanmakuSettingsFragment", "弹幕服务已启动（使用已有权限）")
            Toast.makeText(requireContext(), getString(R.string.home_live_started), Toast.LENGTH_SHORT).show()
            
            val appContext = requireContext().applicationContext
            android.os.Handler(android.os.Looper.getMainLooper()).postDelayed({
                sendFloatingSidebarBroadcast(appContext)
            }, 1500L)
        } else {
            // The start continues in the screenCaptureLauncher callback; if the user declines,
            // that callback does nothing and the switch stays off.
            PermissionUtils.requestScreenCapturePermission(requireActivity(), screenCaptureLauncher)
        }
    }
    
    /**
     * 发送显示悬浮窗广播
     */
    private fun sendFloatingSidebarBroadcast(appContext: Context) {
        // The Intent is limited with setPackage to this app's own package; any failure is only
        // logged, so a missing sidebar never breaks the start flow.
        try {
            val intent = Intent("ACTION_SHOW_FLOATING_SIDEBAR").apply {
                setPackage(appContext.packageName)
            }
            appContext.sendBroadcast(intent)
            Log.d("DanmakuSettingsFragment", "已发送显示悬浮窗广播")
        } catch (e: Exception) {
            Log.e("DanmakuSettingsFragment", "显示悬浮窗失败", e)
        }
    }
    
    /**
     * 停止弹幕
     */
    private fun stopDanmaku() {
        // Ending the session is delegated to DanmakuLiveSessionHelper. The state is reset only
        // after that call returns, so if it throws, the switch stays on and only the failure toast
        // appears.
        try {
            // 通过 DanmakuLiveSessionHelper 停止直播会话
            DanmakuLiveSessionHelper.stopLiveSession(requireContext())
            
            serviceStartTime = 0L
            
            // 更新状态
            isDanmakuEnabled = false
            updateDanmakuEnabledIcon()
            
            Log.d("DanmakuSettingsFragment", "弹幕服务已停止")
            Toast.makeText(requireContext(), getString(R.string.home_live_ended), Toast.LENGTH_SHORT).show()
        } catch (e: Exception) {
            Log.e("DanmakuSettingsFragment", "Error stopping danmaku", e)
            Toast.makeText(requireContext(), getString(R.string.main_stop_danmaku_failed), Toast.LENGTH_SHORT).show()
        }
    }

    private fun initViews(view: View) {
        // 初始化时间段选择器相关视图
        llTimePickers = view.findViewById(R.id.ll_time_pickers)
        tvStartTime = view.findViewById(R.id.tv_start_time)
        tvEndTime = view.findViewById(R.id.tv_end_time)
        val flStartTime = view.findViewById<View>(R.id.fl_start_time)
        val flEndTime = view.findViewById<View>(R.id.fl_end_time)

        // 设置时间选择器点击事件
        flStartTime.setOnClickListener {
            // Taps on the time fields are ignored while the time window is off, even though the
            // row is also hidden then.
            if (isTimePeriodEnabled) {
                showTimePicker(true)
            }
        }

        flEndTime.setOnClickListener {
            if (isTimePeriodEnabled) {
                showTimePicker(false)
            }
        }

        // 设置时间段启用状态切换
        ivTimePeriodEnabled = view.findViewById(R.id.iv_time_period_enabled)
        ivTimePeriodEnabled.setOnClickListener {
            // The toggle is persisted immediately so the stored flag matches the icon even before
            // onPause.
            isTimePeriodEnabled = !isTimePeriodEnabled
            updateTimePeriodEnabledState()
            
            // 保存状态
            val prefs = requireContext().getSharedPreferences("danmaku_settings", android.content.Context.MODE_PRIVATE)
            prefs.edit().putBoolean("time_period_enabled", isTimePeriodEnabled).apply()
        }
        
        // 设置弹幕启动/停止开关
        ivDanmakuEnabled = view.findViewById(R.id.iv_danmaku_enabled)
        ivDanmakuEnabled.setOnClickListener {
            // The switch routes by the in-memory flag: on stops the session, off runs the full
            // permission and start chain.
            if (isDanmakuEnabled) {
                stopDanmaku()
            } else {
                checkAndStartDanmaku()
            }
        }
        
        // 初始化弹幕样式控件
        seekbarFontSize = view.findViewById(R.id.seekbar_font_size)
        seekbarSpeed = view.findViewById(R.id.seekbar_speed)
        seekbarAlpha = view.findViewById(R.id.seekbar_alpha)
        seekbarPosition = view.findViewById(R.id.seekbar_position)
        tvPositionValue = view.findViewById(R.id.tv_position_value)
        seekbarTrackCount = view.findViewById(R.id.seekbar_track_count)
        tvTrackCountValue = view.findViewById(R.id.tv_track_count_value)
        btnModeGentle = view.findViewById(R.id.btn_mode_gentle)
        btnModeNormal = view.findViewById(R.id.btn_mode_normal)
        btnModeFurious = view.findViewById(R.id.btn_mode_furious)
        
        // 设置模式按钮点击事件
        btnModeGentle.setOnClickListener {
            // Mode buttons call applyMode with notification on, so a change in track count is
            // broadcast at once.
            applyMode("gentle")
        }
        btnModeNormal.setOnClickListener {
            applyMode("normal")
        }
        btnModeFurious.setOnClickListener {
            applyMode("furious")
        }
        
        // 设置颜色选择
        setupColorSelection(view)
        
        // 设置滑杆监听
        setupSeekBars()
    }
    
    private fun setupColorSelection(view: View) {
        // The order of these IDs is the index shared with COLOR_OPTIONS and with the drawable list
        // in updateColorSelection; all three must stay aligned.
        val colorIds = arrayOf(
            R.id.color_white,
            R.id.color_red,
            R.id.color_dark_purple,
            R.id.color_teal,
            R.id.color_yellow,
            R.id.color_mint,
            R.id.color_black,
            R.id.color_blue,
            R.id.color_bright_purple,
            R.id.color_light_blue,
            R.id.color_orange,
            R.id.color_magenta
        )
        
        // Cleared first because initViews runs again whenever the view is recreated; without this
        // the list would grow past 12 and updateColorSelection would index past its drawable list.
        colorViews.clear()
        colorIds.forEachIndexed { index, colorId ->
            val imageView = view.findViewById<ImageView>(colorId)
            colorViews.add(imageView) // 保存 ImageView 引用
            imageView.setOnClickListener {
                // The clicked view's position picks the color from COLOR_OPTIONS, so the set
                // stores ARGB color values, not indices.
                toggleColor(index, COLOR_OPTIONS[index])
            }
        }
    }
    
    private fun toggleColor(index: Int, color: Int) {
        // Tapping a selected color removes it unless it is the last one. Example: with only red
        // selected, tapping red removes it, the set becomes empty, and red is added back.
        if (selectedColors.contains(color)) {
            selectedColors.remove(color)
            // 确保至少有一个颜色被选中
            if (selectedColors.isEmpty()) {
                selectedColors.add(color)
            }
        } else {
            selectedColors.add(color)
        }
        
        // 手动调整颜色时，清除模式选择
        selectedMode = null
        // Any manual color change clears the mode highlight; the cleared mode reaches preferences
        // only through saveSettings.
        updateModeButtonsState()
        
        // 根据颜色集合更新选中状态显示
        val selectedIndices = selectedColors.map { COLOR_OPTIONS.indexOf(it) }.filter { it >= 0 }.toSet()
        updateColorSelection(selectedIndices)
        saveColorConfig()
    }
    
    /**
     * 保存颜色配置到弹幕样式
     */
    private fun saveColorConfig() {
        // Writes both the single primary color and the full list, so config readers that use
        // either field see the same choice.
        val currentConfig = DanmakuStyleManager.getCurrentStyleConfig()
        val colorsList = selectedColors.toList()
        // mutableSetOf keeps insertion order, so the primary color is the earliest still-selected
        // one. Example: select white, then red, then deselect white, and red becomes primary.
        // White is only a fallback for an empty set, which toggleColor prevents.
        val primaryColor = colorsList.firstOrNull() ?: Color.WHITE
        
        val newConfig = currentConfig.copy(
            textColor = primaryColor,
            textColors = colorsList
        )
        DanmakuStyleManager.updateStyleConfig(newConfig)
    }
    
    /**
     * 更新颜色选择状态的视觉显示（支持多选）
     * @param selectedIndices 选中的颜色索引集合
     */
    private fun updateColorSelection(selectedIndices: Set<Int>) {
        // 颜色资源ID列表（与 colorIds 中的顺序一致）
        val colorResList = listOf(
            R.drawable.color_white_selected,  // 0: 白色
            R.drawable.color_red,             // 1: 红色
            R.drawable.color_dark_purple,      // 2: 深紫色
            R.drawable.color_teal,             // 3: 深青色
            R.drawable.color_yellow,           // 4: 黄色
            R.drawable.color_mint,             // 5: 薄荷绿
            R.drawable.color_black,            // 6: 黑色
            R.drawable.color_blue,             // 7: 蓝色
            R.drawable.color_bright_purple,    // 8: 亮紫色
            R.drawable.color_light_blue,       // 9: 浅蓝色
            R.drawable.color_orange,           // 10: 橙色
            R.drawable.color_magenta           // 11: 品红色
        )
        
        val context = requireContext()
        // The ring uses a theme color resource, so every selected swatch gets the same outline
        // color whatever its fill.
        val ringColor = ContextCompat.getColor(context, R.color.edit_avatar_button_text_color)
        
        // Redraws every swatch on each call, so swatches that were selected before and no longer
        // are go back to the plain drawable.
        colorViews.forEachIndexed { index, imageView ->
            if (selectedIndices.contains(index)) {
                // 选中状态：创建带圆环的图层: 背景色 + 圆环 + 对号
                val colorDrawable = ContextCompat.getDrawable(context, colorResList[index])
                // 创建圆形圆环（空心圆）
                val ringDrawable = GradientDrawable().apply {
                    shape = GradientDrawable.OVAL
                    setColor(android.graphics.Color.TRANSPARENT)
                    // The stroke width is 2 raw pixels, not dp, so the ring looks thinner on
                    // denser screens.
                    setStroke(2, ringColor)  // 2px 圆环宽度
                }
                // 对号使用适当的颜色：白色背景使用深色对号，其他使用白色对号
                val checkDrawableRes = if (index == 0) {
                    R.drawable.ic_check_dark  // 白色背景使用深色对号
                } else {
                    R.drawable.ic_check_white  // 其他背景使用白色对号
                }
                val checkDrawable = ContextCompat.getDrawable(context, checkDrawableRes)
                // Layers draw bottom to top: fill, then the hollow ring, then the check mark on
                // top.
                val layerDrawable = LayerDrawable(arrayOf(colorDrawable, ringDrawable, checkDrawable))
                // 缩小对号：为对号图层设置 4dp 的内边距
                val paddingDp = 4
                // Converts dp to pixels by screen density; for example a density of 3.0 gives 4 ×
                // 3.0 = 12 px on each side of the check layer.
                val paddingPx = (paddingDp * context.resources.displayMetrics.density).toInt()
                // Layer index 2 is the check mark, so only it is inset and shrunk; the fill and
                // ring keep the full bounds.
                layerDrawable.setLayerInset(2, paddingPx, paddingPx, paddingPx, paddingPx)
                imageView.setImageDrawable(layerDrawable)
            } else {
                // 未选中状态：显示纯色
                imageView.setImageResource(colorResList[index])
            }
        }
    }
    
    /**
     * Sets initial progress values before attaching listeners, and each listener reads the current
     * config again when it fires, so changes from elsewhere are not overwritten with stale copies.
     */
    private fun setupSeekBars() {
        // 从 DanmakuStyleManager 读取当前配置并设置 SeekBar 初始值
        val styleConfig = DanmakuStyleManager.getCurrentStyleConfig()
        
        // 字号 (10-24sp)
        val fontSizeProgress = ((styleConfig.fontSize - 10f) / 14f * 100f).toInt().coerceIn(0, 100)
        // Maps 10–24 sp onto 0–100. Example: 17 sp gives (17 − 10) / 14 × 100 = 50. Values outside
        // the range are clamped to 0 or 100.
        seekbarFontSize.progress = fontSizeProgress
        
        // 速度 (0.5f-2.0f)
        val speedProgress = ((styleConfig.speed - 0.5f) / 1.5f * 100f).toInt().coerceIn(0, 100)
        // Maps 0.5–2.0 onto 0–100. Example: speed 1.25 gives (1.25 − 0.5) / 1.5 × 100 = 50.
        seekbarSpeed.progress = speedProgress
        
        // 透明度 (0.2f-1.0f)
        val alphaProgress = ((styleConfig.alpha - 0.2f) / 0.8f * 100f).toInt().coerceIn(0, 100)
        // Maps 0.2–1.0 onto 0–100. Example: alpha 0.6 gives (0.6 − 0.2) / 0.8 × 100 = 50.
        seekbarAlpha.progress = alphaProgress
        
        // 设置 SeekBar 监听器
        seekbarFontSize.setOnSeekBarChangeListener(object : android.widget.SeekBar.OnSeekBarChangeListener {
            override fun onProgressChanged(seekBar: android.widget.SeekBar?, progress: Int, fromUser: Boolean) {
                // Only user drags update the config; progress set from code, as in loadSettings,
                // has fromUser false and is ignored here.
                if (fromUser) {
                    // Inverse of the font size mapping. Example: progress 50 gives 10 + 0.5 × 14 =
                    // 17 sp.
                    val fontSize = 10f + (progress / 100f * 14f)
                    val currentConfig = DanmakuStyleManager.getCurrentStyleConfig()
                    val newConfig = currentConfig.copy(fontSize = fontSize)
                    DanmakuStyleManager.updateStyleConfig(newConfig)
                }
            }
            override fun onStartTrackingTouch(seekBar: android.widget.SeekBar?) {}
            override fun onStopTrackingTouch(seekBar: android.widget.SeekBar?) {}
        })
        
        seekbarSpeed.setOnSeekBarChangeListener(object : android.widget.SeekBar.OnSeekBarChangeListener {
            override fun onProgressChanged(seekBar: android.widget.SeekBar?, progress: Int, fromUser: Boolean) {
                if (fromUser) {
                    // Inverse of the speed mapping. Example: progress 50 gives 0.5 + 0.5 × 1.5 =
                    // 1.25.
                    val speed = 0.5f + (progress / 100f * 1.5f)
                    val currentConfig = DanmakuStyleManager.getCurrentStyleConfig()
                    val newConfig = currentConfig.copy(speed = speed)
                    DanmakuStyleManager.updateStyleConfig(newConfig)
                }
            }
            override fun onStartTrackingTouch(seekBar: android.widget.SeekBar?) {}
            override fun onStopTrackingTouch(seekBar: android.widget.SeekBar?) {}
        })
        
        seekbarAlpha.setOnSeekBarChangeListener(object : android.widget.SeekBar.OnSeekBarChangeListener {
            override fun onProgressChanged(seekBar: android.widget.SeekBar?, progress: Int, fromUser: Boolean) {
                if (fromUser) {
                    // Inverse of the alpha mapping. Example: progress 50 gives 0.2 + 0.5 × 0.8 =
                    // 0.6.
                    val alpha = 0.2f + (progress / 100f * 0.8f)
                    val currentConfig = DanmakuStyleManager.getCurrentStyleConfig()
                    val newConfig = currentConfig.copy(alpha = alpha)
                    DanmakuStyleManager.updateStyleConfig(newConfig)
                }
            }
            override fun onStartTrackingTouch(seekBar: android.widget.SeekBar?) {}
            override fun onStopTrackingTouch(seekBar: android.widget.SeekBar?) {}
        })
        
        // 位置滑杆监听
        seekbarPosition.setOnSeekBarChangeListener(object : android.widget.SeekBar.OnSeekBarChangeListener {
            override fun onProgressChanged(seekBar: android.widget.SeekBar?, progress: Int, fromUser: Boolean) {
                // Unlike the other sliders, this runs for programmatic changes too. Setting the
                // progress in loadSettings therefore refreshes the label and rewrites the same
                // stored value, but sends no broadcast.
                updatePositionValue(progress)
                
                // 保存设置
                val prefs = requireContext().getSharedPreferences("danmaku_settings", android.content.Context.MODE_PRIVATE)
                prefs.edit().putInt("danmaku_position", progress).apply()
                
                // 用户调节时通过广播通知更新位置
                if (fromUser) {
                    // The raw 0–100 progress is sent, not the bucket index shown in the label, so
                    // the receiver does its own mapping.
                    val intent = Intent("com.example.danmaku.UPDATE_POSITION").apply {
                        putExtra("position", progress)
                        setPackage(requireContext().packageName)
                    }
                    requireContext().sendBroadcast(intent)
                    Log.d("DanmakuSettingsFragment", "发送位置更新广播: progress=$progress")
                }
            }
            override fun onStartTrackingTouch(seekBar: android.widget.SeekBar?) {}
            override fun onStopTrackingTouch(seekBar: android.widget.SeekBar?) {}
        })
        
        // 滚动轨道数滑杆监听（仅用户手动调节时联动天际线）
        seekbarTrackCount.setOnSeekBarChangeListener(object : android.widget.SeekBar.OnSeekBarChangeListener {
            override fun onProgressChanged(seekBar: android.widget.SeekBar?, progress: Int, fromUser: Boolean) {
                if (fromUser) {
                    // Progress 0–3 maps to 1–4 tracks. Example: progress 2 gives 3 tracks, which
                    // selects the normal mode below.
                    val trackCount = progress + 1  // 0-3 映射到 1-4
                    updateTrackCountValue(trackCount)
                    
                    // 更新弹幕样式配置
                    val currentConfig = DanmakuStyleManager.getCurrentStyleConfig()
                    val newConfig = currentConfig.copy(trackCount = trackCount)
                    DanmakuStyleManager.updateStyleConfig(newConfig)
                    
                    // 通过广播通知更新轨道数
                    notifyTrackCountChanged(trackCount)
                    
                    // 根据轨道数自动选中模式
                    // 只有当模式不匹配时才调用 applyModeWithoutTrackCount
                    when (trackCount) {
                        // One track matches no mode, so the highlight is cleared and the stored
                        // mode is set to null right away.
                        1 -> {
                            // 1轨：无天际线
                            selectedMode = null
                            updateModeButtonsState()
                            val prefs = requireContext().getSharedPreferences("danmaku_settings", android.content.Context.MODE_PRIVATE)
                            prefs.edit().putString("selected_mode", null).apply()
                        }
                        2 -> {
                            // 2轨：温柔天际线
                            if (selectedMode != "gentle") {
                                // 只更新 spawnCount 和 spawnInterval，不触发 trackCount 变化
                                applyModeWithoutTrackCount("gentle")
                            }
                        }
                        3 -> {
                            // 3轨：普通天际线
                            if (selectedMode != "normal") {
                                applyModeWithoutTrackCount("normal")
                            }
                        }
                        4 -> {
                            // 4轨：狂热天际线
                            if (selectedMode != "furious") {
                                applyModeWithoutTrackCount("furious")
                            }
                        }
                    }
                }
            }
            override fun onStartTrackingTouch(seekBar: android.widget.SeekBar?) {}
            override fun onStopTrackingTouch(seekBar: android.widget.SeekBar?) {}
        })
    }
    
    private fun updatePositionValue(progress: Int) {
        // Five buckets of 20 progress each. Example: 45 falls in 40–59 and gives index 2; 100
        // falls through to index 4, so the label array needs at least five entries.
        val positionLabels = resources.getStringArray(R.array.danmaku_position_labels)
        // 每 20 个进度对应一个位置标签
        val index = when {
            progress < 20 -> 0
            progress < 40 -> 1
            progress < 60 -> 2
            progress < 80 -> 3
            else -> 4
        }
        tvPositionValue.text = positionLabels[index]
    }
    
    private fun updateTrackCountValue(trackCount: Int) {
        // The count is put into the string resource's format argument, so any wording or plural
        // handling lives in the resource.
        tvTrackCountValue.text = getString(R.string.danmaku_track_count_lines, trackCount)
    }
    
    private fun showTimePicker(isStartTime: Boolean) {
        // The dialog opens at the current clock time, not at the time already shown in the field.
        val calendar = Calendar.getInstance()
        val hour = calendar.get(Calendar.HOUR_OF_DAY)
        val minute = calendar.get(Calendar.MINUTE)
        
        TimePickerDialog(
            requireContext(),
            { _, selectedHour, selectedMinute ->
                val timeText = String.format("%02d:%02d", selectedHour, selectedMinute)
                // Times are padded to two digits, so 7 and 5 become "07:05"; that is the same form
                // as the defaults in loadSettings.
                if (isStartTime) {
                    tvStartTime.text = timeText
                } else {
                    tvEndTime.text = timeText
                }
                // 保存时间设置
                val prefs = requireContext().getSharedPreferences("danmaku_settings", android.content.Context.MODE_PRIVATE)
                // Both fields are saved on every pick, so changing only the start time also writes
                // the end time as it is displayed.
                prefs.edit()
                    .putString("start_time", tvStartTime.text.toString())
                    .putString("end_time", tvEndTime.text.toString())
                    .apply()
            },
            hour,
            minute,
            true // 24小时格式
        ).show()
    }
    
    /**
     * 应用模式设置，但不改变轨道数
     * @param mode 模式：gentle/normal/furious
     */
    private fun applyModeWithoutTrackCount(mode: String) {
        // 根据模式设置参数
        val (spawnCount, spawnInterval) = when (mode) {
            "gentle" -> Pair(10, 1200L)
            "normal" -> Pair(20, 500L)
            "furious" -> Pair(35, 200L)
            else -> Pair(20, 500L)
        }
        
        // 只更新 spawnCount 和 spawnInterval，不触发 trackCount 变化
        val currentConfig = DanmakuStyleManager.getCurrentStyleConfig()
        // Track count is left as it is because this runs from the track slider itself, whose value
        // is already in the config.
        val newConfig = currentConfig.copy(
            spawnCount = spawnCount,
            spawnIntervalMs = spawnInterval
        )
        DanmakuStyleManager.updateStyleConfig(newConfig)
        
        // 记录选中的模式
        selectedMode = mode
        
        val prefs = requireContext().getSharedPreferences("danmaku_settings", android.content.Context.MODE_PRIVATE)
        // The mode is persisted immediately, so it survives even if the fragment is destroyed
        // before onPause saves it.
        prefs.edit().putString("selected_mode", selectedMode).apply()
        
        // 更新按钮显示
        updateModeButtonsState()
    }
    
    /**
     * 应用模式设置
     * @param mode 模式：gentle/normal/furious
     * @param shouldNotifyService 轨道数变化时是否通知服务（默认true）
     */
    private fun applyMode(mode: String, shouldNotifyService: Boolean = true) {
        // 根据模式设置参数
        val (spawnCount, spawnInterval, trackCount) = when (mode) {
            "gentle" -> Triple(10, 1200L, 2)
            "normal" -> Triple(20, 500L, 3)
            "furious" -> Triple(35, 200L, 4)
            else -> Triple(20, 500L, 4)
        }
        
        // 更新弹幕样式配置
        val currentConfig = DanmakuStyleManager.getCurrentStyleConfig()
        // Compared before the update; afterwards the config would always match and no broadcast
        // would be sent.
        val trackCountChanged = currentConfig.trackCount != trackCount
        val newConfig = currentConfig.copy(
            trackCount = trackCount,
            spawnCount = spawnCount,
            spawnIntervalMs = spawnInterval
        )
        // A mode always writes all three values, so the track count set by hand is replaced.
        // Example: picking furious sets 4 tracks, 35 per spawn and 200 ms.
        DanmakuStyleManager.updateStyleConfig(newConfig)
        
        // 记录选中的模式
        selectedMode = mode
        
        val prefs = requireContext().getSharedPreferences("danmaku_settings", android.content.Context.MODE_PRIVATE)
        prefs.edit().putString("selected_mode", selectedMode).apply()
        
        // 先移除监听器，再更新轨道数滑杆
        seekbarTrackCount.setOnSeekBarChangeListener(null)
        // Set while no listener is attached, so this change cannot trigger the mode-matching logic
        // or a duplicate broadcast.
        seekbarTrackCount.progress = trackCount - 1
        updateTrackCountValue(trackCount)
        // 恢复监听器
        seekbarTrackCount.setOnSeekBarChangeListener(object : android.widget.SeekBar.OnSeekBarChangeListener {
            // Replaces the listener from setupSeekBars with the same mapping. In its one-track
            // branch the cleared mode is kept only in memory until saveSettings persists it.
            override fun onProgressChanged(seekBar: android.widget.SeekBar?, progress: Int, fromUser: Boolean) {
                if (fromUser) {
                    val trackCount = progress + 1
                    updateTrackCountValue(trackCount)
                    
                    val currentConfig = DanmakuStyleManager.getCurrentStyleConfig()
                    val newConfig = currentConfig.copy(trackCount = trackCount)
                    DanmakuStyleManager.updateStyleConfig(newConfig)
                    notifyTrackCountChanged(trackCount)
                    
                    // 根据轨道数自动选中模式
                    when (trackCount) {
                        2 -> {
                            if (selectedMode != "gentle") {
                                applyModeWithoutTrackCount("gentle")
                            }
                        }
                        3 -> {
                            if (selectedMode != "normal") {
                                applyModeWithoutTrackCount("normal")
                            }
                        }
                        4 -> {
                            if (selectedMode != "furious") {
                                applyModeWithoutTrackCount("furious")
                            }
                        }
                        1 -> {
                            selectedMode = null
                            updateModeButtonsState()
                        }
                    }
                }
            }
            override fun onStartTrackingTouch(seekBar: android.widget.SeekBar?) {}
            override fun onStopTrackingTouch(seekBar: android.widget.SeekBar?) {}
        })
        
        // 如果轨道数发生变化且需要通知服务，发送广播通知
        if (shouldNotifyService && trackCountChanged) {
            // loadSettings passes false, so restoring a saved mode on resume changes the config
            // silently without broadcasting the track count.
            notifyTrackCountChanged(trackCount)
        }
        
        // 更新按钮显示
        updateModeButtonsState()
    }
    
    /**
     * The Intent is limited to this app's package; failures, including requireContext on a
     * detached fragment, are caught and logged.
     */
    private fun notifyTrackCountChanged(newTrackCount: Int) {
        // 通过广播通知更新轨道数
        try {
            val intent = Intent("com.example.danmaku.UPDATE_TRACK_COUNT").apply {
                putExtra("trackCount", newTrackCount)
                setPackage(requireContext().packageName)
            }
            requireContext().sendBroadcast(intent)
            Log.d("DanmakuSettingsFragment", "发送轨道数更新广播: $newTrackCount")
        } catch (e: Exception) {
            Log.e("DanmakuSettingsFragment", "发送轨道数更新广播失败", e)
        }
    }
    
    /**
     * 更新模式按钮的显示状态
     */
    private fun updateModeButtonsState() {
        // Every button is first reset to the "use" look, so at most one ends up showing "in use",
        // and an unknown or null mode leaves all three reset.
        val useText = getString(R.string.mode_btn_use)
        val inUseText = getString(R.string.mode_btn_in_use)
        
        // 默认状态：全部显示"使用"
        btnModeGentle.text = useText
        btnModeGentle.setTextColor(android.graphics.Color.parseColor("#FFFFFF"))
        btnModeGentle.setBackgroundResource(R.drawable.button_pink_rounded)
        
        btnModeNormal.text = useText
        btnModeNormal.setTextColor(android.graphics.Color.parseColor("#FFFFFF"))
        btnModeNormal.setBackgroundResource(R.drawable.button_pink_rounded)
        
        btnModeFurious.text = useText
        btnModeFurious.setTextColor(android.graphics.Color.parseColor("#FFFFFF"))
        btnModeFurious.setBackgroundResource(R.drawable.button_pink_rounded)
        
        // 如果用户设置了特定的模式，则将该模式按钮显示为"使用中"
        when (selectedMode) {
            "gentle" -> {
                btnModeGentle.text = inUseText
                btnModeGentle.setTextColor(android.graphics.Color.parseColor("#FFFFFF"))
                // Only the background and label differ for the active button; the text color is
                // white in both states.
                btnModeGentle.setBackgroundResource(R.drawable.button_gray_rounded)
            }
            "normal" -> {
                btnModeNormal.text = inUseText
                btnModeNormal.setTextColor(android.graphics.Color.parseColor("#FFFFFF"))
                btnModeNormal.setBackgroundResource(R.drawable.button_gray_rounded)
            }
            "furious" -> {
                btnModeFurious.text = inUseText
                btnModeFurious.setTextColor(android.graphics.Color.parseColor("#FFFFFF"))
                btnModeFurious.setBackgroundResource(R.drawable.button_gray_rounded)
            }
        }
        
        // 强制刷新UI
        btnModeGentle.invalidate()
        // Invalidates each button so it redraws at once with its new text and background.
        btnModeNormal.invalidate()
        btnModeFurious.invalidate()
    }
    
    /**
     * Style sliders come from DanmakuStyleManager, while position, switches, mode and times come
     * from preferences; the same conversion formulas as setupSeekBars are used.
     */
    private fun loadSettings() {
        // 从 DanmakuStyleManager 加载弹幕样式设置
        val styleConfig = DanmakuStyleManager.getCurrentStyleConfig()
        
        // 加载字号
        val fontSizeProgress = ((styleConfig.fontSize - 10f) / 14f * 100f).toInt().coerceIn(0, 100)
        seekbarFontSize.progress = fontSizeProgress
        
        // 加载速度
        val speedProgress = ((styleConfig.speed - 0.5f) / 1.5f * 100f).toInt().coerceIn(0, 100)
        seekbarSpeed.progress = speedProgress
        
        // 加载透明度
        val alphaProgress = ((styleConfig.alpha - 0.2f) / 0.8f * 100f).toInt().coerceIn(0, 100)
        seekbarAlpha.progress = alphaProgress
        
        // 加载位置
        val prefs = requireContext().getSharedPreferences("danmaku_settings", android.content.Context.MODE_PRIVATE)
        val position = prefs.getInt("danmaku_position", 0)
        // Setting this progress fires the position listener with fromUser false, which saves the
        // same value but sends no broadcast.
        seekbarPosition.progress = position
        updatePositionValue(position)
        
        // 加载滚动轨道数 - 与天际线模式联动，从 DanmakuStyleManager 获取
        val trackCount = styleConfig.trackCount
        // Clamped to the slider's 0–3 range, but the label shows the raw count, so a stored count
        // outside 1–4 shows a number the slider cannot reach.
        seekbarTrackCount.progress = (trackCount - 1).coerceIn(0, 3)
        updateTrackCountValue(trackCount)
        
        // 加载颜色配置 - 从 DanmakuStyleManager 读取颜色配置
        selectedColors.clear()
        // An empty color list falls back to the single textColor, so older configs holding only
        // one color still load.
        if (styleConfig.textColors.isNotEmpty()) {
            // 如果有多个颜色，使用颜色列表
            selectedColors.addAll(styleConfig.textColors)
        } else {
            // 如果没有颜色列表，使用单个颜色
            selectedColors.add(styleConfig.textColor)
        }
        // 如果没有匹配的颜色选项，默认选中白色
        val selectedIndices = selectedColors.map { COLOR_OPTIONS.indexOf(it) }.filter { it >= 0 }.toSet()
        // If no stored color is in COLOR_OPTIONS, white is added beside the unmatched ones, and
        // the white swatch is drawn as selected.
        if (selectedIndices.isEmpty()) {
            selectedColors.add(android.graphics.Color.WHITE)
        }
        updateColorSelection(if (selectedIndices.isNotEmpty()) selectedIndices else setOf(0))
        
        // 加载弹幕启用状态
        isDanmakuEnabled = prefs.getBoolean("danmaku_enabled", true)
        updateDanmakuEnabledIcon()

        // 加载时间段开关状态
        isTimePeriodEnabled = prefs.getBoolean("time_period_enabled", false)
        updateTimePeriodEnabledState()

        // 加载选中的模式
        selectedMode = prefs.getString("selected_mode", null)
        if (selectedMode != null) {
            // 如果有选中的模式，更新参数但不通知服务
            applyMode(selectedMode!!, shouldNotifyService = false)
        }
        updateModeButtonsState()

        // 加载时间设置
        val startTime = prefs.getString("start_time", "07:30") ?: "07:30"
        val endTime = prefs.getString("end_time", "20:30") ?: "20:30"
        tvStartTime.text = startTime
        tvEndTime.text = endTime
    }



    private fun updateTimePeriodEnabledState() {
        // On shows the row and makes its two fields clickable; off hides it with GONE so it takes
        // no space.
        if (isTimePeriodEnabled) {
            // 开启状态：显示选中图标，显示时间选择器
            ivTimePeriodEnabled.setImageResource(R.drawable.seton)
            llTimePickers.visibility = View.VISIBLE
            
            // 确保时间选择器可点击
            val flStartTime = llTimePickers.findViewById<View>(R.id.fl_start_time)
            val flEndTime = llTimePickers.findViewById<View>(R.id.fl_end_time)
            // Safe calls because the fields are looked up inside the row and may be absent from it
            // in a layout.
            flStartTime?.isClickable = true
            flStartTime?.isFocusable = true
            flEndTime?.isClickable = true
            flEndTime?.isFocusable = true
        } else {
            // 关闭状态：显示未选中图标，隐藏时间选择器
            ivTimePeriodEnabled.setImageResource(R.drawable.unseton)
            llTimePickers.visibility = View.GONE
        }
    }
    
    private fun updateDanmakuEnabledIcon() {
        if (isDanmakuEnabled) {
            ivDanmakuEnabled.setImageResource(R.drawable.seton)
        } else {
            ivDanmakuEnabled.setImageResource(R.drawable.unseton)
        }
        // Alpha is reset to fully opaque each time so the icon shows at full strength in both
        // states.
        ivDanmakuEnabled.alpha = 1.0f
    }
    
    /**
     * Persists the preference-backed state, then rebuilds the style config from the slider
     * positions and the color set, so slider values win over any config change made elsewhere
     * while the screen was open.
     */
    private fun saveSettings() {
        val prefs = requireContext().getSharedPreferences("danmaku_settings", android.content.Context.MODE_PRIVATE)
        prefs.edit().apply {
            putBoolean("danmaku_enabled", isDanmakuEnabled)
            putBoolean("time_period_enabled", isTimePeriodEnabled)
            putString("start_time", tvStartTime.text.toString())
            putString("end_time", tvEndTime.text.toString())
            putString("selected_mode", selectedMode)
            // 保存位置滑杆设置
            putInt("danmaku_position", seekbarPosition.progress)
            apply()
        }
        
        // 同时保存到 DanmakuStyleManager
        val currentConfig = DanmakuStyleManager.getCurrentStyleConfig()
        val colorsList = selectedColors.toList()
        val primaryColor = colorsList.firstOrNull() ?: Color.WHITE
        // Going through integer progress truncates. Example: 17.5 sp loads as (7.5 / 14 × 100) =
        // 53.57, which becomes 53, and saves back as 10 + 0.53 × 14 = 17.42 sp.
        val newFontSize = 10f + (seekbarFontSize.progress / 100f * 14f)
        val newSpeed = 0.5f + (seekbarSpeed.progress / 100f * 1.5f)
        val newAlpha = 0.2f + (seekbarAlpha.progress / 100f * 0.8f)
        
        val newConfig = currentConfig.copy(
            fontSize = newFontSize,
            textColor = primaryColor,
            textColors = colorsList,
            speed = newSpeed,
            alpha = newAlpha,
            trackCount = seekbarTrackCount.progress + 1
        )
        // Saves the track count from the slider too, so it matches what the user last saw on this
        // screen.
        DanmakuStyleManager.updateStyleConfig(newConfig)
    }
    
    /**
     * 保存服务启动时间到 SharedPreferences
     */
    private fun saveServiceStartTime(startTime: Long) {
        // Written to PREFS_NAME, not "danmaku_settings", so the start time sits apart from the
        // screen's other settings.
        val prefs = requireContext().getSharedPreferences(PREFS_NAME, android.content.Context.MODE_PRIVATE)
        prefs.edit().putLong(KEY_SERVICE_START_TIME, startTime).apply()
        Log.d("DanmakuSettingsFragment", "保存服务启动时间: $startTime")
    }
    
    /**
     * 清除服务启动时间
     */
    private fun clearServiceStartTime() {
        // Removes the key outright, so later reads get whatever default the reader passes rather
        // than an old timestamp.
        val prefs = requireContext().getSharedPreferences(PREFS_NAME, android.content.Context.MODE_PRIVATE)
        prefs.edit().remove(KEY_SERVICE_START_TIME).apply()
        Log.d("DanmakuSettingsFragment", "清除服务启动时间")
    }
}
