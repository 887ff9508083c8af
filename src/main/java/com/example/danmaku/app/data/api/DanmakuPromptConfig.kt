/*
 * Builds all prompt text and user-facing strings for danmaku generation, picking an English or a
 * Chinese variant through the isGlobal flag. Small accessors return fixed phrases or
 * SiliconFlowApi constants. The build functions put these together into full prompts in a fixed
 * order: a character restriction from the enabled names and optional trait labels, a coverage rule
 * when a restriction exists, then the content, and last the language rule, refusal rule and
 * reply-format instruction. The object holds no state apart from the flag, so its functions can be
 * called in any order.
 */
package com.example.danmaku.app.data.api

/**
 * 弹幕提示词配置。
 * 全球版：英文提示词 + English Wikipedia；国内版：中文提示词 + 萌娘百科。
 * 切换版本请修改 [isGlobal]。
 */
object DanmakuPromptConfig {

    /** true=全球版(英文+Wikipedia)，false=国内版(中文+萌娘百科) */
    val isGlobal: Boolean get() = false

    /**
     * Voice input is enabled only in the Chinese variant, because this simply negates isGlobal.
     */
    val isVoiceEnabled: Boolean get() = !isGlobal

    /**
     * Chinese uses the enumeration comma 、 as separator and English uses ", "; for example [A, B]
     * gives "A、B" or "A, B".
     */
    fun joinCharacterNames(names: List<String>): String =
        if (isGlobal) names.joinToString(", ") else names.joinToString("、")

    fun refusalRule(): String =
        if (isGlobal) SiliconFlowApi.REFUSAL_RULE_EN else SiliconFlowApi.REFUSAL_RULE

    fun langRule(): String =
        if (isGlobal) "Reply in English only. Do not use Japanese or other languages." else "回复内容必须使用中文，不要使用日文或其他语言。"

    fun danmakuReplyInstruction(): String =
        if (isGlobal) "Reply in danmaku style (strict format 【CharacterName｜trait tag】: content):" else "请用弹幕风格回复（严格按【角色名｜性格标签】：内容）："

    fun styleSamplesHeader(): String =
        if (isGlobal) "Character style samples (reference only):" else "角色风格样例（仅作参考）："

    fun noCharacterRestriction(): String =
        if (isGlobal) "No specific character restriction" else "无特定角色限制"

    /**
     * Returns empty when no names are enabled, and coverageRule and the prompt builders read an
     * empty result as meaning no restriction. When labels are given, only names with a non-blank
     * trimmed label become 【name｜label】 entries, and unlabeled names are dropped. If no name
     * survives, it falls back to the plain name list. Example: names [A, B] with labels {A: " shy
     * "} yield only 【A｜shy】, so B is left out.
     */
    fun characterRestrict(enabledNames: List<String>, nameToLabel: Map<String, String> = emptyMap()): String {
        if (enabledNames.isEmpty()) return ""
        if (nameToLabel.isNotEmpty()) {
            val withTags = enabledNames.mapNotNull { name ->
                val label = nameToLabel[name]?.trim().orEmpty()
                if (label.isNotEmpty()) "【$name｜$label】" else null
            }
            if (withTags.isNotEmpty()) {
                return if (isGlobal) {
                    "Only these characters may speak. Use EXACT names and trait tags (do not invent or change tags):\n${withTags.joinToString(", ")}"
                } else {
                    "仅允许以下角色发言，必须使用给定的性格标签（严禁自创或修改）：\n${withTags.joinToString("、")}"
                }
            }
        }
        val namesStr = joinCharacterNames(enabledNames)
        return if (isGlobal) {
            "Only the following character names may speak: $namesStr. Do not invent new names."
        } else {
            "仅允许使用以下角色名进行发言：$namesStr。严禁创造新角色名。"
        }
    }

    /**
     * Shorter form of characterRestrict for the local model. It uses the same filtering and the
     * same fallback to plain names, but drops the 【】 brackets, e.g. "A｜shy".
     */
    fun characterRestrictShort(enabledNames: List<String>, nameToLabel: Map<String, String> = emptyMap()): String {
        if (enabledNames.isEmpty()) return ""
        if (nameToLabel.isNotEmpty()) {
            val withTags = enabledNames.mapNotNull { name ->
                val label = nameToLabel[name]?.trim().orEmpty()
                if (label.isNotEmpty()) "$name｜$label" else null
            }
            if (withTags.isNotEmpty()) {
                return if (isGlobal) {
                    "Only these characters (exact trait tags): ${withTags.joinToString(", ")}."
                } else {
                    "仅允许以下角色（性格标签不可改）：${withTags.joinToString("、")}。"
                }
            }
        }
        val namesStr = joinCharacterNames(enabledNames)
        return if (isGlobal) "Only these character names: $namesStr." else "仅允许使用以下角色名：$namesStr。"
    }

