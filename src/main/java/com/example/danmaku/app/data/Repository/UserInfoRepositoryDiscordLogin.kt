/*
 * Signs in through Discord: exchanges the authorization code and optional verifier for a logged-in
 * user, fetches that user's profile with the returned token, then posts the user, stores the
 * profile and saves the auto-login details. Any exception thrown in those steps becomes a
 * Result.Error holding an IOException, reusing it when it already is one.
 */
package com.example.danmaku.app.data.Repository

import android.util.Log

import com.example.danmaku.app.data.model.DiscordLoginRequest
import com.example.danmaku.app.data.model.LoggedInUser
import com.example.danmaku.app.data.model.Result

import java.io.IOException

suspend fun UserInfoRepository.discordLogin(code: String, codeVerifier: String?): Result<LoggedInUser> {
    return runCatching {
        // A blank or whitespace-only verifier is sent as null, the same as an absent one.
        val normalizedCodeVerifier = codeVerifier?.takeIf { it.isNotBlank() }
        val request = DiscordLoginRequest(code, normalizedCodeVerifier)
        val loggedInUser = authApi.discordLogin(request)
        val userInfoApi = authApi.getUserInfo(loggedInUser.token)
        val userInfo = convertToUserInfo(userInfoApi)
        _currentUser.postValue(loggedInUser)
        insertUserInfo(userInfo)
        saveAutoLoginInfo(
            loggedInUser.token,
            true,
            loggedInUser.displayName,
            loggedInUser.userId
        )
        loggedInUser
    }.fold(
        onSuccess = { Result.Success(it) },
        onFailure = {
            Log.e("UserInfoRepository", "Discord登录失败", it)
            Result.Error(it as? IOException ?: IOException(it.message ?: "Discord login failed", it))
        }
    )
}
