/*
 * Runs the login screen: password login, phone plus verification-code login, and WeChat and QQ
 * third-party login all pass through LoginViewModel. Its LiveData results come back to the
 * observers set up in onCreate. Third-party credentials can arrive by broadcast, by launch or new
 * Intent, through the QQ SDK listener via onActivityResult, or from a SharedPreferences fallback
 * checked in onResume. Each of these routes ends in processWeChatLoginCode or
 * processQQLoginAccessToken, which are guarded by per-provider in-progress flags that the
 * loginResult observer clears. After a successful login, the needSetPassword result either opens a
 * set-password dialog or goes to checkPhoneAndNavigate. That method sends the user home or to
 * BindPhoneActivity, and the activity's result drives the bind calls on the view model. Receivers
 * and timers started here are released in onDestroy.
 */
package com.example.danmaku.app.ui.login

import android.app.Activity
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.Build
import android.os.Bundle
import android.os.CountDownTimer
import android.os.Handler
import android.os.Looper
import android.text.InputType
import android.text.Spannable
import android.text.SpannableString
import android.text.style.ClickableSpan
import android.util.Log
import android.view.View
import android.view.WindowInsetsController
import android.view.inputmethod.EditorInfo
import android.widget.Button
import android.widget.CheckBox
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.RelativeLayout
import android.widget.TextView
import androidx.activity.result.contract.ActivityResultContracts
import androidx.core.content.ContextCompat
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.lifecycleScope
import com.example.danmaku.AppLocationApplication
import com.example.danmaku.R
import com.example.danmaku.app.data.Repository.UserInfoRepositorySingleton
import com.example.danmaku.app.ui.BaseActivity
import com.example.danmaku.app.ui.widgets.PrivacyPolicyDialog
import com.example.danmaku.app.ui.widgets.SetPasswordDialog
import com.example.danmaku.app.utils.DanmakuLiveSessionHelper
import com.example.danmaku.app.utils.FixedToast
import com.example.danmaku.app.utils.HonorPushRegistrar
import com.example.danmaku.app.utils.HuaweiPushRegistrar
import com.example.danmaku.app.utils.MiPushRegistrar
import com.example.danmaku.app.utils.OppoPushRegistrar
import com.example.danmaku.app.utils.PrivacyPolicyManager
import com.example.danmaku.app.utils.QQLoginHelper
import com.example.danmaku.app.utils.WeChatLoginHelper
import com.example.danmaku.app.viewModel.LoginViewModel
import com.example.danmaku.app.viewModel.LoginViewModelFactory
import com.example.danmaku.databinding.ActivityLoginNewBinding
import com.tencent.mm.opensdk.openapi.IWXAPI
import com.tencent.tauth.IUiListener
import com.tencent.tauth.Tencent
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * 登录 Activity（新版 XML 布局版本）
 * 登录成功后：已绑定手机号 → 首页；未绑定则 → BindPhoneActivity
 */
class LoginActivity : BaseActivity() {
    
    /**
     * Assigned in onCreate from LoginViewModelFactory. Every observer, button handler and
     * third-party processing method calls through it, so it has to be set before any of them runs.
     */
    private lateinit var loginViewModel: LoginViewModel
    /**
     * Shared instance used by checkAndShowPrivacyPolicy and the privacy dialog callbacks. The
     * login and register button handlers build fresh PrivacyPolicyManager objects instead of using
     * this one.
     */
    private lateinit var privacyPolicyManager: PrivacyPolicyManager
    private lateinit var binding: ActivityLoginNewBinding
    /**
     * At most one countdown runs at a time: startCountDown cancels the previous timer before
     * storing a new one, and onDestroy cancels whatever is left.
     */
    private var countDownTimer: CountDownTimer? = null
    /**
     * Kept only so onDestroy can dismiss a dialog that is still showing.
     */
    private var privacyPolicyDialog: PrivacyPolicyDialog? = null
    /**
     * Also works as a one-shot marker. While it is non-null, the post-password continuation has
     * not run yet. Whichever fires first, the password-set success observer or the dialog's
     * dismiss listener, sets it to null and navigates, so the other one does nothing.
     */
    private var setPasswordDialog: SetPasswordDialog? = null
    /**
     * Null until onCreate finds pb_loading. Every show or hide goes through a safe call, so any
     * earlier call does nothing.
     */
    private var loading: View? = null  // 保存loading引用，供所有方法使用
    
    // 微信API实例
    private var wxApi: IWXAPI? = null
    
    // 微信登录广播接收器
    private var weChatLoginReceiver: BroadcastReceiver? = null
    
    // 标记是否正在处理微信登录请求（防止重复处理）
    private var isProcessingWeChatLogin = false
    /**
     * Paired with isProcessingWeChatLogin so that the same authorization code, arriving by
     * broadcast, Intent and SharedPreferences fallback, starts only one backend login.
     */
    private var lastProcessedCode: String? = null
    
    // QQ登录广播接收器
    private var qqLoginReceiver: BroadcastReceiver? = null
    
    // 标记是否正在处理QQ登录请求（防止重复处理）
    private var isProcessingQQLogin = false
    /**
     * Paired with isProcessingQQLogin so that an access token delivered by both the SDK listener
     * and the broadcast or pending-prefs path is sent to the backend only once.
     */
    private var lastProcessedQQAccessToken: String? = null
    
    // QQ 从后台恢复后未收到回调时自动收起 loading 的兜底
    private var qqLoginWaitingResult = false
    /**
     * The timeout posted in onResume, kept so that a later resume or onDestroy can remove it
     * before it runs.
     */
    private var qqLoginResumeCheckRunnable: Runnable? = null
    /**
     * Bound to the main looper, so the timeout runnable can touch the loading view and show a
     * toast directly.
     */
    private val qqLoginResumeHandler = Handler(Looper.getMainLooper())

    /** 密码/验证码登录页登录成功后发出此广播：本页随之结束，不再留在后面处理微信广播 */
    private val loginPageSuccessReceiver = object : BroadcastReceiver() {
        // Finishes this screen for any broadcast on its filter. The receiver is registered as not
        // exported, so only this app can deliver that action.
        override fun onReceive(context: Context?, intent: Intent?) = finish()
    }

    /**
     * 无手机号时跳转绑定页，绑定成功后会把手机号、验证码和第三方登录 token 带回，在此调用 bind 接口
     */
    private val bindPhoneForThirdPartyLauncher = registerForActivityResult(
        ActivityResultContracts.StartActivityForResult()
    ) { result ->
        if (result.resultCode != Activity.RESULT_OK) return@registerForActivityResult
        // The result is acted on only when it is RESULT_OK and carries pending_type, phone and
        // mobile_code. If any of these is missing, the result is silently ignored and the loading
        // view stays as it was.
        val data = result.data ?: return@registerForActivityResult
        val pendingType = data.getStringExtra("pending_type") ?: return@registerForActivityResult
        val phone = data.getStringExtra("phone") ?: return@registerForActivityResult
        val mobileCode = data.getStringExtra("mobile_code") ?: return@registerForActivityResult
        // pending_type picks which bind call to make and which token extra to read. Any type other
        // than "wechat" or "qq" is ignored.
        if (pendingType == "wechat") {
            val wechatToken = data.getStringExtra("wechat_token") ?: return@registerForActivityResult
            // Set before the bind request, so that when the follow-up needSetPassword result is
            // false, the observer goes straight to navigateToMainActivity instead of checking the
            // phone binding again.
            completedThirdPartyBindPhone = true
            loading?.visibility = View.VISIBLE
            loginViewModel.wechatBindPhone(wechatToken, phone, mobileCode)
        } else if (pendingType == "qq") {
            val qqToken = data.getStringExtra("qq_token") ?: return@registerForActivityResult
            // Same rule as the WeChat branch: this flag makes the next non-password-setting
            // success skip checkPhoneAndNavigate.
            completedThirdPartyBindPhone = true
            loading?.visibility = View.VISIBLE
            loginViewModel.qqBindPhone(qqToken, phone, mobileCode)
        }
    }

    /** 标记是否刚因本手机号绑定成功（用于绑定成功后直接进首页） */
    private var completedThirdPartyBindPhone = false

    /** 上次走的是哪种第三方登录（用于无手机号时拉起对应绑定页） */
    private var lastThirdPartyLoginType: String? = null

    /** 统一读取全局 QQ Tencent 实例，读取失败时返回 null */
    private fun getQqTencent(): com.tencent.tauth.Tencent? =
        try {
            // Any exception thrown while reading the application-wide instance is turned into
            // null, so callers only need a null check.
            AppLocationApplication.mTencent
        } catch (e: Exception) {
            null
        }
    