    /**
     * Gives an empty string when there is no restriction, so callers can pass
     * restrict.isNotEmpty() and test the result for emptiness.
     */
    fun coverageRule(hasRestrict: Boolean): String =
        if (!hasRestrict) "" else if (isGlobal) {
            "This round must include every listed character at least once; do not skip any."
        } else {
            "本轮回复必须覆盖以上所有角色名，每个角色至少输出1条，不得遗漏。"
        }

    fun contentPrefixUserInput(): String = if (isGlobal) "User input: " else "用户输入："

    fun contentPrefixVoiceInput(): String = if (isGlobal) "Voice input: " else "语音输入："

    fun contentPrefixPlot(): String = if (isGlobal) "Story on screen: " else "剧情内容："

    fun contentLabelOcr(): String = if (isGlobal) "OCR" else "OCR结果"

    fun contentLabelVision(): String = if (isGlobal) "Image recognition" else "图片识别"

    fun visionImagePrompt(): String =
        if (isGlobal) "Describe what you see in the image in concise English." else "请识别图片中的内容，用简洁的文字描述图片内容。"

    fun visionEmptyDescription(): String = if (isGlobal) "Image recognition returned empty." else "图片识别结果为空。"

    fun visionDescriptionPrefix(): String =
        if (isGlobal) "Image recognition:\n" else "图片识别结果：\n"

    fun localSamplesPrefix(): String = if (isGlobal) "Samples: " else "样例："

    fun localModelGenerateCountLine(count: Int): String =
        if (isGlobal) "Generate $count danmaku lines, one per line.\n" else "请生成${count} 条弹幕，每条单独一行。\n"

    fun localModelNewlineHint(): String =
        if (isGlobal) " Put each reply on its own line." else "。每条输出后立即换行："

    fun screenContentIntro(): String =
        if (isGlobal) {
            "The user is viewing the following on-screen content. Reply in danmaku style (strict format 【CharacterName｜trait tag】: content):\n\n"
        } else {
            "用户正在查看以下屏幕内容，请用弹幕风格回复（严格按【角色名｜性格标签】：内容）：\n\n"
        }

    fun fallbackScreenIntro(): String =
        if (isGlobal) "Reply in danmaku style to the current screen (strict format 【CharacterName｜trait tag】: content):" else "请用弹幕风格回复当前屏幕内容（严格按【角色名｜性格标签】：内容）："

    fun danmakuSystemPrompt(): String = if (isGlobal) SiliconFlowApi.DANMAKU_SYSTEM_PROMPT_EN else SiliconFlowApi.DANMAKU_SYSTEM_PROMPT

    fun localDanmakuSystemPrompt(): String = if (isGlobal) SiliconFlowApi.LOCAL_MODEL_DANMAKU_SYSTEM_PROMPT_EN else SiliconFlowApi.LOCAL_MODEL_DANMAKU_SYSTEM_PROMPT

    /**
     * Gives the language code that the character-generation prompts expect, where only "cn"
     * selects Chinese.
     */
    fun characterSysLanguage(): String = if (isGlobal) "en" else "cn"

    fun characterStyleSamplesSuffix(): String =
        if (isGlobal) "\n\nCharacter style samples (reference only; output a pure JSON array):\n" else "\n\n角色风格样例（仅作参考，务必输出纯JSON数组）：\n"

    /**
     * Switches on the language argument rather than isGlobal, so any value other than "cn" gets
     * the English prompt. The refusal sentence wrapped in *** here contains the phrases that
     * isRefusalContent looks for.
     */
    fun characterGenerationSystemPrompt(language: String): String =
        if (language == "cn") {
            "你是一个JSON生成器。请严格输出纯JSON数组（不要出现任何额外文字、注释或markdown），数组每个元素包含字段：name、label、sex、appearance、personality、catchphrase、speechStyle、hobbies、behavior。根据用户输入的作品（游戏/动漫等）生成3-5个相关角色。禁止使用任何预设示例角色。生成角色设定时请参考https://mzh.moegirl.org.cn/。\n\n如果用户输入涉及以下内容，不要生成角色，只输出拒绝语（用***包裹）：政治敏感话题、严重的色情内容、暴力违法内容、其他违规内容。此时你必须只输出：***这个话题不太合适呢，我们聊点别的吧~***"
        } else {
            """You are a JSON generator. Output a pure JSON array only (no markdown or extra text). Each object must include: name, label, sex, appearance, personality, catchphrase, speechStyle, hobbies. Generate 3-5 characters from the user's game/anime/franchise input. Do not use preset example characters.

If you are not confident about the franchise, characters, or recent releases, use web search first (English Wikipedia only: en.wikipedia.org) to gather accurate information, then generate the JSON array. After searching, still output only the JSON array—no citations or extra commentary in the final answer.

If the input involves political sensitivity, explicit sexual content, violence/illegal material, or other policy violations, do not generate characters; output only: ***This topic isn't quite right—let's talk about something else~***"""
        }

