/*
 * Drives the account and security screen: once the user view model publishes a user with a
 * non-blank token, one user-info fetch on the IO dispatcher fills the phone, QQ and WeChat rows,
 * and each row's click handler depends on whether that binding exists. Tapping an unbound QQ or
 * WeChat row starts a third-party authorization. Its result comes back through a listener or a
 * broadcast receiver kept in activity fields, is passed to the repository's bind call and, on
 * success, triggers a fresh fetch of the rows. The repository is set in onCreate and re-resolved
 * from the singleton wherever the field is still null. Logout and account deletion share one
 * confirm-dialog layout.
 */
package com.example.danmaku.app.ui.main

import android.app.Dialog
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.os.Bundle
import android.util.Log
import android.view.Gravity
import android.view.LayoutInflater
import android.view.WindowManager
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView

import androidx.activity.result.contract.ActivityResultContracts
import androidx.core.content.ContextCompat
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.lifecycleScope

import com.example.danmaku.R
import com.example.danmaku.app.data.Repository.UserInfoRepository
import com.example.danmaku.app.data.Repository.UserInfoRepositorySingleton
import com.example.danmaku.app.data.model.Result
import com.example.danmaku.app.ui.BaseActivity
import com.example.danmaku.app.ui.login.BindPhoneActivity
import com.example.danmaku.app.ui.login.ForgotPasswordStep1Activity
import com.example.danmaku.app.ui.login.LoginActivity
import com.example.danmaku.app.utils.FixedToast
import com.example.danmaku.app.utils.QQLoginHelper
import com.example.danmaku.app.utils.SignatureUtils
import com.example.danmaku.app.utils.WeChatLoginHelper
import com.example.danmaku.app.viewModel.UserViewModel
import com.example.danmaku.app.viewModel.UserViewModelFactory
import com.tencent.mm.opensdk.openapi.IWXAPI
import com.tencent.tauth.IUiListener
import com.tencent.tauth.Tencent
import com.tencent.tauth.UiError

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

import org.json.JSONObject

/**
 * 账户与安全页：手机号、QQ、微信绑定，修改密码、注销账号与退出登录
 */
class AccountSecurityActivity : BaseActivity() {

    /**
     * Nullable on purpose: every helper that needs it falls back to
     * UserInfoRepositorySingleton.getInstance and stores the result here.
     */
    private var userInfoRepository: UserInfoRepository? = null
    /**
     * Assigned in onCreate before initViews observes it; any earlier access throws.
     */
    private lateinit var userViewModel: UserViewModel
    /**
     * Created on the first WeChat bind attempt and reused by later attempts, so the app id is
     * looked up only once per activity.
     */
    private var wxApi: IWXAPI? = null
    /**
     * Non-null only while a QQ authorization is outstanding; onActivityResult forwards results
     * only when it is set, and every callback that ends the attempt clears it.
     */
    private var qqBindListener: IUiListener? = null
    /**
     * Set to null each time the receiver is unregistered, so onDestroy only unregisters a receiver
     * that is still waiting for the success broadcast.
     */
    private var wechatBindReceiver: BroadcastReceiver? = null

    /** 从绑定手机号页返回后刷新账号信息 */
    private val bindPhoneLauncher = registerForActivityResult(
        ActivityResultContracts.StartActivityForResult()
    ) { result ->
        if (result.resultCode == RESULT_OK) refreshAccountRows()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setupStatusBar()
        setContentView(R.layout.activity_account_security)

        // The view model factory below takes this repository non-null, so it must be resolved
        // first; the !! relies on getInstance returning a repository.
        userInfoRepository = UserInfoRepositorySingleton.getInstance(applicationContext)
        val factory = UserViewModelFactory(userInfoRepository!!)
        userViewModel = ViewModelProvider(this, factory)[UserViewModel::class.java]

        // Must run after userViewModel is assigned, because initViews observes
        // userViewModel.currentUser.
        initViews()
    }

    override fun onDestroy() {
        // Drops a WeChat receiver that never got its broadcast; unregister errors are swallowed,
        // for example if the receiver is already gone.
        wechatBindReceiver?.let {
            try { unregisterReceiver(it) } catch (_: Exception) { }
            wechatBindReceiver = null
        }
        super.onDestroy()
    }