    // QQ登录监听器
    private val qqLoginListener = object : IUiListener {
        // Every exit from this callback clears qqLoginWaitingResult, which stops the onResume
        // timeout from also closing the loading view. Every failure exit also hides the loading
        // view and clears isProcessingQQLogin.
        override fun onComplete(response: Any?) {
            try {
            Log.d("LoginActivity", "QQ登录成功")
            
            // 解析响应，获取access_token和openid
            if (response is org.json.JSONObject) {
                    // optString with an empty default turns missing keys into "", and the
                    // non-empty check below catches that.
                    val accessToken = response.optString("access_token", "")
                    val expiresIn = response.optString("expires_in", "")
                    val openId = response.optString("openid", "")
                    
                    // 记录返回的信息（令牌不输出明文）
                    Log.d("LoginActivity", "========== QQ登录成功，获取到的信息 ==========")
                    Log.d("LoginActivity", "access_token（访问令牌）: ***")
                    Log.d("LoginActivity", "expires_in: $expiresIn")
                    Log.d("LoginActivity", "openid: $openId")
                    Log.d("LoginActivity", "说明：QQ SDK返回的是access_token（访问令牌），不是code（授权码）")
                    Log.d("LoginActivity", "============================================")
                    System.out.println("========== QQ登录成功 ==========")
                    System.out.println("access_token（访问令牌）: ***")
                    System.out.println("openid: $openId")
                    System.out.println("expires_in: $expiresIn")
                    System.out.println("=================================")
                    
                // Both the token and the openid are required. With either one empty, the response
                // is handled as a failure.
                if (accessToken.isNotEmpty() && openId.isNotEmpty()) {
                        qqLoginWaitingResult = false
                        // 将access_token和openid设置到Tencent实例中
                        try {
                            // A failure to store the credentials on the SDK instance is only
                            // logged, and the backend login below still proceeds.
                            getQqTencent()?.setAccessToken(accessToken, expiresIn)
                            getQqTencent()?.setOpenId(openId)
                            Log.d("LoginActivity", "已设置AccessToken和OpenId到Tencent实例")
                        } catch (e: Exception) {
                            Log.e("LoginActivity", "设置AccessToken和OpenId失败", e)
                            e.printStackTrace()
                        }
                        // Moved to the UI thread because processQQLoginAccessToken changes the
                        // loading view and reads the in-progress flags that other UI-thread code
                        // also changes.
                        runOnUiThread {
                            processQQLoginAccessToken(accessToken, openId)
                        }
                } else {
                    // A success response without a usable token or openid is reported to the user
                    // the same way as an error.
                    Log.e("LoginActivity", "QQ登录成功但未获取到access_token或openid")
                    runOnUiThread {
                            qqLoginWaitingResult = false
                        FixedToast.showShort(this@LoginActivity, "QQ登录失败，请重试")
                            loading?.visibility = View.GONE
                        isProcessingQQLogin = false
                    }
                }
            } else {
                    // Any response that is not a JSONObject cannot be parsed for credentials and
                    // is treated as a failed login.
                    Log.e("LoginActivity", "QQ登录响应格式错误: $response")
                runOnUiThread {
                        qqLoginWaitingResult = false
                    FixedToast.showShort(this@LoginActivity, "QQ登录失败，请重试")
                        loading?.visibility = View.GONE
                    isProcessingQQLogin = false
                }
                }
            } catch (e: Exception) {
                // Catches failures anywhere in parsing or logging, so a malformed response still
                // resets the waiting state and the loading view.
                Log.e("LoginActivity", "处理QQ登录成功回调异常", e)
                runOnUiThread {
                    qqLoginWaitingResult = false
                    FixedToast.showShort(this@LoginActivity, "QQ登录失败，请重试")
                    loading?.visibility = View.GONE
                    isProcessingQQLogin = false
                }
            }
        }
        
        override fun onError(error: com.tencent.tauth.UiError) {
            val errorCode = error.errorCode
            val errorMsg = error.errorMessage
            val errorDetail = error.errorDetail
            
            // Error code -6, which the code's own comment marks as not authorized, gets a long
            // message built from the package name and signature digests from SignatureUtils. Every
            // other code shows the SDK's error message.
            Log.e("LoginActivity", "QQ登录失败，错误码: $errorCode, 错误信息: $errorMsg, 错误详情: $errorDetail")
            
            // 特别处理错误码 -6（未获得授权）
            val userFriendlyMsg = if (errorCode == -6) {
                // 获取应用签名信息用于调试
                val md5 = com.example.danmaku.app.utils.SignatureUtils.getMD5(this@LoginActivity)
                val sha1 = com.example.danmaku.app.utils.SignatureUtils.getSHA1(this@LoginActivity)
                
                Log.e("LoginActivity", "========== QQ登录失败 -6 错误排查 ==========")
                Log.e("LoginActivity", "当前应用包名: ${this@LoginActivity.packageName}")
                Log.e("LoginActivity", "当前应用签名MD5 (32字符，QQ开放平台需要): ${md5 ?: "获取失败"}")
                Log.e("LoginActivity", "当前应用签名SHA1: ${sha1 ?: "获取失败"}")
                Log.e("LoginActivity", "QQ开放平台配置要求：")
                Log.e("LoginActivity", "  1. 包名必须完全一致: ${"com.example.danmaku"}")
                Log.e("LoginActivity", "  2. 签名MD5 (32字符) 必须完全一致: ${md5 ?: "请查看日志"}")
                Log.e("LoginActivity", "  3. 应用权限必须已审核通过")
                Log.e("LoginActivity", "============================================")
                
                "QQ登录失败：应用未获得授权\n\n请检查QQ开放平台配置：\n" +
                        "1. 包名：${this@LoginActivity.packageName}\n" +
                        "2. 签名MD5 (32字符)：${md5 ?: "查看日志"}\n" +
                        "3. 权限是否已审核通过\n\n" +
                        "详细日志已输出，请查看Logcat"
            } else {
                "QQ登录失败: $errorMsg"
            }
            
            // Runs on the UI thread because the SDK may call back from elsewhere. It resets the
            // same three pieces of state as the other failure paths.
            runOnUiThread {
                qqLoginWaitingResult = false
                FixedToast.showLong(this@LoginActivity, userFriendlyMsg)
                loading?.visibility = View.GONE
                isProcessingQQLogin = false
            }
        }
        
        // Cancelling counts as a finished attempt: the loading view is hidden and a new QQ login
        // can start at once.
        override fun onCancel() {
            Log.d("LoginActivity", "用户取消QQ登录")
            runOnUiThread {
                qqLoginWaitingResult = false
                FixedToast.showShort(this@LoginActivity, "已取消QQ登录")
                loading?.visibility = View.GONE
                isProcessingQQLogin = false
            }
        }
        
        // Warnings are only logged. The loading view and the waiting flag stay as they are, so the
        // onResume timeout may still close them.
        override fun onWarning(warning: Int) {
            Log.w("LoginActivity", "QQ登录警告，警告码: $warning")
        }
    }

    /** 需要交给 QQ SDK 处理的 requestCode */
    private val qqLoginRequestCodes: Set<Int> = setOf(10100, 11101)

