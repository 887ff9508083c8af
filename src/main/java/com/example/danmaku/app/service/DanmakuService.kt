package com.example.danmaku.app.service

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.Service
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.ServiceInfo
import android.graphics.PixelFormat
import android.media.projection.MediaProjection
import android.os.Build
import android.os.Handler
import android.os.IBinder
import android.os.Looper
import android.util.Log
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.WindowManager
import android.widget.EditText
import com.arm.aichat.InferenceEngine
import com.example.danmaku.R
import com.example.danmaku.app.data.api.DanmakuPromptConfig
import com.example.danmaku.app.data.api.LlmUserFacingErrors
import com.example.danmaku.app.data.api.OcrApiImpl
import com.example.danmaku.app.data.api.SiliconFlowApi
import com.example.danmaku.app.data.api.SiliconFlowApiProvider
import com.example.danmaku.app.data.model.DanmakuItem
import com.example.danmaku.app.ui.danmaku.DanmakuContainerView
import com.example.danmaku.app.ui.danmaku.DanmakuDataManager
import com.example.danmaku.app.ui.widgets.HarmonyCompactWindowManager
import com.example.danmaku.app.utils.AliyunTextModerationService
import com.example.danmaku.app.utils.FixedToast
import com.example.danmaku.app.utils.DanmakuStyleManager
import com.example.danmaku.app.utils.ForegroundAppMonitor
import com.example.danmaku.app.utils.MediaProjectionSingleton
import com.example.danmaku.app.utils.PermissionUtils
import com.example.danmaku.app.utils.RolePromptManager
import com.example.danmaku.app.utils.SystemDetector
import java.io.File
import java.util.concurrent.atomic.AtomicInteger
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withTimeoutOrNull

/**
 * 弹幕前台服务：持有录屏授权与弹幕悬浮层，定时执行弹幕轮次（识图 / OCR / 游戏锚点），
 * 并处理悬浮按钮、输入框、语音与样式设置等悬浮窗交互。
 */
class DanmakuService : Service() {

    val TAG = "DanmakuService"
    val mainHandler = Handler(Looper.getMainLooper())
    val serviceScope = CoroutineScope(SupervisorJob() + Dispatchers.Main)

    /** 支持的游戏；toString() 即游戏键名（与 R.raw 文件名后缀一致） */
    enum class GameName { none, yuanshen, starrail, zzz, reverse1999, lysk, evol, sjzw }

    lateinit var windowManager: WindowManager
    var dataManager: DanmakuDataManager? = null
    var isAutoDanmaku = true
    var isAutoTranslate = false
    val siliconFlowApi: SiliconFlowApi by lazy { SiliconFlowApiProvider.getInstance(this) }
    val aliyunTextModerationService = AliyunTextModerationService()

    var isDanmakuViewAdded = false
    lateinit var danmakuView: DanmakuContainerView
    var isHarmonyOS = false
    var harmonyCompactManager: HarmonyCompactWindowManager? = null
    var windowParams: WindowManager.LayoutParams? = null
    var rootView: View? = null
    var currentStreamingDanmakuId: Long? = null
    private var danmakuY = 0

    @Volatile
    private var isRunning = false
    private var roundJob: Job? = null
    private var quickClickJob: Job? = null

    // 本地模型
    @Volatile
    var isLocalEngineDestroying = false
    var localEngine: InferenceEngine? = null
    var isLocalModelLoaded = false
    val LOCAL_MODEL_DANMAKU_PREDICT_LENGTH = 256

    /** 悬浮按钮、菜单、语音与样式对话框 */
    val overlay by lazy { DanmakuOverlayControls(this) }

