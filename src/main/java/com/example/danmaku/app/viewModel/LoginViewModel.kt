/*
 * Drives the login screen. Each sign-in entry point (password, auto-login, phone verification,
 * Google, Discord, Twitch, WeChat, QQ) runs in viewModelScope, calls LoginRepository and turns the
 * outcome into a LoginResult on loginResult. WeChat and QQ can answer that a phone must be bound
 * first. In that case a pending token is parked in its own LiveData until the UI calls the
 * matching bind method and then the clear method. Every successful login also resets
 * needSetPassword to false, and only checkNeedSetPassword can raise it again.
 */
package com.example.danmaku.app.viewModel

import android.util.Log
import android.util.Patterns
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.example.danmaku.R
import com.example.danmaku.app.data.Repository.LoginRepository
import com.example.danmaku.app.data.database.UserInfo
import com.example.danmaku.app.data.model.Result
import com.example.danmaku.app.ui.login.LoggedInUserView
import com.example.danmaku.app.ui.login.LoginFormState
import com.example.danmaku.app.ui.login.LoginResult
import kotlinx.coroutines.launch

/**
 * Each piece of state is a mutable backing LiveData exposed through a read-only twin. Writes use
 * .value inside viewModelScope, which dispatches on the main thread, so those writes satisfy
 * LiveData's main-thread rule.
 */
class LoginViewModel(internal val loginRepository: LoginRepository) : ViewModel() {

        /**
         * Holds the outcome of loginDataChanged, which carries at most one field error at a time
         * or isDataValid = true.
         */
        private val _loginForm = MutableLiveData<LoginFormState>()
        val loginFormState: LiveData<LoginFormState> = _loginForm

        /**
         * Declared internal rather than private, so any code in the module can write it, not just
         * this class.
         */
        internal val _loginResult = MutableLiveData<LoginResult>()
        val loginResult: LiveData<LoginResult> = _loginResult

        /**
         * Nothing in this class writes this value. Being internal, it can be set from elsewhere in
         * the module.
         */
        internal val _sendVerificationResult = MutableLiveData<Boolean>()
        val sendVerificationResult: LiveData<Boolean> = _sendVerificationResult

        /**
         * Starts at false, so login sends false until setAutoLogin is called.
         */
        private val _autoLoginStatus = MutableLiveData<Boolean>(false)
        val autoLoginStatus: LiveData<Boolean> = _autoLoginStatus

        /**
         * Receives the repository's Result from setPassword unchanged, whether Success or Error.
         */
        private val _setPasswordResult = MutableLiveData<Result<Boolean>>()
        val setPasswordResult: LiveData<Result<Boolean>> = _setPasswordResult

        // 密码设置相关状态
        internal val _needSetPassword = MutableLiveData<Boolean>()
        /**
         * Only checkNeedSetPassword can set this to true. Every successful login or bind, and a
         * successful setPassword, set it back to false.
         */
        val needSetPassword: LiveData<Boolean> = _needSetPassword

        /**
         * Updated with postValue, so observers receive the new value on a later main-loop turn.
         * Until then the value is null.
         */
        private val _currentUserInfo = MutableLiveData<UserInfo?>()
        val currentUserInfo: LiveData<UserInfo?> = _currentUserInfo

        /** 微信登录：needBindPhone 时暂存 code/app，供绑定手机使用 */
        private val _needBindPhoneWechat = MutableLiveData<Triple<String, String, String>?>(null)
        /**
         * Element order is (code, appId, token), as filled from WeChatLoginResult.NeedBindPhone.
         * Null means no bind is pending.
         */
        val needBindPhoneWechat: LiveData<Triple<String, String, String>?> = _needBindPhoneWechat

        /** QQ 登录：needBindPhone 时暂存 bind_token，供绑定手机使用 */
        private val _needBindPhoneQQ = MutableLiveData<String?>(null)
        /**
         * Holds the bind token from QQLoginResult.NeedBindPhone. Null means no bind is pending.
         */
        val needBindPhoneQQ: LiveData<String?> = _needBindPhoneQQ