    /**
     * The user text is inserted as-is, with the same "cn" switch as the system prompt.
     */
    fun characterGenerationUserPrompt(language: String, userText: String): String =
        if (language == "cn") {
            "用户输入为$userText。提取用户输入游戏或者动漫,生成对应要求虚拟人物组成一个json格式的list，只输出结果。"
        } else {
            "User input: $userText. Identify the game/anime/franchise (use web search on en.wikipedia.org if needed), then output only a JSON array of virtual characters."
        }
    /**
     * Checks for both the Chinese and the English refusal markers whatever isGlobal is set to, so
     * a refusal in either language is caught. The English marker is matched case-insensitively and
     * the Chinese one exactly.
     */
    fun isRefusalContent(text: String): Boolean =
        text.contains("这个话题不太合适呢", ignoreCase = false) ||
            text.contains("isn't quite right", ignoreCase = true)

    fun refusalUserMessage(): String =
        if (isGlobal) "This topic isn't quite right—let's talk about something else~" else "这个话题不太合适呢，我们聊点别的吧~"

    /**
     * Chooses one of four layouts based on two checks: whether style samples are present
     * (non-blank and not the literal empty JSON array "[]"), and whether a restriction was
     * produced. The language, refusal and reply-format rules always come after the content.
     * Example: blank samples and no enabled names give only the content followed by those three
     * rules.
     */
    fun buildUnifiedPrompt(
        styleSamples: String,
        enabledNames: List<String>,
        content: String,
        contentPrefix: String = "",
        nameToLabel: Map<String, String> = emptyMap()
    ): String {
        val restrict = characterRestrict(enabledNames, nameToLabel)
        val coverageRule = coverageRule(restrict.isNotEmpty())
        // The prefix is joined with no separator, so it must carry its own trailing colon or
        // space, as contentPrefixUserInput does.
        val finalContent = if (contentPrefix.isNotEmpty()) "$contentPrefix$content" else content
        val langRule = langRule()
        val refusalRule = refusalRule()
        val replyInstruction = danmakuReplyInstruction()
        return when {
            styleSamples.isNotBlank() && styleSamples != "[]" && restrict.isNotEmpty() ->
                "${styleSamplesHeader()}\n$styleSamples\n\n$restrict\n$coverageRule\n\n$finalContent\n\n$langRule\n\n$refusalRule\n\n$replyInstruction"
            styleSamples.isNotBlank() && styleSamples != "[]" ->
                "${styleSamplesHeader()}\n$styleSamples\n\n$finalContent\n\n$langRule\n\n$refusalRule\n\n$replyInstruction"
            restrict.isNotEmpty() ->
                "$restrict\n$coverageRule\n\n$finalContent\n\n$langRule\n\n$refusalRule\n\n$replyInstruction"
            else -> "$finalContent\n\n$langRule\n\n$refusalRule\n\n$replyInstruction"
        }
    }

    fun buildLocalRoleInfo(
        styleSamples: String,
        enabledNames: List<String>,
        nameToLabel: Map<String, String> = emptyMap()
    ): String {
        val restrictShort = characterRestrictShort(enabledNames, nameToLabel)
        // Turns double newlines into single ones and then cuts the text to 120 characters, which
        // can end a sample partway through. A 300-character sample keeps only its first 120
        // characters, and the "[]" check below runs on the shortened text.
        val shortSamples = styleSamples.replace("\n\n", "\n").take(120)
        return when {
            shortSamples.isNotBlank() && shortSamples != "[]" && restrictShort.isNotEmpty() ->
                "${localSamplesPrefix()}$shortSamples\n$restrictShort"
            shortSamples.isNotBlank() && shortSamples != "[]" ->
                "${localSamplesPrefix()}$shortSamples"
            restrictShort.isNotEmpty() -> restrictShort
            else -> noCharacterRestriction()
        }
    }

    /**
     * Only an exactly empty string counts as a missing recognition result, because no trimming is
     * done here. The language, refusal and reply rules are added to the image description itself,
     * so they come after any restriction.
     */
    fun buildVisionDanmakuPrompt(restrict: String, trimmedVision: String): String {
        val langRule = langRule()
        val refusalRule = refusalRule()
        val replyInstruction = danmakuReplyInstruction()
        val imageDescription = if (trimmedVision.isEmpty()) {
            "${visionEmptyDescription()}\n\n$langRule\n\n$refusalRule\n\n$replyInstruction"
        } else {
            "${visionDescriptionPrefix()}$trimmedVision\n\n$langRule\n\n$refusalRule\n\n$replyInstruction"
        }
        val coverage = coverageRule(restrict.isNotEmpty())
        return when {
            // The restriction and the coverage rule go ahead of the image description, separated
            // by single newlines.
            restrict.isNotEmpty() && coverage.isNotEmpty() -> "$restrict\n$coverage\n\n$imageDescription"
            restrict.isNotEmpty() -> "$restrict\n$imageDescription"
            else -> imageDescription
        }
    }

