package com.example.danmaku.app.data.Repository

import android.content.Context
import android.content.SharedPreferences
import android.util.Log

import androidx.lifecycle.MutableLiveData

import com.example.danmaku.app.data.api.AuthApiImpl
import com.example.danmaku.app.data.model.LoggedInUser
import com.example.danmaku.app.data.model.Result
import com.example.danmaku.app.data.model.UserInfoApi

import java.io.IOException

class UserInfoRepository(
    private val authApi: AuthApiImpl,
    private val appContext: Context,
    private val prefs: SharedPreferences
) {

    companion object {
        private const val TAG = "UserInfoRepository"
    }

    private val _currentUser = MutableLiveData<LoggedInUser?>()

    suspend fun twitchLoginWithToken(token: String): Result<LoggedInUser> =
        try {
            // Trimming first means a whitespace-only token fails as empty, and the trimmed form is
            // the one sent, stored and saved.
            val sanitizedToken = token.trim()
            if (sanitizedToken.isEmpty()) {
                Result.Error(IOException("Twitch login failed: token is empty"))
            } else {
                val userInfoApi: UserInfoApi = authApi.getUserInfo(sanitizedToken)
                val userUuid = userInfoApi.uuid.orEmpty()
                if (userUuid.isEmpty()) {
                    Result.Error(IOException("Twitch login failed: missing user id"))
                } else {
                    // Prefer the nickname; fall back to the username when it is blank
                    val displayName = userInfoApi.nickname.orEmpty().takeIf { it.isNotBlank() }
                        ?: userInfoApi.username.orEmpty()
                    val user = LoggedInUser(userId = userUuid, displayName = displayName, token = sanitizedToken)
                    val userInfo = userInfoApi.convertToUserInfo()
                    // postValue lets this run from a background coroutine; observers receive the
                    // user later, on the main thread.
                    _currentUser.postValue(user)
                    insertUserInfo(userInfo)
                    saveAutoLoginInfo(
                        token = sanitizedToken,
                        isAutoLogin = true,
                        username = displayName,
                        userId = userUuid,
                    )
                    Result.Success(user)
                }
            }
        } catch (e: Throwable) {
            Log.e(TAG, "Twitch登录失败", e)
            // Every failure reaches the caller as an IOException; other throwables are wrapped
            // with their message, or a default one, and kept as the cause.
            Result.Error(e as? IOException ?: IOException(e.message ?: "Twitch login failed", e))
        }
}
