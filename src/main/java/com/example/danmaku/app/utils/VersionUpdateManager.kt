/*
 * Checks a server for a newer build, asks the user about it, downloads the APK through the system
 * DownloadManager and hands the file to the package installer. The entry points
 * refreshAboutUsBadgesInBackground, checkUpdateFromAboutUs and checkUpdate each fetch VersionInfo
 * on the IO dispatcher and compare it with BuildConfig. checkUpdate also consults a per-version
 * seven-day skip stored in SharedPreferences before showing its dialog. When the
 * install-unknown-apps permission is missing, downloadApp stores the request in the pending fields
 * and sends the user to settings, and checkPendingDownload must then be called to resume or
 * abandon it. Once enqueued, an optional 500 ms poller and a completion broadcast receiver share
 * reportedDownloadIds so that each download id leads to at most one failure dialog or install
 * attempt; on forced updates most paths withhold onDismiss so the caller stays blocked.
 */
package com.example.danmaku.app.utils

import android.app.Activity
import android.app.DownloadManager
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.net.Uri
import android.os.Build
import android.os.Environment
import android.os.Handler
import android.os.Looper
import android.provider.Settings
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.CheckBox
import android.widget.ProgressBar
import android.widget.TextView

import androidx.appcompat.app.AlertDialog
import androidx.lifecycle.DefaultLifecycleObserver
import androidx.lifecycle.LifecycleOwner

import com.example.danmaku.BuildConfig
import com.example.danmaku.R
import com.example.danmaku.app.data.api.VersionUpdateApiImpl
import com.example.danmaku.app.data.model.VersionInfo
import com.example.danmaku.app.ui.splash.SplashActivity
import com.example.danmaku.network.OkHttpClientProvider

import java.io.File
import java.text.SimpleDateFormat

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

import okhttp3.OkHttpClient

/**
 * 版本更新管理器
 *
 * 功能：
 * 1. 检查版本更新
 * 2. 显示更新弹窗
 * 3. 处理强制更新和非强制更新逻辑
 * 4. 下载并安装APK
 * 5. 7天内不再提示功能
 */
object VersionUpdateManager {

    private const val TAG = "VersionUpdateManager"
    /**
     * The skip state holds a single version code and a single expiry time, so skipping a newer
     * version overwrites the entry for the older one.
     */
    private const val PREFS_NAME = "version_update_prefs"
    private const val KEY_SKIP_VERSION_CODE = "skip_version_code"
    private const val KEY_SKIP_UNTIL_MS = "skip_until_ms"
    /**
     * 7 × 24 × 60 × 60 × 1000 = 604,800,000 ms, computed as a Long because of the L suffix on the
     * first factor.
     */
    private const val SKIP_DAYS_MS = 7L * 24 * 60 * 60 * 1000

    // OkHttpClient 实例（由 OkHttpClientProvider 提供）
    private val okHttpClient: OkHttpClient by lazy {
        OkHttpClientProvider.client
    }

    // 版本更新API实例
    private val versionUpdateApi by lazy {
        // Created on the first call that needs it; because the object is a singleton, one instance
        // serves every check in the process.
        VersionUpdateApiImpl(okHttpClient)
    }

    // 存储待安装的操作（用于权限回调后继续执行）
    private var pendingDownloadUrl: String? = null
    /**
     * The pending fields are set together in downloadApp when the install permission is missing
     * and read back by checkPendingDownload. The permission dialog's cancel button and
     * checkPendingDownload reset all four to these defaults.
     */
    private var isPendingForceUpdate: Boolean = false
    private var pendingOnDismiss: (() -> Unit)? = null
    /**
     * The default of true matches downloadApp's default, so a reset restores the behaviour of
     * showing the progress dialog.
     */
    private var pendingShowProgressDialog: Boolean = true

    // 已处理结束状态的下载ID（避免同一下载重复提示）
    private val reportedDownloadIds = mutableSetOf<Long>()

    // 刷新角标：使用 SupervisorJob 避免单次失败取消整树
    private val badgeRefreshScope = CoroutineScope(SupervisorJob() + Dispatchers.Main.immediate)

    /**
     * 后台拉取版本接口并更新 [AboutUsBadgePrefs] 快照（不弹窗、不下载）。
     *
     * @param onAfterSnapshotUpdated 在主线程回调；成功/失败均会执行。
     */
    fun refreshAboutUsBadgesInBackground(
        appContext: Context,
        onAfterSnapshotUpdated: (() -> Unit)? = null
    ) {
        // Only the application context is captured by the coroutine, so the work never keeps a
        // reference to the caller's Activity.
        val ctx = appContext.applicationContext
        // The scope lives as long as the object and is never cancelled here. Its SupervisorJob
        // lets a later refresh run even after an earlier one has failed.
        badgeRefreshScope.launch(Dispatchers.IO) {
            try {
                // Any exception from the request or from the snapshot update is logged at debug
                // level, and the stored snapshot is then left unchanged.
                val serverInfo = versionUpdateApi.getLatestVersion()
                AboutUsBadgePrefs.updateServerLatestSnapshot(ctx, serverInfo)
            } catch (e: Exception) {
                Log.d(TAG, "refreshAboutUsBadgesInBackground: ${e.message}")
            } finally {
                // The finally block runs after both success and a caught failure, so the callback
                // fires once per call, switched to the main thread.
                onAfterSnapshotUpdated?.let { callback ->
                    withContext(Dispatchers.Main) { callback.invoke() }
                }
            }
        }
    }