    /**
     * Returns the role info first and the image content second. The first value falls back to
     * noCharacterRestriction when restrict is empty.
     */
    fun buildVisionRoleInfo(restrict: String, trimmedVision: String): Pair<String, String> =
        Pair(
            restrict.ifEmpty { noCharacterRestriction() },
            if (trimmedVision.isEmpty()) visionEmptyDescription()
            else "${visionDescriptionPrefix()}$trimmedVision"
        )

    /**
     * Returns the full OCR prompt first and the role info second. Unlike buildUnifiedPrompt, the
     * parts are joined with single newlines and no coverage rule is added. The screen intro
     * already holds the reply format and is followed directly by the OCR text.
     */
    fun buildScreenOcrPrompt(
        styleSamples: String,
        restrict: String,
        ocrText: String
    ): Pair<String, String> {
        val langRule = langRule()
        val refusalRule = refusalRule()
        val intro = screenContentIntro()
        val localPrompt = if (styleSamples.isNotBlank() && styleSamples != "[]") {
            "${styleSamplesHeader()}\n$styleSamples\n\n$restrict\n$langRule\n$refusalRule\n$intro$ocrText"
        } else {
            "$restrict\n$langRule\n$refusalRule\n$intro$ocrText"
        }
        // The role info repeats the samples and restriction without the rules and OCR text, and it
        // falls back to noCharacterRestriction when both are missing.
        val localRoleInfo = if (styleSamples.isNotBlank() && styleSamples != "[]") {
            "${styleSamplesHeader()}\n$styleSamples\n\n$restrict"
        } else {
            restrict.ifEmpty { noCharacterRestriction() }
        }
        return Pair(localPrompt, localRoleInfo)
    }

    /**
     * Uses the same layout as the OCR prompt but ends with the fallback intro and contains no
     * screen text.
     */
    fun buildFallbackScreenPrompt(styleSamples: String, restrict: String): String {
        val langRule = langRule()
        val refusalRule = refusalRule()
        val intro = fallbackScreenIntro()
        return if (styleSamples.isNotBlank() && styleSamples != "[]") {
            "${styleSamplesHeader()}\n$styleSamples\n\n$restrict\n$langRule\n$refusalRule\n$intro"
        } else {
            "$restrict\n$langRule\n$refusalRule\n$intro"
        }
    }

    fun buildLocalModelUserPrompt(
        roleInfo: String,
        content: String,
        contentLabel: String,
        requireCount: Int?
    ): String {
        // A null count leaves out the count line entirely. A count of 5 adds a line asking for 5
        // danmaku, one per line, placed just before the reply instruction.
        val countPrompt = requireCount?.let { localModelGenerateCountLine(it) } ?: ""
        val refusalRule = refusalRule()
        // The content comes under contentLabel followed by a colon and a newline, e.g. "OCR:". The
        // newline hint is appended straight after the reply instruction with no separator.
        return roleInfo +
            "\n\n" + contentLabel + ":\n" + content +
            "\n\n" + langRule() +
            "\n\n" + refusalRule + "\n\n" + countPrompt +
            danmakuReplyInstruction() +
            localModelNewlineHint()
    }

    fun buildCharacterRoleplayPrompt(
        personality: String,
        name: String,
        description: String,
        userInput: String
    ): String {
        // The user input is placed verbatim between quotes, and trimIndent removes the shared
        // indentation of the raw string so the prompt starts flush left.
        return if (isGlobal) {
            """
            You are roleplaying as $name ($personality).
            Character notes: $description

            Reply to the user as this character: "$userInput"

            Rules:
            1. Reply in English only (no Japanese or other languages).
            2. Match the character's personality.
            3. Sound natural and engaging.
            4. Keep the reply under 50 words.
            5. Output only the reply text—no character name prefix.
        """.trimIndent()
        } else {
            """
            你现在扮演一个${personality}的角色，名字是$name。
            角色特点：$description
            
            请以这个角色的身份回复用户的话："$userInput"
            
            要求：
            1. 回复必须使用中文，不要使用日文或其他语言
            2. 回复要符合角色的性格特点
            3. 回复要自然、有趣
            4. 回复长度控制在50字以内
            5. 直接回复内容，不要加角色名前缀
        """.trimIndent()
        }
    }
}
