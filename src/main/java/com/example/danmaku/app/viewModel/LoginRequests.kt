/*
 * Top-level suspend helpers for LoginViewModel. They call its repository and write the outcome
 * into its underscore-prefixed state. isLikelyNetworkFailure decides which error message a failed
 * login shows.
 */
package com.example.danmaku.app.viewModel

import com.example.danmaku.R
import com.example.danmaku.app.data.model.Result
import com.example.danmaku.app.ui.login.LoggedInUserView
import com.example.danmaku.app.ui.login.LoginResult
import java.net.SocketException
import java.net.SocketTimeoutException
import java.net.UnknownHostException

/**
 * 手机号验证码登录/注册，结果写入 [LoginViewModel.loginResult]
 */
suspend fun loginRegisterRequest(phone: String, verification: String, vm: LoginViewModel) {
    val result = vm.loginRepository.loginRegister(phone, verification)
    if (result is Result.Success) {
        vm._loginResult.value = LoginResult(
            success = LoggedInUserView(displayName = result.data.displayName, userId = result.data.userId)
        )
        vm._needSetPassword.value = false
    } else {
        // A result that is neither Success nor Error leaves e null and falls through to
        // login_failed with no message.
        val e = (result as? Result.Error)?.exception
        // 与第三方登录一致：非网络错误时带上服务端说明（如验证码错误）
        vm._loginResult.value = if (e != null && isLikelyNetworkFailure(e)) {
            LoginResult(error = R.string.login_error_network)
        } else {
            LoginResult(error = R.string.login_failed, message = e?.message)
        }
    }
}

/**
 * 发送短信验证码，成功与否写入 [LoginViewModel.sendVerificationResult]
 */
suspend fun sendVerificationRequest(phone: String, vm: LoginViewModel) {
    val result = vm.loginRepository.sendVerification(phone)
    // True only for a Success carrying true; an Error or a Success(false) both report false.
    vm._sendVerificationResult.value = result is Result.Success && result.data
}

/**
 * 仓库把所有错误包装成 IOException，因此沿 cause 链查找真正的网络错误（无法解析域名、连接失败、超时）
 */
fun isLikelyNetworkFailure(e: Throwable): Boolean =
    generateSequence(e) { it.cause?.takeIf { cause -> cause !== it } }.take(10).any {
        // The chain stops at a null cause or a cause that points to itself, and take(10) bounds
        // longer cycles. For example, an IOException caused by an UnknownHostException gives true.
        // SocketException also covers its subclass ConnectException.
        it is UnknownHostException || it is SocketTimeoutException || it is SocketException
    }
