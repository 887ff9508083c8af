/*
 * Runs phone and SMS-code sign-in. The send-code button checks the number locally before asking
 * LoginViewModel to send a code. Only a true sendVerificationResult starts the 60-second
 * countdown, which disables that button until it finishes. The login button checks the number and
 * a non-empty code, then calls loginRegister. loginResult is handled as on the password screen.
 * The countdown timer is held in a field so it can be replaced or cancelled in onDestroy.
 */
package com.example.danmaku.app.ui.login

import android.os.Bundle
import android.os.CountDownTimer
import android.view.View
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.lifecycleScope
import com.example.danmaku.app.data.Repository.UserInfoRepositorySingleton
import com.example.danmaku.app.ui.BaseActivity
import com.example.danmaku.app.utils.FixedToast
import com.example.danmaku.app.viewModel.LoginViewModel
import com.example.danmaku.app.viewModel.LoginViewModelFactory
import com.example.danmaku.databinding.ActivityPhoneLoginBinding
import kotlinx.coroutines.launch

/**
 * 手机号 + 短信验证码登录，新手机号由服务端自动注册
 */
class PhoneLoginActivity : BaseActivity() {

    private lateinit var binding: ActivityPhoneLoginBinding
    private lateinit var loginViewModel: LoginViewModel
    /**
     * Null until the first confirmed send; afterwards it holds the latest timer.
     */
    private var countDownTimer: CountDownTimer? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setupStatusBar()
        binding = ActivityPhoneLoginBinding.inflate(layoutInflater)
        setContentView(binding.root)

        val repository = UserInfoRepositorySingleton.getInstance(applicationContext)
        loginViewModel = ViewModelProvider(this, LoginViewModelFactory(repository))[LoginViewModel::class.java]

        binding.ivBack.setOnClickListener { finish() }

        binding.tvGetVerification.setOnClickListener {
            val phone = binding.etPhone.text.toString().trim()
            // Local format check only; an invalid number shows a toast and sends no request.
            if (!isValidPhoneNumber(phone)) {
                FixedToast.showShort(this, "请输入有效的手机号码")
                return@setOnClickListener
            }
            loginViewModel.sendVerification(phone)
        }

        // 服务端确认发送后才开始 60 秒倒计时
        loginViewModel.sendVerificationResult.observe(this) { sent ->
            if (sent) {
                FixedToast.showShort(this, "验证码已发送~")
                // Starting only on a confirmed send means a failed send leaves the button enabled
                // for a retry.
                startCountDown()
            } else {
                FixedToast.showShort(this, "验证码发送失败=-=")
            }
        }

        loginViewModel.loginResult.observe(this) { result ->
            binding.pbLoading.visibility = View.GONE
            val user = result.success
            if (user != null) {
                lifecycleScope.launch { navigateAfterLogin(this@PhoneLoginActivity, user.userId) }
            } else if (result.error != null) {
                FixedToast.showLong(this, result.message?.takeIf { it.isNotEmpty() } ?: getString(result.error))
            }
        }

        binding.btnLogin.setOnClickListener {
            val phone = binding.etPhone.text.toString().trim()
            val verification = binding.etVerification.text.toString().trim()
            // Rules are checked in order, so only the first failing one is shown: phone format
            // first, then an empty code.
            when {
                !isValidPhoneNumber(phone) -> FixedToast.showShort(this, "请输入有效的手机号码")
                verification.isEmpty() -> FixedToast.showShort(this, "请输入验证码")
                else -> {
                    agreePrivacyOnFirstLogin(this)
                    binding.pbLoading.visibility = View.VISIBLE
                    loginViewModel.loginRegister(phone, verification)
                }
            }
        }
    }

    private fun startCountDown() {
        // Cancels any earlier timer, so a second confirmed send never leaves two timers writing
        // the button text.
        countDownTimer?.cancel()
        binding.tvGetVerification.isEnabled = false
        // Set before start so the full count shows at once. onTick then truncates remaining millis
        // to seconds, e.g. 59999 ms shows 59s.
        binding.tvGetVerification.text = "重新获取 60s"
        // Counts 60000 ms in 1000 ms ticks.
        countDownTimer = object : CountDownTimer(60000, 1000) {
            override fun onTick(millisUntilFinished: Long) {
                binding.tvGetVerification.text = "重新获取 ${millisUntilFinished / 1000}s"
            }

            // Re-enables the button and restores its label when the count ends.
            override fun onFinish() {
                binding.tvGetVerification.isEnabled = true
                binding.tvGetVerification.text = "获取验证码"
            }
        }.start()
    }

    // 中国大陆手机号，可带 +86
    private fun isValidPhoneNumber(phone: String): Boolean = phone.matches(Regex("^(\\+86)?1[3-9]\\d{9}$"))

    override fun onDestroy() {
        super.onDestroy()
        // Stops the timer so its callbacks no longer touch the views of a destroyed activity.
        countDownTimer?.cancel()
    }
}
