/*
 * Shows a short toast carrying the empty-response message from LlmUserFacingErrors, using the
 * service as context, when run.
 */
package com.example.danmaku.app.service

import android.widget.Toast
import com.example.danmaku.app.data.api.LlmUserFacingErrors

internal class EmptyVoiceResponseToast(
    private val service: DanmakuService,
) : Runnable {
    override fun run() {
        Toast.makeText(
            service,
            LlmUserFacingErrors.emptyResponse(),
            Toast.LENGTH_SHORT,
        ).show()
    }
}
