/*
 * Fetches the latest version info with a blocking OkHttp call and parses the body with Gson.
 */
package com.example.danmaku.app.data.api

import com.example.danmaku.app.data.model.VersionInfo

import com.google.gson.Gson

import java.io.IOException

import okhttp3.OkHttpClient
import okhttp3.Request

/**
 * 版本更新接口：查询服务端最新版本（阻塞调用，须在 IO 线程执行）。
 */
class VersionUpdateApiImpl(private val client: OkHttpClient) {

    private val url = "https://api.danmaku.example/api/app/latest_version/"

    fun getLatestVersion(): VersionInfo {
        client.newCall(Request.Builder().url(url).build()).execute().use { response ->
            if (!response.isSuccessful) throw IOException("获取最新版本失败: ${response.code}")
            // A non-2xx status and an empty body, which Gson parses to null, both throw
            // IOException; use closes the response on every path.
            return Gson().fromJson(response.body?.string(), VersionInfo::class.java)
                ?: throw IOException("最新版本信息为空")
        }
    }
}
