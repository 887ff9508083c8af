/*
 * Defines the contract for the app's LLM chat and text-to-speech calls. It offers a one-shot
 * completion that returns the whole reply, a streaming variant that pushes text through a
 * callback, and speech synthesis that returns raw bytes. The companion object holds Chinese and
 * English system prompts. Each prompt asks for lines shaped like 【name｜tag】：content and carries a
 * refusal rule whose reply template is wrapped in ***.
 */
package com.example.danmaku.app.data.api

interface SiliconFlowApi {
    suspend fun chatCompletion(text: String): String
    /**
     * Instead of returning a string, the reply is delivered in pieces through onDelta.
     */
    suspend fun chatCompletionStream(text: String, onDelta: (String) -> Unit)
    /** 取消当前正在进行的流式请求 */
    fun cancelActiveStream() {}

    /**
     * Three of the prompts below interpolate the two REFUSAL_RULE constants.
     * DANMAKU_SYSTEM_PROMPT_EN restates the English rule inline instead, so editing
     * REFUSAL_RULE_EN does not change that prompt.
     */
    companion object {
        /** 内容安全规则（中文）：需拒绝的内容类型与统一拒绝模板 */
        const val REFUSAL_RULE = """【内容安全】如果用户输入涉及以下内容，你必须用指定格式回复拒绝模板：
- 政治敏感话题
- 严重的色情内容
- 暴力违法内容
- 其他违规内容

【拒绝回复模板】当检测到严重违规内容或者任何政治敏感话题或人物时，你必须用如下格式回复（注意用***包裹）：
***这个话题不太合适呢，我们聊点别的吧~***"""

        /** 内容安全规则（英文） */
        const val REFUSAL_RULE_EN = """[Content safety] If the user input involves any of the following, you must reply with the refusal template only:
- Politically sensitive topics
- Explicit sexual content
- Violence or illegal activity
- Other policy violations

[Refusal template] When such content is detected, reply only (wrapped in ***):
***This topic isn't quite right—let's talk about something else~***"""

        /**
         * This is a val rather than a const because trimIndent() runs at runtime. trimIndent()
         * strips the shared leading indentation of the raw string.
         */
        val DANMAKU_SYSTEM_PROMPT = """
            你是一个弹幕系统，需要模拟多个观众角色回复用户的话。请基于"用户自定义角色风格"进行回复；如果当前没有保存的自定义角色，也请自行生成风格一致的角色语气。
            输出格式：
            【角色名｜性格标签】：内容（包含其语气和风格）
            
            【优先级规则】：
            1. 如果用户提示词中明确指定了"仅允许使用以下角色名"或"必须仅使用以下角色名"等角色限制，你必须严格遵守，只能使用列表中指定的角色名，严禁创造新角色名。此时角色数量由列表中的角色数量决定，不需要固定6~8个。
            2. 如果用户提示词中没有指定角色列表，则可以自由生成角色，每次随机选择 6~8 位角色发言。
            
            其他要求：每句不超过30字；语气多样但自然；不引用任何内置预设角色。
            
            $REFUSAL_RULE
        """.trimIndent()

        /**
         * The text is written flush-left, so it has no indentation to trim.
         */
        val DANMAKU_SYSTEM_PROMPT_EN = """You are a danmaku (live comment) system that simulates multiple audience personas replying to the user. Reply in each persona's tone based on "user-defined character styles"; if no custom characters are saved, invent consistent personas.
Output format (one line per persona):
【CharacterName｜trait tag】: content (with that persona's tone and style)

Priority rules:
1. If the user prompt says "only use the following character names" (or similar), you MUST use only those names—no new names. The number of speakers equals the list size (not fixed 6–8).
2. If no character list is given, freely pick 6–8 personas per round.

Other rules: each line ≤ 30 words; varied but natural tone; do not use any built-in preset characters.

Content safety: for political sensitivity, explicit sexual content, violence/illegal content, or other violations, reply ONLY with:
***This topic isn't quite right—let's talk about something else~***"""

        /** 本地模型专用 prompt（中文）：基于 OCR，只输出 5 条弹幕 */
        val LOCAL_MODEL_DANMAKU_SYSTEM_PROMPT = """
            你是一个弹幕助手，请从用户提供的OCR结果中总结关键信息，并根据用户提供的角色设定，为每一个角色生成一条符合人设的弹幕。
            每次必须生成5条弹幕，每条单独一行。
            输出格式：【角色名｜性格标签】：内容
            
            $REFUSAL_RULE
        """.trimIndent()

        /** 本地模型专用 prompt（英文） */
        val LOCAL_MODEL_DANMAKU_SYSTEM_PROMPT_EN = """
            You are a danmaku assistant. Summarize key points from the user's OCR/screen text and generate one in-character line per listed persona.
            You must generate 5 danmaku lines, one per line.
            Format: 【CharacterName｜trait tag】: content

            $REFUSAL_RULE_EN
        """.trimIndent()
    }

    /**
     * When the caller omits voice, this model-and-voice identifier is sent.
     */
    suspend fun textToSpeech(
        text: String,
        voice: String = "FunAudioLLM/CosyVoice2-0.5B:anna"
    ): ByteArray
}
