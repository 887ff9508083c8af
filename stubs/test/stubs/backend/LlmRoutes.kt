// Stand-in backend routes for the model services no package can run here (backend.example llm/..., the vision path
// on api.danmaku.example): plain answers in the formats the app's parsers read, built from each request (a vision call
// asking for the text is read by Debian's tesseract); sensitive names are found with BackendStub.sensitiveWords and
// BackendStub.sensitivePersons; the chat also refuses topics with a BackendStub.moderationRisks word. See BackendStub.kt.
package stubs.backend

import com.google.gson.JsonArray
import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream
import java.util.Base64
import javax.imageio.ImageIO
import kotlin.math.sin

object LlmRoutes {
    private const val REFUSAL = "***这个话题不太合适呢，我们聊点别的吧~***"
    private val placeholders = setOf("角色名", "CharacterName")

    private fun authed(c: Call, block: () -> Reply): Reply =
        if (BackendStub.userOf(c.token) != null) block() else fail("登录已过期，请重新登录", 401)

    private fun content(text: String) = ok("成功", "data" to mapOf("content" to text))

    private fun lastUserText(messages: JsonArray?) =
        messages?.lastOrNull { it.asJsonObject.get("role")?.asString == "user" }?.asJsonObject?.get("content")?.asString.orEmpty()

    /** Characters named in a danmaku prompt: 【name｜label】 entries, else the plain name list. */
    private fun speakers(prompt: String): List<Pair<String, String>> {
        val tagged = Regex("【([^｜|】\\n]+)[｜|]([^】\\n]+)】").findAll(prompt)
            .map { it.groupValues[1].trim() to it.groupValues[2].trim() }
            .filter { it.first !in placeholders }.distinctBy { it.first }.toList()
        if (tagged.isNotEmpty()) return tagged
        val plain = Regex("(?:以下角色名进行发言|以下角色名)：([^。\\n]+)").find(prompt)?.groupValues?.get(1)
        return plain?.split("、")?.map { it.trim() to "观众" }?.filter { it.first.isNotEmpty() } ?: emptyList()
    }

    /** What the prompt asks the characters to comment on. */
    private fun subject(prompt: String): String {
        val marks = listOf("用户输入：", "语音输入：", "剧情内容：", "图片识别结果：\n", "屏幕内容，请用弹幕风格回复（严格按【角色名｜性格标签】：内容）：\n\n")
        val start = marks.map { prompt.indexOf(it).let { i -> if (i < 0) -1 else i + it.length } }.filter { it >= 0 }.minOrNull()
            ?: return "当前画面"
        return prompt.substring(start).substringBefore("\n\n").replace('\n', ' ').trim().take(30).ifEmpty { "当前画面" }
    }

    private fun reply(prompt: String): String {
        val about = subject(prompt)
        if (BackendStub.sensitiveIn(about).isNotEmpty() || BackendStub.moderationRisks.keys.any { it in about }) return REFUSAL
        val phrases = listOf("说到「%s」，我先来一句！", "「%s」？有点意思～", "关于「%s」，我有不同看法。", "看到「%s」，想起了好多事。")
        return speakers(prompt).ifEmpty { listOf("路人" to "围观") }.mapIndexed { i, (name, label) ->
            "【$name｜$label】：" + phrases[i % phrases.size].format(about)
        }.joinToString("\n")
    }

    /** A plain description of the image: its size and main colour, or its size in bytes if it cannot be read. */
    private fun describe(bytes: ByteArray): String {
        val img = runCatching { ImageIO.read(ByteArrayInputStream(bytes)) }.getOrNull()
            ?: return "一张无法解码的图片（${bytes.size} 字节，校验和 ${bytes.fold(7) { h, b -> h * 31 + b }.toUInt().toString(16)}）"
        var r = 0L; var g = 0L; var b = 0L
        for (y in 0 until img.height) for (x in 0 until img.width) {
            val p = img.getRGB(x, y); r += p shr 16 and 255; g += p shr 8 and 255; b += p and 255
        }
        val n = img.width.toLong() * img.height
        val (ar, ag, ab) = Triple(r / n, g / n, b / n)
        val tone = when {
            maxOf(ar, ag, ab) - minOf(ar, ag, ab) < 30 -> if (ar > 200) "白" else if (ar < 55) "黑" else "灰"
            ar >= ag && ar >= ab -> "红"
            ag >= ab -> "绿"
            else -> "蓝"
        }
        return "画面为 ${img.width}×${img.height} 的图像，整体偏${tone}色调。"
    }

