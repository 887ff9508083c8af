/*
 * Lazily builds one UserInfoRepository with the auth client and the private "user_prefs"
 * preferences, then returns the stored instance while that field stays non-null.
 */
package com.example.danmaku.app.data.Repository

import android.content.Context

import com.example.danmaku.app.data.api.AuthApiImpl
import com.example.danmaku.network.OkHttpClientProvider

object UserInfoRepositorySingleton {
    var userInfoRepository: UserInfoRepository? = null

    fun getInstance(context: Context): UserInfoRepository {
        if (userInfoRepository == null) { //如果仓库还没初始化，就初始化它
            val authApi = AuthApiImpl(OkHttpClientProvider.authClient) //创建API接口
            val prefs = context.getSharedPreferences("user_prefs", Context.MODE_PRIVATE)
            // Only the application context is kept.
            userInfoRepository = UserInfoRepository(authApi, context.applicationContext, prefs)
        }
        return userInfoRepository!! //返回仓库实例
    }
}
