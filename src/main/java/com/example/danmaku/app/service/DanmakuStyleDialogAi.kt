/*
 * Streams AI-generated character data into a dialog's result field, then checks and tidies the
 * final text. The prompt text, plus any stored style samples, goes to AiCharacterService. Each
 * streamed chunk is appended to the result EditText as it arrives. Once the stream ends, the text
 * collected in that field is what gets processed. A failure shows a toast, a refusal clears the
 * field, and otherwise only the extracted JSON array is kept.
 */
package com.example.danmaku.app.service

import android.widget.EditText
import android.widget.Toast
import com.example.danmaku.app.data.api.AiCharacterService
import com.example.danmaku.app.data.api.DanmakuPromptConfig
import com.example.danmaku.app.data.api.LlmUserFacingErrors
import com.example.danmaku.app.utils.RolePromptManager
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/** AI 生成角色（流式） */
internal suspend fun DanmakuService.generateStyleDialogCharacters(etAiPrompt: EditText, etAiResult: EditText) {
    // 在输入框原始提示词后拼接样本
    var finalUserText = etAiPrompt.text?.toString().orEmpty()
    val styleSamples = RolePromptManager.getStyleSamples(this)
    // Samples are appended only when they are non-blank and not the literal empty JSON array "[]".
    if (styleSamples.isNotBlank() && styleSamples != "[]") {
        finalUserText += DanmakuPromptConfig.characterStyleSamplesSuffix() + styleSamples
    }
    val sysLanguage = DanmakuPromptConfig.characterSysLanguage()

    val aiService = AiCharacterService(this)
    withContext(Dispatchers.Main) {
        // Runs on the main thread before the stream starts, so it happens before any chunk is
        // appended to the field.
        prepareAiResultField(etAiResult)
    }
    val streamRes = aiService.generateCharactersStream(
        sysLanguage = sysLanguage,
        userText = finalUserText
    ) { chunk ->
        // 回调可能在后台线程执行（EditText 需要主线程更新）
        serviceScope.launch {
            etAiResult.append(chunk)
        }
    }

    withContext(Dispatchers.Main) {
        // A failed stream only shows a toast; whatever chunks were already appended stay in the
        // field.
        if (streamRes.isFailure) {
            val msg = LlmUserFacingErrors.fromThrowable(streamRes.exceptionOrNull())
            android.widget.Toast.makeText(this@generateStyleDialogCharacters, msg, android.widget.Toast.LENGTH_SHORT).show()
        } else {
            // The result is read back from the field's text rather than from streamRes, so it
            // holds all the chunks appended to the field.
            val rawOut = etAiResult.text?.toString().orEmpty()
            val cleaned = AiCharacterService.cleanJsonContent(rawOut)
            if (DanmakuPromptConfig.isRefusalContent(cleaned)) {
                android.widget.Toast.makeText(
                    this@generateStyleDialogCharacters,
                    DanmakuPromptConfig.refusalUserMessage(),
                    android.widget.Toast.LENGTH_SHORT
                ).show()
                // Clearing the field keeps refusal text from being left behind as if it were
                // character data.
                etAiResult.setText("")
            } else {
                val jsonArray = extractJsonArray(cleaned)
                etAiResult.setText(jsonArray)
            }
        }
    }
}