    /**
     * 从「关于我们」执行版本更新检测流程。
     * - 无新版本：提示“当前已是最新版/暂无新版本”
     * - 有新版本：提示“开始下载，可在通知栏查看进度”，并触发系统下载
     */
    fun checkUpdateFromAboutUs(
        activity: Activity,
        onBadgeStateChanged: (() -> Unit)? = null
    ) {
        // Returns before any network work when the activity is already finishing.
        if (activity.isFinishing) return
        // A fresh scope is created per call and is not tied to the activity lifecycle, which is
        // why the isFinishing checks below guard all UI work done after the await.
        CoroutineScope(Dispatchers.Main).launch {
            try {
                val serverInfo = withContext(Dispatchers.IO) {
                    versionUpdateApi.getLatestVersion()
                }
                // The snapshot is updated before the update decision, so badge data reflects the
                // server answer even when no download follows.
                AboutUsBadgePrefs.updateServerLatestSnapshot(activity, serverInfo)

                // needUpdate also returns false when the server versionCode cannot be parsed, so
                // bad server data shows the same "already latest" toast.
                if (!needUpdate(serverInfo)) {
                    FixedToast.showLong(activity, "当前已是最新版\n暂无新版本")
                    return@launch
                }

                FixedToast.showLong(activity, "开始下载，可在通知栏查看进度")
                // Unlike checkUpdate, this path has no confirmation dialog and no seven-day skip
                // check. showProgressDialog=false leaves progress to the system notification, and
                // with onDismiss null no caller callback is waiting on the outcome.
                downloadApp(
                    context = activity,
                    downloadUrl = serverInfo.downloadUrl,
                    onDismiss = null,
                    isForceUpdate = serverInfo.isForceUpdate,
                    showProgressDialog = false
                )
            } catch (e: Exception) {
                // These are mostly failures of getLatestVersion, since downloadApp catches its own
                // exceptions.
                Log.e(TAG, "checkUpdateFromAboutUs 失败", e)
                if (!activity.isFinishing) {
                    FixedToast.showShort(activity, "检测更新失败，请稍后重试")
                }
            } finally {
                // Runs after every outcome, including the early return@launch above, because that
                // return passes through this finally block.
                if (!activity.isFinishing) {
                    onBadgeStateChanged?.invoke()
                }
            }
        }
    }

    /**
     * 「是否有新版本」判定。
     */
    fun isUpdateAvailable(latestVersion: VersionInfo): Boolean = needUpdate(latestVersion)

    /**
     * 检查版本更新
     *
     * @param context 上下文
     * @param showNoUpdateDialog 如果已是最新版本，是否显示提示弹窗（默认false）
     * @param onUpdateAvailable 当检测到新版本时的回调
     * @param onUpdateDismissed 更新弹窗关闭（取消/稍后/继续使用）时的回调
     * @param onNoUpdate 不需要更新、跳过提示或检查失败时的回调
     */
    fun checkUpdate(
        context: Context, 
        showNoUpdateDialog: Boolean = false,
        onUpdateAvailable: (() -> Unit)? = null,
        onUpdateDismissed: (() -> Unit)? = null,
        onNoUpdate: (() -> Unit)? = null
    ) {
        // 使用协程处理网络请求
        CoroutineScope(Dispatchers.Main).launch {
            // Request and comparison failures land in the catch block and are reported through
            // onNoUpdate, exactly like the "no update" case.
            try {
                Log.d(TAG, "开始检查版本更新...")

                // 网络请求切换到IO线程
                val latestVersion = withContext(Dispatchers.IO) {
                    versionUpdateApi.getLatestVersion()
                }

                Log.d(TAG, "获取到最新版本信息: versionCode=${latestVersion.versionCode}, versionName=${latestVersion.versionName}")
                Log.d(TAG, "当前应用版本: versionCode=${BuildConfig.VERSION_CODE}, versionName=${BuildConfig.VERSION_NAME}")

                // 比较版本号
                val needUpdate = needUpdate(latestVersion)

                if (needUpdate) {
                    // needUpdate only returns true after the same toInt has succeeded, so on this
                    // branch the value is non-null; the null check is still required by the type.
                    val latestCode = latestVersionCodeOrNull(latestVersion)
                    // Forced updates ignore the skip preference. For example, a skip saved for
                    // code 12 suppresses a non-forced 12, but not a forced 12 and not a non-forced
                    // 13.
                    val shouldSkip = !latestVersion.isForceUpdate && latestCode != null && shouldSkipPrompt(context, latestCode)
                    if (shouldSkip) {
                        Log.d(TAG, "命中“7天内不再提示”，本次跳过更新弹窗 versionCode=$latestCode")
                        // 跳过本次弹窗
                        onNoUpdate?.invoke()
                        return@launch
                    }

                    Log.d(TAG, "检测到新版本，显示更新提示")
                    // 检测到新版本，返回结果
                    onUpdateAvailable?.invoke()
                    // onUpdateAvailable has already run by this point; onUpdateDismissed is not
                    // called now but is handed to the dialog and fires later from its buttons or
                    // failure paths.
                    showUpdateDialog(context, latestVersion, onUpdateDismissed)
                } else {
                    Log.d(TAG, "当前已是最新版本")
                    // 已是最新版本，返回结果
                    onNoUpdate?.invoke()

                    // 根据参数控制是否显示提示弹窗
                    if (showNoUpdateDialog) {
                        // showNoUpdateDialog does nothing for a non-Activity context or a
                        // finishing activity, and it takes no callback.
                        showNoUpdateDialog(context)
                    }
                }

            } catch (e: Exception) {
                Log.e(TAG, "检查版本更新失败", e)
                // 检查失败，返回结果
                onNoUpdate?.invoke()
            }
        }
    }