    /**
     * Setup order matters: the receivers are registered before loginViewModel is created, and
     * handleWeChatLoginIntent runs only after it exists, because that call reaches the view model.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        
        // 设置状态栏透明，让背景图延伸到状态栏区域
        window.statusBarColor = android.graphics.Color.TRANSPARENT
        // Both system bars are made transparent, and the window then draws behind them so the
        // background can fill the screen.
        window.navigationBarColor = android.graphics.Color.TRANSPARENT
        
        // On Android R and later, insets are handled through setDecorFitsSystemWindows and the
        // insets controller. Older versions use the deprecated system UI visibility flags for the
        // same layout and dark status-bar icons.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            window.setDecorFitsSystemWindows(false)
            window.decorView.windowInsetsController?.setSystemBarsAppearance(
                WindowInsetsController.APPEARANCE_LIGHT_STATUS_BARS,
                WindowInsetsController.APPEARANCE_LIGHT_STATUS_BARS
            )
        } else {
            @Suppress("DEPRECATION")
            window.decorView.systemUiVisibility =
                View.SYSTEM_UI_FLAG_LAYOUT_STABLE or View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION or
                        View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN or View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY or
                        View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR
        }
        
        // The layout is inflated with setContentView. Every view below is looked up by id rather
        // than through the binding field.
        setContentView(R.layout.activity_login_new)
        // Lets the password and code login screens close this one after their own success. It is
        // unregistered unconditionally in onDestroy.
        ContextCompat.registerReceiver(this, loginPageSuccessReceiver,
            IntentFilter("com.example.danmaku.login.page.success"), ContextCompat.RECEIVER_NOT_EXPORTED)

        // 设置背景图到根布局
        findViewById<android.view.ViewGroup>(android.R.id.content).setBackgroundResource(R.drawable.group59)

        DanmakuLiveSessionHelper.stopLiveSession(this)
        // Created here because checkAndShowPrivacyPolicy at the end of onCreate depends on it.
        privacyPolicyManager = PrivacyPolicyManager(this)
        
        // 初始化微信SDK
        initWeChatSDK()
        
        // 注册微信登录广播接收器
        registerWeChatLoginReceiver()
        
        // 初始化QQ SDK
        initQQSDK()
        
        // 注册QQ登录广播接收器
        registerQQLoginReceiver()
        
        // Assigned after the SDK setup and receiver registration. Any callback that hides the
        // loading view before this point has no effect.
        loading = findViewById<View>(R.id.pb_loading)
        
        // Views are fetched as nullable lookups, and each listener is attached with a safe call,
        // so any view missing from the layout simply gets no behavior.
        val etUsername = findViewById<EditText>(R.id.et_username)
        val etPassword = findViewById<EditText>(R.id.et_password)
        val tvLoginPassword = findViewById<TextView>(R.id.tv_login_password)
        val tvLoginVerification = findViewById<TextView>(R.id.tv_login_verification)
        val etPhone = findViewById<EditText>(R.id.et_phone)
        val etVerification = findViewById<EditText>(R.id.et_verification)
        val etUsernameLogin = findViewById<EditText>(R.id.et_username)
        val etPasswordLogin = findViewById<EditText>(R.id.et_password)
        val tvForgetPassword = findViewById<TextView>(R.id.tv_forget_password)
        // 统一使用登录按钮作为登录入口
        val btnLogin = findViewById<Button>(R.id.btn_login)
        val btnLoginRegister = findViewById<Button>(R.id.btn_login_register)
        val tvGetVerification = findViewById<TextView>(R.id.tv_get_verification)
        val tvAgreementText = findViewById<TextView>(R.id.tv_agreement_text)
        val cbRememberMe = findViewById<CheckBox>(R.id.cb_remember_me)
        val tvAutoLogin = findViewById<TextView>(R.id.tv_auto_login)
        val ivPasswordToggle = findViewById<ImageView>(R.id.iv_password_toggle)
        val rlVerificationContainer = findViewById<RelativeLayout>(R.id.rl_verification_container)
        val rlPasswordContainer = findViewById<RelativeLayout>(R.id.rl_password_container)
        
        // 密码可见性切换
        var passwordVisible = false
        // passwordVisible is a local captured by the click lambda. It starts false, matching a
        // field that begins masked.
        ivPasswordToggle?.setOnClickListener {
            passwordVisible = !passwordVisible
            if (passwordVisible) {
                // The visible-password variation combined with the text class shows the
                // characters. The else branch switches back to masked input.
                etPassword?.inputType = InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD or
                        InputType.TYPE_CLASS_TEXT
                ivPasswordToggle.setImageResource(R.drawable.eye)
            } else {
                etPassword?.inputType = InputType.TYPE_TEXT_VARIATION_PASSWORD or
                        InputType.TYPE_CLASS_TEXT
                ivPasswordToggle.setImageResource(R.drawable.eye_not)
            }
            // Puts the cursor back at the end of the text after the input type has been switched.
            etPassword?.setSelection(etPassword.text.length)
        }
        
        // 初始化自动登录状态（从SharedPreferences读取）
        val prefs = getSharedPreferences("user_prefs", MODE_PRIVATE)
        // AUTO_LOGIN defaults to false. The checkbox is set before its change listener is attached
        // further down, so restoring the saved state does not call setAutoLogin.
        val autoLogin = prefs.getBoolean("AUTO_LOGIN", false)
        cbRememberMe?.isChecked = autoLogin
        
        val userInfoRepository = UserInfoRepositorySingleton.getInstance(applicationContext)
        
        // ViewModelProvider returns the same LoginViewModel for this activity across configuration
        // changes, so the LiveData results survive recreation.
        loginViewModel = ViewModelProvider(this, LoginViewModelFactory(userInfoRepository))
            .get(LoginViewModel::class.java)
        
        // 处理启动时携带的微信登录回调Intent
        handleWeChatLoginIntent(intent)
        
        // 启动app后，如果AUTO_LOGIN为true，立即进行静默登录
        if (autoLogin) {
            // Silent login. Its result reaches the same loginResult, needSetPassword and
            // currentUserInfo observers as a manual login.
            loginViewModel.autoLogin()
        }
        
        // 观察登录表单状态
        loginViewModel.loginFormState.observe(this) { loginFormState ->
            if (loginFormState == null) return@observe
            // The button is re-enabled on every form state, even one with errors. Validation
            // errors appear only as field errors.
            btnLogin?.isEnabled = true
            if (loginFormState.usernameError != null) {
                etUsername?.error = getString(loginFormState.usernameError)
            } else {
                etUsername?.error = null
            }
            if (loginFormState.passwordError != null) {
                etPassword?.error = getString(loginFormState.passwordError)
            } else {
                etPassword?.error = null
            }
        }

        // Runs one validation at once so the form state matches whatever text the fields hold when
        // the screen opens.
        loginViewModel.loginDataChanged(
            etUsername?.text.toString(),
            etPassword?.text.toString()
        )
        
        // 观察登录结果
        loginViewModel.loginResult.observe(this) { loginResult ->
            if (loginResult == null) return@observe
            // Any result, success or failure, hides the loading view and clears both third-party
            // in-progress flags, so a new WeChat or QQ login can start. Success is carried forward
            // by the needSetPassword observer, not here.
            try {
            loading?.visibility = View.GONE
                isProcessingWeChatLogin = false  // 登录完成，重置标志
                isProcessingQQLogin = false  // QQ登录完成，重置标志
            if (loginResult.error != null) {
                    // Cleared on failure so that a later, unrelated success does not skip the
                    // phone-binding check.
                    completedThirdPartyBindPhone = false
                    // A non-empty server message wins over the error resource. For example, a
                    // message of "" falls back to getString(loginResult.error).
                    val err = loginResult.message?.takeIf { it.isNotEmpty() } ?: getString(loginResult.error)
                    runOnUiThread {
                        FixedToast.showLong(
                            this@LoginActivity,
                            err
                        )
                    }
                    Log.e("LoginActivity", "登录失败: $err")
                }
            } catch (e: Exception) {
                // If handling the result throws, the same state is reset and a generic failure
                // toast is shown.
                Log.e("LoginActivity", "处理登录结果异常", e)
                loading?.visibility = View.GONE
                isProcessingWeChatLogin = false
                isProcessingQQLogin = false
                runOnUiThread {
                    FixedToast.showLong(this@LoginActivity, "登录处理失败，请重试")
                }
            }
        }
        
        // 观察设置密码结果
        loginViewModel.setPasswordResult.observe(this) { result ->
            result?.let {
                // On success, the login continues with the user already stored in loginResult. On
                // error, only a toast is shown and the dialog is left open.
                when (it) {
                    is com.example.danmaku.app.data.model.Result.Success -> {
                        FixedToast.showShort(this, getString(R.string.password_set_success))
                        // 密码设置成功后，继续完成登录流程
                        loginViewModel.loginResult.value?.success?.let { loggedInUser ->
                            // 记录登录结果
                            setResult(Activity.RESULT_OK)
                            // A non-null dialog means the continuation has not run yet. Setting it
                            // to null first stops the dismiss listener from navigating a second
                            // time.
                            if (setPasswordDialog != null) {
                                setPasswordDialog = null
                                updateUiWithUser(loggedInUser)
                            }
                        }
                    }
                    is com.example.danmaku.app.data.model.Result.Error -> {
                        FixedToast.showShort(this, getString(R.string.password_set_failed) + ": " + it.exception.message)
                    }
                }
            }
        }
        
            // 观察是否需要设置密码
        loginViewModel.needSetPassword.observe(this) { needSetPassword ->
                if (needSetPassword == true) {
                    // 显示设置密码对话框
                FixedToast.showLong(this, "首次登录，建议设置密码以保护账户安全")
                // Only the true case opens the dialog. Both false and null values go to the else
                // branch.
                showSetPasswordDialog()
                } else {
                    // 不需要设置密码，直接登录成功，记录登录结果
                    loginViewModel.loginResult.value?.success?.let {
                        // Reached only when loginResult already holds a successful user. Without
                        // one, this branch does nothing.
                        setResult(Activity.RESULT_OK)
                    // Right after a third-party phone bind, the phone is known to be bound, so the
                    // user goes straight home with the userId and the phone check is skipped.
                    if (completedThirdPartyBindPhone) {
                        completedThirdPartyBindPhone = false
                        navigateToMainActivity(it.userId)
                        return@observe
                    }
                    // The normal path: the phone binding is checked before navigating.
                    updateUiWithUser(it)
                    }
                }
            }
        
        // 观察微信登录后需要绑定手机号
        loginViewModel.needBindPhoneWechat.observe(this) { triple ->
            if (triple == null) return@observe
            // The WeChat code and app id are passed to the bind page. The session token is what
            // the later wechatBindPhone call uses.
            val (wechatCode, wechatAppId, userToken) = triple
            // 未拿到登录态 token 时无法绑定，提示重新登录
            if (userToken.isEmpty()) {
                // Without a session token there is nothing to bind with, so the attempt ends here
                // and the request is cleared.
                loading?.visibility = View.GONE
                isProcessingWeChatLogin = false
                FixedToast.showShort(this, "未获取到登录态，请重试微信登录")
                loginViewModel.clearNeedBindPhoneWechat()
                return@observe
            }
            // Cleared before launching, so the same bind request is not acted on again.
            loginViewModel.clearNeedBindPhoneWechat()
            loading?.visibility = View.GONE
            isProcessingWeChatLogin = false
            // The result of this screen comes back to bindPhoneForThirdPartyLauncher, which sends
            // the phone and code with this token to wechatBindPhone.
            val intent = Intent(this, BindPhoneActivity::class.java)
                .putExtra("pending_type", "wechat")
                .putExtra("wechat_code", wechatCode)
                .putExtra("wechat_appid", wechatAppId)
                .putExtra("wechat_token", userToken)
            bindPhoneForThirdPartyLauncher.launch(intent)
        }

        // 观察QQ登录后需要绑定手机号
        loginViewModel.needBindPhoneQQ.observe(this) { qqToken ->
            if (qqToken == null) return@observe
            // An empty token means the backend gave no session to bind, so the QQ attempt ends and
            // the request is cleared.
            if (qqToken.isEmpty()) {
                loading?.visibility = View.GONE
                isProcessingQQLogin = false
                FixedToast.showShort(this, "未获取到登录态，请重试QQ登录")
                loginViewModel.clearNeedBindPhoneQQ()
                return@observe
            }
            loginViewModel.clearNeedBindPhoneQQ()
            loading?.visibility = View.GONE
            isProcessingQQLogin = false
            // The bind page returns pending_type "qq", so the launcher callback calls qqBindPhone
            // with this token.
            val intent = Intent(this, BindPhoneActivity::class.java)
                .putExtra("pending_type", "qq")
                .putExtra("qq_token", qqToken)
            bindPhoneForThirdPartyLauncher.launch(intent)
        }
        
        // 当用户信息获取后，检查是否需要设置密码
        loginViewModel.currentUserInfo.observe(this) { userInfo ->
            if (userInfo != null) {
                // Each non-null user info triggers the password check, whose answer arrives
                // through needSetPassword above.
                loginViewModel.checkNeedSetPassword(userInfo)
            }
        }
        
        // 观察验证码发送结果
        loginViewModel.sendVerificationResult.observe(this) { success ->
            success?.let {
                // The countdown starts only after a confirmed send. A failed send leaves the
                // button enabled.
                if (it) {
                    FixedToast.showShort(this, "验证码已发送~")
                    startCountDown()  // 启动倒计时
                } else {
                    FixedToast.showShort(this, "验证码发送失败=-=")
                }
            }
        }
        
        // 登录方式切换：默认选中密码登录
        var isPassword = true
        var isSMS = false
        
        val phoneLoginContainer = findViewById<FrameLayout>(R.id.btn_phone_login)
        val passwordLoginContainer = findViewById<FrameLayout>(R.id.btn_password_login)

        // The phone-login screen opens after a 200 ms delay. This activity stays behind it and
        // finishes when the login-page success broadcast arrives.
        phoneLoginContainer?.setOnClickListener {
            isPassword = false
            isSMS = true
            phoneLoginContainer?.postDelayed({
                val intent = Intent(this, PhoneLoginActivity::class.java)
                startActivity(intent)
            }, 200)
        }
        
        // Same delayed launch for the password-login screen, using the same broadcast to close
        // this one.
        passwordLoginContainer?.setOnClickListener {
            isPassword = true
            isSMS = false
            passwordLoginContainer?.postDelayed({
                val intent = Intent(this, PasswordLoginActivity::class.java)
                startActivity(intent)
            }, 200)
        }

        
        if (etUsername != null) {
            // Each edit of either field re-runs validation with the current text of both fields.
            afterTextChanged(etUsername) {
                loginViewModel.loginDataChanged(
                    etUsername.text.toString(),
                    etPassword?.text.toString()
                )
            }
        }
        
        if (etPassword != null) {
            afterTextChanged(etPassword) {
                loginViewModel.loginDataChanged(
                    etUsername?.text.toString(),
                    etPassword.text.toString()
                )
            }
        }
        
        // Pressing done on the password field calls login directly, without showing the loading
        // view or resetting lastThirdPartyLoginType. Returning false also lets the editor carry
        // out its default action.
        etPassword?.setOnEditorActionListener { _, actionId, _ ->
            when (actionId) {
                EditorInfo.IME_ACTION_DONE ->
                    loginViewModel.login(
                        etUsername?.text.toString(),
                        etPassword.text.toString()
                    )
            }
            false
        }
        
        // Pressing done on the verification field calls the phone and code login, with the same
        // false return so the default action still happens.
        etVerification?.setOnEditorActionListener { _, actionId, _ ->
            when (actionId) {
                EditorInfo.IME_ACTION_DONE ->
                    loginViewModel.loginRegister(
                        etPhone?.text.toString(),
                        etVerification.text.toString()
                    )
            }
            false
        }
        
        // 记住密码/自动登录逻辑（单一控制）
        cbRememberMe?.setOnCheckedChangeListener { _, isChecked ->
            loginViewModel.setAutoLogin(isChecked)
        }
        
        // 密码登录按钮
        btnLogin?.setOnClickListener {
            // Input is trimmed before checking, so "  abc " is sent as "abc", and a field of only
            // spaces counts as empty.
            val username = etUsername?.text.toString().trim()
            val password = etPassword?.text.toString().trim()
            
            // 验证输入是否完整
            if (username.isEmpty()) {
                FixedToast.showShort(this, "请输入账号")
                return@setOnClickListener
            }
            if (password.isEmpty()) {
                FixedToast.showShort(this, "请输入密码")
                return@setOnClickListener
            }
            
            // On first launch, tapping login counts as agreeing to the privacy policy. The
            // agreement is recorded, first launch is marked, and the push registrars are started
            // before the request goes out.
            if (PrivacyPolicyManager(this).isFirstLaunch()) {
                PrivacyPolicyManager(this).markPrivacyPolicyAgreed()
                PrivacyPolicyManager(this).markFirstLaunch()
                MiPushRegistrar.registerIfReady(this@LoginActivity.application)
                OppoPushRegistrar.registerIfReady(this@LoginActivity.application)
                HonorPushRegistrar.registerIfReady(this@LoginActivity.application)
                HuaweiPushRegistrar.registerIfReady(this@LoginActivity.application)
            }
            // A null type makes checkPhoneAndNavigate open the plain bind page if the account has
            // no phone number.
            loading?.visibility = View.VISIBLE
            lastThirdPartyLoginType = null
            // 密码登录
            loginViewModel.login(username, password)
        }
        
        // 注册按钮
        btnLoginRegister?.setOnClickListener {
            // Same trimming and empty checks as password login, applied to the phone and
            // verification code.
            val phone = etPhone?.text.toString().trim()
            val verification = etVerification?.text.toString().trim()
            
            // 验证输入是否完整
            if (phone.isEmpty()) {
                FixedToast.showShort(this, "请输入手机号")
                return@setOnClickListener
            }
            if (verification.isEmpty()) {
                FixedToast.showShort(this, "请输入验证码")
                return@setOnClickListener
            }
            
            // First-launch privacy handling is the same as in the password login handler.
            if (PrivacyPolicyManager(this).isFirstLaunch()) {
                PrivacyPolicyManager(this).markPrivacyPolicyAgreed()
                PrivacyPolicyManager(this).markFirstLaunch()
                MiPushRegistrar.registerIfReady(this@LoginActivity.application)
                OppoPushRegistrar.registerIfReady(this@LoginActivity.application)
                HonorPushRegistrar.registerIfReady(this@LoginActivity.application)
                HuaweiPushRegistrar.registerIfReady(this@LoginActivity.application)
            }
            loading?.visibility = View.VISIBLE
            Log.d("LoginActivity", "登录注册: 手机号=$phone")
            // Cleared for the same reason as in password login, so a later missing phone is not
            // routed to a third-party bind.
            lastThirdPartyLoginType = null
            loginViewModel.loginRegister(phone, verification)
        }
        
        // 获取验证码按钮（发送验证码到手机号）
        tvGetVerification?.setOnClickListener {
            val phone = etPhone?.text.toString().trim()
            // The "+86" form is built only for the toast. For example, an 11-digit number is shown
            // with "+86" in front, but the raw input is what reaches sendVerification.
            if (phone.isNotEmpty() && isValidPhoneNumber(phone)) {
                // 显示发送成功提示（前端立即反馈）
                val formattedPhone = if (phone.startsWith("+86")) phone else "+86$phone"
                FixedToast.showShort(this, "将发送验证码到: $formattedPhone")
                // 调用发送验证码接口
                loginViewModel.sendVerification(phone)
            } else {
                FixedToast.showShort(this, "请输入有效的手机号码")
            }
        }
        
        // 忘记密码按钮
        tvForgetPassword?.setOnClickListener {
            // Starts the forgot-password flow on top of this screen without finishing it.
            val intent = Intent(this, ForgotPasswordStep1Activity::class.java)
            startActivity(intent)
        }
        
        // 用户协议和隐私设置文本点击事件
        tvAgreementText?.let { textView ->
            val fullText = "登录表示您同意我们的用户协议和隐私设置"
            // Each phrase is 4 characters long, so start + 4 is its exclusive end. A span is added
            // only when indexOf finds the phrase, that is, when the start is 0 or more.
            val spannableString = SpannableString(fullText)
            
            // 找到"用户协议"和"隐私设置"的位置
            val userAgreementStart = fullText.indexOf("用户协议")
            val userAgreementEnd = userAgreementStart + 4
            val privacyStart = fullText.indexOf("隐私设置")
            val privacyEnd = privacyStart + 4
            
            // 设置"用户协议"的点击事件
            if (userAgreementStart >= 0) {
                // Tapping the user-agreement phrase opens UserAgreementActivity. updateDrawState
                // colors the phrase and removes the default link underline.
                val userAgreementClickableSpan = object : ClickableSpan() {
                    override fun onClick(widget: View) {
                        val intent = Intent(this@LoginActivity, UserAgreementActivity::class.java)
                        startActivity(intent)
                    }
                    
                    override fun updateDrawState(ds: android.text.TextPaint) {
                        super.updateDrawState(ds)
                        ds.color = android.graphics.Color.parseColor("#FA8CBD")  // 可点击文本颜色
                        ds.isUnderlineText = false  // 去掉下划线
                    }
                }
                spannableString.setSpan(
                    userAgreementClickableSpan,
                    userAgreementStart,
                    userAgreementEnd,
                    Spannable.SPAN_EXCLUSIVE_EXCLUSIVE
                )
            }
            
            // 设置"隐私设置"的点击事件
            if (privacyStart >= 0) {
                // The privacy phrase uses the same styling but opens PrivacyPolicyActivity.
                val privacyClickableSpan = object : ClickableSpan() {
                    override fun onClick(widget: View) {
                        val intent = Intent(this@LoginActivity, PrivacyPolicyActivity::class.java)
                        startActivity(intent)
                    }
                    
                    override fun updateDrawState(ds: android.text.TextPaint) {
                        super.updateDrawState(ds)
                        ds.color = android.graphics.Color.parseColor("#FA8CBD")  // 可点击文本颜色
                        ds.isUnderlineText = false  // 去掉下划线
                    }
                }
                spannableString.setSpan(
                    privacyClickableSpan,
                    privacyStart,
                    privacyEnd,
                    Spannable.SPAN_EXCLUSIVE_EXCLUSIVE
                )
            }
            
            // ClickableSpan only receives taps when the TextView uses LinkMovementMethod, which is
            // set on the next line.
            textView.text = spannableString
            // 设置点击事件处理
            textView.movementMethod = android.text.method.LinkMovementMethod.getInstance()
            // 设置高亮颜色为透明，避免点击时显示背景色块
            textView.highlightColor = android.graphics.Color.TRANSPARENT
        }
        
        // 检查隐私政策同意状态
        checkAndShowPrivacyPolicy()
        
        // 微信登录按钮
        val btnWeChatLogin = findViewById<FrameLayout>(R.id.btn_wechat_login)
        // Starts WeChat authorization. The resulting code comes back through the broadcast, the
        // Intent or the prefs fallback.
        btnWeChatLogin?.setOnClickListener {
            requestWeChatLogin()
        }
        
        // QQ登录按钮
        val btnQQLogin = findViewById<FrameLayout>(R.id.btn_qq_login)
        // Starts QQ authorization. The credentials come back through qqLoginListener or the QQ
        // broadcast.
        btnQQLogin?.setOnClickListener {
            requestQQLogin()
        }
    }
    
    /**
     * Only userId is used. It becomes the fallback id if the user-info lookup gives none.
     */
    private fun updateUiWithUser(model: LoggedInUserView) {
        // 不使用name字段，不进行欢迎提示
        // 登录成功后检查是否已绑定手机号
        checkPhoneAndNavigate(model.userId)
    }

