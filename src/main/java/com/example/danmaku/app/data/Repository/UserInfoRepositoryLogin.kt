/*
 * Signs in with a username or an email and password, then fetches the user's profile with the
 * returned token, converts and stores it, and saves the token for auto-login. The user is posted
 * to _currentUser before the database insert, so a later insert failure still leaves it set while
 * the call returns Result.Error. Every failure is reported as one wrapped IOException rather than
 * thrown.
 */
package com.example.danmaku.app.data.Repository

import android.util.Log
import android.util.Patterns

import com.example.danmaku.app.data.model.LoggedInUser
import com.example.danmaku.app.data.model.LoginRequest
import com.example.danmaku.app.data.model.Result

import java.io.IOException

suspend fun UserInfoRepository.login(normalizedUsername: String, password: String, originalLoginRequest: LoginRequest): Result<LoggedInUser> {
    return try {
        Log.d("UserInfoRepository", "开始登录流程")
        // 判断是否为邮箱
        val isEmail = Patterns.EMAIL_ADDRESS.matcher(normalizedUsername).matches()

        // Emails are lowercased and sent with the password only. Anything else goes through
        // originalLoginRequest unchanged, not through normalizedUsername.
        val loggedInUser = if (isEmail) {
            // 使用邮箱登录
            authApi.loginByEmail(normalizedUsername.lowercase(),password)
        } else {
            // 使用用户名登录
            authApi.login(originalLoginRequest)
        }
        Log.d("UserInfoRepository", "登录API调用成功，获取用户信息...")

        // 获取用户信息
        val userInfoApi = authApi.getUserInfo(loggedInUser.token)
        Log.d("UserInfoRepository", "获取用户信息成功，开始转换数据模型...")

        // Conversion errors are rewrapped so the log and message name the failing step.
        val userInfo = try {
            convertToUserInfo(userInfoApi)
        } catch (e: Exception) {
            Log.e("UserInfoRepository", "转换用户信息失败", e)
            e.printStackTrace()
            throw IOException("转换用户信息失败: ${e.message}", e)
        }
        Log.d("UserInfoRepository", "转换用户信息成功: uuid=${userInfo.uuid}, cota=${userInfo.cota}")

        _currentUser.postValue(loggedInUser)
        Log.d("UserInfoRepository", "更新当前用户LiveData成功")

        // 保存到数据库
        try {
            insertUserInfo(userInfo)
        } catch (e: Exception) {
            Log.e("UserInfoRepository", "保存用户信息到数据库失败", e)
            e.printStackTrace()
            throw IOException("保存用户信息失败: ${e.message}", e)
        }
        Log.d("UserInfoRepository", "保存用户信息到数据库成功")

        // 保存自动登录信息
        saveAutoLoginInfo(loggedInUser.token, true, loggedInUser.displayName, loggedInUser.userId)
        Log.d("UserInfoRepository", "保存自动登录信息成功")

        Log.d("UserInfoRepository", "登录流程完成，返回成功结果")
        Result.Success(loggedInUser)
    } catch (e: Throwable) {
        Log.e("UserInfoRepository", "登录过程中发生异常", e)
        Log.e("UserInfoRepository", "异常类型: ${e.javaClass.name}")
        Log.e("UserInfoRepository", "异常消息: ${e.message}")
        e.printStackTrace()
        // Errors already wrapped above are wrapped again, so a conversion failure reads as "登录失败:
        // 转换用户信息失败: …".
        return Result.Error(IOException("登录失败: ${e.message ?: "未知错误"}", e))
    }
}
