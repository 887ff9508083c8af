package com.example.danmaku.app.ui.login

/**
 * 登录表单校验状态：出错的字段给出字符串资源 id
 */
data class LoginFormState(
    val usernameError: Int? = null,
    val passwordError: Int? = null,
    val isDataValid: Boolean = false
)

/**
 * 登录结果：成功时为 [success]；失败时 [error] 为字符串资源，[message] 为服务端或异常给出的说明
 */
data class LoginResult(
    val success: LoggedInUserView? = null,
    val error: Int? = null,
    val message: String? = null
)

/**
 * 交给界面的已登录用户信息
 */
data class LoggedInUserView(
    val displayName: String,
    val userId: String
)
