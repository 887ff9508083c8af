/*
 * Collects a phone number and SMS verification code, then either returns them to the caller for a
 * pending WeChat or QQ binding or binds the number to the logged-in account. Two boolean extras in
 * the launching intent mark entry from account security or the personal center. With either flag
 * set, back simply closes the screen; otherwise a dialog offers to log out. Sending a code starts
 * a 60-second countdown kept in countDownTimer, which is cancelled on restart and in onDestroy.
 * Repository calls run on Dispatchers.IO inside lifecycleScope, and their results are applied to
 * views back on the main thread.
 */
package com.example.danmaku.app.ui.login

import android.content.Intent
import android.os.Bundle
import android.os.CountDownTimer
import android.view.View
import android.widget.EditText
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.TextView

import androidx.lifecycle.lifecycleScope

import com.example.danmaku.R
import com.example.danmaku.app.data.Repository.UserInfoRepositorySingleton
import com.example.danmaku.app.ui.BaseActivity
import com.example.danmaku.app.utils.FixedToast

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class BindPhoneActivity : BaseActivity() {

    /**
     * Only one countdown exists at a time; it is null until the first successful send and is
     * replaced on each later send.
     */
    private var countDownTimer: CountDownTimer? = null

    /**
     * Reads the intent on every call, so a missing extra counts as false; back handling and submit
     * combine both flags with OR.
     */
    private fun getFromAccountSettings(): Boolean = intent.getBooleanExtra("from_account_security", false)
    private fun getFromPersonalCenter(): Boolean = intent.getBooleanExtra("from_personal_center", false)

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setupStatusBar()
        setContentView(R.layout.activity_bind_phone)

        val etPhone = findViewById<EditText>(R.id.et_phone)
        val etVerification = findViewById<EditText>(R.id.et_verification)
        val tvGetVerification = findViewById<TextView>(R.id.tv_get_verification)
        val btnSubmit = findViewById<ImageView>(R.id.btn_submit)

        // 返回按钮
        val ivBack = findViewById<ImageView>(R.id.iv_back)
        val pbLoading = findViewById<ProgressBar>(R.id.pb_loading)

        // The back icon goes through the dispatcher, so it gets the same flag check as the system
        // back action.
        ivBack.setOnClickListener {
            onBackPressedDispatcher.onBackPressed()
        }

        // 返回键回调：从账号安全或个人中心进入则直接返回；否则弹窗确认是否退出登录
        onBackPressedDispatcher.addCallback(this, object : androidx.activity.OnBackPressedCallback(true) {
            override fun handleOnBackPressed() {
                if (getFromAccountSettings() || getFromPersonalCenter()) {
                    finish()
                } else {
                    showExitConfirmDialog()
                }
            }
        })

        // 获取验证码
        tvGetVerification.setOnClickListener {
            val phone = etPhone.text.toString().trim()
            // Blank input is checked before the regex so the user gets the more specific message.
            if (phone.isEmpty()) {
                FixedToast.showShort(this, "请输入手机号")
                return@setOnClickListener
            }
            if (!isValidPhoneNumber(phone)) {
                FixedToast.showShort(this, "请输入有效的手机号码")
                return@setOnClickListener
            }
            // 调用后端发送验证码
            lifecycleScope.launch {
                val repository = UserInfoRepositorySingleton.getInstance(applicationContext)
                val ok = withContext(Dispatchers.IO) {
                    repository.sendVerificationCode(phone)
                }
                // The countdown starts only after the repository reports success; on failure the
                // button stays enabled so the user can retry at once.
                if (ok) {
                    FixedToast.showShort(this@BindPhoneActivity, "验证码已发送~")
                    startCountDown(tvGetVerification)
                } else {
                    FixedToast.showShort(this@BindPhoneActivity, "验证码发送失败")
                }
            }
        }

        // 确定按钮逻辑优先判断待处理第三方绑定
        btnSubmit.setOnClickListener {
            val phone = etPhone.text.toString().trim()
            val verify = etVerification.text.toString().trim()

            if (phone.isEmpty()) {
                FixedToast.showShort(this, "请输入手机号")
                return@setOnClickListener
            }
            if (verify.isEmpty()) {
                FixedToast.showShort(this, "请输入验证码")
                return@setOnClickListener
            }
            if (!isValidPhoneNumber(phone)) {
                FixedToast.showShort(this, "请输入有效的手机号码")
                return@setOnClickListener
            }

            // Only the exact values "wechat" and "qq" take this branch; null or any other value
            // falls through to account binding.
            val pendingType = intent.getStringExtra("pending_type") // wechat / qq
            if (pendingType == "wechat" || pendingType == "qq") {
                // 返回给调用方完成第三方绑定，带上手机号和验证码
                val data = Intent()
                    .putExtra("pending_type", pendingType)
                    .putExtra("phone", phone)
                    .putExtra("mobile_code", verify)
                if (pendingType == "wechat") {
                    data.putExtra("wechat_code", intent.getStringExtra("wechat_code"))
                    data.putExtra("wechat_appid", intent.getStringExtra("wechat_appid"))
                    data.putExtra("wechat_token", intent.getStringExtra("wechat_token"))
                } else {
                    data.putExtra("qq_token", intent.getStringExtra("qq_token"))
                }
                setResult(RESULT_OK, data)
                finish()
                return@setOnClickListener
            }

            // 非账号安全/个人中心入口：功能暂未开放
            if (!(getFromAccountSettings() || getFromPersonalCenter())) {
                FixedToast.showShort(this, "该功能暂未开放")
                finish()
                return@setOnClickListener
            }

            // 登录态绑定手机号
            lifecycleScope.launch {
                val repo = UserInfoRepositorySingleton.getInstance(applicationContext)
                val user = repo.currentUser.value
                // Falls back to the cached token when there is no current user or its token is
                // blank; if both are blank the request is never made.
                val token = user?.token?.takeIf { it.isNotBlank() } ?: repo.getCachedToken()
                if (token.isBlank()) {
                    FixedToast.showShort(this@BindPhoneActivity, "请先登录")
                    return@launch
                }
                // The spinner shows and submit is disabled for the duration of the IO call, which
                // blocks duplicate submits; both are restored before the result is handled, so the
                // user can retry after an error.
                pbLoading.visibility = View.VISIBLE
                btnSubmit.isEnabled = false
                val result = withContext(Dispatchers.IO) {
                    repo.bindPhoneNumber(token, phone, verify)
                }
                pbLoading.visibility = View.GONE
                btnSubmit.isEnabled = true
                // Success finishes with RESULT_OK and no data; Error keeps the screen open and
                // shows the exception message, or a default text when the message is null.
                when (result) {
                    is com.example.danmaku.app.data.model.Result.Success -> {
                        FixedToast.showShort(this@BindPhoneActivity, "绑定成功")
                        setResult(RESULT_OK)
                        finish()
                    }
                    is com.example.danmaku.app.data.model.Result.Error -> {
                        FixedToast.showShort(this@BindPhoneActivity, result.exception.message ?: "绑定失败")
                    }
                }
            }
        }
    }

    /**
     * Applies the same flag rule as the dispatcher callback; with a flag set, the default back
     * handling runs.
     */
    @Deprecated("Deprecated in Java")
    override fun onBackPressed() {
        if (getFromAccountSettings() || getFromPersonalCenter()) {
            super.onBackPressed()
        } else {
            showExitConfirmDialog()
        }
    }

    private fun showExitConfirmDialog() {
        // Inflated with a null parent, so the sizing comes from the dialog window's setLayout
        // below rather than from the layout root's params.
        val dialogView = layoutInflater.inflate(R.layout.dialog_personal_center_confirm, null)
        val tvTitle = dialogView.findViewById<TextView>(R.id.tv_dialog_title)
        val tvMessage = dialogView.findViewById<TextView>(R.id.tv_dialog_message)
        val tvCancel = dialogView.findViewById<TextView>(R.id.tv_cancel)
        val tvConfirm = dialogView.findViewById<TextView>(R.id.tv_confirm)

        tvTitle.text = "提示"
        // Only the message view uses a safe call; the other three views are dereferenced directly
        // and must exist in the layout.
        tvMessage?.text = "未绑定手机号将无法使用部分功能，是否退出登录？"
        tvCancel.text = "取消"
        tvConfirm.text = "退出登录"

        val dialog = android.app.Dialog(this, R.style.FullScreenDialog).apply {
            setContentView(dialogView)
            setCancelable(true)
            setCanceledOnTouchOutside(true)
            // A transparent background and a full-size window let the dialog layout draw its own
            // backdrop and card.
            window?.apply {
                setBackgroundDrawable(android.graphics.drawable.ColorDrawable(android.graphics.Color.TRANSPARENT))
                setLayout(android.view.ViewGroup.LayoutParams.MATCH_PARENT, android.view.ViewGroup.LayoutParams.MATCH_PARENT)
            }
        }

        // 取消：关闭弹窗
        tvCancel.setOnClickListener {
            dialog.dismiss()
        }

        // 退出登录：清理登录态并关闭当前页
        tvConfirm.setOnClickListener {
            // The dialog closes before logout starts, and the screen finishes only on Success; any
            // other result leaves it open with no message.
            dialog.dismiss()
            lifecycleScope.launch {
                val repository = UserInfoRepositorySingleton.getInstance(applicationContext)
                val result = repository.logout()
                if (result is com.example.danmaku.app.data.model.Result.Success) {
                    // 关闭当前绑定手机号页面
                    finish()
                }
            }
        }

        dialog.show()
    }

    /**
     * Example: with 45,300 ms left, integer division gives 45 and the label reads "重新获取 45s".
     */
    private fun startCountDown(tvGetVerification: TextView) {
        // 1. 取消上一次的倒计时（若有）
        countDownTimer?.cancel()

        // 2. 立即禁用获取按钮
        tvGetVerification.isEnabled = false
        // The label changes immediately, without waiting for the first tick.
        tvGetVerification.text = "重新获取 60s"

        countDownTimer = object : CountDownTimer(60 * 1000, 1000) {
            override fun onTick(millisUntilFinished: Long) {
                val sec = millisUntilFinished / 1000
                tvGetVerification.text = "重新获取 ${sec}s"
            }
            // Re-enables the button and restores the original label so the user can request a new
            // code.
            override fun onFinish() {
                tvGetVerification.isEnabled = true
                tvGetVerification.text = "获取验证码"
            }
        }.start()
    }

    private fun isValidPhoneNumber(phone: String): Boolean {
        // Accepts an optional +86 prefix, then 1, a digit from 3 to 9 and nine more digits, which
        // is eleven digits in all. For example, "+8613812345678" passes, while "12812345678" fails
        // because its second digit is 2.
        val regex = Regex("^(\\+86)?1[3-9]\\d{9}$")
        return phone.matches(regex)
    }

    override fun onDestroy() {
        super.onDestroy()
        // Cancelling the timer stops further ticks from writing to views of the destroyed screen.
        countDownTimer?.cancel()
    }
}
