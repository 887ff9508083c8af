/*
 * Keeps the signed-in user's session for the app. It calls the auth API for every login flow,
 * account binding, profile, check-in and AI clone request, mirrors the returned profile into a
 * Room table, and stores the token and auto-login flag in SharedPreferences. The phone, Twitch,
 * Google, email, WeChat, phone-binding and auto-login paths all finish the same way, in this
 * order: post the LoggedInUser to the shared LiveData, insert the converted UserInfo row, then
 * save the session keys. Token-using calls read the token from that LiveData, and updateUserInfo
 * and addUserHobby also fall back to the stored token. Most suspend methods switch to
 * Dispatchers.IO and return failures as Result.Error or null rather than throwing, usually passing
 * IOExceptions through and wrapping anything else in one.
 */
package com.example.danmaku.app.data.Repository

import android.annotation.SuppressLint
import android.content.Context
import android.content.SharedPreferences
import android.util.Log

import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData

import com.example.danmaku.R
import com.example.danmaku.app.data.api.AuthApiImpl
import com.example.danmaku.app.data.database.AppDatabase
import com.example.danmaku.app.data.database.UserInfo
import com.example.danmaku.app.data.model.AddUserHobbyRequest
import com.example.danmaku.app.data.model.BindPhoneNumberRequest
import com.example.danmaku.app.data.model.BindQQRequest
import com.example.danmaku.app.data.model.BindWechatRequest
import com.example.danmaku.app.data.model.CheckinMonthResponse
import com.example.danmaku.app.data.model.CheckinResponse
import com.example.danmaku.app.data.model.DiscordAuthSession
import com.example.danmaku.app.data.model.EmailRegisterRequest
import com.example.danmaku.app.data.model.GetAiCloneByShareCodeRequest
import com.example.danmaku.app.data.model.GetAiCloneByShareCodeResponse
import com.example.danmaku.app.data.model.GetUserAiCloneResponse
import com.example.danmaku.app.data.model.GoogleLoginRequest
import com.example.danmaku.app.data.model.LoggedInUser
import com.example.danmaku.app.data.model.LoginRequest
import com.example.danmaku.app.data.model.LoginVerificationRequest
import com.example.danmaku.app.data.model.QQLoginRequest
import com.example.danmaku.app.data.model.QQLoginResult
import com.example.danmaku.app.data.model.Result
import com.example.danmaku.app.data.model.SetPasswordRequest
import com.example.danmaku.app.data.model.TwitchAuthSession
import com.example.danmaku.app.data.model.UpsertAiCloneRequest
import com.example.danmaku.app.data.model.UpsertAiCloneResponse
import com.example.danmaku.app.data.model.UserInfoApi
import com.example.danmaku.app.data.model.WeChatLoginApiResult
import com.example.danmaku.app.data.model.WeChatLoginRequest
import com.example.danmaku.app.data.model.WeChatLoginResult
import com.example.danmaku.app.utils.DanmakuLiveSessionHelper
import com.example.danmaku.app.utils.WeChatLoginHelper

import java.io.File
import java.io.IOException

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

import okhttp3.MediaType.Companion.toMediaTypeOrNull
import okhttp3.MultipartBody
import okhttp3.RequestBody.Companion.asRequestBody

/**
 * Holds the API client, an application Context (used for the database, string resources, the
 * WeChat app id and stopping the live session) and the SharedPreferences that hold the session
 * keys. Because _currentUser lives on the instance, a login made through one repository is visible
 * only to readers of that same instance.
 */
@SuppressLint("LogNotTimber")
class UserInfoRepository(internal val authApi: AuthApiImpl, private val appContext: Context, private val sharedPreferences: SharedPreferences) {


    companion object {
        private const val TAG = "UserInfoRepository"
        /**
         * Joined with a trimmed user UUID to form one boolean key per account, for example the
         * prefix followed by "u42". clearAutoLoginInfo never removes these keys, so the flag
         * survives logout and account deletion.
         */
        private const val BASIC_INFO_SUBMITTED_PREFIX = "basic_info_submitted_v1_"
        // SharedPreferences 持久化键
        const val TOKEN_KEY = "TOKEN"
        /**
         * autoLogin goes ahead only when this flag is true and a token is also stored.
         */
        const val AUTO_LOGIN_KEY = "AUTO_LOGIN"
        /**
         * Written only when a non-blank uuid is passed, so a blank uuid leaves the earlier value
         * in place.
         */
        const val USER_UUID_KEY = "USER_UUID"
        /**
         * Written only when a non-null display name is passed.
         */
        const val NICKNAME_KEY = "NICKNAME"

    }
    // 获取Room数据库实例
    private val db = AppDatabase.getDatabase(appContext)
    /**
     * DAO for the cached profile rows. They are read, inserted and deleted by user UUID.
     */
    private val userInfoDao = db.userInfoDao()

    // 缓存用户信息，避免多次调用
    internal val _currentUser = MutableLiveData<LoggedInUser?>()
    /**
     * Without JvmName, this property's getter would compile to getCurrentUser(), the same JVM
     * signature as the function below, and the class would not compile. Both expose the same
     * LiveData.
     */
    @get:JvmName("currentUserLiveData")
    val currentUser: LiveData<LoggedInUser?> = _currentUser

    /**
     * Values arrive through postValue, which applies them later on the main thread. Right after a
     * login, a read of .value may therefore still show the previous user or null.
     */
    fun getCurrentUser(): LiveData<LoggedInUser?> = _currentUser