        /**
         * Reads the auto-login flag at the moment the coroutine runs, so a later setAutoLogin call
         * does not affect a request already in flight.
         */
        fun login(username: String, password: String) {
            viewModelScope.launch {
                Log.d("LoginViewModel", _autoLoginStatus.value.toString())
                // The elvis fallback is needed because LiveData.value is nullable even though the
                // field is initialised to false.
                val result = loginRepository.login(username, password,_autoLoginStatus.value ?: false)

                // Any result that is not Success falls into the else branch, including a result
                // type other than Result.Error.
                if (result is Result.Success) {
                    Log.d("LoginViewModel", "登录成功")
                    // 通知 UI 登录成功
                    _loginResult.value =
                        LoginResult(
                            success = LoggedInUserView(
                                displayName = result.data.displayName,
                                userId = result.data.userId
                            )
                        )
                    // 重置密码设置标志，确保不会弹窗
                    _needSetPassword.value = false
                } else {
                    Log.d("LoginViewModel", "登录失败")
                    // Here e is null for any non-Error result, and that case gets the
                    // account/password message. For example, an Error whose exception
                    // isLikelyNetworkFailure accepts yields login_error_network, while any other
                    // Error yields login_error_account_or_password.
                    val e = (result as? Result.Error)?.exception
                    _loginResult.value = if (e != null && isLikelyNetworkFailure(e)) {
                        LoginResult(error = R.string.login_error_network)
                    } else {
                        LoginResult(error = R.string.login_error_account_or_password)
                    }
                }

            }

        }
        /**
         * Asks the repository to log in without credentials, then follows the same success path as
         * login.
         */
        fun autoLogin() {
            viewModelScope.launch {
            val result = loginRepository.autoLogin()

            if (result is Result.Success) {

                // 通知 UI 登录成功
                _loginResult.value =
                    LoginResult(
                        success = LoggedInUserView(
                            displayName = result.data.displayName,
                            userId = result.data.userId
                        )
                    )
                // 重置密码设置标志，确保不会弹窗
                _needSetPassword.value = false
            } else {
                // Unlike login, the non-network fallback here is the generic login_failed, because
                // no typed credentials were involved.
                val e = (result as? Result.Error)?.exception
                _loginResult.value = if (e != null && isLikelyNetworkFailure(e)) {
                    LoginResult(error = R.string.login_error_network)
                } else {
                    LoginResult(error = R.string.login_failed)
                }
            }

        }
        }

        /**
         * Checks run in a fixed order and the first failure wins. For example, a blank username
         * with a blank password reports only login_error_username_empty. Both fields non-blank and
         * valid gives isDataValid = true.
         */
        fun loginDataChanged(username: String, password: String) {
            if (username.isBlank()) {
                _loginForm.value = LoginFormState(usernameError = R.string.login_error_username_empty)
            } else if (password.isBlank()) {
                _loginForm.value = LoginFormState(passwordError = R.string.login_error_password_empty)
            } else if (!isUserNameValid(username)) {
                _loginForm.value = LoginFormState(usernameError = R.string.invalid_username)
            } else if (!isPasswordValid(password)) {
                _loginForm.value = LoginFormState(passwordError = R.string.invalid_password)
            } else {
                _loginForm.value = LoginFormState(isDataValid = true)
            }
        }

        // A placeholder username validation check
        private fun isUserNameValid(username: String): Boolean {
            // A username containing '@' must match the platform email pattern, while any other
            // non-blank name passes. So "alice" is accepted, but "alice@" gets invalid_username.
            return if (username.contains('@')) {
                Patterns.EMAIL_ADDRESS.matcher(username).matches()
            } else {
                username.isNotBlank()
            }
        }

        // A placeholder password validation check
        private fun isPasswordValid(password: String): Boolean {
            // Returns true for any password that has a non-whitespace character.
            return password.isNotBlank()
        }



        /**
         * Passes this ViewModel to loginRegisterRequest, which gives that function access to the
         * internal LiveData fields above.
         */
        fun loginRegister(phone: String,verification: String) {
            viewModelScope.launch {
                loginRegisterRequest(phone,verification, this@LoginViewModel)
            }
        }

