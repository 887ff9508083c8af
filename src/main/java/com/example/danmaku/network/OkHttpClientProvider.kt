/*
 * Sends every request from the shared client through an interceptor that runs toServer. toServer
 * reads the system property on each call, so the target server can change after the client has
 * been built. authClient is derived from client through newBuilder, so it inherits the interceptor
 * and the timeouts. resolveUrl applies the same rewrite to plain strings for requests that do not
 * go through OkHttp.
 */
package com.example.danmaku.network

import okhttp3.HttpUrl
import okhttp3.HttpUrl.Companion.toHttpUrl
import okhttp3.HttpUrl.Companion.toHttpUrlOrNull
import okhttp3.Interceptor
import okhttp3.OkHttpClient
import java.util.concurrent.TimeUnit

/**
 * 全局 OkHttpClient 提供者
 *
 * 设置 Java 系统属性 [SERVER_URL_PROPERTY]（如 http://127.0.0.1:8080）后，所有请求的
 * scheme/host/port 改为该地址，path 与 query 保留；未设置时请求按代码中的地址发出。
 */
object OkHttpClientProvider {
    const val SERVER_URL_PROPERTY = "danmaku.server.url"

    /** 每次调用时读取服务器地址，测试或启动命令可随时设置 */
    private fun toServer(url: HttpUrl): HttpUrl {
        // A blank value counts as unset. A value that is not a valid http(s) URL makes toHttpUrl
        // throw IllegalArgumentException.
        val base = System.getProperty(SERVER_URL_PROPERTY)?.takeIf { it.isNotBlank() }?.toHttpUrl() ?: return url
        return url.newBuilder().scheme(base.scheme).host(base.host).port(base.port).build()
    }

    /** 不经过本客户端的请求（如 Glide 加载图片）用它换成同样的服务器地址；非 http(s) 地址原样返回 */
    fun resolveUrl(url: String): String = url.toHttpUrlOrNull()?.let { toServer(it).toString() } ?: url

    private val serverUrlInterceptor = Interceptor { chain ->
        val request = chain.request()
        chain.proceed(request.newBuilder().url(toServer(request.url)).build())
    }

    /**
     * Built lazily on first access. The 30-second connect, read and write limits apply per call
     * phase.
     */
    val client: OkHttpClient by lazy {
        OkHttpClient.Builder()
            .connectTimeout(30, TimeUnit.SECONDS)
            .readTimeout(30, TimeUnit.SECONDS)
            .writeTimeout(30, TimeUnit.SECONDS)
            .addInterceptor(serverUrlInterceptor)
            .build()
    }

    /** 登录/用户接口使用的客户端（与 [client] 共用连接池与服务器地址设置） */
    val authClient: OkHttpClient by lazy { client.newBuilder().build() }
}
