/*
 * Drives a password reset screen. The user enters a phone number, requests a verification code,
 * types a new password twice, and submits code, phone and password to the auth API. Every text
 * edit reruns validateForm, which dims and blocks the confirm button until all fields pass; the
 * confirm click then repeats the same checks and shows one toast for the first failing rule. A
 * successful code request starts a 60-second cooldown that blocks further requests. With
 * EXTRA_CHANGE_PASSWORD set, the screen swaps its title, prefills the account's phone, and logs
 * out after a successful reset.
 */
package com.example.danmaku.app.ui.login

import android.content.Intent
import android.os.Bundle
import android.os.CountDownTimer
import android.text.Editable
import android.util.Log
import android.view.View
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.TextView
import androidx.lifecycle.lifecycleScope
import com.example.danmaku.R
import com.example.danmaku.app.data.Repository.UserInfoRepositorySingleton
import com.example.danmaku.app.data.api.AuthApiImpl
import com.example.danmaku.app.data.model.ResetPasswordRequest
import com.example.danmaku.app.ui.BaseActivity
import com.example.danmaku.app.utils.FixedToast
import com.example.danmaku.network.OkHttpClientProvider
import java.io.IOException
import java.util.regex.Pattern
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class ForgotPasswordStep1Activity : BaseActivity() {

    private lateinit var etPhone: EditText
    private lateinit var etVerification: EditText
    private lateinit var etNewPassword: EditText
    private lateinit var etConfirmPassword: EditText
    /**
     * Its alpha and clickability follow validateForm, and resetPassword also disables it while a
     * request is in flight.
     */
    internal lateinit var btnConfirm: ImageView
    internal lateinit var pbLoading: ProgressBar
    private lateinit var ivBack: ImageView
    private lateinit var tvGetVerification: TextView
    private lateinit var ivNewPasswordToggle: ImageView
    private lateinit var ivConfirmPasswordToggle: ImageView
    /**
     * Each flag holds whether its field currently shows plain text. The click handler passes the
     * old value to togglePasswordVisibility and only then flips it, so the flag and the field stay
     * in step.
     */
    private var isNewPasswordVisible = false
    private var isConfirmPasswordVisible = false

    private var countDownTimer: CountDownTimer? = null
    /**
     * Set in startCountDown and cleared only in onFinish; while true, taps on the get-code text
     * send nothing.
     */
    private var isCountingDown = false
    internal lateinit var authApi: AuthApiImpl
    /** 「修改密码」模式，复用本页做密码重置 */
    internal var isChangePasswordMode = false

    companion object {
        const val EXTRA_CHANGE_PASSWORD = "extra_change_password"
        private const val TAG = "ForgotPasswordStep1"
        /**
         * Cooldown in milliseconds; 60000 / 1000 gives the 60s shown on the resend label right
         * after a code is sent.
         */
        private const val COUNTDOWN_TIME = 60000L
    }

    /**
     * initViews must run before setupListeners and the change-password helpers, because they all
     * touch the lateinit views. initApi must run before any listener can start a request.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setupStatusBar()
        setContentView(R.layout.activity_forgot_password_step1)
        isChangePasswordMode = intent.getBooleanExtra(EXTRA_CHANGE_PASSWORD, false)
        initViews()
        initApi()
        setupListeners()
        if (isChangePasswordMode) {
            applyChangePasswordTitleUi()
            prefillBoundPhone()
        }
    }

    /**
     * Converts dp to pixels, dropping any fraction, e.g. 140 dp at density 2.75 gives 385 px.
     */
    private fun dp(value: Float): Int =
        (value * resources.displayMetrics.density).toInt()

    /**
     * Hides the forgot-password title image, shows the change-password title and shifts the two
     * top stars. The as? cast leaves the margins unchanged when the parent is not a FrameLayout,
     * and assigning layoutParams back makes the new margin take effect.
     */
    private fun applyChangePasswordTitleUi() {
        findViewById<ImageView>(R.id.iv_title_forget).visibility = View.GONE
        findViewById<TextView>(R.id.tv_title_change_password).visibility = View.VISIBLE

        val star1 = findViewById<ImageView>(R.id.iv_top_star_1)
        val star2 = findViewById<ImageView>(R.id.iv_top_star_2)
        (star1.layoutParams as? FrameLayout.LayoutParams)?.let {
            it.marginStart = dp(131.58f)
            star1.layoutParams = it
        }
        (star2.layoutParams as? FrameLayout.LayoutParams)?.let {
            it.marginStart = dp(140f)
            star2.layoutParams = it
        }
    }

    /**
     * Prefers the live user's token when it is non-blank and falls back to the cached token; a
     * blank result ends the coroutine with no fill. The profile fetch runs on the IO dispatcher. A
     * null profile or phone becomes an empty string, so nothing is written. A leading +86 is
     * removed so the remaining 11 digits can pass isValidPhone.
     */
    private fun prefillBoundPhone() {
        lifecycleScope.launch {
            val repo = UserInfoRepositorySingleton.getInstance(applicationContext)
            val token = repo.currentUser.value?.token?.takeIf { it.isNotBlank() } ?: repo.cachedToken
            if (token.isBlank()) return@launch
            val phone = withContext(Dispatchers.IO) {
                repo.fetchUserInfoApi(token)?.phoneNumber?.trim().orEmpty()
            }
            val rawPhone = if (phone.startsWith("+86")) phone.removePrefix("+86").trim() else phone
            if (rawPhone.isNotBlank()) {
                etPhone.setText(rawPhone)
                validateForm()
            }
        }
    }

    private fun initViews() {
        etPhone = findViewById(R.id.et_phone)
        etVerification = findViewById(R.id.et_verification)
        etNewPassword = findViewById(R.id.et_new_password)
        etConfirmPassword = findViewById(R.id.et_confirm_password)
        btnConfirm = findViewById(R.id.btn_confirm)
        pbLoading = findViewById(R.id.pb_loading)
        ivBack = findViewById(R.id.iv_back)
        tvGetVerification = findViewById(R.id.tv_get_verification)
        ivNewPasswordToggle = findViewById(R.id.iv_new_password_toggle)
        ivConfirmPasswordToggle = findViewById(R.id.iv_confirm_password_toggle)

    }

    private fun initApi() {
        authApi = AuthApiImpl(OkHttpClientProvider.client)
    }


    /**
     * All four text watchers rerun validateForm after each edit, so the confirm button always
     * reflects the latest text in every field.
     */
    private fun setupListeners() {
        ivBack.setOnClickListener {
            finish()
        }

        etPhone.addTextChangedListener(object : android.text.TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}
            override fun afterTextChanged(s: Editable?) {
                validateForm()
            }
        })

        etVerification.addTextChangedListener(object : android.text.TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}
            override fun afterTextChanged(s: Editable?) {
                validateForm()
            }
        })

        etNewPassword.addTextChangedListener(object : android.text.TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}
            override fun afterTextChanged(s: Editable?) {
                validateForm()
            }
        })

        etConfirmPassword.addTextChangedListener(object : android.text.TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}
            override fun afterTextChanged(s: Editable?) {
                validateForm()
            }
        })

        ivNewPasswordToggle.setOnClickListener {
            togglePasswordVisibility(etNewPassword, ivNewPasswordToggle, isNewPasswordVisible)
            isNewPasswordVisible = !isNewPasswordVisible
        }

        ivConfirmPasswordToggle.setOnClickListener {
            togglePasswordVisibility(etConfirmPassword, ivConfirmPasswordToggle, isConfirmPasswordVisible)
            isConfirmPasswordVisible = !isConfirmPasswordVisible
        }

        // An invalid number only shows a toast. A valid number during the cooldown does nothing,
        // so repeated taps cannot send a second code.
        tvGetVerification.setOnClickListener {
            val phone = etPhone.text.toString().trim()

            if (isValidPhone(phone)) {
                if (!isCountingDown) {
                    sendVerificationCode(phone)
                }
            } else {
                FixedToast.showShort(this, "请输入正确的手机号")
            }
        }

        // Every value is trimmed, so spaces around a password are neither checked nor sent.
        btnConfirm.setOnClickListener {
            val phone = etPhone.text.toString().trim()
            val verificationCode = etVerification.text.toString().trim()
            val newPassword = etNewPassword.text.toString().trim()
            val confirmPassword = etConfirmPassword.text.toString().trim()

            if (validatePasswordInput(phone, verificationCode, newPassword, confirmPassword)) {
                resetPassword(phone, verificationCode, newPassword)
            }
        }
    }

    /**
     * isVisible is the state before the click. True masks the field again and shows the closed-eye
     * icon; false reveals the text and shows the open eye. setSelection then puts the cursor back
     * at the end of the text.
     */
    private fun togglePasswordVisibility(editText: EditText, imageView: ImageView, isVisible: Boolean) {
        if (isVisible) {
            editText.inputType = android.text.InputType.TYPE_CLASS_TEXT or
                    android.text.InputType.TYPE_TEXT_VARIATION_PASSWORD
            imageView.setImageResource(R.drawable.eye_not)
        } else {
            editText.inputType = android.text.InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD or
                    android.text.InputType.TYPE_CLASS_TEXT
            imageView.setImageResource(R.drawable.eye)
        }
        editText.setSelection(editText.text.length)
    }

    /**
     * Applies the same rules as validatePasswordInput but shows no message. For example, matching
     * passwords of 5 characters fail the length check, so the button is set to alpha 0.5 and is
     * not clickable.
     */
    private fun validateForm() {
        val phone = etPhone.text.toString().trim()
        val verificationCode = etVerification.text.toString().trim()
        val newPassword = etNewPassword.text.toString().trim()
        val confirmPassword = etConfirmPassword.text.toString().trim()

        val isValid = isValidPhone(phone) &&
                verificationCode.length >= 4 &&
                newPassword.isNotEmpty() &&
                confirmPassword.isNotEmpty() &&
                newPassword.length >= 6 &&
                newPassword == confirmPassword

        btnConfirm.alpha = if (isValid) 1.0f else 0.5f
        btnConfirm.isClickable = isValid
    }

    /**
     * The rules are checked in a fixed order and only the first failure is reported. A user with
     * both a bad phone and a short code sees only the phone message.
     */
    private fun validatePasswordInput(phone: String, code: String, newPassword: String, confirmPassword: String): Boolean {
        return when {
            !isValidPhone(phone) -> {
                FixedToast.showShort(this, "请输入正确的手机号")
                false
            }
            code.length < 4 -> {
                FixedToast.showShort(this, "请输入正确的验证码")
                false
            }
            newPassword.isEmpty() -> {
                FixedToast.showShort(this, "请输入新密码")
                false
            }
            newPassword.length < 6 -> {
                FixedToast.showShort(this, "密码长度不能少于6位")
                false
            }
            confirmPassword.isEmpty() -> {
                FixedToast.showShort(this, "请确认密码")
                false
            }
            newPassword != confirmPassword -> {
                FixedToast.showShort(this, "两次输入的密码不一致")
                false
            }
            else -> true
        }
    }

    /**
     * Accepts exactly 11 digits that start with 1 and have 3 to 9 as the second digit. Spaces or a
     * country prefix make it fail, which is why prefillBoundPhone strips +86.
     */
    private fun isValidPhone(phone: String): Boolean {
        val pattern = Pattern.compile("^1[3-9]\\d{9}$")
        val matcher = pattern.matcher(phone)
        return matcher.matches()
    }

    /**
     * The cooldown starts only when the API reports success. A false result or a thrown exception
     * leaves the get-code text enabled for a retry, and the exception is caught and shown as a
     * toast with its message.
     */
    private fun sendVerificationCode(phone: String) {
        Log.d(TAG, "发送验证码到: $phone")

        lifecycleScope.launch {
            try {
                val success = authApi.sendVerification(phone)

                if (success) {
                    FixedToast.showShort(this@ForgotPasswordStep1Activity, "验证码已发送到 $phone")
                    startCountDown()
                } else {
                    FixedToast.showShort(this@ForgotPasswordStep1Activity, "验证码发送失败，请重试")
                }
            } catch (e: Exception) {
                Log.e(TAG, "发送验证码异常", e)
                FixedToast.showShort(this@ForgotPasswordStep1Activity, "验证码发送失败: ${e.message}")
            }
        }
    }

    /**
     * Cancels any earlier timer first, so two timers never write the label at once. The timer
     * ticks every 1000 ms, and integer division shows whole seconds, e.g. 59999 ms left is shown
     * as 59s.
     */
    private fun startCountDown() {
        countDownTimer?.cancel()

        isCountingDown = true
        tvGetVerification.isEnabled = false
        tvGetVerification.text = "重新获取 ${COUNTDOWN_TIME / 1000}s"

        countDownTimer = object : CountDownTimer(COUNTDOWN_TIME, 1000) {
            override fun onTick(millisUntilFinished: Long) {
                val secondsLeft = millisUntilFinished / 1000
                tvGetVerification.text = "重新获取 ${secondsLeft}s"
            }

            override fun onFinish() {
                tvGetVerification.text = "获取验证码"
                tvGetVerification.isEnabled = true
                isCountingDown = false
            }
        }.start()
    }

    /**
     * Shows the spinner and disables the button before the request, and restores both whether the
     * call returns or throws. Only code 200 counts as success. Any other code shows the server's
     * message and keeps the user on this screen. ResetPasswordRequest takes code, phone and
     * password by position, in that order.
     */
    private fun resetPassword(phone: String, code: String, newPassword: String) {
        Log.d(TAG, "开始重置密码: phone=$phone")

        pbLoading.visibility = View.VISIBLE
        btnConfirm.isEnabled = false

        lifecycleScope.launch {
            try {
                val response = authApi.resetPassword(
                    ResetPasswordRequest(
                        code,
                        phone,
                        newPassword
                    )
                )

                pbLoading.visibility = View.INVISIBLE
                btnConfirm.isEnabled = true

                if (response.code == 200) {
                    FixedToast.showShort(this@ForgotPasswordStep1Activity, "密码重置成功！")

                    // In change-password mode the old session is logged out on the IO dispatcher
                    // before going to login. runCatching keeps a logout failure from stopping the
                    // navigation.
                    if (isChangePasswordMode) {
                        withContext(Dispatchers.IO) {
                            runCatching { UserInfoRepositorySingleton.getInstance(applicationContext).logout() }
                        }
                    }

                    val intent = Intent(this@ForgotPasswordStep1Activity, LoginActivity::class.java)
                    // CLEAR_TASK together with NEW_TASK removes every activity in the task, so
                    // Back cannot return to this screen after login opens.
                    intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK or Intent.FLAG_ACTIVITY_NEW_TASK)
                    startActivity(intent)
                    finish()
                } else {
                    FixedToast.showShort(this@ForgotPasswordStep1Activity, "密码重置失败: ${response.message}")
                }
            } catch (e: Exception) {
                Log.e(TAG, "重置密码异常", e)
                pbLoading.visibility = View.INVISIBLE
                btnConfirm.isEnabled = true

                // Both branches give the same text: the exception message, or a generic failure
                // text when the message is null.
                val errorMessage = when (e) {
                    is IOException -> e.message ?: "密码重置失败"
                    else -> e.message ?: "密码重置失败"
                }

                FixedToast.showShort(this@ForgotPasswordStep1Activity, errorMessage)
            }
        }
    }

    /**
     * Cancels the cooldown timer so it stops changing the label after the activity is destroyed.
     */
    override fun onDestroy() {
        super.onDestroy()
        countDownTimer?.cancel()
    }
}