        /**
         * Google 登录
         */
        fun googleLogin(googleId: String, email: String, fullName: String) {
            // The flow matches login, except that a non-network failure also carries the exception
            // message so the UI can show the provider's reason. That message may be null.
            viewModelScope.launch {
                Log.d("LoginViewModel", "开始 Google 登录")
                val result = loginRepository.googleLogin(googleId, email, fullName)

                if (result is Result.Success) {
                    _loginResult.value =
                        LoginResult(
                            success = LoggedInUserView(
                                displayName = result.data.displayName,
                                userId = result.data.userId
                            )
                        )
                    _needSetPassword.value = false
                } else {
                    val e = (result as? Result.Error)?.exception
                    _loginResult.value = if (e != null && isLikelyNetworkFailure(e)) {
                        LoginResult(error = R.string.login_error_network)
                    } else {
                        // When result is not a Result.Error, e is null and so is message. Only the
                        // resource id is then set.
                        LoginResult(error = R.string.login_failed, message = e?.message)
                    }
                }
            }
        }

        /**
         * Discord 登录
         */
        fun discordLogin(code: String, codeVerifier: String? = null) {
            // codeVerifier defaults to null and is forwarded unchanged to the repository.
            viewModelScope.launch {
                Log.d("LoginViewModel", "开始 Discord 登录")
                val result = loginRepository.discordLogin(code, codeVerifier)

                if (result is Result.Success) {
                    _loginResult.value =
                        LoginResult(
                            success = LoggedInUserView(
                                displayName = result.data.displayName,
                                userId = result.data.userId
                            )
                        )
                    _needSetPassword.value = false
                } else {
                    val e = (result as? Result.Error)?.exception
                    _loginResult.value = if (e != null && isLikelyNetworkFailure(e)) {
                        LoginResult(error = R.string.login_error_network)
                    } else {
                        LoginResult(error = R.string.login_failed, message = e?.message)
                    }
                }
            }
        }

        /**
         * Twitch 用 token 登录
         */
        fun twitchLoginWithToken(token: String) {
            // Takes an already obtained Twitch token. Success and failure are mapped exactly as in
            // googleLogin.
            viewModelScope.launch {
                Log.d("LoginViewModel", "开始 Twitch 登录（token）")
                val result = loginRepository.twitchLoginWithToken(token)

                if (result is Result.Success) {
                    _loginResult.value =
                        LoginResult(
                            success = LoggedInUserView(
                                displayName = result.data.displayName,
                                userId = result.data.userId
                            )
                        )
                    _needSetPassword.value = false
                } else {
                    val e = (result as? Result.Error)?.exception
                    _loginResult.value = if (e != null && isLikelyNetworkFailure(e)) {
                        LoginResult(error = R.string.login_error_network)
                    } else {
                        LoginResult(error = R.string.login_failed, message = e?.message)
                    }
                }
            }
        }

        /**
         * 微信登录
         */
        fun wechatLogin(code: String) {
            // The repository returns the three-way WeChatLoginResult rather than Result. Any
            // exception it throws is caught below, logged, and reported as a plain login_failed,
            // with no network check.
            viewModelScope.launch {
                Log.d("LoginViewModel", "开始微信登录流程")

                try {
                    val result = loginRepository.wechatLogin(code)

                    when (result) {
                        is com.example.danmaku.app.data.model.WeChatLoginResult.Success -> {
                            _loginResult.value =
                                LoginResult(
                                    success = LoggedInUserView(
                                        displayName = result.user.displayName,
                                        userId = result.user.userId
                                    )
                                )
                            _needSetPassword.value = false
                        }

                        is com.example.danmaku.app.data.model.WeChatLoginResult.NeedBindPhone -> {
                            // 暂存验证码和应用ID，用于后续绑定手机
                            _needBindPhoneWechat.value = Triple(result.code, result.appId, result.token)
                        }

                        is com.example.danmaku.app.data.model.WeChatLoginResult.Error -> {
                            _loginResult.value =
                                LoginResult(error = R.string.login_failed, message = result.exception.message)
                        }
                    }
                } catch (e: Exception) {
                    Log.e("LoginViewModel", "微信登录异常", e)
                    _loginResult.value = LoginResult(error = R.string.login_failed)
                }
            }
        }