    /**
     * 判断是否需要更新
     */
    private fun needUpdate(latestVersion: VersionInfo): Boolean {
        // Any difference counts, in either direction. Server code 12 against installed 13 returns
        // true, and so do equal codes with names "1.2.0" and "1.2.1". Only differing code or name
        // matters; no ordering is applied.
        return try {
            // 比较versionCode
            val latestVersionCode = latestVersion.versionCode.toInt()
            val currentVersionCode = BuildConfig.VERSION_CODE

            // 比较versionName
            val currentVersionName = BuildConfig.VERSION_NAME
            val latestVersionName = latestVersion.versionName

            Log.d(TAG, "版本比较 - versionCode: $currentVersionCode -> $latestVersionCode, 变化: ${latestVersionCode != currentVersionCode}")
            Log.d(TAG, "版本比较 - versionName: $currentVersionName -> $latestVersionName, 变化: ${latestVersionName != currentVersionName}")

            val codeBased = latestVersionCode != currentVersionCode
            val nameBased = latestVersionName != currentVersionName

            (codeBased || nameBased)
        } catch (e: Exception) {
            // Reached when toInt throws. The result is then "no update", which also hides the
            // dialog and the download.
            Log.e(TAG, "解析版本号失败: ${latestVersion.versionCode}", e)
            false
        }
    }

    /**
     * Performs the same conversion as needUpdate, but returns null instead of logging.
     */
    private fun latestVersionCodeOrNull(latestVersion: VersionInfo): Int? {
        return runCatching { latestVersion.versionCode.toInt() }.getOrNull()
    }

    /**
     * A skip applies only to the exact version code that was saved, so a server version with any
     * other code is prompted again at once.
     */
    private fun shouldSkipPrompt(context: Context, latestVersionCode: Int): Boolean {
        val sp = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
        val untilMs = sp.getLong(KEY_SKIP_UNTIL_MS, 0L)
        // Uses -1 as the default when nothing has been saved yet.
        val savedVersionCode = sp.getInt(KEY_SKIP_VERSION_CODE, -1)
        val now = System.currentTimeMillis()
        if (savedVersionCode != latestVersionCode) return false
        // The current time must lie in 1..untilMs. With untilMs at its default of 0 the range is
        // empty. A skip saved at time T gives untilMs = T + 604,800,000, so prompts return after
        // exactly seven days.
        return now in 1..untilMs
    }

    private fun saveSkip7Days(context: Context, latestVersionCode: Int) {
        val untilMs = System.currentTimeMillis() + SKIP_DAYS_MS
        // Both values are written in one edit. apply() persists them asynchronously, which is
        // enough because they are only read on a later check.
        context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
            .edit()
            .putLong(KEY_SKIP_UNTIL_MS, untilMs)
            .putInt(KEY_SKIP_VERSION_CODE, latestVersionCode)
            .apply()
        Log.d(TAG, "已设置7天内不再提示：versionCode=$latestVersionCode, untilMs=$untilMs")
    }

    /**
     * 显示更新弹窗
     */
    private fun showUpdateDialog(context: Context, versionInfo: VersionInfo, onDismiss: (() -> Unit)? = null) {
        // Even when no dialog can be shown, onDismiss is still invoked so the caller is not left
        // waiting; this also holds for forced updates on this path.
        if (context !is Activity) {
            Log.e(TAG, "Context不是Activity，无法显示对话框")
            onDismiss?.invoke()
            return
        }

        // 检查Activity是否可用
        if (context.isFinishing || context.isDestroyed) {
            Log.e(TAG, "Activity已销毁，无法显示对话框")
            onDismiss?.invoke()
            return
        }

        // 使用自定义布局
        val dialogView = LayoutInflater.from(context).inflate(R.layout.dialog_version_update, null)

        // 获取视图
        val tvCurrentVersion = dialogView.findViewById<TextView>(R.id.tvCurrentVersion)
        val tvNewVersion = dialogView.findViewById<TextView>(R.id.tvNewVersion)
        val tvForceUpdateBadge = dialogView.findViewById<TextView>(R.id.tvForceUpdateBadge)
        val tvUpdateLog = dialogView.findViewById<TextView>(R.id.tvUpdateLog)
        val btnLater = dialogView.findViewById<TextView>(R.id.btnLater)
        val btnUpdate = dialogView.findViewById<TextView>(R.id.btnUpdate)
        val cbSkip7Days = dialogView.findViewById<CheckBox>(R.id.cbSkip7Days)

        // 设置版本信息
        tvCurrentVersion.text = BuildConfig.VERSION_NAME
        tvNewVersion.text = versionInfo.versionName

        // 设置更新日志
        val updateLog = versionInfo.updateIntro
        // A null or empty intro falls back to a fixed default text.
        tvUpdateLog.text = if (updateLog.isNullOrEmpty()) {
            "本次更新包含性能优化和问题修复"
        } else {
            updateLog
        }

        // 根据是否强制更新显示不同的按钮
        if (versionInfo.isForceUpdate) {
            // 强制更新：隐藏"稍后再说"按钮
            tvForceUpdateBadge.visibility = View.VISIBLE
            // With btnLater gone and the dialog not cancelable, btnUpdate is the only exit. In
            // forced mode onDismiss is therefore never called from this dialog.
            btnLater.visibility = View.GONE
            cbSkip7Days.visibility = View.GONE
        } else {
            // 非强制更新：显示两个按钮
            tvForceUpdateBadge.visibility = View.GONE
            btnLater.visibility = View.VISIBLE
            cbSkip7Days.visibility = View.VISIBLE
        }

        // Because the dialog is not cancelable, the back button and taps outside do nothing, so
        // every exit goes through a button.
        val dialog = AlertDialog.Builder(context)
            .setView(dialogView)
            .setCancelable(false)
            .create()

        // onDismiss is passed down instead of being called, so the caller is notified only when
        // the download branch ends. downloadApp runs with its default showProgressDialog=true
        // here.
        btnUpdate.setOnClickListener {
            dialog.dismiss()
            // 设置正在更新标志
            (context as? SplashActivity)?.setUpdating(true)
            // 下载新版本（传递onDismiss和isForceUpdate回调，用于权限回调后继续执行）
            downloadApp(context, versionInfo.downloadUrl, onDismiss, versionInfo.isForceUpdate)
        }

        btnLater.setOnClickListener {
            val latestCode = latestVersionCodeOrNull(versionInfo)
            // The skip is saved only when the box is checked and the version code parses as an
            // Int.
            if (cbSkip7Days.isChecked && latestCode != null) {
                saveSkip7Days(context, latestCode)
            }
            dialog.dismiss()
            // 通知调用方：本次更新分支结束
            onDismiss?.invoke()
        }

        // Window attributes are adjusted after show(). The width is 85% of the screen width in
        // pixels, so a 1080 px wide screen gives a 918 px dialog.
        dialog.show()

        // 设置对话框背景透明
        dialog.window?.setBackgroundDrawableResource(android.R.color.transparent)

        // 设置背景变暗
        dialog.window?.setDimAmount(0.6f)

        // 设置对话框宽度为屏幕宽度的85%
        dialog.window?.setLayout(
            (context.resources.displayMetrics.widthPixels * 0.85).toInt(),
            ViewGroup.LayoutParams.WRAP_CONTENT
        )
    }

