/*
 * Shows LlmUserFacingErrors.emptyResponse() as a short toast, switching to the main dispatcher
 * first so callers running on background dispatchers can use it directly.
 */
package com.example.danmaku.app.service

import android.widget.Toast
import com.example.danmaku.app.data.api.LlmUserFacingErrors
import kotlinx.coroutines.withContext

internal suspend fun DanmakuService.showVoiceEmptyResponseToast() {
    withContext(kotlinx.coroutines.Dispatchers.Main) {
        Toast.makeText(
            this@showVoiceEmptyResponseToast,
            LlmUserFacingErrors.emptyResponse(),
            Toast.LENGTH_SHORT
        ).show()
    }
}
