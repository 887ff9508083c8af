package com.example.danmaku.network

import okhttp3.HttpUrl.Companion.toHttpUrl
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

    /** 每次请求时读取服务器地址，测试或启动命令可随时设置 */
    private val serverUrlInterceptor = Interceptor { chain ->
        val request = chain.request()
        val base = System.getProperty(SERVER_URL_PROPERTY)?.takeIf { it.isNotBlank() }?.toHttpUrl()
            ?: return@Interceptor chain.proceed(request)
        val url = request.url.newBuilder().scheme(base.scheme).host(base.host).port(base.port).build()
        chain.proceed(request.newBuilder().url(url).build())
    }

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