    /**
     * 构建更新消息
     */
    private fun buildUpdateMessage(versionInfo: VersionInfo): String {
        val builder = StringBuilder()
        builder.append("当前版本: ${BuildConfig.VERSION_NAME}\n")
        builder.append("最新版本: ${versionInfo.versionName}\n")

        if (!versionInfo.updateIntro.isNullOrEmpty()) {
            builder.append("\n更新内容:\n${versionInfo.updateIntro}")
        }

        if (versionInfo.isForceUpdate) {
            builder.append("\n\n⚠️ 此版本为强制更新")
        }

        return builder.toString()
    }

    /**
     * 显示无需更新提示
     */
    private fun showNoUpdateDialog(context: Context) {
        if (context !is Activity) return

        if (context.isFinishing || context.isDestroyed) return

        // 使用自定义布局
        val dialogView = LayoutInflater.from(context).inflate(R.layout.dialog_no_update, null)

        // 获取视图
        val btnConfirm = dialogView.findViewById<TextView>(R.id.btnConfirm)

        // Unlike the other dialogs, this one is cancelable because it only informs the user and
        // gates nothing.
        val dialog = AlertDialog.Builder(context)
            .setView(dialogView)
            .setCancelable(true)
            .create()

        btnConfirm.setOnClickListener {
            dialog.dismiss()
        }

        dialog.show()

        // 设置对话框背景透明
        dialog.window?.setBackgroundDrawableResource(android.R.color.transparent)

        // 设置背景变暗
        dialog.window?.setDimAmount(0.6f)

        // 设置对话框宽度为屏幕宽度的85%
        dialog.window?.setLayout(
            (context.resources.displayMetrics.widthPixels * 0.85).toInt(),
            ViewGroup.LayoutParams.WRAP_CONTENT
        )
    }

    /**
     * 下载APP（使用DownloadManager后台下载）
     *
     * @param context 上下文
     * @param downloadUrl 下载链接
     * @param onDismiss 下载完成后的回调（用于权限回调后继续执行）
     * @param isForceUpdate 是否强制更新（强制更新时不调用 onDismiss）
     */
    private fun downloadApp(context: Context, downloadUrl: String, onDismiss: (() -> Unit)? = null, isForceUpdate: Boolean = false, showProgressDialog: Boolean = true) {
        Log.d(TAG, "========== downloadApp() 被调用 ==========")
        Log.d(TAG, "downloadUrl: $downloadUrl")
        Log.d(TAG, "isForceUpdate: $isForceUpdate")
        // Passing a newly created Exception makes Log print the current call stack; nothing is
        // thrown.
        Log.d(TAG, "调用堆栈: ", Exception("调用堆栈跟踪"))

        // For a non-Activity context, non-forced callers get onDismiss, while forced callers get
        // no callback.
        if (context !is Activity) {
            Log.e(TAG, "Context不是Activity，无法下载")
            // 非强制更新才调用 onDismiss
            if (!isForceUpdate) {
                onDismiss?.invoke()
            }
            return
        }

        try {
            Log.d(TAG, "准备下载应用: $downloadUrl")

            // 检查是否有安装未知来源应用的权限（Android 8.0+）
            if (!context.packageManager.canRequestPackageInstalls()) {
                // canRequestPackageInstalls reports the per-app "install unknown apps" setting.
                // Without it the download is deferred rather than started, and the user is asked
                // to grant it first.
                Log.w(TAG, "没有安装未知来源应用的权限")

                // 保存待处理的操作（在权限回调后继续下载）
                pendingDownloadUrl = downloadUrl
                // These values live in the singleton object so checkPendingDownload can resume
                // after the settings screen. A second deferral before then overwrites them.
                isPendingForceUpdate = isForceUpdate
                pendingOnDismiss = onDismiss
                pendingShowProgressDialog = showProgressDialog

                // 显示权限提示对话框
                showInstallPermissionDialog(context, downloadUrl, onDismiss, isForceUpdate, showProgressDialog)
                return
            }

            // 有权限，使用DownloadManager开始下载
            Log.d(TAG, "✅ 权限检查通过，开始下载")
            // downloadApkWithDownloadManager logs and rethrows its failures, and those failures
            // land in the catch block below.
            downloadApkWithDownloadManager(context, downloadUrl, onDismiss, isForceUpdate, showProgressDialog)
        } catch (e: Exception) {
            Log.e(TAG, "下载应用失败", e)
            // 重置更新状态
            (context as? SplashActivity)?.setUpdating(false)
            // 显示错误提示
            if (!context.isFinishing && !context.isDestroyed) {
                // The error dialog itself resets the SplashActivity flag again and decides whether
                // to call onDismiss based on isForceUpdate.
                showInstallErrorDialog(
                    context,
                    "无法下载更新包，请检查网络连接或手动访问官网下载\n\n错误信息: ${e.message}",
                    onDismiss,
                    isForceUpdate
                )
            }
        }
    }

