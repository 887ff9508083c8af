package com.example.danmaku.app.data.model

/** 微信登录接口结果：新微信用户需先绑定手机号（token 为其临时登录凭证） */
sealed class WeChatLoginApiResult {
    data class NeedBindPhone(val code: String, val appId: String, val token: String) : WeChatLoginApiResult()
    data class Success(val user: LoggedInUser) : WeChatLoginApiResult()
}

/** 仓库层微信登录结果 */
sealed class WeChatLoginResult {
    data class Success(val user: LoggedInUser) : WeChatLoginResult()
    data class NeedBindPhone(val code: String, val appId: String, val token: String) : WeChatLoginResult()
    data class Error(val exception: Exception) : WeChatLoginResult()
}

/** QQ 登录接口结果 */
sealed class QQLoginApiResult {
    data class NeedBindPhone(val token: String) : QQLoginApiResult()
    data class Success(val user: LoggedInUser) : QQLoginApiResult()
}

/** 仓库层 QQ 登录结果 */
sealed class QQLoginResult {
    data class Success(val user: LoggedInUser) : QQLoginResult()
    data class NeedBindPhone(val token: String) : QQLoginResult()
    data class Error(val exception: Exception) : QQLoginResult()
}
