/*
 * Keeps a fixed registry of square tags, each pairing a key with a label string resource and, for
 * franchise tags, a JSON asset path. Every lookup scans that one list: by key, by localized label,
 * or by a series match name made by stripping emoji from the label.
 * seriesMatchNameFromDisplayLabel first resolves a shown label to a key with keyFromLabel, then
 * reads the name from resources, falling back to stripping the shown text itself. Labels are read
 * from the passed Context on each call, so results follow its current locale.
 */
package com.example.danmaku.app.ui.square

import android.content.Context
import com.example.danmaku.R

/**
 * 广场标签注册表：维护标签 key、芯片文案资源与入口角色 JSON 路径。
 *
 * 标签即系列：系列匹配名由 [seriesMatchName] 读取标签文案并剥离 emoji 得到；
 * label→key 的解析由 [keyFromLabel] 完成。
 */
object SquareTags {

    /**
     * List order matters, because keyFromLabel returns the first match in this order; the first
     * two entries have no JSON path, so franchiseTags leaves them out.
     */
    private val allTags: List<SquareTagDefinition> = listOf(
        SquareTagDefinition("favorites", R.string.square_tag_favorites),
        SquareTagDefinition("discover", R.string.square_tag_discover),
        SquareTagDefinition(
            "naruto",
            R.string.square_tag_naruto,
            "raw/huoyinrenzhe.json"
        ),
        SquareTagDefinition(
            "demon_slayer",
            R.string.square_tag_demon_slayer,
            "raw/guimie.json"
        ),
        SquareTagDefinition(
            "crayon",
            R.string.square_tag_crayon,
            "raw/crayon.json"
        ),
        SquareTagDefinition(
            "one_piece",
            R.string.square_tag_one_piece,
            "raw/onepiece.json"
        ),
        SquareTagDefinition(
            "bocchi",
            R.string.square_tag_bocchi,
            "raw/guduyaogun.json"
        ),
        SquareTagDefinition(
            "frieren",
            R.string.square_tag_frieren,
            "raw/fulilian.json"
        ),
    )

    fun all(): List<SquareTagDefinition> = allTags

    /** 含 JSON 清单的标签（入口角色、匹配名解析等）。 */
    fun franchiseTags(): List<SquareTagDefinition> =
        allTags.filter { it.jsonAssetPath != null }

    /**
     * Returns the first definition with an equal key, or null when none matches.
     */
    fun find(key: String): SquareTagDefinition? = allTags.find { it.key == key }

    /**
     * 本地化 **series_match_name**：读取标签文案并剥离 emoji。
     */
    fun seriesMatchName(context: Context, def: SquareTagDefinition): String {
        val label = context.getString(def.labelResId)
        return stripEmojiPrefix(label)
    }

    fun seriesMatchName(context: Context, key: String): String? =
        find(key)?.let { seriesMatchName(context, it) }

    fun label(context: Context, key: String): String {
        // An unknown key is returned as its own label instead of null, so callers always get a
        // displayable string.
        val def = find(key) ?: return key
        return context.getString(def.labelResId)
    }

    /** 将已展示的标签文案映射回注册表 key（按当前语言的文案匹配）；找不到时返回 null。 */
    fun keyFromLabel(context: Context, label: CharSequence): String? {
        val text = label.toString()
        for (def in allTags) {
            // The first pass needs an exact match with the full localized label, emoji included.
            if (context.getString(def.labelResId) == text) return def.key
        }
        // 兼容已剥离 emoji 的显示串
        for (def in franchiseTags()) {
            val sname = seriesMatchName(context, def)
            // The second pass is a substring test, so a shown label that keeps extra text around
            // the stripped series name still resolves; the first franchise in list order wins.
            if (text.contains(sname)) return def.key
        }
        return null
    }

    /**
     * 生成 series_match_name（编码用）：优先匹配注册表标签，**串值取自 res**；否则剥离 emoji 后作子系列名兜底。
     */
    fun seriesMatchNameFromDisplayLabel(context: Context, displayLabel: String): String {
        val key = keyFromLabel(context, displayLabel)
        return if (key != null) {
            // When the key resolves, the name comes from resources rather than from the shown
            // text, so differing decorations on the display string do not change the result.
            seriesMatchName(context, key) ?: stripEmojiPrefix(displayLabel)
        } else {
            stripEmojiPrefix(displayLabel)
        }
    }

    /**
     * Removes each listed sequence anywhere in the text, not only at the start; these run first
     * because sequences that carry a joiner or variation selector would otherwise leave those code
     * points behind after the symbol regex.
     */
    fun stripEmojiPrefix(text: String): String {
        var s = text
        listOf(
            "\uD83D\uDD25", // 🔥
            "\uD83D\uDD2A", // 🔪
            "\uD83D\uDD8D\uFE0F", // 🖍️
            "\uD83C\uDFF4\u200D\u2620\uFE0F", // 🏴‍☠️
            "\uD83C\uDFB8", // 🎸
            "\u2694\uFE0F" // ⚔️
        ).forEach { emoji ->
            s = s.replace(emoji, "")
        }
        // Then removes any remaining runs of "other symbol" characters and trims the whitespace
        // left around them.
        s = s.replace(Regex("\\p{So}+"), "").trim()
        return s
    }

    /** 用本地化分隔符拼接非空字段；全部为空时回退为系列角色描述。 */
    fun buildSeriesDescription(
        context: Context,
        personality: String,
        appearance: String,
        speechStyle: String,
        hobbies: String,
        seriesLabel: String
    ): String {
        val fieldSep = context.getString(R.string.square_description_field_sep)
        val parts = mutableListOf<String>()
        if (personality.isNotEmpty()) parts.add(personality)
        if (appearance.isNotEmpty()) parts.add(appearance)
        if (speechStyle.isNotEmpty()) parts.add(speechStyle)
        if (hobbies.isNotEmpty()) parts.add(hobbies)
        // Empty fields add no separator, so personality "A" and hobbies "B" with the others empty
        // give "A" + sep + "B".
        val joined = parts.joinToString(fieldSep)
        // The series format is used only when all four fields are empty.
        return joined.ifEmpty {
            context.getString(R.string.square_series_character_format, seriesLabel)
        }
    }

    /**
     * **tag_name** 与系列名之间用本地化分隔符连接；tag_name 为空时只返回系列名。
     */
    fun buildSeriesTag(context: Context, label: String, seriesLabel: String): String {
        // An empty tag name yields only the series label, with no leading separator.
        if (label.isEmpty()) {
            return seriesLabel
        }
        val sep = context.getString(R.string.square_tag_name_separator)
        return "$label$sep$seriesLabel"
    }
}