        /**
         * 微信绑定手机
         */
        fun wechatBindPhone(token: String, phoneNumber: String, code: String) {
            // Completes a WeChat login that needed a phone number. On success it posts the same
            // LoginResult as a normal login. Errors carry the exception message, with no
            // network/non-network split.
            viewModelScope.launch {
                val result = loginRepository.bindPhoneNumber(token, phoneNumber, code)

                when (result) {
                    is Result.Success -> {
                        _loginResult.value =
                            LoginResult(
                                success = LoggedInUserView(
                                    displayName = result.data.displayName,
                                    userId = result.data.userId
                                )
                            )
                        _needSetPassword.value = false
                    }

                    is Result.Error -> {
                        _loginResult.value =
                            LoginResult(error = R.string.login_failed, message = result.exception.message)
                    }
                }
            }
        }

        /**
         * QQ 登录（含 needBindPhone 时触发绑定流程）
         */
        fun qqLogin(accessToken: String, openId: String) {
            // Mirrors wechatLogin. The NeedBindPhone case parks only the token in needBindPhoneQQ
            // and posts no loginResult.
            viewModelScope.launch {
                Log.d("LoginViewModel", "开始QQ登录流程(含预检查)")
                try {
                    val result = loginRepository.qqLogin(accessToken, openId)
                    when (result) {
                        is com.example.danmaku.app.data.model.QQLoginResult.Success -> {
                            _loginResult.value = LoginResult(
                                success = LoggedInUserView(
                                    displayName = result.user.displayName,
                                    userId = result.user.userId
                                )
                            )
                            _needSetPassword.value = false
                        }
                        is com.example.danmaku.app.data.model.QQLoginResult.NeedBindPhone -> {
                            // This token is what qqBindPhone expects as its token argument.
                            _needBindPhoneQQ.value = result.token
                        }
                        is com.example.danmaku.app.data.model.QQLoginResult.Error -> {
                            _loginResult.value = LoginResult(
                                error = R.string.login_failed,
                                message = result.exception.message
                            )
                        }
                    }
                } catch (e: Exception) {
                    Log.e("LoginViewModel", "QQ登录异常", e)
                    _loginResult.value = LoginResult(error = R.string.login_failed)
                }
            }
        }

        /**
         * QQ 绑定手机
         */
        fun qqBindPhone(token: String, phoneNumber: String, code: String) {
            // Uses the same repository bindPhoneNumber call as wechatBindPhone and maps the result
            // the same way.
            viewModelScope.launch {
                val result = loginRepository.bindPhoneNumber(token, phoneNumber, code)
                when (result) {
                    is Result.Success -> {
                        _loginResult.value = LoginResult(
                            success = LoggedInUserView(
                                displayName = result.data.displayName,
                                userId = result.data.userId
                            )
                        )
                        _needSetPassword.value = false
                    }
                    is Result.Error -> {
                        _loginResult.value = LoginResult(
                            error = R.string.login_failed,
                            message = result.exception.message
                        )
                    }
                }
            }
        }

        fun clearNeedBindPhoneWechat() {
            // Needed after the bind prompt is handled. LiveData replays its last value to new
            // observers, so a leftover Triple would reopen the bind flow when the screen
            // re-subscribes.
            _needBindPhoneWechat.value = null
        }

        fun clearNeedBindPhoneQQ() {
            // Same reason as clearNeedBindPhoneWechat: it stops a stale QQ bind token from being
            // replayed to a new observer.
            _needBindPhoneQQ.value = null
        }

        fun sendVerification(phone: String) {
            viewModelScope.launch {
                // Like loginRegister, this hands this ViewModel to sendVerificationRequest, so
                // that function can reach the module-visible fields.
                sendVerificationRequest(phone, this@LoginViewModel)
            }
        }

