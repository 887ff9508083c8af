/*
 * Signs in with a QQ access token and openId and branches on the server's answer. A phone-binding
 * answer returns only its token. A success fetches, converts and stores the profile, posts the
 * user and saves auto-login details, like the other sign-in paths. Any exception becomes
 * QQLoginResult.Error.
 */
package com.example.danmaku.app.data.Repository

import android.util.Log

import com.example.danmaku.app.data.model.QQLoginApiResult
import com.example.danmaku.app.data.model.QQLoginRequest
import com.example.danmaku.app.data.model.QQLoginResult

import java.io.IOException

suspend fun UserInfoRepository.qqLogin(accessToken: String, openId: String): QQLoginResult {
    return try {
        val request = QQLoginRequest(accessToken = accessToken, openId = openId)
        when (val apiResult = authApi.qqLogin(request)) {
            is QQLoginApiResult.NeedBindPhone -> {
                // Nothing is posted, stored or saved for auto-login on this branch.
                QQLoginResult.NeedBindPhone(apiResult.token)
            }
            is QQLoginApiResult.Success -> {
                val loggedInUser = apiResult.user

                // 获取用户信息
                val userInfoApi = authApi.getUserInfo(loggedInUser.token)

                // 转换并保存用户信息
                val userInfo = convertToUserInfo(userInfoApi)

                _currentUser.postValue(loggedInUser)
                insertUserInfo(userInfo)

                // 保存自动登录信息
                saveAutoLoginInfo(loggedInUser.token, true, loggedInUser.displayName, loggedInUser.userId)

                QQLoginResult.Success(loggedInUser)
            }
        }
    } catch (e: Throwable) {
        Log.e("UserInfoRepository", "QQ登录失败", e)
        // Both branches use e.message. Only a non-IOException with a null message falls back to
        // 未知错误. An IOException with a null message yields the text "null".
        QQLoginResult.Error(IOException("QQ登录失败: ${if (e is IOException) "${e.message}" else e.message ?: "未知错误"}", e))
    }
}