    /**
     * Runs on the caller's dispatcher. Most callers here invoke it inside
     * withContext(Dispatchers.IO); twitchLoginWithToken does not.
     */
    internal suspend fun insertUserInfo(userInfo: UserInfo) {
        userInfoDao.insertUserInfo(userInfo)
    }

    suspend fun getUserInfo(uuid: String) {
        userInfoDao.getUserInfo(uuid)
    }

    /**
     * 同步获取用户信息（挂起版本）
     */
    suspend fun getUserInfoSync(uuid: String): UserInfo? {
        // Any DAO exception is logged and turned into null, so a null result can mean either no
        // row or a failed read.
        return withContext(Dispatchers.IO) {
            try {
                userInfoDao.getUserInfo(uuid)
            } catch (e: Exception) {
                android.util.Log.e("UserInfoRepository", "从本地数据库获取用户信息失败", e)
                null
            }
        }
    }

    /**
     * 获取当前登录用户的头像URL（同步）
     */
    suspend fun getCurrentUserIcon(): String? {
        // Returns null at each step that lacks data: no posted user, no userId, no stored row, or
        // a failed read. Only the local table is consulted, never the API.
        val currentUser = _currentUser.value ?: return null
        val userId = currentUser.userId ?: return null
        return getUserInfoSync(userId)?.icon
    }

    /**
     * 用户登录
     * 
     * @param username 用户名
     * @param password 密码
     * @param autoLoginStatus 自动登录状态
     * @return 登录结果
     */
    suspend fun login(username: String, password: String, autoLoginStatus: Boolean): Result<LoggedInUser> {
        // Only the trimmed name is passed as the first argument. The request object keeps the
        // username exactly as typed, so " bob " travels both as "bob" and as " bob ".
        val cleanUsername = username.trim()
        val loginRequest = LoginRequest(username, password)
        // 邮箱与用户名的区分在扩展 login(normalizedUsername, password, originalLoginRequest) 中
        return withContext(Dispatchers.IO) { login(cleanUsername, password, loginRequest) }
    }

    /**
     * 手机号验证码登录
     * 
     * @param phone 手机号
     * @param verification 验证码
     * @return 登录结果
     */
    suspend fun loginRegister(phone: String, verification: String): Result<LoggedInUser> {
        val loginVerificationRequest = LoginVerificationRequest(phone, verification)
        return withContext(Dispatchers.IO) {
            // The steps run in order: login, profile fetch, post, insert, save. A failure jumps
            // straight to the catch. If the insert fails, the LiveData already holds the user, but
            // the token is not saved and the caller gets Result.Error.
            try {
                // 调用登录API，获取LoggedInUser（包含userId和token）
                val user = authApi.loginRegister(loginVerificationRequest)

                // 使用token获取完整的用户信息
                val userInfo = authApi.getUserInfo(user.token)

                // 转换为UserInfo实体
                val userInfoEntity = convertToUserInfo(userInfo)

                // 更新当前用户（_currentUser包含token用于请求）
                _currentUser.postValue(user)

                // 保存用户信息到本地数据库
                insertUserInfo(userInfoEntity)

                // 保存自动登录信息到SharedPreferences（手机号验证码登录自动开启自动登录）
                saveAutoLoginInfo(user.token, true, user.displayName, user.userId)
                Log.d("UserInfoRepository", "手机号登录已保存自动登录信息")

                // Auto-login is switched on here whether or not the user asked for it, since the
                // flag passed is always true.
                Result.Success(user)
            } catch (e: Throwable) {
                // IOExceptions are returned unchanged. Any other throwable is wrapped, keeping its
                // message, or "登录失败" when it has none.
                Result.Error(if (e is IOException) e else IOException(e.message ?: "登录失败", e))
            }
        }
    }

    /**
     * Looked up again on each call and sent as WeChatLoginRequest.appid.
     */
    private fun getWechatAppId(): String = WeChatLoginHelper.getWeChatAppId(appContext)

    /**
     * 获取 Discord 授权页 URL 与后端返回的 PKCE code_verifier。
     *
     * @return Result<DiscordAuthSession> 成功为授权地址 + code_verifier，失败为 IOException
     */
    suspend fun discordAuthUrl(): Result<DiscordAuthSession> {
        return withContext(Dispatchers.IO) {
            try {
                val response = authApi.discordAuthUrl()
                // A missing data object or field and a whitespace-only value all end up as "", so
                // all of them count as missing below.
                val authUrl = response.data?.authUrl?.trim().orEmpty()
                val codeVerifier = response.data?.codeVerifier?.trim().orEmpty()
                if (authUrl.isEmpty()) {
                    return@withContext Result.Error(IOException("Discord authorization URL is missing"))
                }
                // In PKCE the verifier has to go with the later code exchange, so a session
                // without one is rejected here instead of failing after the user has authorised.
                if (codeVerifier.isEmpty()) {
                    return@withContext Result.Error(IOException("Discord code_verifier is missing in discord_auth_url response"))
                }
                // Only the verifier's length and whether the URL carries a code_challenge are
                // logged, never the verifier itself.
                Log.d("UserInfoRepository", "Discord auth_url from backend, code_verifier len=${codeVerifier.length}, has_challenge_in_url=${authUrl.contains("code_challenge")}")
                // state is passed through as returned and may be null; nothing checks it.
                Result.Success(
                    DiscordAuthSession(
                        authUrl = authUrl,
                        codeVerifier = codeVerifier,
                        state = response.data?.state
                    )
                )
            } catch (e: Throwable) {
                Log.e("UserInfoRepository", "获取 Discord 授权地址失败", e)
                Result.Error(if (e is IOException) e else IOException(e.message ?: "Failed to get Discord authorization URL", e))
            }
        }
    }