        /**
         * 设置密码
         */
        fun setPassword(password: String) {
            // Publishes the raw result first, then on success lowers needSetPassword and refreshes
            // user info. If there is no stored user, or getUserInfo returns null, currentUserInfo
            // keeps its old value.
            viewModelScope.launch {
                Log.d("LoginViewModel", "开始设置密码...")
                val result = loginRepository.setPassword(password)
                _setPasswordResult.value = result

                if (result is Result.Success) {
                    Log.d("LoginViewModel", "密码设置成功，更新本地状态")
                    // 更新需要设置密码状态
                    _needSetPassword.value = false

                    // 更新本地用户信息
                    val userInfo = loginRepository.getUser()
                    userInfo?.let {

                        // 尝试从服务器获取完整用户信息
                        val info = loginRepository.getUserInfo(it.token)
                        info?.let {
                            Log.d("LoginViewModel", "更新用户信息: userId=${it.uuid}, isSetPwd=${it.isSetPwd}")
                            // postValue delivers after the current main-loop turn. So observers
                            // see setPasswordResult and needSetPassword before this refreshed
                            // UserInfo.
                            _currentUserInfo.postValue(it)
                        }
                    }
                } else {
                    Log.e("LoginViewModel", "密码设置失败: $result")
                }
            }
        }

        /**
         * 检查是否需要设置密码
         */
        fun checkNeedSetPassword(userInfo: UserInfo) {
            // Treat only explicit isSetPwd==0 as requiring password setup.
            val needSet = userInfo.isSetPwd == 0
            // For example, isSetPwd = 0 gives needSet = true, while 1, or any other value, gives
            // false.
            Log.d("LoginViewModel", "检查是否需要设置密码: userId=${userInfo.uuid}, isSetPwd=${userInfo.isSetPwd}, needSet=$needSet")
            _needSetPassword.value = needSet
        }

        /**
         * UI switch → Activity → 这里（LiveData）
         */
        fun setAutoLogin(isChecked: Boolean){
            // Affects only later login calls, which read this value when their coroutine starts.
            _autoLoginStatus.value = isChecked
        }

        /**
         * 获取当前登录用户信息用于密码检查
         */
        private suspend fun getUserInfoForPasswordCheck() {
            // Decides the password-setup prompt in a fixed order. Cached info with isSetPwd = 1
            // wins. Otherwise server info is used, and if the server returns nothing a minimal
            // local record is built. With no stored user, nothing changes.
            try {
                val user = loginRepository.getUser()
                user?.let {
                    // 优先使用当前已有的 isSetPwd 状态，避免覆盖正确的 1
                    val currentInfo = _currentUserInfo.value
                    // Keeps a confirmed isSetPwd = 1 from being replaced by a server or fallback
                    // record, which could report 0 and wrongly show the prompt.
                    if (currentInfo != null && currentInfo.isSetPwd == 1) {
                        checkNeedSetPassword(currentInfo)
                        return
                    }
                    
                    // Uses the stored user's token. A null reply sends control to the run block
                    // below.
                    val info = loginRepository.getUserInfo(it.token) // 尝试获取完整信息
                    info?.let { userInfo ->
                        _currentUserInfo.postValue(userInfo)
                        checkNeedSetPassword(userInfo)
                    } ?: run {
                        // 如果无法获取完整信息，使用基本信息
                        val basicInfo = UserInfo(
                            it.userId,
                            it.displayName,
                            0,
                            0,
                            0,
                            false,
                            it.displayName,
                            null,
                            "",
                            0,
                            0,
                            "",
                            0L,
                            "",
                            0,
                            isSetPwd = 0 // 默认未设置密码
                        )
                        // needSetPassword is set at once by the next call, while this posted
                        // UserInfo reaches observers a turn later.
                        _currentUserInfo.postValue(basicInfo)
                        checkNeedSetPassword(basicInfo)
                    }
                }
            } catch (e: Exception) {
                // Errors are only logged. Neither currentUserInfo nor needSetPassword changes, so
                // the UI keeps whatever it last showed.
                Log.e("LoginViewModel", "获取用户信息失败", e)
            }
        }

    }
