/*
 * Calls the backend's bullet endpoints: uploadDanmaku posts one item as JSON, and
 * fetchDanmakuFileFromServer reads the bullet list as raw text. Both run blocking OkHttp calls on
 * Dispatchers.IO through one shared client held by the getInstance singleton.
 */
package com.example.danmaku.app.data.api

import android.util.Log
import com.example.danmaku.app.data.model.DanmakuItem
import com.example.danmaku.app.data.model.Result
import com.example.danmaku.network.OkHttpClientProvider
import com.google.gson.JsonObject
import java.io.IOException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody

class DanmakuApiImpl private constructor(private val client: OkHttpClient) : DanmakuApi {
    private val baseUrl = "https://api.danmaku.example/api/"

    /**
     * Every outcome is wrapped. A 2xx response gives Result.Success with the body, or "Success"
     * when there is no body; a non-2xx code or any thrown exception gives Result.Error wrapping an
     * IOException.
     */
    override suspend fun uploadDanmaku(danmakuItem: DanmakuItem): Result<String> = withContext(Dispatchers.IO) {
        try {
            val jsonObject = JsonObject().apply {
                addProperty("anchor", danmakuItem.anchor)
                addProperty("game_name", danmakuItem.game_name)
                addProperty("message", danmakuItem.message)
            }
            val requestBody = jsonObject.toString().toRequestBody("application/json".toMediaType())

            Log.d("danmakuUploadDebug","request body:$requestBody")

            val request = Request.Builder()
                .url("$baseUrl/bullet/add_bullet")
                .post(requestBody)
                .build()

            client.newCall(request).execute().use { response ->
                if (response.isSuccessful) {
                    return@withContext Result.Success(response.body?.string() ?: "Success")
                } else {
                    return@withContext Result.Error(IOException("Error uploading danmaku: ${response.code}"))
                }
            }
        } catch (e: Exception) {
            Result.Error(IOException("Error uploading danmaku", e))
        }
    }

    /**
     * Unlike upload, network exceptions propagate to the caller. A non-2xx response or a missing
     * body returns the literal error text instead, so callers must compare the result against that
     * string.
     */
    override suspend fun fetchDanmakuFileFromServer(gameName: String): String = withContext(Dispatchers.IO) {
        val request = Request.Builder()
            .url("$baseUrl/bullet/get_bullets")
            .build()

        client.newCall(request).execute().use { response ->
            if (response.isSuccessful) {
                response.body?.string() ?: "Error getting danmaku file"
            } else {
                "Error getting danmaku file"
            }
        }
    }

    companion object {
        @Volatile
        private var instance: DanmakuApiImpl? = null

        /**
         * Double-checked locking on the volatile field yields one instance built on the shared
         * base client.
         */
        fun getInstance(): DanmakuApiImpl {
            return instance ?: synchronized(this) {
                instance ?: run {
                    val newInstance = DanmakuApiImpl(OkHttpClientProvider.client)
                    instance = newInstance
                    newInstance
                }
            }
        }
    }
}
