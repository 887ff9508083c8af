/*
 * When run, shows a long toast whose text LlmUserFacingErrors derives from the captured exception,
 * using the service as context.
 */
package com.example.danmaku.app.service

import android.widget.Toast
import com.example.danmaku.app.data.api.LlmUserFacingErrors

internal class TextDanmakuErrorToast(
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
