/*
 * Resolves an AiCharacterInfo for previews and dialogs by searching bundled JSON arrays for an
 * entry whose name matches exactly: raw/character.json first, then the tag files in list order. If
 * nothing matches, it builds the entry from the square item's own fields. For the full-settings
 * dialog, a saved custom entry takes precedence over the asset entry, and the list item's flags
 * and avatar are kept. Each lookup reads and parses the asset files again, and any read or parse
 * error counts as not found. It also converts generated JSON to an AiCharacterInfo and writes
 * dialog edits back into that JSON object in place.
 */
package com.example.danmaku.app.utils

import android.content.Context
import com.example.danmaku.app.data.model.AiCharacterInfo
import com.example.danmaku.app.data.model.CharacterEditSaveData
import com.example.danmaku.app.ui.square.CharacterSquareItem
import org.json.JSONArray
import org.json.JSONObject

/**
 * 广场预览：根据角色名解析 [AiCharacterInfo]，
 * 在内置数据中找不到同名时使用广场条目字段合成。
 */
object CharacterPreviewHelper {

    /**
     * Searched after raw/character.json in this order, and the first match wins, so a name present
     * in several files resolves to the earliest file.
     */
    private val TAG_JSON_FILES = listOf(
        "raw/huoyinrenzhe.json",
        "raw/guimie.json",
        "raw/crayon.json",
        "raw/onepiece.json",
        "raw/guduyaogun.json",
        "raw/fulilian.json"
    )

    /**
     * 根据广场条目名在 assets 中查找完整角色信息，找不到时用条目字段合成。
     */
    fun resolveAiCharacterForPreview(context: Context, item: CharacterSquareItem): AiCharacterInfo {
        return resolveFromAssetsCatalogOnly(context, item)
    }

    /**
     * 保存广场角色后的预览：以给定字段构造广场条目，再按名字在 assets 中解析。
     */
    fun resolvePreviewForSquareSave(
        context: Context,
        id: String,
        name: String,
        description: String,
        imageUrl: String?,
        sex: String?,
        isDefault: Boolean
    ): AiCharacterInfo {
        // The temporary square item sends saved fields through the normal lookup; if the name
        // matches an asset entry, the given description, sex and image are replaced by the asset
        // data.
        return resolveAiCharacterForPreview(
            context,
            CharacterSquareItem(
                id = id,
                name = name,
                description = description,
                imageUrl = imageUrl,
                sex = sex,
                isDefault = isDefault
            )
        )
    }

    /**
     * Uses the same file order as preview lookups and compares names exactly, without trimming.
     */
    fun findAssetJsonObjectByCharacterName(context: Context, name: String): JSONObject? {
        tryFindRawAssetObject(context, "raw/character.json", name)?.let { return it }
        for (file in TAG_JSON_FILES) {
            tryFindRawAssetObject(context, file, name)?.let { return it }
        }
        return null
    }

    fun findCustomJsonObjectByCharacterName(context: Context, name: String): JSONObject? {
        val jsonStr = RolePromptManager.getCustom(context)
        // The literal "[]" skips parsing; malformed JSON is caught below and also yields null.
        if (jsonStr.isNullOrBlank() || jsonStr == "[]") return null
        return try {
            val jsonArray = JSONArray(jsonStr)
            for (i in 0 until jsonArray.length()) {
                val obj = jsonArray.optJSONObject(i) ?: continue
                // Unlike the asset lookups, both names are trimmed here, so " Alice " matches
                // "Alice".
                if (obj.optString("name", "").trim() == name.trim()) return obj
            }
            null
        } catch (e: Exception) {
            null
        }
    }

    /**
     * 弹窗展示完整设定：
     * - 优先使用保存的自定义 JSON
     * - 其次使用 assets 原始 JSON
     * 并保留列表项当前的启用/默认状态与内置标记。
     */
    fun resolveFullCharacterForDialog(context: Context, character: AiCharacterInfo): AiCharacterInfo {
        val fromCustom = findCustomJsonObjectByCharacterName(context, character.name)
        val fromAssets = findAssetJsonObjectByCharacterName(context, character.name)
        // Without a match in either source, the input is returned unchanged.
        val obj = fromCustom ?: fromAssets ?: return character

        val fields = CharacterJsonFields.fromJsonObject(obj)
        // 列表项上的头像与 JSON 可能同时存在；优先以对话框打开时的 imageUrl 为准
        val img = character.imageUrl?.takeIf { it.isNotBlank() } ?: fields.imageUrl
        // Enabled, default and square flags always come from the list item, never from the JSON.
        return fields.copy(
            isEnabled = character.isEnabled,
            isDefault = character.isDefault,
            imageUrl = img,
            isSquareAssetCharacter = character.isSquareAssetCharacter
        )
    }