    /**
     * 获取 Twitch 授权 URL。
     *
     * @return Result<TwitchAuthSession> 成功为授权地址，失败为 IOException
     */
    suspend fun twitchAuthUrl(): Result<TwitchAuthSession> {
        return withContext(Dispatchers.IO) {
            try {
                val response = authApi.twitchAuthUrl()
                val authUrl = response.data?.authUrl?.trim().orEmpty()

                if (authUrl.isEmpty()) {
                    return@withContext Result.Error(IOException("Twitch authorization URL is missing"))
                }
                if (!authUrl.contains("id.twitch.tv/oauth2/authorize", ignoreCase = true)) {
                    return@withContext Result.Error(IOException("Invalid Twitch auth_url, expected https://id.twitch.tv/oauth2/authorize (got: $authUrl)"))
                }

                Log.d("UserInfoRepository", "Twitch auth_url from backend: $authUrl")
                Result.Success(TwitchAuthSession(authUrl = authUrl))
            } catch (e: Throwable) {
                Log.e("UserInfoRepository", "获取 Twitch 授权地址失败", e)
                Result.Error(if (e is IOException) e else IOException(e.message ?: "Failed to get Twitch authorization URL", e))
            }
        }
    }

    /**
     * Twitch OAuth 登录：将登录后拿到的 Client Token 传给后端换取 token，获取用户信息并更新本地状态。
     *
     * @param token Twitch OAuth 登录后拿到的 Client Token
     * @return Result<LoggedInUser> 成功为登录用户，失败为 IOException
     */
    suspend fun twitchLoginWithToken(token: String): Result<LoggedInUser> =
        try {
            // Unlike the other login paths, this body has no withContext, so the profile request
            // and the insert run in the caller's coroutine context. The single try covers
            // everything, including the empty-token branch.
            val sanitizedToken = token.trim()
            if (sanitizedToken.isEmpty()) {
                Result.Error(IOException("Twitch login failed: token is empty"))
            } else {
                // The client token itself is used as the API token. It both fetches the profile
                // and is saved for auto-login, unchanged apart from trimming.
                val userInfoApi: UserInfoApi = authApi.getUserInfo(sanitizedToken)
                // A null uuid becomes "" and stops the login before anything is posted, inserted
                // or saved.
                val userUuid = userInfoApi.uuid.orEmpty()
                if (userUuid.isEmpty()) {
                    Result.Error(IOException("Twitch login failed: missing user id"))
                } else {
                    // Prefer the nickname; fall back to the username when it is blank
                    val displayName = userInfoApi.nickname.orEmpty().takeIf { it.isNotBlank() }
                        ?: userInfoApi.username.orEmpty()
                    // The display name falls back as follows: nickname "  " with username
                    // "tw_user" gives "tw_user", and a null nickname with a null username gives
                    // "".
                    val user = LoggedInUser(userId = userUuid, displayName = displayName, token = sanitizedToken)
                    val userInfo = convertToUserInfo(userInfoApi)
                    _currentUser.postValue(user)
                    insertUserInfo(userInfo)
                    saveAutoLoginInfo(
                        token = sanitizedToken,
                        autoLoginStatus = true,
                        displayName = displayName,
                        userUuid = userUuid,
                    )
                    Result.Success(user)
                }
            }
        } catch (e: Throwable) {
            Log.e(TAG, "Twitch登录失败", e)
            Result.Error(e as? IOException ?: IOException(e.message ?: "Twitch login failed", e))
        }

    /**
     * Google登录
     * 
     * @param googleId Google ID
     * @param email 邮箱
     * @param fullName 全名
     * @return 登录结果
     */
    suspend fun googleLogin(googleId: String, email: String, fullName: String): Result<LoggedInUser> {
        return withContext(Dispatchers.IO) {
            try {
                // Whatever token is already stored, or null if none is, goes along with the Google
                // request. This read happens before the new token is saved below.
                val token = sharedPreferences.getString(TOKEN_KEY, null)
                val loginRequest = GoogleLoginRequest(googleId, email, fullName)
                
                // The returned user must carry a token, because that token fetches the profile
                // next and replaces the stored one.
                val user = authApi.googleLogin(loginRequest, token)

                // 使用token获取完整的用户信息
                val userInfo = authApi.getUserInfo(user.token)

                // 转换为UserInfo实体
                val userInfoEntity = convertToUserInfo(userInfo)

                // 更新当前用户（_currentUser包含token用于请求）
                _currentUser.postValue(user)

                // 保存用户信息到本地数据库
                insertUserInfo(userInfoEntity)

                // 保存自动登录信息到SharedPreferences（Google 登录自动开启自动登录）
                saveAutoLoginInfo(user.token, true, user.displayName, user.userId)

                Result.Success(user)
            } catch (e: Throwable) {
                Log.e("UserInfoRepository", "Google登录失败", e)
                // The fallback message comes from string resources, so it follows the device
                // language.
                Result.Error(if (e is IOException) e else IOException(e.message ?: appContext.getString(R.string.login_failed_generic), e))
            }
        }
    }