    private val receiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context?, intent: Intent?) {
            when (intent?.action) {
                ACTION_SHOW_FLOATING_SIDEBAR -> overlay.showFloatingButton()
                ACTION_UPDATE_POSITION -> updateDanmakuPosition(intent.getIntExtra("position", 0))
                ACTION_UPDATE_TRACK_COUNT -> activeContainer()?.updateTrackCount(intent.getIntExtra("trackCount", 4))
                ACTION_REINIT_ASR -> overlay.initSpeechRecognizer()
                ACTION_REFRESH_DANMAKU_AVATARS -> activeContainer()?.refreshAvatars(intent.getStringExtra("character_id"))
                ACTION_UPDATE_GAME -> {
                    val name = intent.getStringExtra("extra_game_name").orEmpty()
                    GameName.entries.firstOrNull { it.toString() == name }?.let { dataManager?.enableBM25MatchingForGame(it) }
                }
            }
        }
    }

    override fun onBind(intent: Intent?): IBinder? = null

    override fun onCreate() {
        super.onCreate()
        windowManager = getSystemService(WINDOW_SERVICE) as WindowManager
        MediaProjectionSingleton.getInstance().init(this)
        OcrApiImpl.getInstance().init(this)
        val root = LayoutInflater.from(this).inflate(R.layout.float_window_layout, null)
        rootView = root
        danmakuView = root.findViewById(R.id.danmaku_container)
        val filter = IntentFilter().apply {
            listOf(
                ACTION_SHOW_FLOATING_SIDEBAR, ACTION_UPDATE_POSITION, ACTION_UPDATE_TRACK_COUNT,
                ACTION_REINIT_ASR, ACTION_REFRESH_DANMAKU_AVATARS, ACTION_UPDATE_GAME
            ).forEach { addAction(it) }
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED)
        } else {
            registerReceiver(receiver, filter)
        }
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        startForegroundWithNotification()
        isHarmonyOS = intent?.getBooleanExtra("force_harmony_mode", false) == true || SystemDetector.isHarmonyOS()
        val singleton = MediaProjectionSingleton.getInstance()
        val projection: MediaProjection? = if (intent?.getBooleanExtra("use_existing_permission", false) == true) {
            singleton.mediaProjection
        } else {
            val data = intent?.getParcelableExtra<Intent>("data")
            val resultCode = intent?.getIntExtra("resultCode", 0) ?: 0
            if (data != null) singleton.createMediaProjection(this, resultCode, data) else null
        }
        if (projection == null) {
            Log.e(TAG, "没有可用的录屏授权，停止服务")
            FixedToast.showShort(this, getString(R.string.service_toast_screen_capture_expired))
            stopSelf()
            return START_NOT_STICKY
        }
        dataManager?.updateMediaProjection(projection) ?: run { dataManager = DanmakuDataManager(this, projection, serviceScope) }
        if (!showDanmakuWindow()) {
            stopSelf()
            return START_NOT_STICKY
        }
        isRunning = true
        sendDisplayChanged(true)
        startRounds()
        return START_NOT_STICKY
    }

    override fun onDestroy() {
        isRunning = false
        roundJob?.cancel()
        serviceScope.cancel()
        runCatching { unregisterReceiver(receiver) }
        overlay.dismissAll()
        if (isDanmakuViewAdded) runCatching { windowManager.removeView(rootView) }
        isDanmakuViewAdded = false
        harmonyCompactManager?.dismiss()
        harmonyCompactManager = null
        isLocalEngineDestroying = true
        localEngine?.destroy()
        localEngine = null
        isLocalEngineDestroying = false
        sendDisplayChanged(false)
        super.onDestroy()
    }

    private fun startForegroundWithNotification() {
        val nm = getSystemService(NOTIFICATION_SERVICE) as NotificationManager
        val builder = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            nm.createNotificationChannel(NotificationChannel(CHANNEL_ID, getString(R.string.live), NotificationManager.IMPORTANCE_LOW))
            Notification.Builder(this, CHANNEL_ID)
        } else {
            @Suppress("DEPRECATION") Notification.Builder(this)
        }
        val notification = builder.setContentTitle(getString(R.string.app_name))
            .setContentText(getString(R.string.service_notification_text))
            .setSmallIcon(R.drawable.ic_fb_main_icon_24)
            .build()
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            startForeground(NOTIFICATION_ID, notification, ServiceInfo.FOREGROUND_SERVICE_TYPE_MEDIA_PROJECTION)
        } else {
            startForeground(NOTIFICATION_ID, notification)
        }
    }

    /** 添加弹幕层悬浮窗（鸿蒙使用紧凑窗口） */
    private fun showDanmakuWindow(): Boolean {
        if (isDanmakuViewAdded || harmonyCompactManager != null) return true
        if (!PermissionUtils.hasOverlayPermission(this)) {
            FixedToast.showShort(this, getString(R.string.service_toast_overlay_missing))
            return false
        }
        if (isHarmonyOS) {
            val manager = HarmonyCompactWindowManager(this)
            if (!manager.show()) return false
            harmonyCompactManager = manager
            return true
        }
        return try {
            val params = overlayParams(
                WindowManager.LayoutParams.MATCH_PARENT,
                resources.getDimensionPixelSize(R.dimen.danmaku_surface_height),
                WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE or WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE
            )
            windowParams = params
            windowManager.addView(rootView, params)
            isDanmakuViewAdded = true
            updateDanmakuPosition(getSharedPreferences("danmaku_settings", MODE_PRIVATE).getInt("danmaku_position", 0))
            true
        } catch (e: Exception) {
            Log.e(TAG, "弹幕窗口添加失败", e)
            FixedToast.showShort(this, getString(R.string.service_toast_danmaku_window_failed))
            false
        }
    }

    fun overlayParams(width: Int, height: Int, flags: Int): WindowManager.LayoutParams {
        val type = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY
        } else {
            @Suppress("DEPRECATION") WindowManager.LayoutParams.TYPE_PHONE
        }
        return WindowManager.LayoutParams(width, height, type, flags, PixelFormat.TRANSLUCENT).apply {
            gravity = Gravity.TOP or Gravity.START
        }
    }

    private fun sendDisplayChanged(enabled: Boolean) {
        sendBroadcast(Intent("ACTION_DANMAKU_DISPLAY_CHANGED").putExtra("display_enabled", enabled).setPackage(packageName))
    }

    fun activeContainer(): DanmakuContainerView? = if (isHarmonyOS) {
        harmonyCompactManager?.danmakuContainer
    } else if (isDanmakuViewAdded) {
        danmakuView
    } else {
        null
    }

    /** 位置标签：每 20 个进度一个档位 */
    fun danmakuPositionLabel(progress: Int): String =
        resources.getStringArray(R.array.danmaku_position_labels)[(progress / 20).coerceIn(0, 4)]

    /** 把弹幕层移动到进度对应的纵向位置（0 顶部 ~ 100 底部） */
    fun updateDanmakuPosition(progress: Int) {
        val params = windowParams ?: return
        if (!isDanmakuViewAdded) return
        val maxY = (resources.displayMetrics.heightPixels - params.height).coerceAtLeast(0)
        val toY = (maxY * progress / 100f).toInt()
        val fromY = danmakuY
        danmakuY = toY
        android.animation.ValueAnimator.ofFloat(0f, 1f).apply {
            duration = 200
            addUpdateListener(PositionAnimationListener(params, params.x, fromY, params.x, toY, this@DanmakuService))
            start()
        }
    }

    fun updateDanmakuWindowLayout(params: WindowManager.LayoutParams) {
        if (isDanmakuViewAdded) runCatching { windowManager.updateViewLayout(rootView, params) }
    }

    // ---- 弹幕输出 ----

    fun isAcceptingDanmakuOutput(): Boolean = isRunning && activeContainer() != null

    fun postDanmakuIfActive(action: () -> Unit) {
        if (!isAcceptingDanmakuOutput()) return
        mainHandler.post { if (isAcceptingDanmakuOutput()) action() }
    }

    /** 主线程调用：把弹幕加入当前活动容器 */
    fun addDanmakuToActiveContainer(item: DanmakuItem) {
        activeContainer()?.addDanmaku(item) ?: Log.w(TAG, "弹幕容器不可用，丢弃: ${item.message}")
    }

    fun showDelayedDanmaku(item: DanmakuItem) = addDanmakuToActiveContainer(item)

    // ---- 弹幕轮次 ----

    private fun startRounds() {
        if (roundJob?.isActive == true) return
        roundJob = serviceScope.launch {
            dataManager?.updateLocalDanmakuFiles()
            while (isActive) {
                if (isAutoDanmaku) runDanmakuRound()
                delay(ROUND_INTERVAL_MS)
            }
        }
    }

    /** 立即执行一轮（悬浮菜单“刷新一次”） */
    fun requestRoundNow() {
        serviceScope.launch { runDanmakuRound() }
    }

    /**
     * 一轮弹幕：已识别游戏 -> 剧情锚点弹幕；否则先做游戏检测（命中则显示提示弹幕并进入游戏），
     * 前台是其他应用 -> OCR 对话；前台未知 -> 自动识图轮次
     */
    suspend fun runDanmakuRound() {
        val dm = dataManager ?: return
        if (!isAcceptingDanmakuOutput()) return
        try {
            if (dm.currentGameName == GameName.none && dm.isPlayingGameDetected()) {
                dm.getHintDanmakuList().forEach { addDanmakuToActiveContainer(it) }
            }
            if (dm.currentGameName != GameName.none) {
                runGameRound(dm)
                return
            }
            val foreground = ForegroundAppMonitor.foregroundPackage(this)
            if (foreground != null && foreground != packageName && !ForegroundAppMonitor.isKnownGame(foreground)) {
                dm.processNonGameAppOcr()
            } else {
                val streamedCount = AtomicInteger(0)
                updateDanmakuUi(streamedCount, fetchDanmakuItems(streamedCount))
            }
        } catch (e: Exception) {
            Log.e(TAG, "弹幕轮次失败", e)
            addOcrErrorDanmaku(dm.newTemporaryDanmaku(getString(R.string.service_round_failed, LlmUserFacingErrors.fromThrowable(e)), "", ""))
        }
    }

    /**
     * 游戏轮次：识别剧情锚点，按弹幕间隔放出该锚点的预设弹幕；2 秒内连续刷新进入快速点击模式，
     * 停顿 2 秒后一次放出缓存的各锚点弹幕并退出该模式；未匹配锚点时走 OCR 识图轮次
     */
    private suspend fun runGameRound(dm: DanmakuDataManager) {
        if (!dm.onQuickClickStory()) {
            updateDanmakuUi(AtomicInteger(0), dm.getOcrResult(isAutoDanmaku, isAutoTranslate))
            return
        }
        if (dm.isInQuickClickMode()) {
            quickClickJob?.cancel()
            quickClickJob = serviceScope.launch {
                delay(QUICK_CLICK_SETTLE_MS)
                if (dm.isInQuickClickMode()) dm.getQuickClickDanmakuQueue().forEach { addDanmakuToActiveContainer(it) }
                dm.exitQuickClickMode()
            }
            return
        }
        val interval = DanmakuStyleManager.getCurrentStyleConfig().spawnIntervalMs
        var index = 0
        while (true) {
            val item = dm.consumeQuickClickDanmaku() ?: break
            val delayMs = interval * index++
            serviceScope.launch { runDelayedDanmaku(delayMs, item) }
        }
    }

    // ---- 回复解析 ----

    /** 按【角色｜标签】：内容 解析回复；只保留已启用角色，标签统一为角色设定中的标签 */
    fun parseRepliesFromText(text: String): List<String> {
        val trimmed = text.trim()
        if (trimmed.isEmpty()) return emptyList()
        val starts = HEADER.findAll(trimmed).map { it.range.first }.toList()
        val blocks = if (starts.size >= 2) {
            starts.mapIndexed { i, s -> trimmed.substring(s, if (i + 1 < starts.size) starts[i + 1] else trimmed.length).trim() }
        } else {
            trimmed.split('\n').map { it.trim() }.filter { it.isNotEmpty() }
        }
        val enabled = RolePromptManager.getEnabledCharactersList(this)
        return blocks.mapNotNull { block ->
            val m = REPLY.find(block) ?: return@mapNotNull null
            val name = m.groupValues[1].trim()
            if (enabled.isNotEmpty() && name !in enabled) return@mapNotNull null
            val label = RolePromptManager.resolveCharacterLabel(this, name) ?: m.groupValues[2].trim()
            "【$name｜$label】：${m.groupValues[3].trim()}"
        }
    }

    /** 未换行的缓冲里出现第二个角色头时，返回第一条回复最后一个字符的下标，否则 -1 */
    fun findEarlySplitIndex(buf: String): Int {
        val headers = HEADER.findAll(buf).toList()
        return if (headers.size >= 2) headers[1].range.first - 1 else -1
    }

    /** 追加流式增量，解析出完整的行（或提前切分出的整条回复）交给 onParsed */
    fun appendStreamDeltaAndParse(lineBuffer: StringBuilder, delta: String, onParsed: (String) -> Unit) {
        lineBuffer.append(delta)
        var newline = lineBuffer.indexOf("\n")
        while (newline >= 0) {
            val line = lineBuffer.substring(0, newline)
            lineBuffer.delete(0, newline + 1)
            parseRepliesFromText(line).forEach(onParsed)
            newline = lineBuffer.indexOf("\n")
        }
        val split = findEarlySplitIndex(lineBuffer.toString())
        if (split >= 0) {
            val candidate = lineBuffer.substring(0, split + 1)
            lineBuffer.delete(0, split + 1)
            parseRepliesFromText(candidate).forEach(onParsed)
        }
    }

    // ---- 大模型流式调用 ----

    /**
     * 流式生成弹幕并逐条回调；有已下载的本地模型时先走本地，失败回退云端。流结束时把缓冲里
     * 剩下的最后一行也解析出来（后端一次返回整段回复）
     */
    suspend fun streamAiResponseForPromptWithLineParsing(
        promptText: String,
        localRoleInfo: String = "",
        localContent: String = "",
        contentLabel: String = "",
        requireCount: Int? = null,
        fullResponseCollector: StringBuilder? = null,
        onParsedReply: (String) -> Unit
    ) {
        val modelPath = localModelPath()
        val userPrompt = DanmakuPromptConfig.buildLocalModelUserPrompt(localRoleInfo, localContent, contentLabel, requireCount)
        val lineBuffer = StringBuilder()
        streamAiResponseForPromptWithLineParsing(modelPath != null, modelPath, userPrompt, promptText, fullResponseCollector, lineBuffer, onParsedReply)
        val tail = lineBuffer.toString()
        lineBuffer.clear()
        parseRepliesFromText(tail).forEach { reply -> postDanmakuIfActive { onParsedReply(reply) } }
    }

    /**
     * 根据内容生成回复：语音输入时整段回复在一条弹幕里逐步变长；其他内容（如 OCR 文字）逐条上屏并上传
     */
    suspend fun processVoiceDanmakuResponseStreaming(
        promptText: String,
        localRoleInfo: String,
        content: String,
        contentLabel: String,
        requireCount: Int,
        fromVoice: Boolean
    ) {
        if (fromVoice) {
            streamVoiceReply(promptText)
            return
        }
        val full = StringBuilder()
        streamAiResponseForPromptWithLineParsing(promptText, localRoleInfo, content, contentLabel, requireCount, full) { reply ->
            serviceScope.launch { handleParsedReply(reply) }
        }
        if (parseRepliesFromText(full.toString()).isEmpty()) mainHandler.post(EmptyVoiceResponseToastNested(this))
    }

    /** 一条回复：审核 -> 上屏 -> 上传 */
    suspend fun handleParsedReply(reply: String) {
        val dm = dataManager ?: return
        val result = kotlinx.coroutines.withContext(Dispatchers.IO) { moderateParsedReply(reply) }
        if (!result.pass) {
            Log.w(TAG, "回复未通过审核，已丢弃: $reply")
            return
        }
        val name = REPLY.find(reply)?.groupValues?.get(1)?.trim().orEmpty()
        val item = dm.newTemporaryDanmaku(reply, name, RolePromptManager.getCharacterAvatarUrl(this, name))
        kotlinx.coroutines.withContext(Dispatchers.Main) { addReplyDanmakuIfAccepting(item) }
        kotlinx.coroutines.withContext(Dispatchers.IO) { uploadParsedReply(reply) }
    }

    /** 语音回复：整段回复在同一条弹幕里随流式增量更新（最多每 200ms 刷新一次） */
    private suspend fun streamVoiceReply(promptText: String) {
        val fullResponse = Ref.ObjectRef<StringBuilder>().apply { element = StringBuilder() }
        val currentId = Ref.ObjectRef<Long?>()
        val pendingText = Ref.ObjectRef<String?>()
        val pendingId = Ref.ObjectRef<Long?>()
        val lastUpdate = Ref.LongRef()
        val updateRunnable = Runnable {
            val id = pendingId.element
            val text = pendingText.element
            if (id != null && text != null) activeContainer()?.updateDanmakuText(id, text.trim())
        }
        try {
            VoiceStreamReplyHandler(this, promptText, fullResponse, currentId, pendingText, pendingId, lastUpdate, 200L, updateRunnable).invoke()
            when {
                fullResponse.element.isBlank() -> mainHandler.post(EmptyVoiceResponseToast(this))
                currentId.element == null -> mainHandler.post(EmptyVoiceResponseToastLate(this))
                else -> {
                    mainHandler.removeCallbacks(updateRunnable)
                    mainHandler.post(updateRunnable)
                }
            }
        } catch (e: Exception) {
            Log.e(TAG, "语音回复失败", e)
            mainHandler.post(VoiceErrorToast(this, e))
        } finally {
            currentStreamingDanmakuId = null
        }
    }

    /** 已下载的本地模型（filesDir/models 下的 .gguf 文件） */
    private fun localModelPath(): String? =
        File(filesDir, "models").listFiles { f -> f.name.endsWith(".gguf") }?.firstOrNull()?.absolutePath

    suspend fun awaitLocalEngineDestroyComplete(): Boolean =
        withTimeoutOrNull(LOCAL_ENGINE_WAIT_MS) { while (isLocalEngineDestroying) delay(50); true } ?: false

    /** 等待引擎给出第一个状态 */
    suspend fun awaitLocalEngineReady(eng: InferenceEngine): Boolean =
        withTimeoutOrNull(LOCAL_ENGINE_WAIT_MS) { eng.state.first(); true } ?: false

    // ---- 样式对话框中的 AI 角色生成 ----

    fun prepareAiResultField(et: EditText) {
        et.setText("")
        et.hint = getString(R.string.create_generating)
    }

    /** 取出第一个 '[' 到最后一个 ']' 之间的 JSON 数组，找不到时原样返回 */
    fun extractJsonArray(s: String): String {
        val start = s.indexOf('[')
        val end = s.lastIndexOf(']')
        return if (start >= 0 && end > start) s.substring(start, end + 1) else s
    }

    companion object {
        private const val LOCAL_ENGINE_WAIT_MS = 5000L
        private const val ROUND_INTERVAL_MS = 20_000L
        private const val QUICK_CLICK_SETTLE_MS = 2100L
        private const val NOTIFICATION_ID = 1001
        private const val CHANNEL_ID = "danmaku_service"
        const val ACTION_SHOW_FLOATING_SIDEBAR = "ACTION_SHOW_FLOATING_SIDEBAR"
        const val ACTION_UPDATE_POSITION = "com.example.danmaku.UPDATE_POSITION"
        const val ACTION_UPDATE_TRACK_COUNT = "com.example.danmaku.UPDATE_TRACK_COUNT"
        const val ACTION_REINIT_ASR = "ACTION_REINIT_ASR"
        const val ACTION_REFRESH_DANMAKU_AVATARS = "ACTION_REFRESH_DANMAKU_AVATARS"
        const val ACTION_UPDATE_GAME = "com.example.danmaku"
        const val ACTION_REQUEST_AUDIO_PERMISSION = "ACTION_REQUEST_AUDIO_PERMISSION"
        private val HEADER = Regex("【[^|｜\\n]+[|｜][^】\\n]+】[：:]")
        private val REPLY = Regex("【([^|｜]+)[|｜]([^】]+)】[：:]\\s*(.+)")
    }
}