    /**
     * 检查当前登录用户是否已绑定手机号：
     * - 已绑定：直接进首页；
     * - 未绑定：跳转到绑定手机号页面。
     */
    private fun checkPhoneAndNavigate(fallbackUserId: String? = null) {
        // Runs in lifecycleScope, so the lookup is cancelled if the activity is destroyed before
        // it finishes.
        lifecycleScope.launch {
            val userInfoRepository = UserInfoRepositorySingleton.getInstance(applicationContext)
            // Reads the repository's current user at this moment. No user, or a user without a
            // token, means the phone cannot be looked up.
            val user = userInfoRepository.getCurrentUser().value
            val token = user?.token
            // Without a user or token, the phone check is skipped and the user goes home with the
            // fallback id.
            if (user == null || token == null) {
                // 没有当前用户或 token 时兜底直接进首页
                navigateToMainActivity(fallbackUserId)
                return@launch
            }

            // 在 IO 协程中获取用户信息，判断手机号是否已绑定
            val userInfo = withContext(Dispatchers.IO) {
                // The network call runs on the IO dispatcher. Execution returns to the main
                // dispatcher to navigate.
                fetchUserInfoApi(userInfoRepository, token)
            }

            // A null userInfo, such as from a failed fetch, leaves phone null and is handled the
            // same as an account without a phone.
            val phone = userInfo?.phoneNumber
            if (!phone.isNullOrBlank()) {
                // The server's uuid is preferred, and fallbackUserId is used only when it is
                // missing.
                val uid = userInfo?.uuid ?: fallbackUserId
                navigateToMainActivity(uid)
            } else {
                // WeChat and QQ logins reuse the current session token as the bind token and
                // expect a result. Any other login opens BindPhoneActivity without a result
                // callback.
                when (lastThirdPartyLoginType) {
                    "wechat" -> {
                        val intent = Intent(this@LoginActivity, BindPhoneActivity::class.java)
                            .putExtra("pending_type", "wechat")
                            .putExtra("wechat_token", token)
                        bindPhoneForThirdPartyLauncher.launch(intent)
                    }
                    "qq" -> {
                        val intent = Intent(this@LoginActivity, BindPhoneActivity::class.java)
                            .putExtra("pending_type", "qq")
                            .putExtra("qq_token", token)
                        bindPhoneForThirdPartyLauncher.launch(intent)
                    }
                    else -> startActivity(Intent(this@LoginActivity, BindPhoneActivity::class.java))
                }
            }
        }
    }