    /**
     * 自动注册并登录（仅邮箱）
     * 完成邮箱注册并获取 token；如果后端未返回 token，则返回错误提示用户手动登录。
     */
    suspend fun registerEmailAuto(email: String, emailCode: String, password: String): Result<LoggedInUser> {
        return withContext(Dispatchers.IO) {
            try {
                // Email and code are trimmed, but the password is sent exactly as entered.
                val req = EmailRegisterRequest(email.trim(), emailCode.trim(), password)
                val resp = authApi.registerWithEmail(req)
                // Only code 200 counts as registered. Any other code returns resp.message, or the
                // generic sign-up text when the message is null.
                if (resp.code == 200) {
                    // A 200 response with a blank or absent token is still returned as an error,
                    // using the register_success_no_token message, and nothing is posted or saved.
                    val token = resp.token?.trim().orEmpty()
                    if (token.isNotEmpty()) {
                        // 使用 token 获取用户信息并持久化，行为参照 loginRegister
                        val userInfo = authApi.getUserInfo(token)
                        val userInfoEntity = convertToUserInfo(userInfo)
                        // The user is built from the converted profile, so a null uuid from the
                        // API gives userId "".
                        val user = LoggedInUser(userInfoEntity.uuid, userInfoEntity.nickname, token)
                        _currentUser.postValue(user)
                        insertUserInfo(userInfoEntity)
                        saveAutoLoginInfo(user.token, true, user.displayName, user.userId)
                        Result.Success(user)
                    } else {
                        // 后端未返回 token
                        Result.Error(IOException(appContext.getString(R.string.register_success_no_token)))
                    }
                } else {
                    Result.Error(IOException(resp.message ?: appContext.getString(R.string.sign_up_failed)))
                }
            } catch (e: Throwable) {
                Log.e("UserInfoRepository", "邮箱注册失败", e)
                Result.Error(if (e is IOException) e else IOException(e.message ?: appContext.getString(R.string.sign_up_failed), e))
            }
        }
    }

    /**
     * WeChat登录
     * 
     * @param code 微信授权码
     * @return WeChatLoginResult：Success(user) / NeedBindPhone(code,appId,token) / Error
     */
    suspend fun wechatLogin(code: String): WeChatLoginResult {
        return withContext(Dispatchers.IO) {
            try {
                val loginRequest = WeChatLoginRequest(
                    appid = getWechatAppId(),
                    code = code
                )

                // The API result has two shapes. The NeedBindPhone branch hands back its code,
                // appId and token without posting, inserting or saving anything.
                when (val apiResult = authApi.wechatLogin(loginRequest)) {
                    is WeChatLoginApiResult.NeedBindPhone -> {
                        WeChatLoginResult.NeedBindPhone(apiResult.code, apiResult.appId, apiResult.token)
                    }
                    is WeChatLoginApiResult.Success -> {
                        // The Success branch follows the shared login order: fetch the profile
                        // with the user's token, then post, insert and save.
                        val user = apiResult.user
                        val userInfo = authApi.getUserInfo(user.token)
                        val userInfoEntity = convertToUserInfo(userInfo)
                        _currentUser.postValue(user)
                        insertUserInfo(userInfoEntity)
                        saveAutoLoginInfo(user.token, true, user.displayName, user.userId)
                        WeChatLoginResult.Success(user)
                    }
                }
            } catch (e: Throwable) {
                Log.e("UserInfoRepository", "微信登录失败", e)
                // Every failure, including a failed profile fetch or insert after a successful API
                // login, becomes WeChatLoginResult.Error with the original throwable kept as its
                // cause.
                WeChatLoginResult.Error(
                    IOException("微信登录失败: ${if (e is IOException) e.message else e.message ?: "未知错误"}", e)
                )
            }
        }
    }

    /**
     * 绑定QQ
     * 
     * @param token 用户token
     * @param openid QQ OpenID
     * @param accessToken QQ Access Token
     * @return 绑定结果
     */
    suspend fun bindQQ(token: String, openid: String, accessToken: String): Result<Unit> {
        return withContext(Dispatchers.IO) {
            try {
                // Only success or failure matters here. The API's return value is ignored, and no
                // local state or preference changes.
                val bindRequest = BindQQRequest(openid, accessToken)
                authApi.bindQQ(token, bindRequest)
                Result.Success(Unit)
            } catch (e: Throwable) {
                Log.e("UserInfoRepository", "绑定QQ失败", e)
                Result.Error(if (e is IOException) e else IOException(e.message ?: "绑定QQ失败", e))
            }
        }
    }

    /**
     * 绑定WeChat
     * 
     * @param token 用户token
     * @param appId 应用ID
     * @param code 微信授权码
     * @return 绑定结果
     */
    suspend fun bindWechat(token: String, appId: String, code: String): Result<Unit> {
        return withContext(Dispatchers.IO) {
            try {
                // This works like bindQQ: the result depends only on whether the call throws, and
                // nothing local is updated.
                val bindRequest = BindWechatRequest(appId, code)
                authApi.bindWechat(token, bindRequest)
                Result.Success(Unit)
            } catch (e: Throwable) {
                Log.e("UserInfoRepository", "绑定微信失败", e)
                Result.Error(if (e is IOException) e else IOException(e.message ?: "绑定微信失败", e))
            }
        }
    }