    /** The text in the image, read by Debian's tesseract (Chinese and English); no spaces kept between Chinese characters. */
    private fun readText(bytes: ByteArray): String {
        val file = java.io.File.createTempFile("ocr", ".img").apply { writeBytes(bytes) }
        try {
            val pb = ProcessBuilder("tesseract", file.path, "stdout", "-l", "chi_sim+eng").redirectError(ProcessBuilder.Redirect.DISCARD)
            pb.environment()["OMP_THREAD_LIMIT"] = "1"
            val proc = pb.start()
            val out = proc.inputStream.bufferedReader().readText()
            proc.waitFor()
            return out.lines().map { it.trim().replace(Regex("(?<=\\p{IsHan})\\s+(?=\\p{IsHan})"), "") }.filter { it.isNotEmpty() }.joinToString("\n")
        } finally {
            file.delete()
        }
    }

    /** 8 kHz 8-bit mono WAV, 0.15 s of tone per character. */
    private fun speech(text: String): ByteArray {
        val samples = ByteArrayOutputStream()
        text.ifEmpty { " " }.forEach { ch ->
            val f = 300 + ch.code % 500
            repeat(1200) { i -> samples.write((128 + 60 * sin(2 * Math.PI * f * i / 8000)).toInt()) }
        }
        val data = samples.toByteArray()
        fun le(v: Int, n: Int) = ByteArray(n) { (v shr (8 * it)).toByte() }
        return "RIFF".toByteArray() + le(36 + data.size, 4) + "WAVEfmt ".toByteArray() + le(16, 4) + le(1, 2) + le(1, 2) +
            le(8000, 4) + le(8000, 4) + le(1, 2) + le(8, 2) + "data".toByteArray() + le(data.size, 4) + data
    }

    /** Characters for the keywords of a role-generation request (one per keyword, 3-5 as the prompt asks), as the JSON array the app parses. */
    private fun roles(userText: String): String {
        val input = Regex("用户输入为([\\s\\S]+?)。").find(userText)?.groupValues?.get(1)
            ?: Regex("User input: (.+?)\\. ").find(userText)?.groupValues?.get(1) ?: userText
        // Style samples may follow the keywords after a blank line.
        if (BackendStub.sensitiveIn(input).isNotEmpty()) return REFUSAL
        val keywords = input.substringBefore("\n\n").split(Regex("[\\s,，、;；]+")).filter { it.isNotBlank() }.ifEmpty { listOf("原创") }
        val labels = listOf("热血", "冷静", "毒舌")
        val arr = JsonArray()
        repeat(keywords.size.coerceIn(3, 5)) { i ->
            val (kw, label) = keywords[i % keywords.size] to labels[i % labels.size]
            arr.add(com.google.gson.JsonObject().apply {
                addProperty("name", "$kw·${"晨夜星"[i % 3]}")
                addProperty("label", label)
                addProperty("sex", if (i % 2 == 0) "男" else "女")
                addProperty("appearance", "来自「$kw」的角色")
                addProperty("personality", "${label}的「$kw」角色")
                addProperty("catchphrase", "这就是「$kw」！")
                addProperty("speechStyle", "${label}的语气")
                addProperty("hobbies", kw)
                addProperty("behavior", "总在聊「$kw」")
            })
        }
        return arr.toString()
    }

    init {
        BackendStub.route("/api/llm/guiji/scene/") { c -> authed(c) { content(reply(lastUserText(c.json.getAsJsonArray("messages")))) } }
        BackendStub.route("/api/llm/guiji/tts/") { c ->
            authed(c) { Reply(200, "audio/wav", speech(c.str("text").orEmpty())) }
        }
        BackendStub.route("/api/llm/danmaku_vision/") { c ->
            authed(c) {
                val bytes = runCatching { Base64.getDecoder().decode(c.str("image_base64").orEmpty().trim()) }.getOrNull()
                val asksForText = c.str("prompt").orEmpty().let { "文字" in it && "输出" in it }
                if (bytes == null || bytes.isEmpty()) fail("截图数据无效") else content(if (asksForText) readText(bytes) else describe(bytes))
            }
        }
        BackendStub.route("/api/llm/doubao/role_generate/") { c ->
            authed(c) {
                val text = roles(lastUserText(c.json.getAsJsonArray("messages")))
                if (c.json.get("stream")?.asBoolean != true) content(text) else {
                    val sse = text.chunked(16).joinToString("") { part ->
                        "data: " + com.google.gson.JsonObject().apply {
                            add("choices", JsonArray().apply {
                                add(com.google.gson.JsonObject().apply { add("delta", com.google.gson.JsonObject().apply { addProperty("content", part) }) })
                            })
                        } + "\n\n"
                    } + "data: [DONE]\n\n"
                    Reply(200, "text/event-stream", sse.toByteArray())
                }
            }
        }
        BackendStub.route("/api/llm/doubao/sensitive_detect/") { c ->
            authed(c) {
                val hits = c.json.getAsJsonArray("names")?.map { it.asString }.orEmpty()
                    .filter { n -> BackendStub.sensitiveIn(n).isNotEmpty() || BackendStub.sensitivePersons.any { n.contains(it) } }
                ok("成功", "data" to mapOf("hasSensitive" to hits.isNotEmpty(), "sensitiveNames" to hits))
            }
        }
    }
}