    private fun navigateToMainActivity(explicitUserId: String? = null) {
        // PostLoginNavigation decides between home and onboarding. This method only passes the id
        // along.
        PostLoginNavigation.goHomeOrOnboarding(this, explicitUserId)
    }
    
    private fun showLoginFailed(errorString: Int) {
        // Uses the application context, so the toast does not depend on this activity's window.
        val appContext = applicationContext
        FixedToast.showShort(appContext, getString(errorString))
    }
    
    /**
     * Toggle the visibility of the given views.
     */
    private fun switchState(vararg views: View?) {
        // Flips each view between VISIBLE and INVISIBLE. A GONE view counts as not visible and
        // becomes VISIBLE, and null entries are skipped.
        views.forEach { 
            it?.let { view ->
                view.visibility = if (view.visibility == View.VISIBLE) View.INVISIBLE else View.VISIBLE
            }
        }
    }
    
    /**
     * 开始验证码倒计时
     */
    private fun startCountDown() {
        // The button is disabled for the whole countdown, so a new send can only be requested
        // after onFinish.
        val tvGetVerification = findViewById<TextView>(R.id.tv_get_verification)
        
        // 取消之前的倒计时（如果有）
        countDownTimer?.cancel()
        
        // 禁用获取验证码按钮
        tvGetVerification?.isEnabled = false
        tvGetVerification?.text = "重新获取 60s"
        
        // 创建倒计时器
        countDownTimer = object : CountDownTimer(60000, 1000) {
            override fun onTick(millisUntilFinished: Long) {
                tvGetVerification?.text = "重新获取 ${millisUntilFinished / 1000}s"
            }

            override fun onFinish() {
                tvGetVerification?.isEnabled = true
                tvGetVerification?.text = "获取验证码"
            }
        }.apply {
            start()
        }
    }
    
