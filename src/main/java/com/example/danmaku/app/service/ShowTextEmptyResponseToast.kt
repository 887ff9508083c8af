/*
 * Shows the shared empty-response message from LlmUserFacingErrors as a short toast, switching to
 * the main dispatcher so any coroutine can call it.
 */
package com.example.danmaku.app.service

import android.widget.Toast
import com.example.danmaku.app.data.api.LlmUserFacingErrors
import kotlinx.coroutines.withContext

/** AI返回空内容时提示 */
internal suspend fun DanmakuService.showTextEmptyResponseToast() {
    withContext(kotlinx.coroutines.Dispatchers.Main) {
        Toast.makeText(this@showTextEmptyResponseToast, LlmUserFacingErrors.emptyResponse(), Toast.LENGTH_SHORT).show()
    }
}
