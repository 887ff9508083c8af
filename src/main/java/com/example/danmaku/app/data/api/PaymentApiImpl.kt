/*
 * Sends a payment-order request as JSON over OkHttp and parses the reply into a PaymentResponse.
 * createPayment normalises the token to a Bearer header and tags the request with platform, OS
 * version, app version and device headers. It logs the request without the Authorization header,
 * then runs the blocking call on Dispatchers.IO. Non-2xx replies and any Exception raised while
 * calling or parsing are rethrown as IOException, so callers handle a single exception type.
 */
package com.example.danmaku.app.data.api

import android.os.Build
import android.util.Log
import com.example.danmaku.BuildConfig
import com.example.danmaku.app.data.model.PaymentRequest
import com.example.danmaku.app.data.model.PaymentResponse
import com.example.danmaku.app.utils.SystemDetector
import com.google.gson.Gson
import java.io.IOException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody

/**
 * 支付API实现，使用OkHttp调用支付接口
 */
class PaymentApiImpl(private val client: OkHttpClient) {
    /**
     * One Gson instance both serialises the request and deserialises the response.
     */
    private val gson = Gson()
    
    // 支付API URL前缀
    private val baseUrl = "https://api.danmaku.example/prima/"
    
    /**
     * 创建支付订单
     */
    suspend fun createPayment(token: String, request: PaymentRequest): PaymentResponse {
        // 确保token格式正确，添加Bearer前缀
        val authToken = if (token.startsWith("Bearer ")) {
            token  // 已经有Bearer前缀，直接使用
        } else {
            "Bearer $token"  // 没有Bearer前缀，添加
        }
        
        // 获取系统平台信息
        val isHarmonyOS = SystemDetector.isHarmonyOS()
        val platformName = if (isHarmonyOS) "HarmonyOS" else "Android"
        // On HarmonyOS, a null version from SystemDetector falls back to the Android release
        // string, so the User-Agent never contains "null".
        val systemVersion = if (isHarmonyOS) {
            SystemDetector.getHarmonyOSVersion() ?: Build.VERSION.RELEASE
        } else {
            Build.VERSION.RELEASE
        }
        
        val jsonBody = gson.toJson(request)
        Log.d("PaymentApiImpl", "支付请求体: $jsonBody")
        val requestBody = jsonBody.toRequestBody("application/json".toMediaType())
        
        // 构建请求，包含系统平台信息
        val httpRequest = Request.Builder()
            .url(baseUrl + "app_create_trans_order/")
            .post(requestBody)
            .addHeader("Authorization", authToken)
            .addHeader("Content-Type", "application/json")
            .addHeader("User-Agent", "DanmakuApp-$platformName/$systemVersion")
            .addHeader("X-Platform", platformName)
            .addHeader("X-App-Version", BuildConfig.VERSION_NAME)
            .addHeader("X-Device-Model", Build.MODEL)
            .addHeader("X-Device-Brand", Build.BRAND)
            .build()
        
        Log.d("PaymentApiImpl", "支付请求URL: ${httpRequest.url}")
        // 日志中不输出 Authorization 令牌
        val loggedHeaders = httpRequest.headers.newBuilder().removeAll("Authorization").build()
        Log.d("PaymentApiImpl", "支付请求头: $loggedHeaders")
        
        // execute() blocks the calling thread, so it runs on the IO dispatcher to keep the
        // caller's thread free.
        return withContext(Dispatchers.IO) {
            try {
                val response = client.newCall(httpRequest).execute()
                Log.d("PaymentApiImpl", "支付响应状态码: ${response.code}")
                Log.d("PaymentApiImpl", "支付响应消息: ${response.message}")
                
                if (!response.isSuccessful) {
                    val errorBody = response.body?.string()
                    Log.e("PaymentApiImpl", "支付请求失败: ${response.code}, $errorBody")
                    // This IOException is caught by the handler below and wrapped again, so
                    // callers see the outer message prefix and find this exception as the cause.
                    throw IOException("支付请求失败: ${response.code}, ${response.message}")
                }
                
                val responseBody = response.body?.string()
                Log.d("PaymentApiImpl", "支付响应体: $responseBody")
                val paymentResponse = gson.fromJson(responseBody, PaymentResponse::class.java)
                Log.d("PaymentApiImpl", "解析后的支付响应: $paymentResponse")
                
                paymentResponse
            } catch (e: Exception) {
                Log.e("PaymentApiImpl", "支付请求异常", e)
                throw IOException("支付请求异常: ${e.message}", e)
            }
        }
    }
}
