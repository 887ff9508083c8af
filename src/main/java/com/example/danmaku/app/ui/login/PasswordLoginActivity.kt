/*
 * Runs account-and-password sign-in. The login button trims both fields and has LoginViewModel
 * validate them. It goes on only when the resulting loginFormState is valid: it calls
 * agreePrivacyOnFirstLogin, shows the spinner and starts login. Validation errors come back
 * through loginFormState onto the matching input fields. The outcome comes back through
 * loginResult, which hides the spinner and then either runs navigateAfterLogin with the user id or
 * shows a toast.
 */
package com.example.danmaku.app.ui.login

import android.content.Intent
import android.os.Bundle
import android.text.InputType
import android.view.View
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.lifecycleScope
import com.example.danmaku.R
import com.example.danmaku.app.data.Repository.UserInfoRepositorySingleton
import com.example.danmaku.app.ui.BaseActivity
import com.example.danmaku.app.utils.FixedToast
import com.example.danmaku.app.viewModel.LoginViewModel
import com.example.danmaku.app.viewModel.LoginViewModelFactory
import com.example.danmaku.databinding.ActivityPasswordLoginBinding
import kotlinx.coroutines.launch

/**
 * 账号（手机号/用户名/邮箱）+ 密码登录
 */
class PasswordLoginActivity : BaseActivity() {

    private lateinit var binding: ActivityPasswordLoginBinding
    private lateinit var loginViewModel: LoginViewModel
    /**
     * A plain field, not kept in the saved instance state, so it starts as false again whenever
     * the activity is recreated.
     */
    private var passwordVisible = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setupStatusBar()
        binding = ActivityPasswordLoginBinding.inflate(layoutInflater)
        setContentView(binding.root)

        val repository = UserInfoRepositorySingleton.getInstance(applicationContext)
        // The factory hands the shared repository to the model, and ViewModelProvider scopes the
        // model to this activity.
        loginViewModel = ViewModelProvider(this, LoginViewModelFactory(repository))[LoginViewModel::class.java]

        binding.ivBack.setOnClickListener { finish() }
        binding.tvForgetPassword.setOnClickListener {
            startActivity(Intent(this, ForgotPasswordStep1Activity::class.java))
        }
        binding.ivTogglePassword.setOnClickListener {
            passwordVisible = !passwordVisible
            // Keeps TYPE_CLASS_TEXT and swaps only the variation, e.g. visible gives
            // TYPE_CLASS_TEXT or TYPE_TEXT_VARIATION_VISIBLE_PASSWORD.
            binding.etPassword.inputType = InputType.TYPE_CLASS_TEXT or
                if (passwordVisible) InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD else InputType.TYPE_TEXT_VARIATION_PASSWORD
            binding.ivTogglePassword.setImageResource(if (passwordVisible) R.drawable.eye else R.drawable.eye_not)
            // Puts the cursor back after the last character once the input type has changed.
            binding.etPassword.setSelection(binding.etPassword.text.length)
        }

        // 表单校验：错误显示在对应输入框上
        loginViewModel.loginFormState.observe(this) { state ->
            binding.etPhone.error = state.usernameError?.let { getString(it) }
            binding.etPassword.error = state.passwordError?.let { getString(it) }
        }

        loginViewModel.loginResult.observe(this) { result ->
            binding.pbLoading.visibility = View.GONE
            val user = result.success
            if (user != null) {
                // navigateAfterLogin runs in lifecycleScope, so it is cancelled if the activity is
                // destroyed first.
                lifecycleScope.launch { navigateAfterLogin(this@PasswordLoginActivity, user.userId) }
            } else if (result.error != null) {
                // A non-empty message wins. A null or empty message falls back to the string
                // resource in error. A result with neither success nor error only hides the
                // spinner.
                FixedToast.showLong(this, result.message?.takeIf { it.isNotEmpty() } ?: getString(result.error))
            }
        }

        binding.btnLogin.setOnClickListener {
            val account = binding.etPhone.text.toString().trim()
            val password = binding.etPassword.text.toString().trim()
            loginViewModel.loginDataChanged(account, password)
            // Reads loginFormState.value right after loginDataChanged, so a null or invalid state
            // stops here before any login call.
            if (loginViewModel.loginFormState.value?.isDataValid != true) return@setOnClickListener
            agreePrivacyOnFirstLogin(this)
            binding.pbLoading.visibility = View.VISIBLE
            loginViewModel.login(account, password)
        }
    }
}