    /**
     * 绑定手机号并完成登录
     * 
     * @param token 用户token
     * @param phoneNumber 手机号
     * @param code 验证码
     * @return 登录结果
     */
    suspend fun bindPhoneNumber(token: String, phoneNumber: String, code: String): Result<LoggedInUser> {
        return withContext(Dispatchers.IO) {
            try {
                // 从token获取用户名
                val userInfo = authApi.getUserInfo(token)
                val username = userInfo.username

                val bindRequest = BindPhoneNumberRequest(username, phoneNumber, code)
                authApi.bindPhoneNumber(token, bindRequest)

                // 绑定成功后，获取完整的用户信息
                val userInfoData = authApi.getUserInfo(token)
                val userInfoEntity = convertToUserInfo(userInfoData)
                // userId falls back to "" when the uuid is null, and displayName is the API
                // nickname as is.
                val user = LoggedInUser(userInfoData.uuid ?: "", userInfoData.nickname, token)

                // 更新当前用户
                _currentUser.postValue(user)

                // 保存用户信息到本地数据库
                insertUserInfo(userInfoEntity)

                // 保存自动登录信息（自动开启自动登录）
                saveAutoLoginInfo(token, true, user.displayName, user.userId)

                Result.Success(user)
            } catch (e: Throwable) {
                Log.e("UserInfoRepository", "绑定手机号失败", e)
                Result.Error(if (e is IOException) e else IOException(e.message ?: "绑定失败", e))
            }
        }
    }

    /**
     * 发送验证码
     * 
     * @param phone 手机号
     * @return 发送结果
     */
    suspend fun sendVerification(phone: String): Result<Boolean> {
        return withContext(Dispatchers.IO) {
            try {
                // The API's boolean is wrapped in Success, so a false from the server still
                // returns Success(false). Only a thrown error becomes Error, unlike
                // sendVerificationCode, which folds both into false.
                val result = authApi.sendVerification(phone)
                Result.Success(result)
            } catch (e: Throwable) {
                Result.Error(IOException("Error sending verification", e))
            }
        }
    }

    /**
     * 自动登录（使用保存的token和用户名）
     * 异步请求登录
     * 
     * @return 登录结果
     */
    suspend fun autoLogin(): Result<LoggedInUser> {
        // Both values are read on the caller's thread before any switch to IO.
        val savedToken = sharedPreferences.getString(TOKEN_KEY, null)
        val autoLoginStatus = sharedPreferences.getBoolean(AUTO_LOGIN_KEY, false)

        // Both conditions must hold: a stored token (even a blank one passes this check) and a
        // true flag. Otherwise no request is made.
        if (savedToken != null && autoLoginStatus) {
            return withContext(Dispatchers.IO) {
                try {
                    // The saved token is tested only by fetching the profile with it. On any
                    // failure the stored keys stay in place, so the next call tries again with the
                    // same token.
                    val userInfo = authApi.getUserInfo(savedToken)
                    val userInfoEntity = convertToUserInfo(userInfo)

                    val user = LoggedInUser(userInfoEntity.uuid, userInfoEntity.nickname, savedToken)

                    _currentUser.postValue(user)
                    insertUserInfo(userInfoEntity)

                    // 更新保存的信息
                    saveAutoLoginInfo(savedToken, true, userInfoEntity.nickname, userInfoEntity.uuid)

                    Result.Success(user)
                } catch (e: Throwable) {
                    Log.e("UserInfoRepository", "自动登录失败", e)
                    Result.Error(IOException(e.message ?: "Error Auto Login", e))
                }
            }
        }
        // Reached when no token is stored or the flag is false. This path returns a plain
        // Exception, not an IOException, and stays on the caller's dispatcher.
        return Result.Error(Exception("Token is out-dated!"))
    }

    /**
     * 保存自动登录信息
     */
    internal fun saveAutoLoginInfo(token: String, autoLoginStatus: Boolean, displayName: String? = null, userUuid: String? = null) {
        // All keys go into one editor batch. apply() updates the in-memory values at once and
        // writes to disk in the background.
        sharedPreferences.edit().apply {
            putString(TOKEN_KEY, token)
            putBoolean(AUTO_LOGIN_KEY, autoLoginStatus)
            if (displayName != null) putString(NICKNAME_KEY, displayName)
            if (userUuid != null && userUuid.isNotBlank()) putString(USER_UUID_KEY, userUuid)
            apply()
        }
    }

    /**
     * 从 SharedPreferences 读取用户 UUID。
     */
    fun getCachedUserUuid(): String {
        // A stored blank string reads as "", the same as a missing key, so callers have to test
        // for empty rather than null.
        return sharedPreferences.getString(USER_UUID_KEY, null)?.takeIf { it.isNotBlank() }.orEmpty()
    }

    /**
     * 从 SharedPreferences 读取 token，与保存登录时一致。
     */
    fun getCachedToken(): String {
        // This is the token that updateUserInfo and addUserHobby fall back to when no user has
        // been posted yet.
        return sharedPreferences.getString(TOKEN_KEY, null)?.takeIf { it.isNotBlank() }.orEmpty()
    }

    /**
     * JvmName keeps this getter from clashing with getCachedToken() on the JVM; the property just
     * calls the function.
     */
    @get:JvmName("cachedTokenValue")
    val cachedToken: String get() = getCachedToken()

    /**
     * Same JVM-name separation as cachedToken, here from getCachedUserUuid().
     */
    @get:JvmName("cachedUserUuidValue")
    val cachedUserUuid: String get() = getCachedUserUuid()