    /**
     * 显示权限提示弹窗
     */
    private fun showInstallPermissionDialog(context: Activity, downloadUrl: String, onDismiss: (() -> Unit)? = null, isForceUpdate: Boolean = false, showProgressDialog: Boolean = true) {
        // When the activity is gone, non-forced callers get onDismiss at once; the pending fields
        // set by downloadApp stay as they are.
        if (context.isFinishing || context.isDestroyed) {
            if (!isForceUpdate) {
                onDismiss?.invoke()
            }
            return
        }

        val dialogView = LayoutInflater.from(context).inflate(R.layout.dialog_install_permission, null)

        val btnCancel = dialogView.findViewById<TextView>(R.id.btnCancel)
        val btnGoSettings = dialogView.findViewById<TextView>(R.id.btnGoSettings)

        val dialog = AlertDialog.Builder(context)
            .setView(dialogView)
            .setCancelable(false)
            .create()

        // 强制更新时：隐藏"取消"按钮，只显示"去设置"按钮
        if (isForceUpdate) {
            // In forced mode only "go to settings" remains, and because the dialog is not
            // cancelable that button is the only exit.
            btnCancel.visibility = View.GONE
        }

        // The pending fields are kept, so resuming depends on checkPendingDownload being called
        // after the user returns from settings.
        btnGoSettings.setOnClickListener {
            try {
                Log.d(TAG, "用户点击【去设置】，关闭对话框并打开设置页")
                
                // 先关闭对话框，避免用户从设置页返回时还看到旧弹窗
                dialog.dismiss()
                
                // The package: URI opens the unknown-sources setting for this app only, not the
                // global list.
                val intent = Intent(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES).apply {
                    data = Uri.parse("package:${context.packageName}")
                }
                context.startActivity(intent)
            } catch (e: Exception) {
                // In non-forced mode the dialog is closed and the caller is told the branch ended;
                // the pending fields are left unchanged.
                Log.e(TAG, "打开设置页面失败", e)
                // 如果打开设置失败，也关闭对话框
                // 非强制更新：执行回调
                if (!isForceUpdate) {
                    dialog.dismiss()
                    onDismiss?.invoke()
                }
            }
        }

        btnCancel.setOnClickListener {
            // Only reachable in non-forced mode. All four pending fields are reset to their
            // defaults so a later checkPendingDownload does nothing, and then the caller is
            // notified.
            dialog.dismiss()
            // 重置更新状态
            (context as? SplashActivity)?.setUpdating(false)
            // 清除待处理状态
            pendingDownloadUrl = null
            isPendingForceUpdate = false
            pendingOnDismiss = null
            pendingShowProgressDialog = true
            onDismiss?.invoke()
        }

        dialog.show()

        // 设置对话框样式
        dialog.window?.apply {
            setBackgroundDrawableResource(android.R.color.transparent)
            setDimAmount(0.6f)
            setLayout(
                (context.resources.displayMetrics.widthPixels * 0.85).toInt(),
                ViewGroup.LayoutParams.WRAP_CONTENT
            )
        }
    }

