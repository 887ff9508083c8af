/*
 * Streams a chat completion for the prompt into one growing danmaku: each chunk is appended to the
 * shared full response, a temporary danmaku is created and added on the main handler once enough
 * text exists, and later view updates are throttled to one posted updateRunnable per interval. The
 * Ref holders keep state shared with the caller across chunks.
 */
package com.example.danmaku.app.service

import kotlin.jvm.internal.Ref

internal class VoiceStreamReplyHandler(
    private val service: DanmakuService,
    private val promptText: String,
    private val fullResponse: Ref.ObjectRef<StringBuilder>,
    private val currentDanmakuId: Ref.ObjectRef<Long?>,
    private val pendingText: Ref.ObjectRef<String?>,
    private val pendingDanmakuId: Ref.ObjectRef<Long?>,
    private val lastUpdateTime: Ref.LongRef,
    private val updateInterval: Long,
    private val updateRunnable: Runnable,
) : suspend () -> Unit {
    override suspend fun invoke() {
        service.siliconFlowApi.chatCompletionStream(promptText) { chunk ->
            fullResponse.element.append(chunk)
            val currentFullText = fullResponse.element.toString()
            if (currentDanmakuId.element == null && service.isDanmakuViewAdded &&
                service.danmakuView != null
            ) {
                val trimmed = currentFullText.trim()
                // A danmaku is created only once the trimmed text has at least four characters, so
                // very short starts such as a lone opening bracket are not shown.
                if (trimmed.isNotEmpty() && trimmed.length >= 4 &&
                    trimmed != "【" && trimmed != "[" && trimmed != "『" && trimmed != "「"
                ) {
                    val dm = service.dataManager?.newTemporaryDanmaku(trimmed, "", "")
                    if (dm != null) {
                        // Setting the id makes this creation block run once per stream; later
                        // chunks go straight to the throttled update.
                        currentDanmakuId.element = dm.id
                        service.currentStreamingDanmakuId = dm.id
                        service.mainHandler.post {
                            service.addDanmakuToActiveContainer(dm)
                        }
                    }
                }
            }

            // Throttle view updates: post at once when the interval has passed, otherwise reschedule.
            val currentTime = System.currentTimeMillis()
            val id = currentDanmakuId.element
            if (id != null) {
                pendingText.element = currentFullText
                pendingDanmakuId.element = id
                if (currentTime - lastUpdateTime.element >= updateInterval) {
                    service.mainHandler.removeCallbacks(updateRunnable)
                    service.mainHandler.post(updateRunnable)
                    lastUpdateTime.element = currentTime
                } else {
                    service.mainHandler.removeCallbacks(updateRunnable)
                    // With an interval of 100 and the last update 30 ms ago, the delay is 70, so
                    // the runnable fires 100 ms after the last update; removing it first keeps one
                    // pending post.
                    val nextDelay =
                        updateInterval - (currentTime - lastUpdateTime.element)
                    service.mainHandler.postDelayed(updateRunnable, nextDelay)
                }
            }
        }
    }
}