    /**
     * 是否已在本地标记「用户已提交过基础信息」。
     * 该标记按用户 UUID 区分，避免多账号互相影响。
     */
    fun isBasicInfoSubmitted(userUuid: String): Boolean {
        // Trimming maps " u42 " and "u42" to the same key. An empty uuid always reads as not
        // submitted.
        val uuid = userUuid.trim()
        if (uuid.isEmpty()) return false
        return sharedPreferences.getBoolean("$BASIC_INFO_SUBMITTED_PREFIX$uuid", false)
    }

    /**
     * 标记该用户已完成“基础信息填写”。
     */
    fun markBasicInfoSubmitted(userUuid: String) {
        val uuid = userUuid.trim()
        // An empty uuid writes nothing, so isBasicInfoSubmitted stays false for it.
        if (uuid.isEmpty()) return
        sharedPreferences.edit()
            .putBoolean("$BASIC_INFO_SUBMITTED_PREFIX$uuid", true)
            .apply()
    }

    /**
     * 退出登录
     * 清除保存的登录信息和本地数据库
     */

    suspend fun logout(): Result<Boolean> {
        return withContext(Dispatchers.IO) {
            try {
                // The live session is stopped first, before the user's token is read or any state
                // is cleared.
                DanmakuLiveSessionHelper.stopLiveSession(appContext)
                // 获取当前用户的token
                val currentUserValue = _currentUser.value
                // With no posted user, the API logout and the row delete are skipped, but null is
                // still posted and the preferences are still cleared.
                if (currentUserValue != null) {
                    // 调用登出API
                    try {
                        val response = authApi.logout(currentUserValue.token)
                        Log.d("UserInfoRepository", "退出登录API调用成功: ${response.message}")
                    } catch (e: Exception) {
                        Log.e("UserInfoRepository", "退出登录API调用失败", e)
                        // 即使API调用失败，也要继续执行本地清理
                    }
                    
                    // 清除用户信息
                    clearUserInfo(currentUserValue.userId)
                }
                // Null is posted before the preference keys are removed, while deleteUser clears
                // the keys before posting null.
                _currentUser.postValue(null)
                
                // 清除自动登录信息
                clearAutoLoginInfo()
                
                Result.Success(true)
            } catch (e: Exception) {
                // An exception from any step outside the inner API try skips the steps after it,
                // so the LiveData or preferences may keep their old values.
                Log.e("UserInfoRepository", "退出登录过程中发生异常", e)
                Result.Error(IOException("退出登录失败", e))
            }
        }
    }

    /**
     * 注销用户
     * 调用API注销用户，成功后清除所有用户信息和登录状态
     * 
     * @return Result<Boolean> 返回注销是否成功
     */
    suspend fun deleteUser(): Result<Boolean> {
        // Checked before the thread switch. With no posted user it returns Error without a
        // request, and unlike updateUserInfo it does not fall back to the stored token.
        val currentUserValue = _currentUser.value ?: return Result.Error(Exception("用户未登录"))

        return withContext(Dispatchers.IO) {
            try {
                // 调用API注销用户
                val response = authApi.deleteUser(currentUserValue.token)
                // Any code other than 200 returns Error and leaves the local row, the preferences
                // and the LiveData untouched.
                if (response.code != 200) {
                    return@withContext Result.Error(Exception("注销失败: ${response.message}"))
                }

                // 注销成功，清除所有用户信息和自动登录信息
                clearUserInfo(currentUserValue.userId)
                clearAutoLoginInfo()
                // Null is posted only after the row and the session keys are gone.
                _currentUser.postValue(null)

                Result.Success(true)
            } catch (e: Throwable) {
                Result.Error(IOException("注销用户失败", e))
            }
        }
    }

    /**
     * 修改用户密码
     * 
     * @param password 新密码
     * @return 修改结果
     */
    suspend fun setPassword(password: String): Result<Boolean> {
        // This uses only the posted user's token. If postValue from a login has not yet run, this
        // returns "not logged in".
        val currentUserValue = _currentUser.value ?: return Result.Error(Exception("用户未登录"))
        
        return withContext(Dispatchers.IO) {
            try {
                Log.d("UserInfoRepository", "开始调用修改密码API (setPassword)")
                val setPasswordRequest = SetPasswordRequest(password = password)
                
                val response = authApi.setPassword(token = currentUserValue.token, request = setPasswordRequest)
                Log.d("UserInfoRepository", "修改密码API响应: code=${response.code}, message=${response.message}")
                
                // Code 500 maps to a fixed message, and any other non-200 code uses the server's
                // message. No local state changes in any case.
                when (response.code) {
                    200 -> {
                        Log.d("UserInfoRepository", "修改密码成功")
                        Result.Success(true)
                    }
                    500 -> {
                        Log.e("UserInfoRepository", "修改密码失败 - User admin not login")
                        Result.Error(IOException("User admin not login"))
                    }
                    else -> {
                        Log.e("UserInfoRepository", "修改密码失败 - ${response.message}")
                        Result.Error(IOException("修改密码失败: ${response.message}"))
                    }
                }
            } catch (e: Throwable) {
                Log.e("UserInfoRepository", "修改密码失败 - 异常: ${e.message}", e)
                Result.Error(IOException("修改密码失败", e))
            }
        }
    }

