/*
 * Runs reachability checks on the storage URLs held in OssConfig, on the IO dispatcher, through
 * the shared client from OkHttpClientProvider. Two methods map a display label to the result of
 * testUrl for each character image and video. Two others probe the first character image URL: one
 * returns a Boolean from a HEAD request, and the other returns a map of diagnostic fields from a
 * GET. Exceptions raised inside their try blocks are logged under TAG and folded into the return
 * value rather than rethrown.
 */
package com.example.danmaku.app.utils

import android.util.Log
import com.example.danmaku.network.OkHttpClientProvider
import java.io.IOException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.Request

object OssTestHelper {

    private const val TAG = "OssTestHelper"

/**
 * 测试所有角色图片
 */
    suspend fun testAllCharacterImages(): Map<String, Boolean> = withContext(Dispatchers.IO) {
        // mutableMapOf keeps insertion order, so the entries come out in the same order as the
        // checks below.
        val results = mutableMapOf<String, Boolean>()
        
        // One try block covers all three checks. If any check throws, the remaining checks are
        // skipped, and the map holds only the labels tested before the failure. An empty map means
        // the first lookup or check threw.
        try {
            val httpClient = OkHttpClientProvider.client
            
            // 测试璃音图片
            results["璃音图片"] = testUrl(httpClient, OssConfig.CharacterImages.LIYIN, "璃音图片")
            
            // 测试千织图片
            results["千织图片"] = testUrl(httpClient, OssConfig.CharacterImages.QIANZHI, "千织图片")
            
            // 测试铃菜图片
            results["铃菜图片"] = testUrl(httpClient, OssConfig.CharacterImages.LINGCAI, "铃菜图片")
            
        } catch (e: Exception) {
            Log.e(TAG, "测试角色图片失败", e)
        }
        
        results
    }

/**
 * 测试所有角色视频
 */
    suspend fun testAllCharacterVideos(): Map<String, Boolean> = withContext(Dispatchers.IO) {
        // When every check completes, this map holds nine entries: three videos for each of the
        // three characters, in list order.
        val results = mutableMapOf<String, Boolean>()
        
        // As with images, one exception ends the whole sequence, and only labels already written
        // survive.
        try {
            val httpClient = OkHttpClientProvider.client
            
            // 璃音视频
            listOf(
                OssConfig.CharacterVideos.LIYIN_VIDEO_1 to "璃音视频1",
                OssConfig.CharacterVideos.LIYIN_VIDEO_2 to "璃音视频2",
                OssConfig.CharacterVideos.LIYIN_VIDEO_3 to "璃音视频3"
            ).forEach { (url, name) ->
                results[name] = testUrl(httpClient, url, name)
            }
            
            // 千织视频
            listOf(
                OssConfig.CharacterVideos.QIANZHI_VIDEO_1 to "千织视频1",
                OssConfig.CharacterVideos.QIANZHI_VIDEO_2 to "千织视频2",
                OssConfig.CharacterVideos.QIANZHI_VIDEO_3 to "千织视频3"
            ).forEach { (url, name) ->
                results[name] = testUrl(httpClient, url, name)
            }
            
            // 铃菜视频
            listOf(
                OssConfig.CharacterVideos.LINGCAI_VIDEO_1 to "铃菜视频1",
                OssConfig.CharacterVideos.LINGCAI_VIDEO_2 to "铃菜视频2",
                OssConfig.CharacterVideos.LINGCAI_VIDEO_3 to "铃菜视频3"
            ).forEach { (url, name) ->
                results[name] = testUrl(httpClient, url, name)
            }
            
        } catch (e: Exception) {
            Log.e(TAG, "测试角色视频失败", e)
        }
        
        results
    }

/**
 * 测试OSS连接
 */
    suspend fun testOssConnection(): Boolean = withContext(Dispatchers.IO) {
        try {
            Log.d(TAG, "开始测试OSS连接...")
            
            // 检查基础URL是否配置
            if (OssConfig.OSS_BASE_URL == "https://your-oss-domain.com") {
                Log.e(TAG, "OSS基础URL未配置，请修改OssConfig.OSS_BASE_URL")
                return@withContext false
            }
            
            // 测试一个简单的OSS文件
            val testUrl = OssConfig.CharacterImages.LIYIN
            
            val httpClient = OkHttpClientProvider.client
            
            // HEAD asks only for the status and headers. isSuccessful counts any 2xx code as
            // success.
            val request = Request.Builder()
                .url(testUrl)
                .head() // 只获取头部信息，不下载内容
                .build()
            
            // use closes the response so its connection is released. The Boolean from the block
            // becomes the result of withContext.
            httpClient.newCall(request).execute().use { response ->
                val success = response.isSuccessful
                
                if (success) {
                    Log.d(TAG, "OSS连接测试成功")
                } else {
                    Log.e(TAG, "OSS连接测试失败，HTTP状态码: ${response.code}")
                }
                
                success
            }
            
        } catch (e: IOException) {
            // IOException covers network failures such as timeouts or refused connections. The
            // broader catch below also handles a malformed URL, which Request.Builder.url rejects
            // with IllegalArgumentException.
            Log.e(TAG, "OSS连接网络异常", e)
            false
        } catch (e: Exception) {
            Log.e(TAG, "OSS连接测试异常", e)
            false
        }
    }

/**
 * 测试OSS连接，提供详细的诊断信息
 */
    suspend fun testOssConnectionWithDiagnosis(): Map<String, Any> = withContext(Dispatchers.IO) {
        // Which keys appear depends on how far the check gets. On the placeholder path, only
        // base_url and error are set, with no success key. After a response, the map holds the
        // HTTP fields plus success and either message or error. After an exception, only success
        // and error are added.
        val result = mutableMapOf<String, Any>()
        
        try {
            Log.d(TAG, "开始详细OSS连接测试...")
            
            // 检查基础URL是否配置
            val baseUrl = OssConfig.OSS_BASE_URL
            result["base_url"] = baseUrl
            
            if (baseUrl == "https://your-oss-domain.com") {
                result["error"] = "OSS基础URL未配置"
                return@withContext result
            }
            
            // 测试一个简单的OSS文件
            val testUrl = OssConfig.CharacterImages.LIYIN
            result["test_url"] = testUrl
            
            val httpClient = OkHttpClientProvider.client
            
            // This request sets no method, so it is a GET and asks for the body as well, unlike
            // the HEAD in testOssConnection.
            val request = Request.Builder()
                .url(testUrl)
                .addHeader("User-Agent", "DanmakuApp/1.0")
                .build()
            
            httpClient.newCall(request).execute().use { response ->
                result["http_code"] = response.code
                result["http_message"] = response.message
                // associate keeps only the last value for a repeated header name. For example, two
                // Set-Cookie lines collapse into a single entry.
                result["response_headers"] = response.headers.associate { it.first to it.second }
                
                if (response.isSuccessful) {
                    result["success"] = true
                    result["message"] = "OSS连接测试成功"
                    Log.d(TAG, "OSS连接测试成功")
                } else {
                    result["success"] = false
                    // 401, 403 and 404 get specific hints. Any other non-2xx code, for example
                    // 500, falls to the generic text that includes the code and the reason phrase.
                    when (response.code) {
                        401 -> {
                            result["error"] = "未授权(401) - 需要认证信息"
                            Log.e(TAG, "OSS需要认证(401)")
                        }
                        403 -> {
                            result["error"] = "访问被拒绝(403) - 可能原因：1.OSS Bucket权限设置 2.文件不存在 3.需要认证"
                            Log.e(TAG, "OSS访问被拒绝(403)，请检查Bucket权限设置")
                        }
                        404 -> {
                            result["error"] = "文件不存在(404) - 请检查文件路径是否正确"
                            Log.e(TAG, "OSS文件不存在(404)，请检查文件路径")
                        }
                        else -> {
                            result["error"] = "HTTP错误: ${response.code} ${response.message}"
                            Log.e(TAG, "OSS连接失败，HTTP状态码: ${response.code}")
                        }
                    }
                }
            }
            
        } catch (e: IOException) {
            result["success"] = false
            // e.message can be null, in which case the stored text ends in "null".
            result["error"] = "网络异常: ${e.message}"
            Log.e(TAG, "OSS连接网络异常", e)
        } catch (e: Exception) {
            result["success"] = false
            result["error"] = "未知异常: ${e.message}"
            Log.e(TAG, "OSS连接测试异常", e)
        }
        
        result
    }

}
