/*
 * Checks whether one URL is reachable with a HEAD request, so no body is downloaded.
 */
package com.example.danmaku.app.utils

import android.util.Log
import okhttp3.OkHttpClient
import okhttp3.Request

/** 以 HEAD 请求检测单个 OSS 资源是否可访问（2xx 为可访问） */
internal fun OssTestHelper.testUrl(client: OkHttpClient, url: String, name: String): Boolean = try {
    // use closes the response. Any exception, such as a timeout, returns false.
    client.newCall(Request.Builder().url(url).head().build()).execute().use { response ->
        Log.d("OssTestHelper", "$name: HTTP ${response.code}")
        response.isSuccessful
    }
} catch (e: Exception) {
    Log.e("OssTestHelper", "$name 访问失败", e)
    false
}
