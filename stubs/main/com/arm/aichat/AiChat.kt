// Stand-in for the on-device LLM library com.arm.aichat (not served by any registry): only the
// members the app calls; no native engine here, so loading a model fails and the app uses the cloud.
package com.arm.aichat

import android.content.Context
import java.io.File
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.emptyFlow

object AiChat {
    fun getInferenceEngine(context: Context): InferenceEngine = InferenceEngine()
}

class InferenceEngine {
    sealed class State {
        object Initialized : State()
        object ModelReady : State()
        data class Error(val exception: Exception) : State()
    }

    private val _state = MutableStateFlow<State>(State.Initialized)
    val state: StateFlow<State> = _state

    suspend fun loadModel(path: String) {
        val e = if (!File(path).isFile) IllegalArgumentException("model not found: $path")
        else UnsupportedOperationException("no on-device inference engine")
        _state.value = State.Error(e)
        throw e
    }

    suspend fun setSystemPrompt(prompt: String) {}

    /** 没有模型可运行，不产出任何 token */
    fun sendUserPrompt(message: String, predictLength: Int): Flow<String> = emptyFlow()

    fun cleanUp() {
        _state.value = State.Initialized
    }

    fun destroy() {
        _state.value = State.Initialized
    }
}

val InferenceEngine.State.isModelLoaded: Boolean
    get() = this is InferenceEngine.State.ModelReady
