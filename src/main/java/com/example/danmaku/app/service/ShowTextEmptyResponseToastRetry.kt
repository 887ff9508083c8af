/*
 * Its body matches the text variant: it posts LlmUserFacingErrors.emptyResponse() as a short toast
 * on the main dispatcher, so background coroutines can call it.
 */
package com.example.danmaku.app.service

import android.widget.Toast
import com.example.danmaku.app.data.api.LlmUserFacingErrors
import kotlinx.coroutines.withContext

/** AI返回空内容时提示 */
internal suspend fun DanmakuService.showTextEmptyResponseToastRetry() {
    withContext(kotlinx.coroutines.Dispatchers.Main) {
        Toast.makeText(this@showTextEmptyResponseToastRetry, LlmUserFacingErrors.emptyResponse(), Toast.LENGTH_SHORT).show()
    }
}