    private fun tryFindRawAssetObject(context: Context, path: String, name: String): JSONObject? {
        return try {
            // A missing file throws on open and is caught below as not found; use closes the
            // reader even when reading fails.
            val text = context.assets.open(path).bufferedReader().use { it.readText() }
            val arr = JSONArray(text)
            for (i in 0 until arr.length()) {
                val obj = arr.optJSONObject(i) ?: continue
                if (obj.optString("name", "") == name) return obj
            }
            null
        } catch (e: Exception) {
            null
        }
    }

    /**
     * 仅从 assets 内置角色查找；找不到时用广场条目的字段合成。
     */
    private fun resolveFromAssetsCatalogOnly(context: Context, item: CharacterSquareItem): AiCharacterInfo {
        // Custom avatars are never applied on this path, and isDefault becomes true only for
        // matches in raw/character.json.
        tryFindInAsset(context, "raw/character.json", item.name, applyCustomAvatar = false)?.let { return it }
        for (file in TAG_JSON_FILES) {
            tryFindInAsset(context, file, item.name, applyCustomAvatar = false)?.let { return it }
        }
        // The description is used as the personality, and enabled state is looked up by item.id,
        // whereas asset matches look it up by name.
        return AiCharacterInfo(
            id = item.id,
            name = item.name,
            personality = item.description,
            isEnabled = RolePromptManager.isSquareCharacterEnabled(context, item.id),
            isDefault = item.isDefault,
            sex = item.sex,
            imageUrl = item.imageUrl?.takeIf { it.isNotBlank() },
            isSquareAssetCharacter = true
        )
    }

    private fun tryFindInAsset(
        context: Context,
        path: String,
        name: String,
        applyCustomAvatar: Boolean
    ): AiCharacterInfo? {
        return try {
            val text = context.assets.open(path).bufferedReader().use { it.readText() }
            val arr = JSONArray(text)
            for (i in 0 until arr.length()) {
                val obj = arr.optJSONObject(i) ?: continue
                if (obj.optString("name", "") != name) continue
                return buildFromJsonObject(
                    context,
                    obj,
                    isDefaultFile = path == "raw/character.json",
                    applyCustomAvatar = applyCustomAvatar
                )
            }
            null
        } catch (e: Exception) {
            null
        }
    }

    private fun buildFromJsonObject(
        context: Context,
        obj: JSONObject,
        isDefaultFile: Boolean,
        applyCustomAvatar: Boolean
    ): AiCharacterInfo {
        val base = CharacterJsonFields.fromJsonObject(obj).copy(
            isEnabled = RolePromptManager.isSquareCharacterEnabled(context, obj.optString("name", "")),
            isDefault = isDefaultFile,
            isSquareAssetCharacter = true
        )
        val rawImage = obj.optString("imageUrl", "")
        // A non-blank saved avatar wins; otherwise the JSON imageUrl is used, with an empty string
        // turned into null.
        val finalImage = if (applyCustomAvatar) {
            val custom = RolePromptManager.getCustomAvatar(context, base.name)
            if (!custom.isNullOrBlank()) custom else rawImage.takeIf { it.isNotEmpty() }
        } else {
            rawImage.takeIf { it.isNotEmpty() }
        }
        return base.copy(imageUrl = finalImage)
    }

    /**
     * Generated characters start disabled and non-default; all other fields keep the values parsed
     * from the JSON.
     */
    fun aiCharacterFromGeneratedJson(obj: JSONObject): AiCharacterInfo =
        CharacterJsonFields.fromJsonObject(obj).copy(
            isEnabled = false,
            isDefault = false
        )

    fun applyGeneratedCharacterDialogSave(obj: JSONObject, save: CharacterEditSaveData) {
        // Gender 0 gives 女 and 1 gives 男, both of which CharacterSexUtils.isFemale recognizes; any
        // other value gives 其他, which it maps to null.
        val sex = when (save.gender) {
            0 -> "女"
            1 -> "男"
            else -> "其他"
        }
        obj.put("name", save.name.trim())
        obj.put("sex", sex)
        CharacterJsonFields.putAll(
            obj,
            save.label,
            save.appearance,
            save.characterSetting,
            save.catchphrase,
            save.behavior,
            save.speechStyle,
            save.hobbies
        )
        // A blank or null image removes the key, so no stale URL remains.
        if (!save.imageUrl.isNullOrBlank()) obj.put("imageUrl", save.imageUrl)
        else obj.remove("imageUrl")
        obj.put("followSystemColor", save.followSystemColor)
        // Following the system color drops any stored danmakuColor; otherwise a null color leaves
        // an existing value untouched.
        if (save.followSystemColor) obj.remove("danmakuColor")
        else save.danmakuColor?.let { obj.put("danmakuColor", it) }
    }
}