    /**
     * 获取用户信息并转换为UserInfo实体
     * 
     * @param token 用户token
     * @return UserInfo实体，如果请求失败返回null
     */
    suspend fun getUserInfoFromApi(token: String): UserInfo? {
        return withContext(Dispatchers.IO) {
            try {
                val userInfoApi = authApi.getUserInfo(token)

                // Fetching and storing happen together. A failed insert also ends in null, so null
                // covers both network and database failures.
                convertToUserInfo(userInfoApi).also {
                    // 保存到本地数据库
                    insertUserInfo(it)
                }
            } catch (e: Exception) {
                Log.e("UserInfoRepository", "从API获取用户信息失败", e)
                null
            }
        }
    }

    /**
     * Makes the same request as getUserInfoFromApi but returns the raw API object and writes
     * nothing locally.
     */
    suspend fun fetchUserInfoApi(token: String): UserInfoApi? {
        return withContext(Dispatchers.IO) {
            try {
                authApi.getUserInfo(token)
            } catch (e: Exception) {
                Log.e("UserInfoRepository", "fetchUserInfoApi失败", e)
                null
            }
        }
    }

    /**
     * Returns null on any exception. The response's own code is not checked.
     */
    suspend fun getUserAiClone(token: String): GetUserAiCloneResponse? {
        return withContext(Dispatchers.IO) {
            try {
                authApi.getUserAiClone(token)
            } catch (e: Exception) {
                Log.e("UserInfoRepository", "getUserAiClone 失败", e)
                null
            }
        }
    }

    /**
     * Only code 200 is Success. Otherwise the result is the server message, or "保存分身失败" when that
     * is null.
     */
    suspend fun upsertUserAiClone(token: String, request: UpsertAiCloneRequest): Result<UpsertAiCloneResponse> {
        return withContext(Dispatchers.IO) {
            try {
                val response = authApi.upsertUserAiClone(token, request)
                if (response.code == 200) {
                    Result.Success(response)
                } else {
                    Result.Error(IOException(response.message ?: "保存分身失败"))
                }
            } catch (e: Exception) {
                Log.e("UserInfoRepository", "upsertUserAiClone 失败", e)
                Result.Error(IOException(e.message ?: "保存分身失败", e))
            }
        }
    }

    /**
     * Needs no token. A non-200 response and a thrown error both give null, so callers cannot tell
     * them apart.
     */
    suspend fun getAiCloneByShareCode(shareCode: String): GetAiCloneByShareCodeResponse? {
        return withContext(Dispatchers.IO) {
            try {
                val response = authApi.getAiCloneByShareCode(GetAiCloneByShareCodeRequest(shareCode))
                if (response.code == 200) response else null
            } catch (e: Exception) {
                Log.e("UserInfoRepository", "getAiCloneByShareCode 失败", e)
                null
            }
        }
    }

    /**
     * The response is returned as Success whatever code it carries. Only a thrown exception
     * becomes Error.
     */
    suspend fun getCheckinsMonth(token: String, year: Int, month: Int): Result<CheckinMonthResponse> {
        return withContext(Dispatchers.IO) {
            try {
                val response = authApi.getCheckinsMonth(token, year, month)
                Result.Success(response)
            } catch (e: Exception) {
                Log.e("UserInfoRepository", "获取签到月历失败", e)
                Result.Error(IOException("获取签到月历失败", e))
            }
        }
    }

    /**
     * As with getCheckinsMonth, the response is not checked for a failure code. The cached row is
     * not refreshed after checking in.
     */
    suspend fun dailyCheckIn(token: String): Result<CheckinResponse> {
        return withContext(Dispatchers.IO) {
            try {
                val response = authApi.dailyCheckIn(token)
                Result.Success(response)
            } catch (e: Exception) {
                Log.e("UserInfoRepository", "每日打卡失败", e)
                Result.Error(IOException("每日打卡失败", e))
            }
        }
    }

    /**
     * 将UserInfoApi转换为UserInfo实体
     */
    internal fun convertToUserInfo(userInfoApi: UserInfoApi): UserInfo {
        // Maps the API object field by field into the entity's constructor order. Three fields are
        // normalised: a null uuid becomes "", cota text "12" becomes 12 while "abc" or null
        // becomes 0, and a null isSetPwd becomes 0.
        return UserInfo(
            userInfoApi.uuid ?: "",
            userInfoApi.username,
            userInfoApi.checkinNumber,
            userInfoApi.checkinLastMonth,
            userInfoApi.checkinMonth,
            userInfoApi.checkinToday,
            userInfoApi.nickname,
            userInfoApi.registrationTime,
            userInfoApi.birthday,
            userInfoApi.volume,
            userInfoApi.mouseSensitivity,
            userInfoApi.icon,
            userInfoApi.cumulativeDuration,
            userInfoApi.introduce,
            userInfoApi.integral,
            userInfoApi.cota?.toIntOrNull() ?: 0,
            userInfoApi.isSetPwd ?: 0
        )
    }

    /**
     * 清除自动登录信息
     */
    private fun clearAutoLoginInfo() {
        // Removes exactly the four session keys. The per-user basic-info flags stay.
        sharedPreferences.edit().apply {
            remove(TOKEN_KEY)
            remove(AUTO_LOGIN_KEY)
            remove(NICKNAME_KEY)
            remove(USER_UUID_KEY)
            apply()
        }
    }

    /**
     * 清除用户信息
     */
    private suspend fun clearUserInfo(userId: String) {
        // Called by logout and deleteUser with the posted user's id, on their IO context.
        db.userInfoDao().apply {
            deleteUserInfo(userId)
        }
    }