    /** QQ 授权回调必须转发到 Tencent，否则无法回调 onComplete，绑定才能执行 */
    @Deprecated("Deprecated in Java")
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Results reach the Tencent SDK only while a bind listener is pending and only for these
        // two request codes; every other result goes only to super. Any SDK exception is swallowed
        // so a bad result cannot crash the screen.
        if (qqBindListener != null && requestCode in setOf(10100, 11101)) {
            try {
                Tencent.onActivityResultData(requestCode, resultCode, data, qqBindListener)
                if (resultCode == 11101) {
                    Tencent.handleResultData(data, qqBindListener)
                }
            } catch (_: Exception) { }
        }
    }

    private fun authToken(): String {
        val repo = userInfoRepository
            ?: UserInfoRepositorySingleton.getInstance(applicationContext).also { userInfoRepository = it }
        // Prefers the in-memory user's token and uses the cached token when that one is null or
        // blank; the result can still be blank, so every caller checks isBlank.
        return repo.currentUser.value?.token?.takeIf { it.isNotBlank() } ?: repo.getCachedToken()
    }

    private fun initViews() {
        findViewById<ImageView>(R.id.iv_back).setOnClickListener { finish() }

        val tvPhoneAction = findViewById<TextView>(R.id.tv_phone_action)
        val llPhone = findViewById<LinearLayout>(R.id.ll_phone)
        val tvQqAction = findViewById<TextView>(R.id.tv_qq_action)
        val llQq = findViewById<LinearLayout>(R.id.ll_qq)
        val tvWechatAction = findViewById<TextView>(R.id.tv_wechat_action)
        val llWechat = findViewById<LinearLayout>(R.id.ll_wechat)

        // Changing the password reuses the forgot-password flow, switched into change mode by the
        // boolean extra.
        findViewById<LinearLayout>(R.id.ll_change_password).setOnClickListener {
            startActivity(
                Intent(this, ForgotPasswordStep1Activity::class.java)
                    .putExtra("extra_change_password", true)
            )
        }
        findViewById<LinearLayout>(R.id.ll_delete_account).setOnClickListener {
            showDeleteAccountConfirmDialog()
        }
        findViewById<TextView>(R.id.btn_logout).setOnClickListener { showLogoutConfirmDialog() }

        // Each emission with a non-blank token starts a new fetch; a null user or blank token
        // leaves the rows as they are.
        userViewModel.currentUser.observe(this) { user ->
            val token = user?.token
            if (token.isNullOrBlank()) return@observe
            // Launched in lifecycleScope, so an in-flight fetch is cancelled when the activity is
            // destroyed.
            lifecycleScope.launch {
                applyAccountRowState(token, tvPhoneAction, llPhone, tvQqAction, llQq, tvWechatAction, llWechat)
            }
        }
    }

    /** 拉取用户信息并根据是否已绑定更新手机号、QQ、微信三行 UI（文案 + 点击行为） */
    private suspend fun applyAccountRowState(
        token: String,
        tvPhoneAction: TextView,
        llPhone: LinearLayout,
        tvQqAction: TextView,
        llQq: LinearLayout,
        tvWechatAction: TextView,
        llWechat: LinearLayout
    ) {
        val repo = userInfoRepository ?: UserInfoRepositorySingleton.getInstance(applicationContext).also { userInfoRepository = it }
        // Runs the network call off the main thread; a null result makes all three rows fall into
        // their unbound branch.
        val info = withContext(Dispatchers.IO) { repo.fetchUserInfoApi(token) }

        // Blank becomes null, and only a leading "+86" is stripped, e.g. "+8612345" shows as
        // "12345" while "12345" is kept unchanged.
        val phoneRaw = info?.phoneNumber?.takeIf { it.isNotBlank() }?.let { if (it.startsWith("+86")) it.removePrefix("+86") else it }
        // The bound branch only toasts on tap. The unbound branch goes through bindPhoneLauncher,
        // so returning with RESULT_OK refreshes the rows.
        if (!phoneRaw.isNullOrBlank()) {
            tvPhoneAction.text = phoneRaw                      // 显示完整手机号（未脱敏）
            llPhone.setOnClickListener {
                FixedToast.showShort(this@AccountSecurityActivity, "已绑定手机号: $phoneRaw")
            }
        } else {
            tvPhoneAction.text = "去绑定"
            llPhone.setOnClickListener {
                bindPhoneLauncher.launch(
                    Intent(this@AccountSecurityActivity, BindPhoneActivity::class.java)
                        .putExtra("from_account_security", true)
                )
            }
        }

        // Only the exact value 1 counts as bound; null info or a null flag defaults to 0, and any
        // other number is treated as unbound.
        val bindQqVal = info?.isBindQq ?: 0
        val isBindQq = bindQqVal == 1
        tvQqAction.text = if (isBindQq) "已绑定" else "去绑定"
        // The listener is replaced on every refresh and captures isBindQq as fetched, so a tap
        // reflects the latest completed fetch.
        llQq.setOnClickListener {
            if (isBindQq) FixedToast.showShort(this@AccountSecurityActivity, "已绑定 QQ")
            else requestBindQQ()
        }

        // 微信：以 isBindWx == 1 为已绑定
        val isBindWx = (info?.isBindWx ?: 0) == 1
        tvWechatAction.text = if (isBindWx) "已绑定" else "去绑定"
        // Same rule as QQ: only isBindWx == 1 shows bound and suppresses a new authorization.
        llWechat.setOnClickListener {
            if (isBindWx) FixedToast.showShort(this@AccountSecurityActivity, "已绑定微信")
            else requestBindWechat()
        }
    }

    /** 刷新账号与安全三行 UI（绑定手机号页返回、绑定 QQ/微信成功后调用） */
    private fun refreshAccountRows() {
        val token = authToken()
        // Without a token there is nothing to fetch, so the rows keep their previous state.
        if (token.isBlank()) return
        // Views are looked up again because this is called from bind callbacks and the launcher,
        // which do not hold the references captured in initViews.
        val tvPhoneAction = findViewById<TextView>(R.id.tv_phone_action)
        val llPhone = findViewById<LinearLayout>(R.id.ll_phone)
        val tvQqAction = findViewById<TextView>(R.id.tv_qq_action)
        val llQq = findViewById<LinearLayout>(R.id.ll_qq)
        val tvWechatAction = findViewById<TextView>(R.id.tv_wechat_action)
        val llWechat = findViewById<LinearLayout>(R.id.ll_wechat)
        lifecycleScope.launch {
            applyAccountRowState(token, tvPhoneAction, llPhone, tvQqAction, llQq, tvWechatAction, llWechat)
        }
    }

    private fun requestBindWechat() {
        val repo = userInfoRepository ?: UserInfoRepositorySingleton.getInstance(applicationContext).also { userInfoRepository = it }
        // This token is captured now and is the one later sent to bindWechat, even if the stored
        // token changes while WeChat is open.
        val authToken = authToken().takeUnless { it.isBlank() } ?: run {
            FixedToast.showShort(this, "请先登录")
            return
        }
        // The app id is only read when no API is cached; a missing id stops the flow before
        // anything is registered.
        if (wxApi == null) {
            val appId = WeChatLoginHelper.getWeChatAppId(this)
            if (appId.isNullOrEmpty()) {
                FixedToast.showShort(this, "微信未配置")
                return
            }
            wxApi = WeChatLoginHelper.initWeChat(this, appId)
        }
        val api = wxApi ?: run {
            FixedToast.showShort(this, "微信初始化失败")
            return
        }
        // Checked before registering the receiver, so the early return leaves nothing to clean up.
        if (!api.isWXAppInstalled) {
            FixedToast.showShort(this, "请先安装微信")
            return
        }
        val activity = this
        wechatBindReceiver = object : BroadcastReceiver() {
            override fun onReceive(context: Context?, intent: Intent?) {
                // Ignores any other action so only the success broadcast can trigger a bind.
                if (intent?.action != "com.example.danmaku.wechat.login.success") return
                val code = intent?.getStringExtra("wechat_code")
                // The receiver unregisters itself before doing anything else, so one authorization
                // leads to at most one bind request.
                wechatBindReceiver?.let {
                    try { unregisterReceiver(it) } catch (_: Exception) { }
                    wechatBindReceiver = null
                }
                if (code.isNullOrBlank()) {
                    // Toasts go through runOnUiThread because this path runs in the receiver
                    // callback rather than in a coroutine.
                    runOnUiThread { FixedToast.showShort(activity, "未获取到授权码，请重试") }
                    return
                }
                // The app id is read again here because the earlier local only existed inside the
                // wxApi == null branch.
                val appId = WeChatLoginHelper.getWeChatAppId(activity)
                if (appId.isNullOrEmpty()) {
                    runOnUiThread { FixedToast.showShort(activity, "微信未配置") }
                    return
                }
                activity.lifecycleScope.launch {
                    // The bind runs on IO and the result is handled back on lifecycleScope's main
                    // dispatcher, where the toast and refresh can touch views.
                    val result = withContext(Dispatchers.IO) { repo.bindWechat(authToken, appId, code) }
                    if (result is Result.Success) {
                        FixedToast.showShort(activity, "绑定微信成功")
                        activity.refreshAccountRows()
                    } else {
                        // Uses the exception message from an Error when there is one, and
                        // otherwise falls back to a generic failure text.
                        val msg = (result as? Result.Error)?.exception?.message ?: "绑定失败"
                        FixedToast.showShort(activity, msg)
                    }
                }
            }
        }
        // RECEIVER_NOT_EXPORTED keeps broadcasts from other apps from reaching this receiver, so
        // the success action has to be sent from inside the app.
        ContextCompat.registerReceiver(
            this,
            wechatBindReceiver,
            IntentFilter("com.example.danmaku.wechat.login.success"),
            ContextCompat.RECEIVER_NOT_EXPORTED
        )
        // If WeChat cannot be launched, the receiver registered just above is removed at once so
        // it does not wait for a broadcast that will never come.
        if (!WeChatLoginHelper.requestWeChatLogin(api)) {
            wechatBindReceiver?.let {
                try { unregisterReceiver(it) } catch (_: Exception) { }
            }
            wechatBindReceiver = null
            FixedToast.showShort(this, "调起微信失败，请重试")
        } else {
            FixedToast.showShort(this, "请在微信中完成授权")
        }
    }

    private fun requestBindQQ() {
        val repo = userInfoRepository ?: UserInfoRepositorySingleton.getInstance(applicationContext).also { userInfoRepository = it }
        // As with WeChat, the token read here is the one sent to bindQQ once authorization
        // completes.
        val authToken = authToken().takeUnless { it.isBlank() } ?: run {
            FixedToast.showShort(this, "请先登录")
            return
        }
        val appId = QQLoginHelper.getQQAppId(this)
        // Applied before createInstance so the SDK is created after the privacy grant has been
        // handled.
        QQLoginHelper.applyPrivacyGrantIfAgreed(this)
        // A thrown exception and a null instance both end the attempt with the same toast.
        val tencent = runCatching {
            Tencent.createInstance(appId, this)
        }.getOrNull() ?: run {
            FixedToast.showShort(this, "QQ 初始化失败，请重试")
            return
        }
        SignatureUtils.logSignatureInfo(this, "AccountSecurityQQ")
        // onComplete, onError and onCancel each clear qqBindListener first, so later activity
        // results are no longer forwarded to a finished attempt.
        qqBindListener = object : IUiListener {
            override fun onComplete(response: Any?) {
                qqBindListener = null
                // Any response that is not a JSONObject is rejected before fields are read.
                val obj = response as? JSONObject ?: run {
                    runOnUiThread { FixedToast.showShort(this@AccountSecurityActivity, "QQ 授权数据异常") }
                    return
                }
                // optString defaults to "", so a missing field fails the non-empty check below.
                val accessToken = obj.optString("access_token", "")
                val openId = obj.optString("openid", "")
                if (accessToken.isNotEmpty() && openId.isNotEmpty()) {
                    // lifecycleScope.launch already resumes on the main dispatcher, so this branch
                    // does not need runOnUiThread.
                    lifecycleScope.launch {
                        val result = withContext(Dispatchers.IO) { repo.bindQQ(authToken, openId, accessToken) }
                        if (result is Result.Success) {
                            FixedToast.showShort(this@AccountSecurityActivity, "绑定 QQ 成功")
                            refreshAccountRows()
                        } else {
                            val msg = (result as? Result.Error)?.exception?.message ?: "绑定失败"
                            FixedToast.showShort(this@AccountSecurityActivity, msg)
                        }
                    }
                } else {
                    runOnUiThread { FixedToast.showShort(this@AccountSecurityActivity, "未获取到 QQ 授权信息，请重试") }
                }
            }

            override fun onError(error: UiError) {
                qqBindListener = null
                // Shows the SDK's error message to the user as part of the toast.
                runOnUiThread { FixedToast.showShort(this@AccountSecurityActivity, "QQ 授权失败: ${error.errorMessage}") }
            }

            override fun onCancel() {
                qqBindListener = null
                runOnUiThread { FixedToast.showShort(this@AccountSecurityActivity, "已取消 QQ 授权") }
            }

            // Warnings neither clear the listener nor end the authorization.
            override fun onWarning(code: Int) { }
        }

        // 清理可能残留的旧会话
        runCatching {
            // A valid session is only logged; logout runs either way so each bind starts a new
            // authorization.
            if (tencent.isSessionValid) {
                Log.w("AccountSecurityActivity", "检测到 QQ session 有效，先 logout() 再重新发起授权")
            }
            tencent.logout(this)
        }.onFailure { e ->
            Log.e("AccountSecurityActivity", "QQ logout 失败（可忽略，继续尝试授权）", e)
        }
        // The three SDK caches are reset before login, after the logout attempt.
        Tencent.resetTargetAppInfoCache()
        Tencent.resetQQAppInfoCache()
        Tencent.resetTimAppInfoCache()

        // The login result is delivered through qqBindListener, via the onActivityResult
        // forwarding above.
        val ret = tencent.login(this, "get_simple_userinfo", qqBindListener)
        // Any return value other than 0, 1 or 2 is treated as a launch failure, and clearing the
        // listener stops onActivityResult from forwarding.
        if (ret != 0 && ret != 1 && ret != 2) {
            qqBindListener = null
            FixedToast.showShort(this, "调起 QQ 失败，请重试")
        } else {
            FixedToast.showShort(this, "请在 QQ 中完成授权")
        }
    }

    private fun showLogoutConfirmDialog() {
        val view = LayoutInflater.from(this).inflate(R.layout.dialog_personal_center_confirm, null)
        val tvTitle = view.findViewById<TextView>(R.id.tv_dialog_title)
        val tvMessage = view.findViewById<TextView>(R.id.tv_dialog_message)
        val tvCancel = view.findViewById<TextView>(R.id.tv_cancel)
        val tvConfirm = view.findViewById<TextView>(R.id.tv_confirm)
        tvTitle.text = "你确定要退出登陆吗？"
        // Logout uses the shared dialog layout with an empty message line.
        tvMessage.text = ""
        tvCancel.text = "取消"
        tvConfirm.text = "退出"
        // Full-screen dialog with a transparent background and no dim; it can be dismissed by
        // back, a tap outside, or a tap on the root's first child when the root is a FrameLayout.
        val dialog = Dialog(this, R.style.FullScreenDialog)
        dialog.setContentView(view)
        dialog.setCancelable(true)
        dialog.setCanceledOnTouchOutside(true)
        dialog.window?.apply {
            setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
            setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.MATCH_PARENT)
            setGravity(Gravity.CENTER)
            clearFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND)
        }
        (view as? FrameLayout)?.getChildAt(0)?.setOnClickListener { dialog.dismiss() }
        tvCancel.setOnClickListener { dialog.dismiss() }
        tvConfirm.setOnClickListener {
            // The dialog is dismissed before logout starts, so it is not left open during
            // navigation.
            dialog.dismiss()
            doLogout()
        }
        dialog.show()
    }

    private fun showDeleteAccountConfirmDialog() {
        val view = LayoutInflater.from(this).inflate(R.layout.dialog_personal_center_confirm, null)
        val tvTitle = view.findViewById<TextView>(R.id.tv_dialog_title)
        val tvMessage = view.findViewById<TextView>(R.id.tv_dialog_message)
        val tvCancel = view.findViewById<TextView>(R.id.tv_cancel)
        val tvConfirm = view.findViewById<TextView>(R.id.tv_confirm)
        tvTitle.text = "你确定要注销账号吗？"
        // Same dialog setup as logout, but with a warning message and a different confirm label.
        tvMessage.text = "账号一旦注销将无法恢复，请谨慎操作～"
        tvCancel.text = "取消"
        tvConfirm.text = "确认"
        val dialog = Dialog(this, R.style.FullScreenDialog)
        dialog.setContentView(view)
        dialog.setCancelable(true)
        dialog.setCanceledOnTouchOutside(true)
        dialog.window?.apply {
            setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
            setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.MATCH_PARENT)
            setGravity(Gravity.CENTER)
            clearFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND)
        }
        (view as? FrameLayout)?.getChildAt(0)?.setOnClickListener { dialog.dismiss() }
        tvCancel.setOnClickListener { dialog.dismiss() }
        tvConfirm.setOnClickListener {
            dialog.dismiss()
            // Confirming only opens DeleteAccountActivity; this screen itself calls no delete
            // operation.
            startActivity(Intent(this, DeleteAccountActivity::class.java))
        }
        dialog.show()
    }

    private fun doLogout() {
        lifecycleScope.launch {
            // Uses the singleton directly instead of the field, so logout does not depend on
            // userInfoRepository having been set.
            val repo = UserInfoRepositorySingleton.getInstance(applicationContext)
            when (val r = repo.logout()) {
                is Result.Success -> {
                    startActivity(Intent(this@AccountSecurityActivity, LoginActivity::class.java).apply {
                        // NEW_TASK plus CLEAR_TASK makes the login screen the only activity in its
                        // task, and finishAffinity closes this screen's stack, so back cannot
                        // return to a signed-out page.
                        flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK
                    })
                    finishAffinity()
                }
                is Result.Error -> {
                    // On failure the user stays on this screen and sees the error message, or a
                    // default text when the message is null.
                    FixedToast.showShort(this@AccountSecurityActivity, r.exception.message ?: "退出失败")
                }
            }
        }
    }
}