    /**
     * 验证手机号格式
     */
    private fun isValidPhoneNumber(phone: String): Boolean {
        // 中国大陆手机号正则表达式
        // 支持格式：13x, 14x, 15x, 16x, 17x, 18x, 19x 开头，共11位
        // 支持带 +86 前缀的格式
        val phoneRegex = "^(\\+86)?1[3-9]\\d{9}$".toRegex()
        // Accepts an optional "+86" and then 1, a digit from 3 to 9, and nine more digits. For
        // example, "+86" followed by an 11-digit number starting with "139" matches, while a
        // number starting with "12" or one only 10 digits long does not.
        return phone.matches(phoneRegex)
    }
    
    /**
     * 检查并显示隐私政策弹窗
     */
    private fun checkAndShowPrivacyPolicy() {
        // 检查是否需要显示隐私政策
        val status = privacyPolicyManager.getPrivacyPolicyStatus()
        Log.d("LoginActivity", "隐私政策状态: $status")
        
        // The dialog is shown only when the manager asks for it. Otherwise a pending first-launch
        // mark is recorded so it is not left set.
        if (privacyPolicyManager.shouldShowPrivacyPolicy()) {
            // 显示隐私政策弹窗
            Log.d("LoginActivity", "需要显示隐私政策")
            showPrivacyPolicyDialog()
        } else {
            Log.d("LoginActivity", "用户已同意隐私政策，无需显示")
            // 如果用户已经同意隐私政策，标记为已启动
            if (privacyPolicyManager.isFirstLaunch()) {
                privacyPolicyManager.markFirstLaunch()
            }
        }
    }
    
    /**
     * 显示隐私政策弹窗
     */
    private fun showPrivacyPolicyDialog() {
        try {
            // The dialog decides the outcome: agreeing records consent and starts push and QQ
            // privacy setup, while disagreeing closes this screen.
            privacyPolicyDialog = PrivacyPolicyDialog(this).apply {
                // 设置同意回调
                setOnAgreeListener {
                    Log.d("LoginActivity", "用户同意隐私政策")
                    privacyPolicyManager.markPrivacyPolicyAgreed()
                    // 标记已启动（用户同意后，后续不再显示隐私政策）
                    privacyPolicyManager.markFirstLaunch()
                    // Push registration waits for consent, so it is triggered here the moment the
                    // user agrees.
                    MiPushRegistrar.registerIfReady(this@LoginActivity.application)
                    OppoPushRegistrar.registerIfReady(this@LoginActivity.application)
                    HonorPushRegistrar.registerIfReady(this@LoginActivity.application)
                    HuaweiPushRegistrar.registerIfReady(this@LoginActivity.application)
                    QQLoginHelper.applyPrivacyGrantIfAgreed(this@LoginActivity)
                }
                
                // 设置不同意回调
                setOnDisagreeListener {
                    Log.d("LoginActivity", "用户不同意隐私政策")
                    // Declining closes the login screen.
                    finish()
                }
            }
            
            privacyPolicyDialog?.show()
        } catch (e: Exception) {
            // If the dialog cannot be shown, consent is recorded anyway and push registration
            // starts, so the user is not blocked.
            Log.e("LoginActivity", "显示隐私政策对话框失败", e)
            // 如果显示失败，直接标记为已同意（避免阻塞用户使用）
            privacyPolicyManager.markPrivacyPolicyAgreed()
            privacyPolicyManager.markFirstLaunch()
            // 立即统一注册推送
            MiPushRegistrar.registerIfReady(this@LoginActivity.application)
            OppoPushRegistrar.registerIfReady(this@LoginActivity.application)
            HonorPushRegistrar.registerIfReady(this@LoginActivity.application)
            HuaweiPushRegistrar.registerIfReady(this@LoginActivity.application)
        }
    }
    
    /**
     * 显示设置密码对话框
     */
    private fun showSetPasswordDialog() {
        // Stops a second dialog from being stacked when needSetPassword fires again while one is
        // showing.
        if (setPasswordDialog?.isVisible == true) {
            return
        }
        
        setPasswordDialog = SetPasswordDialog.newInstance()
        // The entered password goes to setPassword. The outcome comes back through the
        // setPasswordResult observer.
        setPasswordDialog?.setOnPasswordSetListener { password ->
            loginViewModel.setPassword(password)
        }
        // Closing the dialog continues the login unless a successful password set already did.
        setPasswordDialog?.setOnDismissListener {
            // 对话框关闭后，继续登录流程
            loginViewModel.loginResult.value?.success?.let {
                setResult(Activity.RESULT_OK)
                // If the success observer has already run, the field is null here and dismissing
                // does nothing more.
                if (setPasswordDialog != null) {
                    setPasswordDialog = null
                    updateUiWithUser(it)
                }
            }
        }
        setPasswordDialog?.show(supportFragmentManager, "SetPasswordDialog")
    }
    
    /**
     * 初始化微信SDK
     */
    private fun initWeChatSDK() {
        try {
            // An empty app id leaves wxApi null, and requestWeChatLogin then reports that the SDK
            // is not initialized.
            val appId = WeChatLoginHelper.getWeChatAppId(this)
            if (appId.isNotEmpty()) {
                wxApi = WeChatLoginHelper.initWeChat(this, appId)
                if (wxApi == null) {
                    Log.e("LoginActivity", "微信SDK初始化失败")
                } else {
                    Log.d("LoginActivity", "微信SDK初始化成功，AppID: $appId")
                }
            } else {
                Log.w("LoginActivity", "微信AppID未配置")
            }
        } catch (e: Exception) {
            Log.e("LoginActivity", "初始化微信SDK异常", e)
        }
    }
    
    /**
     * 注册微信登录广播接收器
     */
    private fun registerWeChatLoginReceiver() {
        // Handles only the WeChat success action. An empty or missing code hides the loading view
        // and shows a toast instead of calling the view model.
        weChatLoginReceiver = object : BroadcastReceiver() {
            override fun onReceive(context: Context?, intent: Intent?) {
                try {
                    if (intent?.action == "com.example.danmaku.wechat.login.success") {
                        val code = intent.getStringExtra("wechat_code")
                        if (!code.isNullOrEmpty()) {
                            Log.d("LoginActivity", "收到微信登录code（通过广播）")
                            // 在主线程中处理
                            runOnUiThread {
                                processWeChatLoginCode(code)
                            }
                        } else {
                            Log.e("LoginActivity", "微信登录code为空")
                            runOnUiThread {
                                FixedToast.showShort(this@LoginActivity, "微信登录失败：未获取到授权码，请重试")
                            loading?.visibility = View.GONE
                            }
                        }
                    }
                } catch (e: Exception) {
                    Log.e("LoginActivity", "处理微信登录广播异常", e)
                    runOnUiThread {
                        loading?.visibility = View.GONE
                        FixedToast.showLong(this@LoginActivity, "微信登录处理失败，请重试")
                    }
                }
            }
        }
        
        // 注册广播接收器
        val filter = IntentFilter("com.example.danmaku.wechat.login.success")
        // Registration failures are only logged. WeChat results can then still arrive through the
        // Intent or the prefs fallback.
        try {
            weChatLoginReceiver?.let {
                ContextCompat.registerReceiver(this, it, filter, ContextCompat.RECEIVER_NOT_EXPORTED)
            }
            Log.d("LoginActivity", "微信登录广播接收器注册成功")
        } catch (e: Exception) {
            Log.e("LoginActivity", "注册微信登录广播接收器失败", e)
        }
    }
    