    /**
     * 使用DownloadManager下载APK文件（后台下载）
     *
     * @param downloadUrl APK下载地址
     * @param onDismiss 下载完成后的回调（用于权限回调后继续执行）
     * @param isForceUpdate 是否强制更新（强制更新时不调用 onDismiss）
     */
    private fun downloadApkWithDownloadManager(
        context: Activity,
        downloadUrl: String,
        onDismiss: (() -> Unit)? = null,
        isForceUpdate: Boolean = false,
        showProgressDialog: Boolean = true
    ) {
        Log.d(TAG, "========== downloadApkWithDownloadManager() 被调用 ==========")
        Log.d(TAG, "downloadUrl: $downloadUrl")
        Log.d(TAG, "isForceUpdate: $isForceUpdate")
        Log.d(TAG, "调用堆栈: ", Exception("调用堆栈跟踪"))

        try {
            // 更新开始时，通知 SplashActivity
            (context as? SplashActivity)?.setUpdating(true)
            val downloadManager = context.getSystemService(Context.DOWNLOAD_SERVICE) as DownloadManager

            // 检查APK文件是否已存在
            val downloadDir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS)
            // Every download targets the same public Downloads/app_update.apk. The existence check
            // below only logs; it neither deletes nor reuses the old file.
            val apkFile = File(downloadDir, "app_update.apk")

            if (apkFile.exists()) {
                Log.d(TAG, "⚠️ 检测到APK文件已存在: ${apkFile.absolutePath}")
                Log.d(TAG, "文件大小: ${apkFile.length()} bytes")
                Log.d(TAG, "最后修改时间: ${SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(apkFile.lastModified())}")
            } else {
                Log.d(TAG, "✅ APK文件不存在，将开始全新下载")
            }

            // 创建下载请求
            val request = DownloadManager.Request(Uri.parse(downloadUrl)).apply {
                setTitle("正在下载更新")
                setDescription("正在下载新版本安装包...")
                // The system notification is shown while the download runs and stays visible after
                // it completes.
                setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED)
                // 保存到外部存储的下载目录
                setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS, "app_update.apk")
                // 设置文件类型，确保DownloadManager识别为APK文件
                setMimeType("application/vnd.android.package-archive")
                // 允许的网络类型
                setAllowedNetworkTypes(DownloadManager.Request.NETWORK_WIFI or DownloadManager.Request.NETWORK_MOBILE)
            }

            // 开始下载
            val downloadId = downloadManager.enqueue(request)

            // The id returned by enqueue is the key for everything downstream: the progress query,
            // the broadcast filter and reportedDownloadIds.
            Log.d(TAG, "开始下载，下载ID: $downloadId")

            // 显示下载进度对话框（可选）
            if (showProgressDialog) {
                // The completion receiver is registered either way, so installation also starts
                // when progress is shown only in the notification.
                showDownloadProgressDialog(context, downloadManager, downloadId, onDismiss, isForceUpdate)
            }

            // 注册下载完成广播接收器
            registerDownloadCompleteReceiver(context, downloadId, onDismiss, isForceUpdate)

        } catch (e: Exception) {
            Log.e(TAG, "启动下载失败", e)
            // Rethrown so downloadApp's catch block can reset state and show the error dialog.
            throw e
        }
    }

    /**
     * 显示下载进度对话框
     *
     * @param onDismiss 下载完成后的回调（用于权限回调后继续执行）
     * @param isForceUpdate 是否强制更新（强制更新时不调用 onDismiss）
     */
    private fun showDownloadProgressDialog(
        context: Activity,
        downloadManager: DownloadManager,
        downloadId: Long,
        onDismiss: (() -> Unit)? = null,
        isForceUpdate: Boolean = false
    ) {
        // When the activity is already gone, no dialog or poller is created; the download keeps
        // running and the receiver registered next still handles completion.
        if (context.isFinishing || context.isDestroyed) {
            if (!isForceUpdate) {
                onDismiss?.invoke()
            }
            return
        }

        val dialogView = LayoutInflater.from(context).inflate(R.layout.dialog_download_progress, null)

        val progressBar = dialogView.findViewById<ProgressBar>(R.id.progressBar)
        val tvProgress = dialogView.findViewById<TextView>(R.id.tvProgress)

        // Not cancelable, so the dialog closes only on success, on failure or when the download
        // record disappears.
        val dialog = AlertDialog.Builder(context)
            .setView(dialogView)
            .setCancelable(false)
            .create()

        dialog.show()

        dialog.window?.apply {
            setBackgroundDrawableResource(android.R.color.transparent)
            setDimAmount(0.6f)
            setLayout(
                (context.resources.displayMetrics.widthPixels * 0.85).toInt(),
                ViewGroup.LayoutParams.WRAP_CONTENT
            )
        }

        // 定时更新下载进度
        val handler = Handler(Looper.getMainLooper())
        // The runnable posts itself again after 500 ms only while the status is pending, running
        // or paused. Any other status ends the loop because nothing is reposted.
        val updateProgressRunnable = object : Runnable {
            override fun run() {
                val query = DownloadManager.Query().setFilterById(downloadId)
                val cursor = downloadManager.query(query)

                // When moveToFirst returns false, the record no longer exists in DownloadManager,
                // for example after the download was removed.
                if (cursor.moveToFirst()) {
                    val bytesDownloadedIndex = cursor.getColumnIndex(DownloadManager.COLUMN_BYTES_DOWNLOADED_SO_FAR)
                    val bytesTotalIndex = cursor.getColumnIndex(DownloadManager.COLUMN_TOTAL_SIZE_BYTES)
                    val statusIndex = cursor.getColumnIndex(DownloadManager.COLUMN_STATUS)

                    val bytesDownloaded = cursor.getLong(bytesDownloadedIndex)
                    val bytesTotal = cursor.getLong(bytesTotalIndex)
                    val status = cursor.getInt(statusIndex)

                    // 如果总大小未知，跳过进度更新
                    if (bytesTotal > 0) {
                        // Integer percent: 5,242,880 of 20,971,520 bytes gives 524,288,000 /
                        // 20,971,520 = 25, and the text reads "5.0 MB / 20.0 MB". A total of 0 or
                        // less (unknown size) skips the update.
                        val progress = (bytesDownloaded * 100 / bytesTotal).toInt()
                        progressBar.progress = progress

                        // 格式化下载大小显示
                        val downloadedMB = bytesDownloaded / (1024.0 * 1024.0)
                        val totalMB = bytesTotal / (1024.0 * 1024.0)
                        tvProgress.text = String.format("%.1f MB / %.1f MB", downloadedMB, totalMB)
                    }

                    // 检查下载状态
                    when (status) {
                        // On success the poller only closes the dialog; installation is left to
                        // the broadcast receiver, so the two never both start it.
                        DownloadManager.STATUS_SUCCESSFUL -> {
                            dialog.dismiss()
                            handler.removeCallbacks(this)
                        }
                        // add() returns false when the receiver has already handled this id, so
                        // each download gets at most one outcome dialog.
                        DownloadManager.STATUS_FAILED -> {
                            dialog.dismiss()
                            handler.removeCallbacks(this)
                            // 重置更新状态
                            (context as? SplashActivity)?.setUpdating(false)
                            // 显示错误提示，并传递回调和强制更新标志
                            if (reportedDownloadIds.add(downloadId)) {
                                showInstallErrorDialog(context, "下载失败，请检查网络后重试", onDismiss, isForceUpdate)
                            }
                        }
                        DownloadManager.STATUS_PENDING,
                        DownloadManager.STATUS_RUNNING,
                        DownloadManager.STATUS_PAUSED -> {
                            // 继续检查
                            handler.postDelayed(this, 500)
                        }
                    }
                } else {
                    // 下载记录已不存在（已被移除），结束轮询
                    dialog.dismiss()
                    (context as? SplashActivity)?.setUpdating(false)
                    // The same guard applies when the record disappears: it shows the cancel
                    // message only if no outcome has been reported for this id yet.
                    if (reportedDownloadIds.add(downloadId)) {
                        showInstallErrorDialog(context, "下载已取消", onDismiss, isForceUpdate)
                    }
                }

                // Closed after every poll; a repost queued above only runs on a later loop turn,
                // after this close.
                cursor.close()
            }
        }

        // The first poll runs on the next turn of the main loop, after the dialog is already
        // visible.
        handler.post(updateProgressRunnable)
    }

    /**
     * 注册下载完成广播接收器
     *
     * @param onDismiss 下载完成后的回调（用于权限回调后继续执行）
     * @param isForceUpdate 是否强制更新（强制更新时不调用 onDismiss）
     */
    private fun registerDownloadCompleteReceiver(
        context: Activity,
        downloadId: Long,
        onDismiss: (() -> Unit)? = null,
        isForceUpdate: Boolean = false
    ) {
        Log.d(TAG, "注册下载完成广播接收器，下载ID: $downloadId")
        
        val receiver = object : BroadcastReceiver() {
            override fun onReceive(receiverContext: Context, intent: Intent) {
                // Broadcasts for any other id are ignored and leave the receiver registered for
                // the right one.
                val id = intent.getLongExtra(DownloadManager.EXTRA_DOWNLOAD_ID, -1L)
                // 只处理本次下载任务
                if (id != downloadId) return
                try {
                    // Unregistered before any handling, so the install runs at most once even if
                    // the broadcast arrives again.
                    receiverContext.unregisterReceiver(this)
                } catch (e: Exception) {
                    Log.e(TAG, "注销广播接收器失败", e)
                }
                // Install runs only when the delivered context is an Activity and the poller has
                // not already reported a failure or removal for this id.
                if (receiverContext is Activity && reportedDownloadIds.add(downloadId)) {
                    installApk(receiverContext, downloadId, onDismiss, isForceUpdate)
                }
            }
        }
        val intentFilter = IntentFilter(DownloadManager.ACTION_DOWNLOAD_COMPLETE)

        // Android 13 (TIRAMISU) 需要指定 RECEIVER_EXPORTED 或 RECEIVER_NOT_EXPORTED
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            // On API 33 and above the export flag must be passed explicitly; this call registers
            // the receiver as exported.
            context.registerReceiver(receiver, intentFilter, Context.RECEIVER_EXPORTED)
        } else {
            // Android 13 以下使用标准注册方式
            context.registerReceiver(receiver, intentFilter)
        }

        // Activity 销毁时注销接收器（已在收到广播时注销的忽略）
        (context as? LifecycleOwner)?.lifecycle?.addObserver(object : DefaultLifecycleObserver {
            // runCatching absorbs the IllegalArgumentException that unregisterReceiver throws when
            // the receiver was already removed in onReceive.
            override fun onDestroy(owner: LifecycleOwner) {
                runCatching { context.unregisterReceiver(receiver) }
            }
        })
        
        Log.d(TAG, "广播接收器注册完成")
    }

    /**
     * 安装APK文件
     *
     * @param onDismiss 安装完成后的回调（用于权限回调后继续执行）
     * @param isForceUpdate 是否强制更新（强制更新时不调用 onDismiss）
     */
    private fun installApk(context: Activity, downloadId: Long, onDismiss: (() -> Unit)? = null, isForceUpdate: Boolean = false) {
        Log.d(TAG, "========== 开始安装APK ==========")
        Log.d(TAG, "下载ID: $downloadId")
        Log.d(TAG, "Context: ${context.javaClass.simpleName}")
        Log.d(TAG, "isForceUpdate: $isForceUpdate")

        try {
            val downloadManager = context.getSystemService(Context.DOWNLOAD_SERVICE) as DownloadManager
            // Returns null unless the download finished successfully, so failed downloads that
            // reach this method end in the error dialog.
            val downloadUri = downloadManager.getUriForDownloadedFile(downloadId)

            if (downloadUri == null) {
                Log.e(TAG, "❌ 获取下载文件URI失败，下载ID: $downloadId")
                // 重置安装状态
                (context as? SplashActivity)?.setInstallingApk(false)
                // 显示错误提示，并传递回调和强制更新标志
                showInstallErrorDialog(context, "无法获取下载文件", onDismiss, isForceUpdate)
                return
            }

            Log.d(TAG, "✅ 成功获取下载文件URI: $downloadUri")

            // FLAG_GRANT_READ_URI_PERMISSION lets the installer read the DownloadManager content
            // URI, and FLAG_ACTIVITY_NEW_TASK starts the installer in its own task.
            val installIntent = Intent(Intent.ACTION_VIEW).apply {
                setDataAndType(downloadUri, "application/vnd.android.package-archive")
                addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
            }

            // 检查是否有应用可以处理该Intent
            val packageManager = context.packageManager
            // An empty result means no activity can handle the intent; that case shows an error
            // instead of calling startActivity.
            val activities = packageManager.queryIntentActivities(installIntent, 0)

            Log.d(TAG, "可处理安装的应用数量: ${activities.size}")

            if (activities.isEmpty()) {
                Log.e(TAG, "❌ 没有应用可以处理APK安装")
                // 重置安装状态
                (context as? SplashActivity)?.setInstallingApk(false)
                // 显示错误提示，并传递回调和强制更新标志
                showInstallErrorDialog(context, "您的设备不支持直接安装APK", onDismiss, isForceUpdate)
                return
            }

            activities.forEach { resolveInfo ->
                Log.d(TAG, "可用安装器: ${resolveInfo.activityInfo.packageName}")
            }

            // The installing flag is set before startActivity, and the catch block below clears it
            // again if the launch throws.
            Log.d(TAG, "🚀 准备启动安装Activity...")
            
            // 标记正在安装APK
            (context as? SplashActivity)?.setInstallingApk(true)
            
            // 启动安装
            context.startActivity(installIntent)
            Log.d(TAG, "✅ startActivity() 调用成功")
            Log.d(TAG, "✅ 已标记 isInstallingApk = true，等待用户操作...")

        } catch (e: Exception) {
            Log.e(TAG, "❌ 安装APK时发生异常", e)
            e.printStackTrace()
            // 重置安装状态
            (context as? SplashActivity)?.setInstallingApk(false)
            // 显示错误提示，并传递回调和强制更新标志
            showInstallErrorDialog(context, "安装失败: ${e.message}", onDismiss, isForceUpdate)
        }
    }

    /**
     * 从URI获取File对象（仅用于校验文件存在）
     */
    private fun getApkFileFromUri(context: Context, uri: Uri): File? {
        return try {
            // 使用标准下载目录中的APK
            val downloadDir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS)
            val apkFile = File(downloadDir, "app_update.apk")

            if (apkFile.exists()) {
                Log.d(TAG, "找到APK文件: ${apkFile.absolutePath}, 大小: ${apkFile.length()} 字节")
                apkFile
            } else {
                Log.e(TAG, "APK文件不存在: ${apkFile.absolutePath}")
                null
            }
        } catch (e: Exception) {
            Log.e(TAG, "获取APK文件失败", e)
            null
        }
    }

    /**
     * 显示安装错误提示
     *
     * @param onDismiss 对话框关闭后的回调（用于权限回调后继续执行）
     * @param isForceUpdate 是否强制更新（强制更新时不调用 onDismiss）
     */
    private fun showInstallErrorDialog(
        context: Activity,
        message: String,
        onDismiss: (() -> Unit)? = null,
        isForceUpdate: Boolean = false
    ) {
        // When the activity is gone, non-forced callers get onDismiss right away and forced
        // callers get nothing.
        if (context.isFinishing || context.isDestroyed) {
            if (!isForceUpdate) {
                onDismiss?.invoke()
            }
            return
        }

        // 重置更新状态
        (context as? SplashActivity)?.setUpdating(false)

        val dialogView = LayoutInflater.from(context).inflate(R.layout.dialog_error, null)

        val tvTitle = dialogView.findViewById<TextView>(R.id.tvErrorTitle)
        val tvMessage = dialogView.findViewById<TextView>(R.id.tvErrorMessage)
        val btnConfirm = dialogView.findViewById<TextView>(R.id.btnConfirm)

        // The same title is used for download, cancel and install failures; only the message
        // differs.
        tvTitle.text = "安装失败"
        tvMessage.text = message

        val dialog = AlertDialog.Builder(context)
            .setView(dialogView)
            .setCancelable(false)
            .create()

        // In forced mode the dialog closes but the callback is withheld, so the caller stays
        // blocked.
        btnConfirm.setOnClickListener {
            dialog.dismiss()
            // 通知调用方：本次更新分支结束
            // 强制更新时不调用此回调，保持阻塞状态
            if (!isForceUpdate) {
                onDismiss?.invoke()
            }
        }

        dialog.show()

        dialog.window?.apply {
            setBackgroundDrawableResource(android.R.color.transparent)
            setDimAmount(0.6f)
            setLayout(
                (context.resources.displayMetrics.widthPixels * 0.85).toInt(),
                ViewGroup.LayoutParams.WRAP_CONTENT
            )
        }
    }

    /**
     * 检查待处理的下载（从设置页返回后调用）
     * 如果有权限且存在待处理的下载URL，继续下载流程
     */
    fun checkPendingDownload(context: Context) {
        // Returns immediately when nothing is pending, so calling it on every return to the app
        // has no effect in the normal case.
        if (pendingDownloadUrl == null) return
        if (context !is Activity) return

        if (context.packageManager.canRequestPackageInstalls()) {
            Log.d(TAG, "✅ 权限已授予，从待处理任务中继续下载")
            // 保存待处理的参数
            val url = pendingDownloadUrl
            // The pending values are copied to locals and cleared before resuming, so a second
            // call after this one finds nothing pending.
            val forceUpdate = isPendingForceUpdate
            val dismissCallback = pendingOnDismiss
            val showDialog = pendingShowProgressDialog

            // 清除待处理状态
            pendingDownloadUrl = null
            isPendingForceUpdate = false
            pendingOnDismiss = null
            pendingShowProgressDialog = true

            // 直接继续下载流程
            if (url != null) {
                Log.d(TAG, "调用 downloadApkWithDownloadManager: url=$url, forceUpdate=$forceUpdate")
                // Goes straight to DownloadManager, bypassing downloadApp's permission check and
                // catch block; an exception from it propagates out of checkPendingDownload.
                downloadApkWithDownloadManager(context, url, dismissCallback, forceUpdate, showDialog)
            }
        } else {
            Log.d(TAG, "用户未授予权限")
            // 权限未授予，非强制更新时清除待处理状态并回调
            if (!isPendingForceUpdate) {
                // 重置更新状态
                (context as? SplashActivity)?.setUpdating(false)
                // Forced updates keep their pending state, so the next call checks the permission
                // again. Non-forced ones are cleared first, and only then is the saved callback
                // invoked.
                val dismissCallback = pendingOnDismiss
                // 清除待处理状态
                pendingDownloadUrl = null
                isPendingForceUpdate = false
                pendingOnDismiss = null
                pendingShowProgressDialog = true
                dismissCallback?.invoke()
            }
        }
    }

    /**
     * 获取当前版本信息（用于调试）
     */
    fun getCurrentVersionInfo(): String {
        // Produces the version name followed by the code in parentheses; for example, name 1.2.0
        // and code 12 give "1.2.0 (12)" after the label.
        return "版本: ${BuildConfig.VERSION_NAME} (${BuildConfig.VERSION_CODE})"
    }
}
