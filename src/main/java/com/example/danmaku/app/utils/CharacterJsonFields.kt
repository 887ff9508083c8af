/*
 * Converts stored character JSON into AiCharacterInfo and writes edited profile fields back into
 * the JSON. On reading, optional text fields that are blank are treated as absent. On writing,
 * values are trimmed, keys left blank are deleted, and any description key is dropped.
 * forManageList builds on fromJsonObject and adds the list flags and an optional image override.
 */
package com.example.danmaku.app.utils

import com.example.danmaku.app.data.model.AiCharacterInfo
import org.json.JSONObject

object CharacterJsonFields {

    /** Trimmed string value of [key], or null when missing or blank. */
    fun optField(obj: JSONObject, key: String): String? {
        val value = obj.optString(key, "").trim()
        return value.ifEmpty { null }
    }

    fun fromJsonObject(obj: JSONObject): AiCharacterInfo {
        // The name also serves as the id, so two objects with the same name get equal ids, and
        // objects with no name all share the placeholder.
        val name = obj.optString("name", "未知角色")
        return AiCharacterInfo(
            id = name,
            name = name,
            personality = obj.optString("personality", ""),
            sex = optField(obj, "sex"),
            imageUrl = optField(obj, "imageUrl"),
            label = optField(obj, "label"),
            appearance = optField(obj, "appearance"),
            catchphrase = optField(obj, "catchphrase"),
            behavior = optField(obj, "behavior"),
            speechStyle = optField(obj, "speechStyle"),
            hobbies = optField(obj, "hobbies")
        )
    }

    fun forManageList(
        obj: JSONObject,
        isEnabled: Boolean,
        isDefault: Boolean = false,
        isSquareAssetCharacter: Boolean = false,
        imageUrlOverride: String? = null
    ): AiCharacterInfo {
        val info = fromJsonObject(obj)
        return info.copy(
            isEnabled = isEnabled,
            isDefault = isDefault,
            imageUrl = imageUrlOverride ?: info.imageUrl,
            isSquareAssetCharacter = isSquareAssetCharacter
        )
    }

    /**
     * Edits obj in place. name, sex and imageUrl are not touched here.
     */
    fun putAll(
        obj: JSONObject,
        label: String,
        appearance: String,
        personality: String,
        catchphrase: String,
        behavior: String,
        speechStyle: String,
        hobbies: String
    ) {
        obj.putOrRemove("label", label)
        obj.putOrRemove("appearance", appearance)
        obj.putOrRemove("personality", personality)
        obj.putOrRemove("catchphrase", catchphrase)
        obj.putOrRemove("behavior", behavior)
        obj.putOrRemove("speechStyle", speechStyle)
        obj.putOrRemove("hobbies", hobbies)
        // description is removed on every call, whether or not the object contains it.
        obj.remove("description")
    }

    private fun JSONObject.putOrRemove(key: String, value: String) {
        val trimmed = value.trim()
        // For example, "  cat " is stored as "cat", while "   " removes the key, so optField later
        // reads it back as null.
        if (trimmed.isNotEmpty()) {
            put(key, trimmed)
        } else {
            remove(key)
        }
    }
}