    /**
     * 获取用户 cota 展示值：取本地缓存的本月签到次数，无本地记录时为 0。
     */
    suspend fun getUserCota(userId: String): Int {
        // A direct DAO call with no withContext or try, so database errors propagate to the
        // caller.
        val userInfo = userInfoDao.getUserInfo(userId) ?: return 0
        return userInfo.checkinMonth
    }

    /**
     * 上传头像
     * 
     * @param filePath 照片路径
     * @return 上传结果
     */
    suspend fun uploadAvatar(filePath: String): Result<String> {
        return withContext(Dispatchers.IO) {
            try {
                // Wraps the file as form field "photo". A path that does not point to a readable
                // file fails when the body is written, and the catch below handles it.
                val filePart = filePath.toMultipartBodyPart("photo")
                val response = authApi.uploadAvatar(filePart)
                
                // Success needs both code 200 and non-null data, and the data string itself is the
                // result.
                if (response.code == 200 && response.data != null) {
                    Result.Success(response.data)
                } else {
                    Result.Error(IOException("上传头像失败: ${response.message}"))
                }
            } catch (e: Exception) {
                Log.e("UserInfoRepository", "上传头像失败", e)
                Result.Error(IOException("上传头像失败", e))
            }
        }
    }

    /**
     * 更新用户信息
     * 
     * @param nickname 昵称
     * @param icon 头像URL
     * @param introduce 个人简介
     * @param gender 性别（可选）
     * @param birthday 生日（可选）
     * @return 更新结果
     */
    suspend fun updateUserInfo(
        nickname: String,
        icon: String,
        introduce: String,
        gender: Int? = null,
        birthday: String? = null
    ): Result<Boolean> {
        val currentUserValue = _currentUser.value
        // 当前用户尚未同步时回退到缓存的 token，避免误判未登录，与 [addUserHobby] 一致
        val token = currentUserValue?.token?.takeIf { it.isNotBlank() }
            ?: getCachedToken()
        // Both sources blank means Error before any request. A non-blank token is used even if it
        // has expired.
        if (token.isBlank()) {
            return Result.Error(Exception("用户未登录"))
        }
        
        return withContext(Dispatchers.IO) {
            try {
                // All fields are sent on every call; gender and birthday may be null.
                val response = authApi.updateUserInfo(token, nickname, icon, introduce, gender, birthday)
                if (response.code == 200) {
                    // 更新成功后，刷新本地用户信息
                    try {
                        // getUserInfoFromApi catches its own errors and returns null, so a failed
                        // refresh still returns Success(true) with the local row left stale.
                        getUserInfoFromApi(token)
                    } catch (e: Exception) {
                        Log.e("UserInfoRepository", "更新用户信息后刷新本地失败", e)
                    }
                    Result.Success(true)
                } else {
                    Result.Error(IOException(response.message))
                }
            } catch (e: Exception) {
                Log.e("UserInfoRepository", "更新用户信息失败", e)
                Result.Error(IOException("更新用户信息失败", e))
            }
        }
    }

    /**
     * 添加用户爱好（独立接口，仅提交单条 hobby）
     */
    suspend fun addUserHobby(hobby: String): Result<Unit> {
        val currentUserValue = _currentUser.value
        val token = currentUserValue?.token?.takeIf { it.isNotBlank() }
            ?: getCachedToken()
        // The token is checked before the hobby text, so a missing token is reported even when the
        // hobby is empty.
        if (token.isBlank()) {
            Log.e("UserInfoRepository", "addUserHobby: no token hobby=[${hobby}]")
            return Result.Error(Exception("用户未登录"))
        }
        val normalized = hobby.trim()
        if (normalized.isEmpty()) {
            return Result.Error(Exception("爱好不能为空"))
        }
        // After trimming, "  reading  " becomes "reading" (7) and passes, while "photography" (11)
        // is rejected. Length counts UTF-16 chars.
        if (normalized.length > 10) {
            return Result.Error(Exception("爱好最多10个字"))
        }

        return withContext(Dispatchers.IO) {
            try {
                val response = authApi.addUserHobby(token, AddUserHobbyRequest(normalized))
                if (response.code == 200) {
                    Log.d("UserInfoRepository", "addUserHobby ok hobby=[$normalized]")
                    Result.Success(Unit)
                } else {
                    Log.e("UserInfoRepository", "addUserHobby biz fail hobby=[$normalized] code=${response.code} msg=${response.message}")
                    Result.Error(IOException(response.message))
                }
            } catch (e: Exception) {
                Log.e("UserInfoRepository", "addUserHobby exception hobby=[$normalized] msg=${e.message}", e)
                Result.Error(IOException("添加爱好失败", e))
            }
        }
    }

    /**
     * 发送验证码
     * @return true 表示发送成功，false 表示发送失败
     */
    suspend fun sendVerificationCode(phone: String): Boolean {
        // Returns the API's boolean directly and maps any exception to false, so a false from the
        // server and a failure look the same.
        return withContext(Dispatchers.IO) {
            try {
                authApi.sendVerification(phone)
            } catch (e: Exception) {
                Log.e("UserInfoRepository", "发送验证码失败", e)
                false
            }
        }
    }
}

/**
 * 把本地文件路径包装成 multipart 文件字段（头像上传）
 */
internal fun String.toMultipartBodyPart(partName: String): MultipartBody.Part {
    val file = File(this)
    return MultipartBody.Part.createFormData(partName, file.name, file.asRequestBody("image/*".toMediaTypeOrNull()))
}
