/*
 * Streams an AI reply for a danmaku prompt, feeding each incoming chunk into the caller's line
 * buffer. The buffer is parsed into replies that reach onParsedReply through postDanmakuIfActive.
 * When useLocal is set, it tries the on-device inference engine first. Any exception on that path
 * is logged and the cloud stream runs instead. Both paths append raw chunks to the optional
 * full-response collector before parsing.
 */
package com.example.danmaku.app.service

import android.util.Log
import com.arm.aichat.AiChat
import com.arm.aichat.InferenceEngine
import com.arm.aichat.isModelLoaded
import com.example.danmaku.app.data.api.DanmakuPromptConfig

/**
 * 以“按字符流出”的方式把 AI 正文（text）逐步广播出去。
 * - 本地：通过 InferenceEngine Flow 收到增量
 * - 云端：SiliconFlow stream API 通过 delta 返回增量
 */
internal suspend fun DanmakuService.streamAiResponseForPromptWithLineParsing(
    useLocal: Boolean,
    modelPath: String?,
    userPrompt: String,
    promptText: String,
    fullResponseCollector: StringBuilder?,
    lineBuffer: StringBuilder,
    onParsedReply: (String) -> Unit
) {
    // Used only by the cloud path; the local path repeats the same append-then-parse steps inline
    // for each token.
    val onDelta: (String) -> Unit = { delta ->
        fullResponseCollector?.append(delta)
        appendStreamDeltaAndParse(lineBuffer, delta) { parsed ->
            postDanmakuIfActive { onParsedReply(parsed) }
        }
    }

    suspend fun streamFromCloud() {
        siliconFlowApi.chatCompletionStream(promptText, onDelta)
    }

    suspend fun streamFromLocal(modelFilePath: String) {
        if (isLocalEngineDestroying) {
            val completed = awaitLocalEngineDestroyComplete()
            if (!completed) throw IllegalStateException("Local engine is shutting down")
        }

        // Reuses the cached engine, or obtains one and stores it in localEngine so later calls
        // share it.
        val eng = localEngine ?: AiChat.getInferenceEngine(applicationContext).also { localEngine = it }
        if (!eng.state.value.isModelLoaded) {
            val ready = awaitLocalEngineReady(eng)
            if (!ready) throw IllegalStateException("Local engine not initialized")
            // An engine left in the Error state is cleaned up before loading. The second
            // isModelLoaded check skips loading when waiting already produced a loaded model.
            if (eng.state.value is InferenceEngine.State.Error) eng.cleanUp()
            if (!eng.state.value.isModelLoaded) eng.loadModel(modelFilePath)
        }

        // 至少在真正开始流输出这一刻，把是否已加载模型记到 flag。
        isLocalModelLoaded = true

        val systemPrompt = DanmakuPromptConfig.localDanmakuSystemPrompt()
        eng.setSystemPrompt(systemPrompt)

        val flow = eng.sendUserPrompt(userPrompt, LOCAL_MODEL_DANMAKU_PREDICT_LENGTH)
        flow.collect { token ->
            fullResponseCollector?.append(token)
            appendStreamDeltaAndParse(lineBuffer, token) { parsed ->
                postDanmakuIfActive { onParsedReply(parsed) }
            }
        }
    }

    if (useLocal) {
        // A null modelPath throws here, outside the try, so that case gets no cloud fallback.
        val localModelPath = modelPath!!
        try {
            streamFromLocal(modelFilePath = localModelPath)
            // If local streaming fails partway, chunks already appended stay in the collector and
            // lineBuffer when the cloud stream starts.
            return
        } catch (e: Exception) {
            Log.w(TAG, "本地模型流式请求失败，回退云端API: ${e.message}")
        }
    }

    streamFromCloud()
}
