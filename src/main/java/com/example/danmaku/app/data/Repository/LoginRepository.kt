/*
 * Thin facade for LoginViewModel in which every suspend method forwards its arguments unchanged to
 * UserInfoRepository and returns that result, so request building, error mapping and local saving
 * all happen there. getUser only reads the in-memory current user and makes no network call.
 */
package com.example.danmaku.app.data.Repository

import com.example.danmaku.app.data.database.UserInfo
import com.example.danmaku.app.data.model.LoggedInUser
import com.example.danmaku.app.data.model.QQLoginResult
import com.example.danmaku.app.data.model.Result
import com.example.danmaku.app.data.model.WeChatLoginResult

/**
 * 登录相关操作的入口，供 LoginViewModel 使用；实际请求与本地保存都在 [UserInfoRepository] 中
 */
class LoginRepository(private val userInfoRepository: UserInfoRepository) {

    /**
     * The autoLogin flag is passed through untouched; what it causes to be stored is decided in
     * UserInfoRepository.
     */
    suspend fun login(username: String, password: String, autoLogin: Boolean): Result<LoggedInUser> =
        userInfoRepository.login(username, password, autoLogin)

    suspend fun autoLogin(): Result<LoggedInUser> = userInfoRepository.autoLogin()

    suspend fun loginRegister(phone: String, verification: String): Result<LoggedInUser> =
        userInfoRepository.loginRegister(phone, verification)

    suspend fun googleLogin(googleId: String, email: String, fullName: String): Result<LoggedInUser> =
        userInfoRepository.googleLogin(googleId, email, fullName)

    /**
     * codeVerifier may be null and is forwarded as is.
     */
    suspend fun discordLogin(code: String, codeVerifier: String?): Result<LoggedInUser> =
        userInfoRepository.discordLogin(code, codeVerifier)

    suspend fun twitchLoginWithToken(token: String): Result<LoggedInUser> =
        userInfoRepository.twitchLoginWithToken(token)

    suspend fun bindPhoneNumber(token: String, phoneNumber: String, code: String): Result<LoggedInUser> =
        userInfoRepository.bindPhoneNumber(token, phoneNumber, code)

    suspend fun sendVerification(phone: String): Result<Boolean> = userInfoRepository.sendVerification(phone)

    /**
     * Unlike the other login calls, this and qqLogin return their own result types instead of
     * Result<LoggedInUser>.
     */
    suspend fun wechatLogin(code: String): WeChatLoginResult = userInfoRepository.wechatLogin(code)

    suspend fun qqLogin(accessToken: String, openId: String): QQLoginResult =
        userInfoRepository.qqLogin(accessToken, openId)

    suspend fun setPassword(password: String): Result<Boolean> = userInfoRepository.setPassword(password)

    /** 当前已登录用户（内存中），未登录为 null */
    fun getUser(): LoggedInUser? = userInfoRepository.currentUser.value

    /** 按 token 从服务器拉取用户信息并写入本地库，失败为 null */
    suspend fun getUserInfo(token: String): UserInfo? = userInfoRepository.getUserInfoFromApi(token)
}