    /**
     * 请求微信登录
     */
    fun requestWeChatLogin() {
        if (wxApi == null) {
            FixedToast.showShort(this, "微信SDK未初始化，请检查配置")
            return
        }
        
        // Set before the request, even if it fails, so a later phone check knows this was a WeChat
        // login.
        lastThirdPartyLoginType = "wechat"
        // A false return from the helper is reported as a possibly missing WeChat install.
        val success = WeChatLoginHelper.requestWeChatLogin(wxApi!!)
        if (!success) {
            FixedToast.showShort(this, "微信登录失败，请检查是否安装了微信")
        }
    }
    
    /**
     * 初始化QQ SDK
     */
    private fun initQQSDK() {
        // Logs the signature digests, resets the SDK's cached app info and sets the permission
        // flag with the device model. All of this happens before checking that the
        // application-wide instance exists.
        try {
            // 输出应用签名信息，用于QQ开放平台配置对比
            com.example.danmaku.app.utils.SignatureUtils.logSignatureInfo(this, "LoginActivity")
            
            // 重置QQ SDK的应用信息缓存，确保使用最新配置
            Tencent.resetTargetAppInfoCache()
            Tencent.resetQQAppInfoCache()
            Tencent.resetTimAppInfoCache()
            
            // 设置用户已授予必要权限
            Tencent.setIsPermissionGranted(true, Build.MODEL)
            
            // Without the application-wide instance, QQ login is unavailable, and requestQQLogin
            // will report that.
            if (getQqTencent() == null) {
                Log.e("LoginActivity", "QQ SDK未在Application中初始化")
                return
            }

            Log.d("LoginActivity", "QQ SDK已初始化，AppID: ${QQLoginHelper.getQQAppId(this)}")
            
            // 验证签名配置信息（用于调试）
            val md5 = com.example.danmaku.app.utils.SignatureUtils.getMD5(this)
            val sha1 = com.example.danmaku.app.utils.SignatureUtils.getSHA1(this)
            Log.d("LoginActivity", "当前应用签名MD5 (QQ开放平台需要): ${md5 ?: "获取失败"}")
            Log.d("LoginActivity", "当前应用签名SHA1: ${sha1 ?: "获取失败"}")
            Log.d("LoginActivity", "请在QQ开放平台确认以下信息：")
            Log.d("LoginActivity", "  包名: ${packageName}")
            Log.d("LoginActivity", "  AppID: ${QQLoginHelper.getQQAppId(this)}")
            Log.d("LoginActivity", "  签名MD5 (32字符): ${md5 ?: "获取失败"}")
        } catch (e: Exception) {
            Log.e("LoginActivity", "初始化QQ SDK异常", e)
            e.printStackTrace()
        }
    }
    
    /**
     * 请求QQ登录
     */
    private fun requestQQLogin() {
        // Checked once here. The non-null assertions below rely on this check.
        if (getQqTencent() == null) {
            Log.e("LoginActivity", "QQ SDK未初始化")
            FixedToast.showShort(this, "QQ SDK未初始化，请检查配置")
            return
        }
        
        // Recorded before the SDK call so that checkPhoneAndNavigate can route a missing phone to
        // the QQ bind page.
        lastThirdPartyLoginType = "qq"
        
        // 登录前先退出旧会话
        try {
            if (getQqTencent()!!.isSessionValid) {
                Log.w("LoginActivity", "检测到 QQ session 有效，先 logout() 再重新发起授权")
            }
            // Logout always runs before a new login, whether or not the session is valid. Any
            // failure is ignored and the login continues.
            getQqTencent()!!.logout(this)
        } catch (e: Throwable) {
            Log.e("LoginActivity", "QQ logout 失败（可忽略，继续尝试登录）", e)
        }

        // 重置应用信息缓存，确保使用最新的配置
        Tencent.resetTargetAppInfoCache()
        Tencent.resetQQAppInfoCache()
        Tencent.resetTimAppInfoCache()
        
        Log.d("LoginActivity", "开始发起QQ登录请求...")
        // The "all" scope is requested, and qqLoginListener receives the outcome.
        val loginResult = getQqTencent()!!.login(this, "all", qqLoginListener)
        
        // Return values 0, 1 and 2 are treated as started: the waiting flag is set and the loading
        // view is shown. -1 logs out and resets. Any other value is reported as a failure.
        when (loginResult) {
            0 -> {
                Log.d("LoginActivity", "QQ登录正常启动")
                qqLoginWaitingResult = true
                loading?.visibility = View.VISIBLE
            }
            1 -> {
                Log.d("LoginActivity", "QQ登录开始")
                qqLoginWaitingResult = true
                loading?.visibility = View.VISIBLE
            }
            2 -> {
                Log.w("LoginActivity", "使用H5登录或显示下载页面")
                qqLoginWaitingResult = true
                loading?.visibility = View.VISIBLE
            }
            -1 -> {
                Log.e("LoginActivity", "QQ登录异常，尝试logout后重试")
                getQqTencent()!!.logout(this)
                FixedToast.showShort(this, "QQ登录异常，请重试")
                qqLoginWaitingResult = false
                loading?.visibility = View.GONE
            }
            else -> {
                Log.e("LoginActivity", "QQ登录出错，返回值: $loginResult")
                FixedToast.showShort(this, "QQ登录失败，请重试")
                qqLoginWaitingResult = false
                loading?.visibility = View.GONE
            }
        }
    }
    
    /**
     * 处理QQ登录access_token（调用后端通过OpenID登录接口）
     * 注意：传入的参数是access_token和openId
     */
    private fun processQQLoginAccessToken(accessToken: String, openId: String) {
        // 防止重复处理
        if (isProcessingQQLogin && lastProcessedQQAccessToken == accessToken) {
            // The same token while it is still in progress: this is a duplicate delivery, so it is
            // dropped.
            Log.d("LoginActivity", "QQ登录access_token已在处理中，跳过")
            return
        }
        
        // A different token while another login is in progress is dropped too. Nothing keeps it
        // for later.
        if (isProcessingQQLogin) {
            Log.d("LoginActivity", "QQ登录正在处理中，等待完成后再处理新的access_token")
            return
        }
        
        // Cleared again by the loginResult observer, the needBindPhoneQQ observer, the listener's
        // failure paths or the onResume timeout.
        isProcessingQQLogin = true
        lastProcessedQQAccessToken = accessToken
        
        Log.d("LoginActivity", "开始处理QQ登录 - access_token: ***, openId: $openId")
        Log.i("LoginActivity", "[QQ登录] 即将调后端 app_qq_login，请查看网络/后端日志")
        loading?.visibility = View.VISIBLE
        
        // 调用后端通过OpenID登录接口
        loginViewModel.qqLogin(accessToken, openId)
    }
    
    /**
     * 注册QQ登录广播接收器
     */
    private fun registerQQLoginReceiver() {
        // Only the QQ success action is handled, and both the token and the openid must be
        // non-empty. An incomplete broadcast is only logged, and the loading view is left as it
        // is.
        qqLoginReceiver = object : BroadcastReceiver() {
            override fun onReceive(context: Context?, intent: Intent?) {
                try {
                    if (intent?.action == "com.example.danmaku.qq.login.success") {
                        val accessToken = intent.getStringExtra("qq_access_token")
                        val openId = intent.getStringExtra("qq_openid")
                        if (!accessToken.isNullOrEmpty() && !openId.isNullOrEmpty()) {
                            Log.d("LoginActivity", "收到QQ登录（通过广播）- access_token: ***, openId: $openId")
                            // 在主线程中处理
                            runOnUiThread {
                                processQQLoginAccessToken(accessToken, openId)
                            }
                        } else {
                            // The token is masked only when it is present. An empty or null token
                            // is logged as is.
                            Log.e(
                                "LoginActivity",
                                "QQ登录数据不完整 - access_token: ${if (accessToken.isNullOrEmpty()) accessToken else "***"}, openId: $openId"
                            )
                        }
                    }
                } catch (e: Exception) {
                    Log.e("LoginActivity", "处理QQ登录广播失败", e)
                }
            }
        }
        
        // 注册广播接收器
        val filter = IntentFilter("com.example.danmaku.qq.login.success")
        qqLoginReceiver?.let {
            ContextCompat.registerReceiver(this, it, filter, ContextCompat.RECEIVER_NOT_EXPORTED)
        }
    }
    
