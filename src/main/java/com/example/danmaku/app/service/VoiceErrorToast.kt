/*
 * Shows a long toast, with the service as context, whose message LlmUserFacingErrors builds from
 * the stored exception, when run.
 */
package com.example.danmaku.app.service

import android.widget.Toast
import com.example.danmaku.app.data.api.LlmUserFacingErrors

internal class VoiceErrorToast(
    private val service: DanmakuService,
    private val e: Exception,
) : Runnable {
    override fun run() {
        Toast.makeText(
            service,
            LlmUserFacingErrors.fromThrowable(e),
            Toast.LENGTH_LONG,
        ).show()
    }
}