    /**
     * 处理QQ登录回调
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        // Every result is logged with its extras keys to help trace QQ callbacks.
        super.onActivityResult(requestCode, resultCode, data)
        
        val dataUri = data?.data
        val extrasKeys = data?.extras?.keySet()
        Log.d(
            "LoginActivity",
            "[QQ登录] onActivityResult requestCode=$requestCode resultCode=$resultCode data=$dataUri extras=$extrasKeys"
        )
        
        // Only the request codes in qqLoginRequestCodes are forwarded to the SDK. The SDK then
        // calls qqLoginListener with the outcome.
        if (getQqTencent() != null && requestCode in qqLoginRequestCodes) {
            try {
                Tencent.onActivityResultData(requestCode, resultCode, data, qqLoginListener)
                
                if (resultCode == 11101) {
                    Tencent.handleResultData(data, qqLoginListener)
                }
            } catch (e: Exception) {
                Log.e("LoginActivity", "处理QQ登录onActivityResult异常", e)
                e.printStackTrace()
            }
        } else {
            Log.d(
                "LoginActivity",
                "[QQ登录] onActivityResult 未匹配QQ请求码(期望$qqLoginRequestCodes)，不处理"
            )
        }
    }
    
    /**
     * A WeChat callback delivered to the running instance is handled here, the same way as at
     * creation.
     */
    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        // 处理微信登录回调Intent
        handleWeChatLoginIntent(intent)
    }
    
    /**
     * The pending-credential checks run first, and then the QQ timeout is armed if an
     * authorization was started and has not answered yet.
     */
    override fun onResume() {
        super.onResume()
        Log.d("LoginActivity", "onResume: Activity恢复")
        
        // 检查是否有待处理的微信登录请求
        checkPendingWeChatLogin()
        
        // 检查是否有待处理的QQ登录请求
        checkPendingQQLogin()

        // 从 QQ 返回后 2s 内未收到 login/onActivityResult 回调则关闭 loading
        if (qqLoginWaitingResult) {
            // Removes any earlier timeout so only one is pending. For example, if the user returns
            // from QQ without authorizing and no callback arrives within 2 000 ms, the loading
            // view is hidden and a retry toast is shown.
            qqLoginResumeCheckRunnable?.let { qqLoginResumeHandler.removeCallbacks(it) }
            val runnable = Runnable {
                if (qqLoginWaitingResult) {
                    Log.w("LoginActivity", "QQ登录从后台恢复后未收到回调，关闭 loading")
                    qqLoginWaitingResult = false
                    isProcessingQQLogin = false
                    loading?.visibility = View.GONE
                    FixedToast.showShort(this, "登录未完成，请重试")
                }
                qqLoginResumeCheckRunnable = null
            }
            qqLoginResumeCheckRunnable = runnable
            qqLoginResumeHandler.postDelayed(runnable, 2000)
        }
    }
    
    /**
     * 检查是否有待处理的QQ登录请求
     */
    private fun checkPendingQQLogin() {
        try {
            // Reads credentials left in the "qq_login" prefs. They are used only if both are
            // present and were saved less than 300 000 ms (5 minutes) ago.
            val prefs = getSharedPreferences("qq_login", MODE_PRIVATE)
            val pendingAccessToken = prefs.getString("pending_access_token", null)
            val pendingOpenId = prefs.getString("pending_openid", null)
            val tokenTime = prefs.getLong("pending_access_token_time", 0)
            
            if (!pendingAccessToken.isNullOrEmpty() && !pendingOpenId.isNullOrEmpty()) {
                val currentTime = System.currentTimeMillis()
                // For example, a token saved 4 minutes ago is processed and removed, while one
                // saved 6 minutes ago is ignored and left in prefs.
                if (currentTime - tokenTime < 300000) { // 5分钟内有效
                    Log.d("LoginActivity", "发现待处理的QQ登录 - access_token: ***, openId: $pendingOpenId")
                    // 清除已存储的access_token和openid
                    prefs.edit()
                        .remove("pending_access_token")
                        .remove("pending_openid")
                        .remove("pending_access_token_time")
                        .apply()
                    // 延迟处理，确保Activity已完全初始化
                    Handler(Looper.getMainLooper()).postDelayed({
                        processQQLoginAccessToken(pendingAccessToken, pendingOpenId)
                    }, 500)
                }
            }
        } catch (e: Exception) {
            Log.e("LoginActivity", "检查待处理QQ登录失败", e)
        }
    }
    
    /**
     * 处理微信登录回调Intent
     */
    private fun handleWeChatLoginIntent(intent: Intent?) {
        try {
            // Only the WeChat success action with a non-empty code is processed. Any other Intent
            // is ignored.
            if (intent?.action == "com.example.danmaku.wechat.login.success") {
                val code = intent.getStringExtra("wechat_code")
                if (!code.isNullOrEmpty()) {
                    Log.d("LoginActivity", "从Intent中获取到微信登录code")
                    processWeChatLoginCode(code)
                }
            }
        } catch (e: Exception) {
            Log.e("LoginActivity", "处理微信登录Intent失败", e)
        }
    }
    
    /**
     * 处理微信登录code
     */
    private fun processWeChatLoginCode(code: String) {
        // 防止重复处理
        if (isProcessingWeChatLogin && lastProcessedCode == code) {
            // The same code while it is still in progress: a duplicate delivery from another
            // route, so it is dropped.
            Log.d("LoginActivity", "微信登录code已在处理中，跳过")
            return
        }
        
        // A different code while a login is in progress is dropped without being stored.
        if (isProcessingWeChatLogin) {
            Log.d("LoginActivity", "微信登录正在处理中，等待完成后再处理新的code")
            return
        }
        
        // Cleared by the loginResult observer or the needBindPhoneWechat observer.
        isProcessingWeChatLogin = true
        lastProcessedCode = code
        
        Log.d("LoginActivity", "开始处理微信登录code，调用微信登录接口")
        
        // 清除已保存的code（避免重复处理）
        try {
            // Removing the pending code stops the onResume fallback from submitting a code that is
            // already being used. A failure is only logged.
            val prefs = getSharedPreferences("wechat_login", MODE_PRIVATE)
            prefs.edit()
                .remove("pending_code")
                .remove("pending_code_time")
                .apply()
        } catch (e: Exception) {
            Log.w("LoginActivity", "清除备用code失败", e)
        }
        
        // 显示loading
        loading?.visibility = View.VISIBLE
        
        // 调用ViewModel的微信登录方法
        loginViewModel.wechatLogin(code)
    }
    
    /**
     * 检查是否有待处理的微信登录请求
     */
    private fun checkPendingWeChatLogin() {
        try {
            val prefs = getSharedPreferences("wechat_login", MODE_PRIVATE)
            // The prefs fallback uses codes saved less than 30 000 ms ago. The code is not removed
            // here; processWeChatLoginCode removes it once it actually starts.
            val pendingCode = prefs.getString("pending_code", null)
            val codeTime = prefs.getLong("pending_code_time", 0)
            
            if (!pendingCode.isNullOrEmpty()) {
                val currentTime = System.currentTimeMillis()
                if (currentTime - codeTime < 30000) { // 30秒内有效
                    Log.d("LoginActivity", "发现待处理的微信登录code（从SharedPreferences备用方案）")
                    // 延迟处理，确保Activity已完全初始化
                    Handler(Looper.getMainLooper()).postDelayed({
                        // Delayed by 500 ms. If the same code is already in progress by then, the
                        // duplicate guard drops it.
                        processWeChatLoginCode(pendingCode)
                    }, 500)
                }
            }
        } catch (e: Exception) {
            Log.e("LoginActivity", "检查待处理微信登录失败", e)
        }
    }
    
    private fun checkNeedSetPassword() {
        // 检查逻辑由 ViewModel 在获取到用户信息后处理
    }
    
    override fun onDestroy() {
        // Cancels the countdown and the pending QQ timeout, dismisses the privacy dialog and
        // unregisters all three receivers. The page-success receiver is unregistered directly,
        // while the other two are wrapped in try blocks and failures are only logged.
        super.onDestroy()
        countDownTimer?.cancel()
        qqLoginResumeCheckRunnable?.let { qqLoginResumeHandler.removeCallbacks(it) }
        qqLoginResumeCheckRunnable = null
        privacyPolicyDialog?.dismiss()
        unregisterReceiver(loginPageSuccessReceiver)
        
        // 取消注册微信登录广播接收器
        weChatLoginReceiver?.let {
            try {
                unregisterReceiver(it)
            } catch (e: Exception) {
                Log.e("LoginActivity", "取消注册微信登录广播接收器失败", e)
            }
        }
        
        // 取消注册QQ登录广播接收器
        qqLoginReceiver?.let {
            try {
                unregisterReceiver(it)
            } catch (e: Exception) {
                Log.e("LoginActivity", "取消注册QQ登录广播接收器失败", e)
            }
        }
    }
}
