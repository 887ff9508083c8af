/*
 * Keeps the app's character roster state: built-in characters come from JSON assets, and user-made
 * or square-added characters are stored as one JSON array string under KEY_JSON in the
 * "ai_characters" SharedPreferences file. Per-character enabled flags, pin times, deleted marks,
 * favorites, avatar paths and named groups live under further keys of that same file. Two enabled
 * sets are kept apart, one for custom entries without a square flag and one for asset and square
 * characters, and readers choose between them per entry through isSquareSourceJsonObject. The
 * discover roster is a random pick from character.json that is persisted and cached, and
 * ensureDiscoverDefaultRosterPolicy applies it to the square enabled set once, before
 * getStyleSamples and getEnabledCharactersList read that set. Group moves translate display names
 * to stored original names; the default group is tracked through the extended roster and deleted
 * sets rather than through a gameName field.
 */
package com.example.danmaku.app.utils

import android.content.Context
import android.util.Log
import com.example.danmaku.R
import java.io.File
import java.util.Locale
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import org.json.JSONArray
import org.json.JSONObject

object RolePromptManager {
    
    /**
     * Every key below is stored in this one preferences file, so all the read-modify-write helpers
     * in this object share it.
     */
    private const val SP_NAME = "ai_characters"
    private const val KEY_JSON = "json_array"
    /**
     * Path inside the APK assets, opened through context.assets.open, even though it carries a
     * "raw/" prefix.
     */
    private const val CHARACTER_JSON_FILE = "raw/character.json"

    private const val KEY_DISCOVER_DEFAULT_ROSTER = "discover_default_roster"
    /**
     * Once this flag is true, ensureDiscoverDefaultRosterPolicy returns at once. Renaming the key
     * makes the policy run again on the next call for installs that already set the old key.
     */
    private const val KEY_DISCOVER_ROSTER_POLICY_APPLIED = "discover_roster_policy_v2_applied"
    /**
     * Discover names the user added back from the square while they were excluded. Membership
     * alone makes isManuallyAddedDiscoverCharacter return true.
     */
    private const val KEY_DISCOVER_UNIFIED_CHARACTERS = "discover_unified_characters"
    /**
     * isValidPersistedDiscoverRoster rejects any stored set of a different size, so changing this
     * value makes the stored roster regenerate on its next uncached read.
     */
    const val DISCOVER_DEFAULT_ROSTER_COUNT = 5

    /**
     * Enabled set for custom entries that carry no square flag. Asset and square characters use
     * KEY_SQUARE_ENABLED_CHARACTERS instead.
     */
    private const val KEY_ENABLED_CHARACTERS = "enabled_characters"
    private const val KEY_SQUARE_ENABLED_CHARACTERS = "square_enabled_characters"
    /**
     * Non-discover square characters that were placed in the default group without a custom JSON
     * entry.
     */
    private const val KEY_EXTENDED_DEFAULT_ROSTER = "extended_default_roster"
    /**
     * Discover names that were removed from, or moved out of, the default group. They stay in
     * character.json but are treated as not added.
     */
    private const val KEY_DELETED_DEFAULT_CHARACTERS = "deleted_default_characters"
    private const val KEY_FAVORITE_CHARACTERS = "favorite_characters"
    /**
     * JSON object string that maps a character name to the epoch milliseconds of its last pin. The
     * square variant below uses the same format.
     */
    private const val KEY_CHARACTER_PINNED_AT = "character_pinned_at"
    private const val KEY_SQUARE_CHARACTER_PINNED_AT = "square_character_pinned_at"
    private const val KEY_EXPANDED_GROUPS = "expanded_groups"

    /**
     * Inclusive bounds for the random per-round count in pickRandomEnabledCharacters; the default
     * range 4..6 yields 4, 5 or 6.
     */
    const val DANMAKU_CHARACTERS_PER_ROUND_MIN = 4
    const val DANMAKU_CHARACTERS_PER_ROUND_MAX = 6
    
    /**
     * Text of character.json after the first successful read. A failed read is not cached, so the
     * "[]" fallback is retried on the next call; clearDefaultCharactersCache resets it.
     */
    @Volatile
    private var cachedDefaultCharactersJson: String? = null

    /**
     * In-memory copy of the discover roster, filled by getDiscoverDefaultRosterNames. Only
     * ensureDiscoverDefaultRosterPolicy clears it, before it may rewrite the stored roster.
     */
    private var cachedDiscoverDefaultRosterNames: Set<String>? = null

    /**
     * The generated roster excludes this name, and isValidPersistedDiscoverRoster rejects any
     * stored roster that contains it.
     */
    fun getDiscoverGuideCharacterName(): String = "病娇占有欲"

    /**
     * Only the argument is trimmed; the constant is compared as it stands.
     */
    fun isDiscoverGuideCharacter(characterId: String): Boolean =
        characterId.trim() == getDiscoverGuideCharacterName()

    /**
     * Collects trimmed, non-blank "name" values in file order from the cached character.json text.
     * A parse failure is logged, and the names gathered up to that point are returned.
     */
    private fun getAllDiscoverCharacterNames(context: Context): List<String> {
        val names = mutableListOf<String>()
        return try {
            val jsonArray = JSONArray(getDefaultCharactersJson(context))
            for (i in 0 until jsonArray.length()) {
                val name = jsonArray.optJSONObject(i)?.optString("name")?.trim().orEmpty()
                if (name.isNotEmpty()) names.add(name)
            }
            names
        } catch (e: Exception) {
            Log.e("RolePromptManager", "getAllDiscoverCharacterNames failed", e)
            names
        }
    }

    /**
     * A stored roster is accepted only when it is non-empty, leaves out the guide name and holds
     * exactly DISCOVER_DEFAULT_ROSTER_COUNT names. For example, a stored set of 4 names fails and
     * is replaced. Names are not checked against the current character.json contents.
     */
    private fun isValidPersistedDiscoverRoster(
        persisted: Set<String>?,
        guideName: String
    ): Boolean {
        if (persisted.isNullOrEmpty()) return false
        if (persisted.contains(guideName)) return false
        return persisted.size == DISCOVER_DEFAULT_ROSTER_COUNT
    }

    /**
     * Shuffles every non-guide name and keeps the first five. With fewer than five candidates, for
     * example 3, the result has 3 names; that set fails validation on the next uncached read and
     * is generated again.
     */
    private fun generateDiscoverDefaultRoster(context: Context): Set<String> {
        val guideName = getDiscoverGuideCharacterName()
        val candidates = getAllDiscoverCharacterNames(context).filter { it != guideName }.shuffled()
        return candidates.take(DISCOVER_DEFAULT_ROSTER_COUNT).toSet()
    }

    /**
     * Reports whether the trimmed id is in the unified set. A blank id or a read failure gives
     * false.
     */
    private fun hasUnifiedDiscoverCharacter(context: Context, characterId: String): Boolean {
        val id = characterId.trim()
        if (id.isEmpty()) return false
        return try {
            val prefs = context.getSharedPreferences(SP_NAME, Context.MODE_PRIVATE)
            prefs.getStringSet(KEY_DISCOVER_UNIFIED_CHARACTERS, null)?.contains(id) == true
        } catch (e: Exception) {
            Log.e("RolePromptManager", "hasUnifiedDiscoverCharacter failed", e)
            false
        }
    }

    /**
     * Adds the trimmed id to the unified set and returns without writing if it was already there.
     * The set from getStringSet is copied before it is changed, and a fresh HashSet is committed
     * synchronously.
     */
    private fun markDiscoverCharacterUnified(context: Context, characterId: String) {
        val id = characterId.trim()
        if (id.isEmpty()) return
        try {
            val sp = context.getSharedPreferences(SP_NAME, Context.MODE_PRIVATE)
            val set = (sp.getStringSet(KEY_DISCOVER_UNIFIED_CHARACTERS, null) ?: emptySet()).toMutableSet()
            if (!set.add(id)) return
            sp.edit().putStringSet(KEY_DISCOVER_UNIFIED_CHARACTERS, HashSet(set)).commit()
        } catch (e: Exception) {
            Log.e("RolePromptManager", "markDiscoverCharacterUnified failed", e)
        }
    }

    /**
     * Returns the cached roster when present. Otherwise it reads the stored set, keeps it if
     * valid, or else generates a new one and commits it before caching. On an exception it returns
     * an empty set and caches nothing, so the next call tries again.
     */
    fun getDiscoverDefaultRosterNames(context: Context): Set<String> {
        cachedDiscoverDefaultRosterNames?.let { return it }
        val guideName = getDiscoverGuideCharacterName()
        return try {
            val sp = context.getSharedPreferences(SP_NAME, Context.MODE_PRIVATE)
            val persisted = sp.getStringSet(KEY_DISCOVER_DEFAULT_ROSTER, null)
            val roster = if (isValidPersistedDiscoverRoster(persisted, guideName)) {
                // Non-null here, because isValidPersistedDiscoverRoster returns false for null.
                persisted!!
            } else {
                generateDiscoverDefaultRoster(context).also { generated ->
                    sp.edit()
                        .putStringSet(KEY_DISCOVER_DEFAULT_ROSTER, HashSet(generated))
                        .commit()
                }
            }
            cachedDiscoverDefaultRosterNames = roster
            roster
        } catch (e: Exception) {
            Log.e("RolePromptManager", "getDiscoverDefaultRosterNames failed", e)
            emptySet()
        }
    }

    /**
     * A character counts as manually added when any one of three signals holds: it is in the
     * unified set, it has a square pin time above zero, or it has a square-flagged custom JSON
     * entry.
     */
    private fun isManuallyAddedDiscoverCharacter(context: Context, characterId: String): Boolean {
        val id = characterId.trim()
        if (id.isEmpty()) return false
        return hasUnifiedDiscoverCharacter(context, id) ||
            getSquareCharacterPinnedAt(context, id) > 0L ||
            customJsonContainsSquareCharacterName(context, id)
    }

    /**
     * Decides whether a name is kept out of default-group management. The guide is excluded unless
     * manually added, roster members are not excluded, and every other name is excluded unless
     * manually added. For example, a non-roster name with a square pin time of 1000 gives false,
     * while the same name with no signals gives true.
     */
    fun isDiscoverExcludedFromDefaultManage(context: Context, characterId: String): Boolean {
        val id = characterId.trim()
        if (id.isEmpty()) return false
        if (isDiscoverGuideCharacter(id)) return !isManuallyAddedDiscoverCharacter(context, id)
        if (getDiscoverDefaultRosterNames(context).contains(id)) return false
        return !isManuallyAddedDiscoverCharacter(context, id)
    }

    /**
     * One-time migration. It drops an invalid stored roster, reads or generates the roster, then
     * sets square enablement for every character.json name. This must run before the square
     * enabled set is read, which is why getStyleSamples and getEnabledCharactersList call it
     * first.
     */
    fun ensureDiscoverDefaultRosterPolicy(context: Context) {
        try {
            val sp = context.getSharedPreferences(SP_NAME, Context.MODE_PRIVATE)
            if (sp.getBoolean(KEY_DISCOVER_ROSTER_POLICY_APPLIED, false)) return
            // The cache is cleared so that the roster read below reflects the stored value after a
            // possible removal.
            cachedDiscoverDefaultRosterNames = null
            val guideName = getDiscoverGuideCharacterName()
            val persisted = sp.getStringSet(KEY_DISCOVER_DEFAULT_ROSTER, null)
            if (!isValidPersistedDiscoverRoster(persisted, guideName)) {
                // Removing the invalid set makes getDiscoverDefaultRosterNames generate and commit
                // a fresh five-name roster.
                sp.edit().remove(KEY_DISCOVER_DEFAULT_ROSTER).commit()
            }
            val discoverRoster = getDiscoverDefaultRosterNames(context)
            val jsonArray = JSONArray(getDefaultCharactersJson(context))
            for (i in 0 until jsonArray.length()) {
                val name = jsonArray.optJSONObject(i)?.optString("name")?.trim().orEmpty()
                if (name.isEmpty()) continue
                // Roster members that are not marked deleted are enabled, manually added names
                // keep whatever state they have, and all other names are disabled. For example, a
                // roster member in the deleted set falls through to the next checks instead of
                // being enabled.
                when {
                    discoverRoster.contains(name) && !isDefaultCharacterDeleted(context, name) ->
                        setSquareCharacterEnabled(context, name, true)
                    isManuallyAddedDiscoverCharacter(context, name) -> Unit
                    else -> setSquareCharacterEnabled(context, name, false)
                }
            }
            // The flag is set only after the loop finishes. An exception before this point leaves
            // it false, so the whole policy runs again on the next call.
            sp.edit().putBoolean(KEY_DISCOVER_ROSTER_POLICY_APPLIED, true).commit()
        } catch (e: Exception) {
            Log.e("RolePromptManager", "ensureDiscoverDefaultRosterPolicy failed", e)
        }
    }

    private const val KEY_CUSTOM_GROUPS = "custom_groups"
    private const val KEY_GROUP_NAME_MAPPING = "group_name_mapping"
    /**
     * JSON object string mapping a character name to a stored avatar path; it is read and cleared
     * by the custom avatar helpers below.
     */
    private const val KEY_CUSTOM_AVATARS = "custom_avatars"
    /**
     * Holds an original group name, not a display name, so renaming the group's display text does
     * not invalidate the preference.
     */
    private const val KEY_SQUARE_PREFERRED_ADD_GROUP_ORIGINAL = "square_preferred_add_group_original"
    
    /**
     * Storage name of the default group, written into gameName fields and used as the mapping key.
     * The text the user sees comes from getDefaultGroupDisplayName.
     */
    const val DEFAULT_GROUP_ORIGINAL_NAME = "默认分组"

    /**
     * A missing, blank or unreadable value falls back to DEFAULT_GROUP_ORIGINAL_NAME.
     */
    fun getSquarePreferredAddGroupOriginalName(context: Context): String {
        return try {
            val sp = context.getSharedPreferences(SP_NAME, Context.MODE_PRIVATE)
            sp.getString(KEY_SQUARE_PREFERRED_ADD_GROUP_ORIGINAL, null)?.trim()?.takeIf { it.isNotEmpty() }
                ?: DEFAULT_GROUP_ORIGINAL_NAME
        } catch (e: Exception) {
            Log.e("RolePromptManager", "getSquarePreferredAddGroupOriginalName failed", e)
            DEFAULT_GROUP_ORIGINAL_NAME
        }
    }

    fun getSquarePreferredAddGroupDisplayName(context: Context): String =
        getGroupDisplayName(context, getSquarePreferredAddGroupOriginalName(context))

    /**
     * A blank argument is stored as the default group name. The write uses apply, so it is
     * asynchronous on disk but visible to later reads in this process.
     */
    fun setSquarePreferredAddGroupOriginalName(context: Context, originalGroupName: String) {
        val name = originalGroupName.trim().ifEmpty { DEFAULT_GROUP_ORIGINAL_NAME }
        try {
            context.getSharedPreferences(SP_NAME, Context.MODE_PRIVATE)
                .edit()
                .putString(KEY_SQUARE_PREFERRED_ADD_GROUP_ORIGINAL, name)
                .apply()
        } catch (e: Exception) {
            Log.e("RolePromptManager", "setSquarePreferredAddGroupOriginalName failed", e)
        }
    }

    /**
     * True for any non-blank stored string, including "[]", so an emptied list still counts as
     * present here.
     */
    fun hasCustom(context: Context): Boolean {
        val prefs = context.getSharedPreferences(SP_NAME, Context.MODE_PRIVATE)
        val raw = prefs.getString(KEY_JSON, null)
        return !raw.isNullOrBlank()
    }

    /**
     * Returns the raw stored array text, or null when it is absent or the read throws.
     */
    fun getCustom(context: Context): String? =
        try {
            context.getSharedPreferences(SP_NAME, Context.MODE_PRIVATE).getString(KEY_JSON, null)
        } catch (e: Exception) {
            Log.e("RolePromptManager", "read custom failed", e)
            null
        }

    /**
     * Replaces the whole array text. Callers pass the full merged array, never a single entry.
     */
    fun saveCustom(context: Context, json: String) {
        try {
            context.getSharedPreferences(SP_NAME, Context.MODE_PRIVATE)
                .edit()
                .putString(KEY_JSON, json)
                .apply()
        } catch (e: Exception) {
            Log.e("RolePromptManager", "save custom failed", e)
        }
    }

    /**
     * Merges the entries of newJson into the stored array and saves the result. Entries with an
     * existing name and square-source pair, and entries without a name, are skipped. Any parse
     * failure logs the error and saves nothing.
     */
    fun appendCustom(context: Context, newJson: String) {
        try {
            val existing = getCustom(context)
            // The literal "[]" is handled the same as missing data, so a new empty array is built
            // instead of parsed.
            val existingArray: JSONArray = if (!existing.isNullOrBlank() && existing != "[]") {
                JSONArray(existing)
            } else {
                JSONArray()
            }

            // Entries are deduplicated by name plus whether they come from the square
            val existingKeys: MutableSet<String> = mutableSetOf()
            for (i in 0 until existingArray.length()) {
                val obj = existingArray.optJSONObject(i)
                val name = obj?.optString("name")?.trim()
                if (!name.isNullOrEmpty()) {
                    // The key has the form name|flag. For example, a non-square entry gives
                    // "A|false", so a square entry named "A" (key "A|true") may still be added
                    // beside it.
                    existingKeys.add("$name|${isFromSquareObject(obj)}")
                }
            }

            val newArray = JSONArray(newJson)
            for (i in 0 until newArray.length()) {
                val obj = newArray.optJSONObject(i) ?: continue
                val name = obj.optString("name").trim()
                val key = "$name|${isFromSquareObject(obj)}"
                // Keys are added as entries are accepted, so two entries with the same key inside
                // newJson keep only the first one.
                if (name.isEmpty() || existingKeys.contains(key)) continue
                val gameNameInObj = obj.optString("gameName", "").trim()
                if (gameNameInObj.isNotEmpty()) {
                    // gameName arrives as a display name and is stored as an original name. For
                    // example, with the mapping {"g1":"Friends"}, "Friends" is saved as "g1".
                    val originalName = getOriginalGroupName(context, gameNameInObj)
                    obj.put("gameName", originalName)
                }
                existingArray.put(obj)
                existingKeys.add(key)
            }

            saveCustom(context, existingArray.toString())
        } catch (e: Exception) {
            Log.e("RolePromptManager", "append custom failed", e)
        }
    }

    /**
     * Accepts null and is otherwise the same check as isSquareSourceJsonObject: any of the three
     * flags set to true marks an entry as coming from the square.
     */
    private fun isFromSquareObject(obj: JSONObject?): Boolean =
        obj != null &&
            (obj.optBoolean("isSquareAssetCharacter", false) ||
                obj.optBoolean("fromSquare", false) ||
                obj.optBoolean("isFromSquare", false))

    /**
     * Keeps only entries whose trimmed name and originalName both differ from characterName, which
     * is compared untrimmed. Every dropped entry has its avatar removed for both names. Entries
     * with a blank name are also dropped, without avatar cleanup. Square and non-square entries
     * are matched alike.
     */
    fun removeCustomCharacter(context: Context, characterName: String) {
        try {
            val customJson = getCustom(context)
            if (customJson.isNullOrBlank() || customJson == "[]") return
            val jsonArray = JSONArray(customJson)
            val newArray = JSONArray()

            for (i in 0 until jsonArray.length()) {
                val obj = jsonArray.optJSONObject(i) ?: continue
                val name = obj.optString("name", "").trim()
                val originalName = obj.optString("originalName", "").trim()
                if (name != characterName && originalName != characterName && name.isNotEmpty()) {
                    newArray.put(obj)
                } else {
                    if (name.isNotEmpty()) removeCustomAvatar(context, name)
                    if (originalName.isNotEmpty() && originalName != name) {
                        removeCustomAvatar(context, originalName)
                    }
                }
            }

            val sp = context.getSharedPreferences(SP_NAME, Context.MODE_PRIVATE)
            // commit makes the write synchronous, so callers that read the array right after this
            // see the removal on disk as well as in memory.
            sp.edit().putString(KEY_JSON, newArray.toString()).commit()
            Log.d("RolePromptManager", "删除角色: $characterName")
        } catch (e: Exception) {
            Log.e("RolePromptManager", "删除角色失败", e)
        }
    }
    
    /**
     * Lists trimmed names of every custom entry, of both kinds, in stored order. Duplicate names
     * are kept, and a parse failure gives an empty list.
     */
    fun getCustomNames(context: Context): List<String> {
        return try {
            val json = getCustom(context) ?: return emptyList()
            val array = JSONArray(json)
            val names = mutableListOf<String>()
            for (i in 0 until array.length()) {
                val obj = array.optJSONObject(i)
                val name = obj?.optString("name")?.trim()
                if (!name.isNullOrEmpty()) {
                    names.add(name)
                }
            }
            names
        } catch (e: Exception) {
            Log.e("RolePromptManager", "parse custom names failed", e)
            emptyList()
        }
    }

    /**
     * Returns the cached text when present. Otherwise it reads the asset as UTF-8, caches the text
     * and returns it. A read failure gives "[]" without caching.
     */
    private fun loadDefaultCharactersFromFile(context: Context): String {
        cachedDefaultCharactersJson?.let { return it }
        
        return try {
            val json = context.assets.open(CHARACTER_JSON_FILE).bufferedReader(Charsets.UTF_8).use { it.readText() }
            cachedDefaultCharactersJson = json
            Log.d("RolePromptManager", "从 character.json 文件加载默认角色成功")
            json
        } catch (e: Exception) {
            Log.e("RolePromptManager", "从 character.json 文件加载默认角色失败", e)
            "[]"
        }
    }
    
    private fun getDefaultCharactersJson(context: Context): String = loadDefaultCharactersFromFile(context)

    /**
     * Builds the JSON array of enabled characters for prompts. Asset entries are kept when they
     * are in the square enabled set, and custom entries when the enabled set matching their source
     * holds them. Entries are keyed by the untrimmed name, and the map keeps insertion order, so
     * an overwritten name keeps its first position. Any failure outside the per-file loop returns
     * "[]".
     */
    fun getStyleSamples(context: Context): String {
        // Runs first so that, on the first call after install, the square enabled set already
        // reflects the discover roster.
        ensureDiscoverDefaultRosterPolicy(context)
        val map = mutableMapOf<String, JSONObject>()
        try {
            val defaultJson = getDefaultCharactersJson(context)
            if (defaultJson.isNotEmpty() && defaultJson != "[]") {
                val arr = JSONArray(defaultJson)
                for (i in 0 until arr.length()) {
                    val obj = arr.optJSONObject(i) ?: continue
                    val name = obj.optString("name", "")
                    // For asset sources the first file wins: a name from character.json is not
                    // replaced by the same name in a square file.
                    if (name.isNotEmpty() && isSquareCharacterEnabled(context, name) && !map.containsKey(name)) {
                        map[name] = obj
                    }
                }
            }
            
            // The same six asset paths also appear in getCharacterMap and getCharacterAvatarUrl; a
            // file added here must be added there too, or lookups disagree.
            val danmakuSquareFiles = listOf(
                "raw/huoyinrenzhe.json",
                "raw/guimie.json",
                "raw/crayon.json",
                "raw/onepiece.json",
                "raw/guduyaogun.json",
                "raw/fulilian.json"
            )
            for (fileName in danmakuSquareFiles) {
                // Each file has its own try, so one missing or malformed asset is logged and the
                // remaining files are still read.
                try {
                    val json = context.assets.open(fileName).bufferedReader(Charsets.UTF_8).use { it.readText() }
                    val arr = JSONArray(json)
                    for (i in 0 until arr.length()) {
                        val obj = arr.optJSONObject(i) ?: continue
                        val name = obj.optString("name", "")
                        if (name.isNotEmpty() && isSquareCharacterEnabled(context, name) && !map.containsKey(name)) {
                            map[name] = obj
                        }
                    }
                } catch (e: Exception) {
                    Log.e("RolePromptManager", "加载弹幕广场角色失败: $fileName", e)
                }
            }
            
            val custom = getCustom(context)
            if (!custom.isNullOrBlank() && custom != "[]") {
                val arr = JSONArray(custom)
                for (i in 0 until arr.length()) {
                    // getJSONObject throws on a non-object element, which jumps to the outer catch
                    // and makes the whole call return "[]".
                    val o = arr.getJSONObject(i)
                    val name = o.optString("name", "")
                    val enabled =
                        if (!isSquareSourceJsonObject(o)) isCharacterEnabled(context, name)
                        else isSquareCharacterEnabled(context, name)
                    if (name.isNotEmpty() && enabled) {
                        // Custom entries overwrite unconditionally, so an enabled custom entry
                        // replaces an asset entry with the same name.
                        map[name] = o
                    }
                }
            }
            
            if (map.isEmpty()) {
                Log.w("RolePromptManager", "没有启用的角色")
                return "[]"
            }
            
            val mergedArray = JSONArray()
            map.values.forEach { mergedArray.put(it) }
            
            Log.d("RolePromptManager", "已加载 ${mergedArray.length()} 个启用的角色（去重后）")
            return mergedArray.toString()
        } catch (e: Exception) {
            Log.e("RolePromptManager", "getStyleSamples failed", e)
            return "[]"
        }
    }

    /**
     * Maps every asset character name to its personality text, regardless of enabled or deleted
     * state, and leaves custom entries out. Within the square files a later duplicate name
     * overwrites an earlier one. If character.json fails to parse, the method returns an empty map
     * without reading the square files.
     */
    fun getCharacterMap(context: Context): Map<String, String> {
        val map = mutableMapOf<String, String>()
        
        try {
            val defaultJson = getDefaultCharactersJson(context)
            if (defaultJson.isNotEmpty() && defaultJson != "[]") {
                val arr = JSONArray(defaultJson)
                for (i in 0 until arr.length()) {
                    val obj = arr.optJSONObject(i) ?: continue
                    val name = obj.optString("name", "")
                    val personality = obj.optString("personality", "")
                    if (name.isNotEmpty()) {
                        map[name] = personality
                    }
                }
            }
        } catch (e: Exception) {
            Log.e("RolePromptManager", "getCharacterMap failed", e)
            return emptyMap()
        }
        
        val danmakuSquareFiles = listOf(
            "raw/huoyinrenzhe.json",
            "raw/guimie.json",
            "raw/crayon.json",
            "raw/onepiece.json",
            "raw/guduyaogun.json",
            "raw/fulilian.json"
        )
        
        for (fileName in danmakuSquareFiles) {
            try {
                val json = context.assets.open(fileName).bufferedReader(Charsets.UTF_8).use { it.readText() }
                val arr = JSONArray(json)
                for (i in 0 until arr.length()) {
                    val obj = arr.optJSONObject(i) ?: continue
                    val name = obj.optString("name", "")
                    val personality = obj.optString("personality", "")
                    if (name.isNotEmpty()) {
                        map[name] = personality
                    }
                }
            } catch (e: Exception) {
                Log.e("RolePromptManager", "加载弹幕广场角色Map失败: $fileName", e)
            }
        }
        
        return map
    }
    
    fun saveCustomCharacter(characterId: String, description: String) {
        Log.d("RolePromptManager", "Save custom character: $characterId -> $description")
    }
    
    fun deleteCharacter(characterId: String) {
        Log.d("RolePromptManager", "Delete character: $characterId")
    }
    
    /**
     * Adds or removes the id in the non-square enabled set, untrimmed, and commits synchronously.
     * Enabling also starts an avatar preload.
     */
    fun setCharacterEnabled(context: Context, characterId: String, enabled: Boolean) {
        try {
            val sp = context.getSharedPreferences(SP_NAME, Context.MODE_PRIVATE)
            val currentSet = sp.getStringSet(KEY_ENABLED_CHARACTERS, null)?.toMutableSet() ?: mutableSetOf()
            
            if (enabled) {
                currentSet.add(characterId)
                preloadCharacterAvatar(context, characterId)
            } else {
                currentSet.remove(characterId)
            }
            
            sp.edit().putStringSet(KEY_ENABLED_CHARACTERS, HashSet(currentSet)).commit()
            Log.d("RolePromptManager", "Set character $characterId enabled: $enabled")
        } catch (e: Exception) {
            Log.e("RolePromptManager", "setCharacterEnabled failed", e)
        }
    }

    /**
     * Same as setCharacterEnabled but for the square set, with the id trimmed first and blank ids
     * ignored.
     */
    fun setSquareCharacterEnabled(context: Context, characterId: String, enabled: Boolean) {
        try {
            val id = characterId.trim()
            if (id.isEmpty()) return
            val sp = context.getSharedPreferences(SP_NAME, Context.MODE_PRIVATE)
            val currentSet = sp.getStringSet(KEY_SQUARE_ENABLED_CHARACTERS, null)?.toMutableSet() ?: mutableSetOf()
            if (enabled) {
                currentSet.add(id)
                preloadCharacterAvatar(context, id)
            } else {
                currentSet.remove(id)
            }
            sp.edit().putStringSet(KEY_SQUARE_ENABLED_CHARACTERS, HashSet(currentSet)).commit()
        } catch (e: Exception) {
            Log.e("RolePromptManager", "setSquareCharacterEnabled failed", e)
        }
    }

    /**
     * Adds the id untrimmed and commits, even when it is already present.
     */
    fun addToExtendedDefaultRoster(context: Context, characterId: String) {
        try {
            val sp = context.getSharedPreferences(SP_NAME, Context.MODE_PRIVATE)
            val set = (sp.getStringSet(KEY_EXTENDED_DEFAULT_ROSTER, null) ?: emptySet()).toMutableSet()
            set.add(characterId)
            sp.edit().putStringSet(KEY_EXTENDED_DEFAULT_ROSTER, HashSet(set)).commit()
        } catch (e: Exception) {
            Log.e("RolePromptManager", "addToExtendedDefaultRoster failed", e)
        }
    }

    /**
     * Returns without writing when the id was not in the set.
     */
    fun removeFromExtendedDefaultRoster(context: Context, characterId: String) {
        try {
            val sp = context.getSharedPreferences(SP_NAME, Context.MODE_PRIVATE)
            val set = (sp.getStringSet(KEY_EXTENDED_DEFAULT_ROSTER, null) ?: emptySet()).toMutableSet()
            if (!set.remove(characterId)) return
            sp.edit().putStringSet(KEY_EXTENDED_DEFAULT_ROSTER, HashSet(set)).commit()
        } catch (e: Exception) {
            Log.e("RolePromptManager", "removeFromExtendedDefaultRoster failed", e)
        }
    }

    fun isInExtendedDefaultRoster(context: Context, characterId: String): Boolean {
        return try {
            val sp = context.getSharedPreferences(SP_NAME, Context.MODE_PRIVATE)
            sp.getStringSet(KEY_EXTENDED_DEFAULT_ROSTER, null)?.contains(characterId) == true
        } catch (e: Exception) {
            Log.e("RolePromptManager", "isInExtendedDefaultRoster failed", e)
            false
        }
    }

    /**
     * Puts a square or search result into the default group without writing a custom JSON entry.
     * Clearing originalName claims comes first, so an older custom character no longer answers to
     * this name. An excluded discover character is marked unified, which makes
     * isDiscoverExcludedFromDefaultManage return false for it afterwards. Every path then clears
     * the deleted mark, pins the name and enables it in the square set.
     */
    fun addToDefaultGroupFromSquareOrSearch(
        context: Context,
        characterId: String,
        isDiscoverDefaultCharacter: Boolean
    ) {
        releaseSquareAssetNameForReAdd(context, characterId)
        if (isDiscoverDefaultCharacter && isDiscoverExcludedFromDefaultManage(context, characterId)) {
            markDiscoverCharacterUnified(context, characterId)
        }
        if (!isDiscoverDefaultCharacter) {
            addToExtendedDefaultRoster(context, characterId)
            removeDeletedDefaultCharacter(context, characterId)
        } else {
            removeDeletedDefaultCharacter(context, characterId)
        }
        setSquareCharacterPinnedNow(context, characterId)
        setSquareCharacterEnabled(context, characterId, true)
    }

    /**
     * Reverses addToDefaultGroupFromSquareOrSearch. Discover names go into the deleted set, while
     * others leave the extended roster; the pin, the custom avatar and square enablement are then
     * cleared. The unified mark is left in place.
     */
    fun removeFromDefaultGroupSquareOrSearch(
        context: Context,
        characterId: String,
        isDiscoverDefaultCharacter: Boolean
    ) {
        if (isDiscoverDefaultCharacter) {
            addDeletedDefaultCharacter(context, characterId)
        } else {
            removeFromExtendedDefaultRoster(context, characterId)
        }
        clearSquareCharacterPinned(context, characterId)
        removeCustomAvatar(context, characterId)
        setSquareCharacterEnabled(context, characterId, false)
    }
    
    fun setCharacterPinnedNow(context: Context, characterId: String) {
        setCharacterPinnedAt(context, characterId, System.currentTimeMillis())
    }

    fun setSquareCharacterPinnedNow(context: Context, characterId: String) {
        setSquareCharacterPinnedAt(context, characterId, System.currentTimeMillis())
    }

    /**
     * Stores pinnedAt under the exact id, replacing any earlier value; blank ids are ignored. A
     * stored value that is not valid JSON throws and is logged, so nothing is written.
     */
    fun setCharacterPinnedAt(context: Context, characterId: String, pinnedAt: Long) {
        if (characterId.isBlank()) return
        try {
            val sp = context.getSharedPreferences(SP_NAME, Context.MODE_PRIVATE)
            val json = sp.getString(KEY_CHARACTER_PINNED_AT, null)
            val obj = if (json.isNullOrBlank()) JSONObject() else JSONObject(json)
            obj.put(characterId, pinnedAt)
            sp.edit().putString(KEY_CHARACTER_PINNED_AT, obj.toString()).commit()
        } catch (e: Exception) {
            Log.e("RolePromptManager", "setCharacterPinnedAt failed", e)
        }
    }

    fun setSquareCharacterPinnedAt(context: Context, characterId: String, pinnedAt: Long) {
        if (characterId.isBlank()) return
        try {
            val sp = context.getSharedPreferences(SP_NAME, Context.MODE_PRIVATE)
            val json = sp.getString(KEY_SQUARE_CHARACTER_PINNED_AT, null)
            val obj = if (json.isNullOrBlank()) JSONObject() else JSONObject(json)
            obj.put(characterId, pinnedAt)
            sp.edit().putString(KEY_SQUARE_CHARACTER_PINNED_AT, obj.toString()).commit()
        } catch (e: Exception) {
            Log.e("RolePromptManager", "setSquareCharacterPinnedAt failed", e)
        }
    }

    /**
     * Returns without writing when nothing is stored or the id has no entry.
     */
    fun clearCharacterPinned(context: Context, characterId: String) {
        if (characterId.isBlank()) return
        try {
            val sp = context.getSharedPreferences(SP_NAME, Context.MODE_PRIVATE)
            val json = sp.getString(KEY_CHARACTER_PINNED_AT, null) ?: return
            val obj = JSONObject(json)
            if (!obj.has(characterId)) return
            obj.remove(characterId)
            sp.edit().putString(KEY_CHARACTER_PINNED_AT, obj.toString()).commit()
        } catch (e: Exception) {
            Log.e("RolePromptManager", "clearCharacterPinned failed", e)
        }
    }

    fun clearSquareCharacterPinned(context: Context, characterId: String) {
        if (characterId.isBlank()) return
        try {
            val sp = context.getSharedPreferences(SP_NAME, Context.MODE_PRIVATE)
            val json = sp.getString(KEY_SQUARE_CHARACTER_PINNED_AT, null) ?: return
            val obj = JSONObject(json)
            if (!obj.has(characterId)) return
            obj.remove(characterId)
            sp.edit().putString(KEY_SQUARE_CHARACTER_PINNED_AT, obj.toString()).commit()
        } catch (e: Exception) {
            Log.e("RolePromptManager", "clearSquareCharacterPinned failed", e)
        }
    }

    /**
     * Zero means not pinned. isManuallyAddedDiscoverCharacter treats only values above zero as a
     * pin.
     */
    fun getCharacterPinnedAt(context: Context, characterId: String): Long {
        if (characterId.isBlank()) return 0L
        return try {
            val sp = context.getSharedPreferences(SP_NAME, Context.MODE_PRIVATE)
            val json = sp.getString(KEY_CHARACTER_PINNED_AT, null) ?: return 0L
            JSONObject(json).optLong(characterId, 0L)
        } catch (e: Exception) {
            Log.e("RolePromptManager", "getCharacterPinnedAt failed", e)
            0L
        }
    }

    fun getSquareCharacterPinnedAt(context: Context, characterId: String): Long {
        if (characterId.isBlank()) return 0L
        return try {
            val sp = context.getSharedPreferences(SP_NAME, Context.MODE_PRIVATE)
            val json = sp.getString(KEY_SQUARE_CHARACTER_PINNED_AT, null) ?: return 0L
            JSONObject(json).optLong(characterId, 0L)
        } catch (e: Exception) {
            Log.e("RolePromptManager", "getSquareCharacterPinnedAt failed", e)
            0L
        }
    }

    /**
     * For discover names: an excluded one counts as added only with a square custom entry or a
     * square pin, a non-excluded one counts unless it is in the deleted set, and a deleted one
     * counts only with a square custom entry. Other names count when they are in the extended
     * roster or have a square custom entry.
     */
    fun isCharacterShownAsAddedOnSquare(
        context: Context,
        characterId: String,
        isDiscoverDefaultCharacter: Boolean
    ): Boolean {
        if (isDiscoverDefaultCharacter) {
            if (isDiscoverExcludedFromDefaultManage(context, characterId)) {
                return customJsonContainsSquareCharacterName(context, characterId) ||
                    getSquareCharacterPinnedAt(context, characterId) > 0L
            }
            if (!isDefaultCharacterDeleted(context, characterId)) {
                return true
            }
            return customJsonContainsSquareCharacterName(context, characterId)
        }
        return isInExtendedDefaultRoster(context, characterId) ||
            customJsonContainsSquareCharacterName(context, characterId)
    }

    /**
     * The default group's display name comes first, then each custom group mapped to its display
     * name, with repeated display names dropped. For example, the mapping {"g1":"Friends"} and the
     * groups ["g1","Friends"] give [default, "Friends"].
     */
    fun getAllGroupDisplayNamesForPicker(context: Context): List<String> {
        val mapping = getGroupNameMapping(context)
        val out = mutableListOf<String>()
        out.add(getDefaultGroupDisplayName(context))
        val custom = getCustomGroups(context)
        for (g in custom) {
            val display = mapping[g] ?: g
            if (display !in out) out.add(display)
        }
        return out
    }

    /**
     * Matches trimmed names of entries of either source; a parse failure gives false.
     */
    fun customJsonContainsCharacterName(context: Context, name: String): Boolean {
        val n = name.trim()
        if (n.isEmpty()) return false
        val customJson = getCustom(context)
        if (customJson.isNullOrBlank() || customJson == "[]") return false
        return try {
            val arr = JSONArray(customJson)
            for (i in 0 until arr.length()) {
                val obj = arr.optJSONObject(i) ?: continue
                if (obj.optString("name").trim() == n) return true
            }
            false
        } catch (e: Exception) {
            Log.e("RolePromptManager", "customJsonContainsCharacterName failed", e)
            false
        }
    }

    /**
     * Finds where a name is already managed, in precedence order: the first custom entry with the
     * same trimmed name, then, unless the name is deleted, a discover asset that is not both
     * excluded and shown as not added, then the extended roster. Only the custom case sets
     * isDefaultGroupAssetOnly to false. A parse failure of the custom array falls through to the
     * asset checks.
     */
    fun findManagedCharacterConflict(context: Context, name: String): ManagedCharacterConflict? {
        val n = name.trim()
        if (n.isEmpty()) return null
        val customJson = getCustom(context)
        if (!customJson.isNullOrBlank() && customJson != "[]") {
            try {
                val arr = JSONArray(customJson)
                for (i in 0 until arr.length()) {
                    val obj = arr.optJSONObject(i) ?: continue
                    val existingName = obj.optString("name", "").trim()
                    if (existingName != n) continue
                    val isSquare = isSquareSourceJsonObject(obj)
                    return ManagedCharacterConflict(
                        name = n,
                        isSquareAssetCharacter = isSquare,
                        isDiscoverDefaultCharacter = isSquare && isInDiscoverDefaultCharacterJson(context, n),
                        isDefaultGroupAssetOnly = false
                    )
                }
            } catch (e: Exception) {
                Log.e("RolePromptManager", "findManagedCharacterConflict custom failed", e)
            }
        }
        if (isDefaultCharacterDeleted(context, n)) return null
        if (isInDiscoverDefaultCharacterJson(context, n)) {
            if (isDiscoverExcludedFromDefaultManage(context, n) &&
                !isCharacterShownAsAddedOnSquare(context, n, true)
            ) {
                return null
            }
            return ManagedCharacterConflict(
                name = n,
                isSquareAssetCharacter = true,
                isDiscoverDefaultCharacter = true,
                isDefaultGroupAssetOnly = true
            )
        }
        if (isInExtendedDefaultRoster(context, n)) {
            return ManagedCharacterConflict(
                name = n,
                isSquareAssetCharacter = true,
                isDiscoverDefaultCharacter = false,
                isDefaultGroupAssetOnly = true
            )
        }
        return null
    }

    fun removeManagedCharacterConflict(context: Context, conflict: ManagedCharacterConflict) {
        val name = conflict.name
        // The avatar URL is read before any removal, because the steps below delete the custom
        // avatar and the custom entries that getCharacterAvatarUrl consults.
        val avatarUrl = getCharacterAvatarUrl(context, name)
        // Asset-only conflicts have no custom entry to remove. Otherwise the entry matching the
        // conflict's source kind is deleted.
        if (!conflict.isDefaultGroupAssetOnly) {
            if (conflict.isSquareAssetCharacter) {
                removeCustomSquareCharacter(context, name)
            } else {
                removeCustomCharacter(context, name)
            }
        }
        if (conflict.isSquareAssetCharacter) {
            removeFromDefaultGroupSquareOrSearch(
                context,
                name,
                conflict.isDiscoverDefaultCharacter || isInDiscoverDefaultCharacterJson(context, name)
            )
            clearSquareCharacterPinned(context, name)
            removeCustomAvatar(context, name)
            setSquareCharacterEnabled(context, name, false)
        } else {
            clearCharacterPinned(context, name)
            setCharacterEnabled(context, name, false)
            removeCustomAvatar(context, name)
        }
        if (avatarUrl.isNotEmpty()) {
            // Evicts the image fetched for the URL captured before removal, so a later character
            // with the same name does not show the old image.
            ImageCache.removeImage(avatarUrl)
        }
    }

    fun removeManagedCharacterByName(context: Context, name: String) {
        findManagedCharacterConflict(context, name)?.let { removeManagedCharacterConflict(context, it) }
    }

    /**
     * Reads the asset on each call instead of using cachedDefaultCharactersJson, and reports any
     * exception as false without logging.
     */
    private fun isInDiscoverDefaultCharacterJson(context: Context, name: String): Boolean {
        val n = name.trim()
        if (n.isEmpty()) return false
        return try {
            val json = context.assets.open(CHARACTER_JSON_FILE).bufferedReader(Charsets.UTF_8).use { it.readText() }
            val arr = JSONArray(json)
            var found = false
            for (i in 0 until arr.length()) {
                if (arr.optJSONObject(i)?.optString("name", "")?.trim() == n) {
                    found = true
                    break
                }
            }
            found
        } catch (_: Exception) {
            false
        }
    }

    /**
     * True only when an entry with this trimmed name carries a square flag; a non-square entry
     * with the same name does not count.
     */
    private fun customJsonContainsSquareCharacterName(context: Context, name: String): Boolean {
        val n = name.trim()
        if (n.isEmpty()) return false
        val customJson = getCustom(context)
        if (customJson.isNullOrBlank() || customJson == "[]") return false
        return try {
            val arr = JSONArray(customJson)
            for (i in 0 until arr.length()) {
                val obj = arr.optJSONObject(i) ?: continue
                if (obj.optString("name").trim() == n && isSquareSourceJsonObject(obj)) {
                    return true
                }
            }
            false
        } catch (e: Exception) {
            Log.e("RolePromptManager", "customJsonContainsSquareCharacterName failed", e)
            false
        }
    }

    /**
     * The mirror of customJsonContainsSquareCharacterName: it matches only entries without a
     * square flag.
     */
    private fun customJsonContainsNonSquareCharacterName(context: Context, name: String): Boolean {
        val n = name.trim()
        if (n.isEmpty()) return false
        val customJson = getCustom(context)
        if (customJson.isNullOrBlank() || customJson == "[]") return false
        return try {
            val arr = JSONArray(customJson)
            for (i in 0 until arr.length()) {
                val obj = arr.optJSONObject(i) ?: continue
                if (obj.optString("name").trim() == n && !isSquareSourceJsonObject(obj)) {
                    return true
                }
            }
            false
        } catch (e: Exception) {
            Log.e("RolePromptManager", "customJsonContainsNonSquareCharacterName failed", e)
            false
        }
    }

    /**
     * Drops the square-flagged entries with this trimmed name and keeps the non-square ones.
     * Entries with a blank name are dropped as well, so the saved array can shrink by more than
     * the matched entries.
     */
    fun removeCustomSquareCharacter(context: Context, characterName: String) {
        val trimmedName = characterName.trim()
        if (trimmedName.isEmpty()) return
        try {
            val customJson = getCustom(context)
            if (customJson.isNullOrBlank() || customJson == "[]") return
            val jsonArray = JSONArray(customJson)
            val newArray = JSONArray()
            for (i in 0 until jsonArray.length()) {
                val obj = jsonArray.optJSONObject(i) ?: continue
                val name = obj.optString("name", "").trim()
                if (name.isEmpty()) continue
                val fromSquare = isSquareSourceJsonObject(obj)
                if (name == trimmedName && fromSquare) continue
                newArray.put(obj)
            }
            val sp = context.getSharedPreferences(SP_NAME, Context.MODE_PRIVATE)
            sp.edit().putString(KEY_JSON, newArray.toString()).commit()
        } catch (e: Exception) {
            Log.e("RolePromptManager", "removeCustomSquareCharacter failed", e)
        }
    }

    /**
     * Removes the originalName field from every non-square custom entry that claims this name, so
     * lookups by originalName (labels, aliases, colors, removal) stop resolving to those entries.
     * The array is saved only when something changed.
     */
    fun releaseSquareAssetNameForReAdd(
        context: Context,
        squareAssetName: String
    ) {
        val s = squareAssetName.trim()
        if (s.isEmpty()) return
        try {
            val customJson = getCustom(context)
            if (customJson.isNullOrBlank() || customJson == "[]") return
            val jsonArray = JSONArray(customJson)
            var changed = false
            for (i in 0 until jsonArray.length()) {
                val obj = jsonArray.optJSONObject(i) ?: continue
                if (isSquareSourceJsonObject(obj)) continue
                if (obj.optString("originalName", "").trim() == s) {
                    obj.remove("originalName")
                    changed = true
                }
            }
            if (changed) {
                saveCustom(context, jsonArray.toString())
                Log.d("RolePromptManager", "releaseSquareAssetNameForReAdd (cleared originalName): $s")
            }
        } catch (e: Exception) {
            Log.e("RolePromptManager", "releaseSquareAssetNameForReAdd failed", e)
        }
    }

    /**
     * Adds a square character to the group with the given display name. It returns false for a
     * blank group or when a square custom entry with this name already exists. The default group
     * is handled through addToDefaultGroupFromSquareOrSearch. Any other group gets a new
     * square-flagged custom entry whose gameName is the original group name, followed by a pin,
     * square enablement and removal of the deleted mark.
     */
    fun addSquareCharacterToSelectedGroup(
        context: Context,
        characterId: String,
        characterName: String,
        isDiscoverDefaultCharacter: Boolean,
        description: String,
        imageUrl: String?,
        sex: String?,
        targetGroupDisplayName: String
    ): Boolean {
        val displayGroup = targetGroupDisplayName.trim()
        if (displayGroup.isEmpty()) return false
        releaseSquareAssetNameForReAdd(context, characterName)
        if (isDiscoverDefaultCharacter && isDiscoverExcludedFromDefaultManage(context, characterId)) {
            markDiscoverCharacterUnified(context, characterId)
        }
        // This duplicate check comes after the originalName release and the unified mark, so those
        // side effects happen even when the add is refused.
        if (customJsonContainsSquareCharacterName(context, characterName)) {
            return false
        }
        val originalGroupName = getOriginalGroupName(context, displayGroup)
        if (originalGroupName == DEFAULT_GROUP_ORIGINAL_NAME) {
            addToDefaultGroupFromSquareOrSearch(context, characterId, isDiscoverDefaultCharacter)
            return true
        }

        val builtinPreview = CharacterPreviewHelper.findAssetJsonObjectByCharacterName(context, characterName)
        val characterJson = if (builtinPreview != null) {
            // Parsing the text again gives a separate object, so the fields set below do not
            // change what findAssetJsonObjectByCharacterName returned.
            JSONObject(builtinPreview.toString())
        } else {
            JSONObject().apply {
                put("name", characterName)
                put("personality", description)
                if (!imageUrl.isNullOrBlank()) put("imageUrl", imageUrl)
                if (!sex.isNullOrBlank()) put("sex", sex)
            }
        }
        // Values resolved here take precedence over both the asset copy and the arguments; blank
        // resolved values remove the field rather than keeping the asset's value.
        val resolved = CharacterPreviewHelper.resolvePreviewForSquareSave(
            context, characterId, characterName, description, imageUrl, sex, isDiscoverDefaultCharacter
        )
        characterJson.put("name", characterName)
        characterJson.put("personality", resolved.personality)
        // Removed so that personality is the only description text stored in the custom entry.
        characterJson.remove("description")
        if (!resolved.sex.isNullOrBlank()) characterJson.put("sex", resolved.sex) else characterJson.remove("sex")
        if (!resolved.imageUrl.isNullOrBlank()) {
            characterJson.put("imageUrl", resolved.imageUrl)
        } else {
            characterJson.remove("imageUrl")
        }
        // Stored as the original name; appendCustom passes it through getOriginalGroupName again
        // before saving.
        characterJson.put("gameName", originalGroupName)
        characterJson.put("isSquareAssetCharacter", true)
        
        val newEntry = JSONArray().apply {
            put(characterJson)
        }
        appendCustom(context, newEntry.toString())

        setSquareCharacterPinnedNow(context, characterId)
        setSquareCharacterEnabled(context, characterId, true)
        removeDeletedDefaultCharacter(context, characterId)
        return true
    }

    /**
     * Moves a square character out of the default group into another group. It returns true
     * without changes when the target is the default group. An existing square entry is updated in
     * place; otherwise a new one is added, and the move fails if adding is refused. Finally the
     * default-group bookkeeping is undone: discover names are marked deleted, others leave the
     * extended roster.
     */
    fun moveSquareCharacterFromDefaultToSelectedGroup(
        context: Context,
        characterId: String,
        characterName: String,
        isDiscoverDefaultCharacter: Boolean,
        description: String,
        imageUrl: String?,
        sex: String?,
        targetGroupDisplayName: String
    ): Boolean {
        val displayGroup = targetGroupDisplayName.trim()
        if (displayGroup.isEmpty()) return false
        
        val targetOriginalName = getOriginalGroupName(context, displayGroup)
        if (targetOriginalName == DEFAULT_GROUP_ORIGINAL_NAME) return true
        
        val updated = updateExistingSquareCustomCharacterGroup(context, characterName, targetOriginalName)
        if (!updated) {
            // Reaching here with a square entry present means the in-place update failed, so
            // adding a second entry is refused.
            if (customJsonContainsSquareCharacterName(context, characterName)) return false
            val added = addSquareCharacterToSelectedGroup(
                context, characterId, characterName, isDiscoverDefaultCharacter,
                description, imageUrl, sex, displayGroup
            )
            if (!added) return false
        }

        if (isDiscoverDefaultCharacter) {
            addDeletedDefaultCharacter(context, characterId)
        } else {
            removeFromExtendedDefaultRoster(context, characterId)
        }
        setSquareCharacterEnabled(context, characterId, true)
        setSquareCharacterPinnedNow(context, characterId)
        return true
    }

    /**
     * Adds a square character using the stored preferred group and returns the original name of
     * the group actually used. It falls back to the default group when the preference is the
     * default, names a group no longer in the custom list (the preference is then reset), or the
     * add is refused, for example because a square entry already exists.
     */
    fun addSquareCharacterUsingPreferredGroup(
        context: Context,
        characterId: String,
        characterName: String,
        isDiscoverDefaultCharacter: Boolean,
        description: String,
        imageUrl: String?,
        sex: String?
    ): String {
        val prefOriginal = getSquarePreferredAddGroupOriginalName(context)
        if (prefOriginal == DEFAULT_GROUP_ORIGINAL_NAME) {
            addToDefaultGroupFromSquareOrSearch(context, characterId, isDiscoverDefaultCharacter)
            return prefOriginal
        }
        val allowed = getCustomGroups(context).toSet()
        if (prefOriginal !in allowed) {
            setSquarePreferredAddGroupOriginalName(context, DEFAULT_GROUP_ORIGINAL_NAME)
            addToDefaultGroupFromSquareOrSearch(context, characterId, isDiscoverDefaultCharacter)
            return DEFAULT_GROUP_ORIGINAL_NAME
        }
        val display = getGroupDisplayName(context, prefOriginal)
        val ok = addSquareCharacterToSelectedGroup(
            context, characterId, characterName, isDiscoverDefaultCharacter,
            description, imageUrl, sex, display
        )
        if (!ok) {
            addToDefaultGroupFromSquareOrSearch(context, characterId, isDiscoverDefaultCharacter)
            return DEFAULT_GROUP_ORIGINAL_NAME
        }
        // After a successful add to a custom group, the character is taken out of the default
        // group's bookkeeping, as in moveSquareCharacterFromDefaultToSelectedGroup.
        if (isDiscoverDefaultCharacter) {
            addDeletedDefaultCharacter(context, characterId)
        } else {
            removeFromExtendedDefaultRoster(context, characterId)
        }
        return prefOriginal
    }

    /**
     * Moves a square character between groups and saves the target as the preferred group first,
     * so the preference changes even if the move then fails. Same source and target returns true.
     * Moving to the default group deletes the square entry and re-adds the character through the
     * default path. Other targets update or add an entry, and the default bookkeeping is undone
     * only when the source was the default group.
     */
    fun moveSquareCharacterToSelectedGroupAndPersistPreference(
        context: Context,
        characterId: String,
        characterName: String,
        isDiscoverDefaultCharacter: Boolean,
        description: String,
        imageUrl: String?,
        sex: String?,
        currentGroupOriginalName: String,
        targetGroupDisplayName: String
    ): Boolean {
        val target = targetGroupDisplayName.trim()
        if (target.isEmpty()) return false
        val targetOrig = getOriginalGroupName(context, target)
        setSquarePreferredAddGroupOriginalName(context, targetOrig)
        val currentOrig = currentGroupOriginalName.trim().ifEmpty { DEFAULT_GROUP_ORIGINAL_NAME }
        if (targetOrig == currentOrig) return true
        if (targetOrig == DEFAULT_GROUP_ORIGINAL_NAME) {
            removeCustomSquareCharacter(context, characterName)
            addToDefaultGroupFromSquareOrSearch(context, characterId, isDiscoverDefaultCharacter)
            return true
        }
        // The || short-circuits, so a new entry is added only when no square entry could be
        // updated.
        val moved = updateExistingSquareCustomCharacterGroup(context, characterName, targetOrig) ||
            addSquareCharacterToSelectedGroup(
                context, characterId, characterName, isDiscoverDefaultCharacter,
                description, imageUrl, sex, target
            )
        if (!moved) return false
        if (currentOrig == DEFAULT_GROUP_ORIGINAL_NAME) {
            if (isDiscoverDefaultCharacter) {
                addDeletedDefaultCharacter(context, characterId)
            } else {
                removeFromExtendedDefaultRoster(context, characterId)
            }
        }
        setSquareCharacterEnabled(context, characterId, true)
        setSquareCharacterPinnedNow(context, characterId)
        return true
    }

    /**
     * Sets gameName on the first entry with this trimmed name, of either source, and saves. Later
     * duplicates are not touched.
     */
    private fun updateExistingCustomCharacterGroup(
        context: Context,
        characterName: String,
        newOriginalGroupName: String
    ): Boolean {
        val customJson = getCustom(context)
        if (customJson.isNullOrBlank() || customJson == "[]") return false
        
        return try {
            val jsonArray = JSONArray(customJson)
            var found = false
            for (i in 0 until jsonArray.length()) {
                val obj = jsonArray.optJSONObject(i) ?: continue
                val name = obj.optString("name", "").trim()
                if (name == characterName.trim() && name.isNotEmpty()) {
                    obj.put("gameName", newOriginalGroupName)
                    found = true
                    break
                }
            }
            if (found) {
                saveCustom(context, jsonArray.toString())
            }
            found
        } catch (e: Exception) {
            Log.e("RolePromptManager", "updateExistingCustomCharacterGroup failed", e)
            false
        }
    }

    /**
     * Like updateExistingCustomCharacterGroup but skips square-flagged entries, so only the first
     * non-square match is changed.
     */
    private fun updateExistingNonSquareCustomCharacterGroup(
        context: Context,
        characterName: String,
        newOriginalGroupName: String
    ): Boolean {
        val customJson = getCustom(context)
        if (customJson.isNullOrBlank() || customJson == "[]") return false
        return try {
            val jsonArray = JSONArray(customJson)
            var found = false
            for (i in 0 until jsonArray.length()) {
                val obj = jsonArray.optJSONObject(i) ?: continue
                val name = obj.optString("name", "").trim()
                if (name != characterName.trim() || name.isEmpty()) continue
                if (isSquareSourceJsonObject(obj)) continue
                obj.put("gameName", newOriginalGroupName)
                found = true
                break
            }
            if (found) saveCustom(context, jsonArray.toString())
            found
        } catch (e: Exception) {
            Log.e("RolePromptManager", "updateExistingNonSquareCustomCharacterGroup failed", e)
            false
        }
    }

    /**
     * Changes only the first square-flagged entry with this trimmed name, then saves the array.
     */
    private fun updateExistingSquareCustomCharacterGroup(
        context: Context,
        characterName: String,
        newOriginalGroupName: String
    ): Boolean {
        val customJson = getCustom(context)
        if (customJson.isNullOrBlank() || customJson == "[]") return false
        return try {
            val jsonArray = JSONArray(customJson)
            var found = false
            for (i in 0 until jsonArray.length()) {
                val obj = jsonArray.optJSONObject(i) ?: continue
                val name = obj.optString("name", "").trim()
                if (name != characterName.trim() || name.isEmpty()) continue
                if (!isSquareSourceJsonObject(obj)) continue
                obj.put("gameName", newOriginalGroupName)
                found = true
                break
            }
            if (found) saveCustom(context, jsonArray.toString())
            found
        } catch (e: Exception) {
            Log.e("RolePromptManager", "updateExistingSquareCustomCharacterGroup failed", e)
            false
        }
    }

    /**
     * Moves a character between groups from the manage page. An existing custom entry of the
     * matching kind has its gameName rewritten. Otherwise, for a non-default target, a new entry
     * is created through addSquareCharacterToSelectedGroup. Moving out of the default group undoes
     * its bookkeeping, and moving a discover name back into it clears the deleted mark.
     */
    fun moveCharacterInManagePageToGroup(
        context: Context,
        characterId: String,
        characterName: String,
        isDiscoverJsonDefault: Boolean,
        isSquareAssetCharacter: Boolean,
        personality: String,
        imageUrl: String?,
        sex: String?,
        sourceGroupOriginalName: String,
        targetGroupDisplayName: String
    ): Boolean {
        val targetOrig = getOriginalGroupName(context, targetGroupDisplayName.trim())
        // Empty only when the display name is blank, since getOriginalGroupName returns the
        // trimmed input when it has no mapping.
        if (targetOrig.isEmpty()) return false
        val sourceOrig = sourceGroupOriginalName.trim().ifEmpty { DEFAULT_GROUP_ORIGINAL_NAME }
        if (targetOrig == sourceOrig) return true

        val hasCustomEntry = if (isSquareAssetCharacter) {
            customJsonContainsSquareCharacterName(context, characterName)
        } else {
            customJsonContainsNonSquareCharacterName(context, characterName)
        }
        if (hasCustomEntry) {
            val updated = if (isSquareAssetCharacter) {
                updateExistingSquareCustomCharacterGroup(context, characterName, targetOrig)
            } else {
                updateExistingNonSquareCustomCharacterGroup(context, characterName, targetOrig)
            }
            if (!updated) return false
            if (sourceOrig == DEFAULT_GROUP_ORIGINAL_NAME && targetOrig != DEFAULT_GROUP_ORIGINAL_NAME) {
                if (isDiscoverJsonDefault) addDeletedDefaultCharacter(context, characterId)
                else removeFromExtendedDefaultRoster(context, characterId)
            }
            // Only discover names are restored here. A non-discover name moved back into the
            // default group is not added to the extended roster again.
            if (sourceOrig != DEFAULT_GROUP_ORIGINAL_NAME && targetOrig == DEFAULT_GROUP_ORIGINAL_NAME && isDiscoverJsonDefault) {
                removeDeletedDefaultCharacter(context, characterId)
            }
            if (isSquareAssetCharacter) {
                setSquareCharacterEnabled(context, characterId, true)
            } else {
                setCharacterEnabled(context, characterId, true)
            }
            return true
        }

        // With no custom entry the character is still in the default group, so moving to it needs
        // no change.
        if (targetOrig == DEFAULT_GROUP_ORIGINAL_NAME) return true
        if (isSquareAssetCharacter && customJsonContainsSquareCharacterName(context, characterName)) {
            return false
        }
        if (!isSquareAssetCharacter && customJsonContainsNonSquareCharacterName(context, characterName)) {
            return false
        }

        val added = addSquareCharacterToSelectedGroup(
            context,
            characterId,
            characterName,
            isDiscoverJsonDefault,
            personality,
            imageUrl,
            sex,
            targetGroupDisplayName.trim()
        )
        if (!added) return false
        if (isDiscoverJsonDefault) {
            addDeletedDefaultCharacter(context, characterId)
        } else {
            removeFromExtendedDefaultRoster(context, characterId)
        }
        if (isSquareAssetCharacter) {
            setSquareCharacterEnabled(context, characterId, true)
            setSquareCharacterPinnedNow(context, characterId)
        } else {
            setCharacterEnabled(context, characterId, true)
            setCharacterPinnedNow(context, characterId)
        }
        return true
    }
    
    /**
     * Resolves the avatar source and warms the image cache for remote URLs. A value starting with
     * "/" is treated as a local file and is only checked for existence. Other values are loaded on
     * Dispatchers.IO in a new scope not tied to any lifecycle, so this returns before the load
     * ends and load errors are dropped.
     */
    private fun preloadCharacterAvatar(context: Context, characterId: String) {
        try {
            val avatarUrl = getCharacterAvatarUrl(context, characterId)
            if (avatarUrl.isEmpty()) {
                Log.w("RolePromptManager", "预加载角色头像: 角色 $characterId 没有头像URL")
                return
            }
            
            if (avatarUrl.startsWith("/")) {
                val file = File(avatarUrl)
                if (file.exists()) {
                    Log.d("RolePromptManager", "预加载角色头像: 本地文件存在 $characterId -> $avatarUrl")
                } else {
                    Log.w("RolePromptManager", "预加载角色头像: 本地文件不存在 $characterId -> $avatarUrl")
                }
                return
            }
            
            CoroutineScope(Dispatchers.IO).launch {
                try {
                    ImageCache.preloadImage(avatarUrl)
                } catch (_: Exception) {
                }
            }
        } catch (e: Exception) {
            Log.e("RolePromptManager", "预加载角色头像失败: $characterId", e)
        }
    }
    
    /**
     * Walks only the non-square enabled set; characters enabled through the square set are not
     * preloaded here.
     */
    fun preloadAllEnabledAvatars(context: Context) {
        try {
            val enabledCharacters = getEnabledCharacters(context)
            Log.d("RolePromptManager", "开始批量预加载头像，共 ${enabledCharacters.size} 个角色")
            
            for (characterId in enabledCharacters) {
                preloadCharacterAvatar(context, characterId)
            }
        } catch (e: Exception) {
            Log.e("RolePromptManager", "批量预加载头像失败", e)
        }
    }

    /**
     * Adds the id untrimmed and commits, even when it is already present.
     */
    fun addDeletedDefaultCharacter(context: Context, characterId: String) {
        try {
            val sp = context.getSharedPreferences(SP_NAME, Context.MODE_PRIVATE)
            val currentSet = sp.getStringSet(KEY_DELETED_DEFAULT_CHARACTERS, null)?.toMutableSet() ?: mutableSetOf()
            currentSet.add(characterId)
            
            sp.edit().putStringSet(KEY_DELETED_DEFAULT_CHARACTERS, HashSet(currentSet)).commit()
            Log.d("RolePromptManager", "已标记默认角色为已删除: $characterId")
        } catch (e: Exception) {
            Log.e("RolePromptManager", "addDeletedDefaultCharacter failed", e)
        }
    }
    
    fun removeDeletedDefaultCharacter(context: Context, characterId: String) {
        try {
            val sp = context.getSharedPreferences(SP_NAME, Context.MODE_PRIVATE)
            // Returns without writing when no set is stored or the id was not in it.
            val currentSet = sp.getStringSet(KEY_DELETED_DEFAULT_CHARACTERS, null)?.toMutableSet() ?: return
            if (!currentSet.remove(characterId)) return
            sp.edit().putStringSet(KEY_DELETED_DEFAULT_CHARACTERS, HashSet(currentSet)).commit()
        } catch (e: Exception) {
            Log.e("RolePromptManager", "removeDeletedDefaultCharacter failed", e)
        }
    }
    
    fun isDefaultCharacterDeleted(context: Context, characterId: String): Boolean {
        return try {
            val sp = context.getSharedPreferences(SP_NAME, Context.MODE_PRIVATE)
            val deletedSet = sp.getStringSet(KEY_DELETED_DEFAULT_CHARACTERS, null)
            return deletedSet?.contains(characterId) == true
        } catch (e: Exception) {
            Log.e("RolePromptManager", "isDefaultCharacterDeleted failed", e)
            false
        }
    }
    
    /**
     * Compares the id untrimmed, unlike isSquareCharacterEnabled, so a name with surrounding
     * spaces does not match.
     */
    fun isCharacterEnabled(context: Context, characterId: String): Boolean {
        try {
            val sp = context.getSharedPreferences(SP_NAME, Context.MODE_PRIVATE)
            val enabledSet = sp.getStringSet(KEY_ENABLED_CHARACTERS, null) ?: return false
            return enabledSet.contains(characterId)
        } catch (e: Exception) {
            Log.e("RolePromptManager", "isCharacterEnabled failed", e)
            return false
        }
    }

    fun isSquareCharacterEnabled(context: Context, characterId: String): Boolean {
        return try {
            val id = characterId.trim()
            if (id.isEmpty()) return false
            val sp = context.getSharedPreferences(SP_NAME, Context.MODE_PRIVATE)
            return sp.getStringSet(KEY_SQUARE_ENABLED_CHARACTERS, null)?.contains(id) == true
        } catch (e: Exception) {
            Log.e("RolePromptManager", "isSquareCharacterEnabled failed", e)
            false
        }
    }
    
    /**
     * True for any asset character name from getCharacterMap, whatever its enabled or deleted
     * state, or for a custom entry whose gameName is the default group's original name. The
     * argument is compared untrimmed.
     */
    fun isCharacterInDefaultGroup(context: Context, characterId: String): Boolean {
        try {
            val characterMap = getCharacterMap(context)
            if (characterMap.containsKey(characterId)) {
                return true
            }
            
            val customJson = getCustom(context)
            if (customJson != null && customJson.isNotBlank() && customJson != "[]") {
                val jsonArray = JSONArray(customJson)
                for (i in 0 until jsonArray.length()) {
                    val obj = jsonArray.optJSONObject(i) ?: continue
                    val name = obj.optString("name", "").trim()
                    val gameName = obj.optString("gameName", "").trim()
                    if (name == characterId && gameName == "默认分组") {
                        return true
                    }
                }
            }
            
            return false
        } catch (e: Exception) {
            Log.e("RolePromptManager", "isCharacterInDefaultGroup failed", e)
            return false
        }
    }

    fun getEnabledCharacters(context: Context): Set<String> {
        return try {
            val sp = context.getSharedPreferences(SP_NAME, Context.MODE_PRIVATE)
            // Returns the set held by SharedPreferences itself; callers must copy it before
            // changing it.
            sp.getStringSet(KEY_ENABLED_CHARACTERS, null) ?: emptySet()
        } catch (e: Exception) {
            Log.e("RolePromptManager", "getEnabledCharacters failed", e)
            emptySet()
        }
    }
    
    /**
     * Writes a modified copy through apply, so the on-disk write is asynchronous.
     */
    fun setCharacterFavorite(context: Context, characterId: String, isFavorite: Boolean) {
        try {
            val sp = context.getSharedPreferences(SP_NAME, Context.MODE_PRIVATE)
            val favoriteSet = sp.getStringSet(KEY_FAVORITE_CHARACTERS, null)?.toMutableSet() ?: mutableSetOf()
            
            if (isFavorite) {
                favoriteSet.add(characterId)
            } else {
                favoriteSet.remove(characterId)
            }
            
            sp.edit().putStringSet(KEY_FAVORITE_CHARACTERS, favoriteSet).apply()
            Log.d("RolePromptManager", "Set character $characterId favorite: $isFavorite")
        } catch (e: Exception) {
            Log.e("RolePromptManager", "setCharacterFavorite failed", e)
        }
    }
    
    fun isCharacterFavorite(context: Context, characterId: String): Boolean {
        try {
            val sp = context.getSharedPreferences(SP_NAME, Context.MODE_PRIVATE)
            val favoriteSet = sp.getStringSet(KEY_FAVORITE_CHARACTERS, null)
            return favoriteSet?.contains(characterId) == true
        } catch (e: Exception) {
            Log.e("RolePromptManager", "isCharacterFavorite failed", e)
            return false
        }
    }

    /**
     * Lists enabled names with asset names first, in getCharacterMap order, checked against the
     * square set. Custom entries follow, checked against the enabled set for their source. The
     * LinkedHashSet drops repeated names while keeping first-seen order.
     */
    fun getEnabledCharactersList(context: Context): List<String> {
        ensureDiscoverDefaultRosterPolicy(context)
        return try {
            val seen = mutableSetOf<String>()

            for (name in getCharacterMap(context).keys) {
                if (isSquareCharacterEnabled(context, name)) seen.add(name)
            }

            val customJson = getCustom(context)
            if (!customJson.isNullOrBlank() && customJson != "[]") {
                val customArray = JSONArray(customJson)
                for (i in 0 until customArray.length()) {
                    val o = customArray.optJSONObject(i) ?: continue
                    val name = o.optString("name", "").trim()
                    if (name.isEmpty()) continue
                    val enabled = if (!isSquareSourceJsonObject(o)) {
                        isCharacterEnabled(context, name)
                    } else {
                        isSquareCharacterEnabled(context, name)
                    }
                    if (enabled) seen.add(name)
                }
            }
            
            val list = seen.toList()
            Log.d("RolePromptManager", "已启用的角色列表: ${list.joinToString(", ")}")
            list
        } catch (e: Exception) {
            Log.e("RolePromptManager", "getEnabledCharactersList failed", e)
            emptyList()
        }
    }

    /**
     * Without maxCount the cap is drawn from 4..6 inclusive. If the enabled list fits within the
     * cap it comes back in its original order; otherwise a random subset is returned. For example,
     * 9 enabled names and a cap of 5 give 5 random names, while 3 enabled names give all 3.
     */
    fun pickRandomEnabledCharacters(context: Context, maxCount: Int? = null): List<String> {
        val cap = maxCount ?: (DANMAKU_CHARACTERS_PER_ROUND_MIN..DANMAKU_CHARACTERS_PER_ROUND_MAX).random()
        val enabled = getEnabledCharactersList(context)
        if (enabled.size <= cap) return enabled
        return enabled.shuffled().take(cap)
    }

    /**
     * Keeps only the requested names that have a label. For example, ["A","B"] with only A
     * labelled gives {A: label}.
     */
    fun getCharacterLabelMapForNames(context: Context, names: List<String>): Map<String, String> {
        if (names.isEmpty()) return emptyMap()
        val full = getEnabledCharacterLabelMap(context)
        return names.mapNotNull { key -> full[key]?.let { key to it } }.toMap()
    }

    /**
     * Rebuilds the full enabled style sample array, including the policy check and every asset
     * read, then keeps the objects whose trimmed name is in the set.
     */
    fun getStyleSamplesForNames(context: Context, names: List<String>): String {
        if (names.isEmpty()) return "[]"
        val set = names.toSet()
        val full = getStyleSamples(context)
        if (full.isBlank() || full == "[]") return "[]"
        return try {
            val array = JSONArray(full)
            val filtered = JSONArray()
            for (i in 0 until array.length()) {
                val obj = array.optJSONObject(i) ?: continue
                val n = obj.optString("name", "").trim()
                if (n in set) filtered.put(obj)
            }
            filtered.toString()
        } catch (e: Exception) {
            Log.e("RolePromptManager", "getStyleSamplesForNames failed", e)
            "[]"
        }
    }
    
    /**
     * Maps both the name and the originalName of each enabled style sample to its label. Samples
     * without a label are skipped, and a later sample overwrites an earlier key.
     */
    fun getEnabledCharacterLabelMap(context: Context): Map<String, String> {
        return try {
            val styleSamples = getStyleSamples(context)
            if (styleSamples.isBlank() || styleSamples == "[]") return emptyMap()
            
            val jsonArray = JSONArray(styleSamples)
            val labelMap = mutableMapOf<String, String>()
            
            for (i in 0 until jsonArray.length()) {
                val obj = jsonArray.optJSONObject(i)
                if (obj != null) {
                    val name = obj.optString("name", "").trim()
                    val label = obj.optString("label", "").trim()
                    val originalName = obj.optString("originalName", "").trim()
                    if (label.isNotEmpty()) {
                        if (name.isNotEmpty()) labelMap[name] = label
                        if (originalName.isNotEmpty()) {
                            labelMap[originalName] = label
                        }
                    }
                }
            }
            
            labelMap
        } catch (e: Exception) {
            Log.e("RolePromptManager", "getEnabledCharacterLabelMap failed", e)
            emptyMap()
        }
    }

    /**
     * Tries an exact key first, then a match on the enabled name list. Last comes a
     * case-insensitive match over the label map, so "abc" finds a label stored under "ABC". A
     * blank name gives null.
     */
    fun resolveCharacterLabel(context: Context, characterName: String): String? {
        val key = characterName.trim()
        if (key.isEmpty()) return null
        val map = getEnabledCharacterLabelMap(context)
        map[key]?.let { return it }
        val canonical = getEnabledCharactersList(context).firstOrNull { it == key }
        if (canonical != null) return map[canonical]
        // Locale.ROOT keeps the lowercasing independent of the device language, for example the
        // Turkish dotted i.
        val lowerKey = key.lowercase(Locale.ROOT)
        return map.entries.firstOrNull { it.key.lowercase(Locale.ROOT) == lowerKey }?.value
    }
    
    /**
     * Returns the enabled names plus the originalName of every enabled custom entry. On a parse
     * failure it falls back to the enabled names alone.
     */
    fun getEnabledCharacterAliases(context: Context): Set<String> {
        return try {
            val aliases = getEnabledCharactersList(context).toMutableSet()
            val customJson = getCustom(context)
            if (!customJson.isNullOrBlank() && customJson != "[]") {
                val arr = JSONArray(customJson)
                for (i in 0 until arr.length()) {
                    val o = arr.optJSONObject(i) ?: continue
                    val name = o.optString("name", "").trim()
                    val originalName = o.optString("originalName", "").trim()
                    val enabled = if (!isSquareSourceJsonObject(o)) {
                        isCharacterEnabled(context, name)
                    } else {
                        isSquareCharacterEnabled(context, name)
                    }
                    if (name.isNotEmpty() && enabled && originalName.isNotEmpty()) {
                        aliases.add(originalName)
                    }
                }
            }
            aliases
        } catch (e: Exception) {
            Log.e("RolePromptManager", "getEnabledCharacterAliases failed", e)
            getEnabledCharactersList(context).toSet()
        }
    }
    
    /**
     * The first custom entry whose trimmed name or originalName equals the id decides the result;
     * a missing field, no match or a failure all give true.
     */
    fun getCharacterFollowSystemColor(context: Context, characterId: String): Boolean {
        try {
            val customJson = getCustom(context)
            if (customJson != null && customJson.isNotBlank() && customJson != "[]") {
                val jsonArray = JSONArray(customJson)
                for (i in 0 until jsonArray.length()) {
                    val obj = jsonArray.optJSONObject(i)
                    if (obj != null) {
                        val name = obj.optString("name", "").trim()
                        val originalName = obj.optString("originalName", "").trim()
                        if (name == characterId || originalName == characterId) {
                            return obj.optBoolean("followSystemColor", true)
                        }
                    }
                }
            }
        } catch (e: Exception) {
            Log.e("RolePromptManager", "getCharacterFollowSystemColor failed", e)
        }
        return true
    }
    
    /**
     * Null means follow the system color. A stored int is returned only when the first matching
     * entry has followSystemColor set to false and has a danmakuColor field; for example,
     * {followSystemColor:false, danmakuColor:-65536} gives -65536.
     */
    fun getCharacterDanmakuColor(context: Context, characterId: String): Int? {
        try {
            val customJson = getCustom(context)
            if (customJson != null && customJson.isNotBlank() && customJson != "[]") {
                val jsonArray = JSONArray(customJson)
                for (i in 0 until jsonArray.length()) {
                    val obj = jsonArray.optJSONObject(i)
                    if (obj != null) {
                        val name = obj.optString("name", "").trim()
                        val originalName = obj.optString("originalName", "").trim()
                        if (name == characterId || originalName == characterId) {
                            if (obj.optBoolean("followSystemColor", true)) {
                                return null
                            }
                            if (obj.has("danmakuColor")) {
                                return obj.optInt("danmakuColor")
                            }
                            return null
                        }
                    }
                }
            }
        } catch (e: Exception) {
            Log.e("RolePromptManager", "getCharacterDanmakuColor failed", e)
        }
        return null
    }
    
    /**
     * The mapping goes from original name to display name; writing an existing original name
     * replaces its display name.
     */
    fun saveGroupNameMapping(context: Context, originalName: String, newName: String) {
        try {
            val sp = context.getSharedPreferences(SP_NAME, Context.MODE_PRIVATE)
            val mappingJson = sp.getString(KEY_GROUP_NAME_MAPPING, "{}")
            val mappingObj = JSONObject(mappingJson ?: "{}")
            mappingObj.put(originalName, newName)
            sp.edit().putString(KEY_GROUP_NAME_MAPPING, mappingObj.toString()).apply()
            Log.d("RolePromptManager", "保存分组名称映射: $originalName -> $newName")
        } catch (e: Exception) {
            Log.e("RolePromptManager", "保存分组名称映射失败", e)
        }
    }
    
    /**
     * Entries with an empty display name are dropped, so getGroupDisplayName falls back to the
     * original name for them.
     */
    fun getGroupNameMapping(context: Context): Map<String, String> {
        return try {
            val sp = context.getSharedPreferences(SP_NAME, Context.MODE_PRIVATE)
            val mappingJson = sp.getString(KEY_GROUP_NAME_MAPPING, "{}")
            val mappingObj = JSONObject(mappingJson ?: "{}")
            val map = mutableMapOf<String, String>()
            val keys = mappingObj.keys()
            while (keys.hasNext()) {
                val key = keys.next()
                val value = mappingObj.optString(key, "")
                if (value.isNotEmpty()) {
                    map[key] = value
                }
            }
            Log.d("RolePromptManager", "读取分组名称映射: $map")
            map
        } catch (e: Exception) {
            Log.e("RolePromptManager", "读取分组名称映射失败", e)
            emptyMap()
        }
    }

    /**
     * A user rename of the default group, stored under its original name, takes precedence over
     * the string resource.
     */
    fun getDefaultGroupDisplayName(context: Context): String =
        getGroupNameMapping(context)["默认分组"] ?: context.getString(R.string.character_default_group_display)

    /**
     * Either the stored original name or the current display text counts as the default group.
     */
    private fun isDefaultGroupAlias(context: Context, name: String): Boolean {
        val trimmed = name.trim()
        if (trimmed.isEmpty()) return false
        return trimmed == DEFAULT_GROUP_ORIGINAL_NAME || trimmed == getDefaultGroupDisplayName(context)
    }
    
    fun getGroupDisplayName(context: Context, originalName: String): String {
        if (isDefaultGroupAlias(context, originalName)) return getDefaultGroupDisplayName(context)
        val mapping = getGroupNameMapping(context)
        return mapping[originalName.trim()] ?: originalName.trim()
    }
    
    /**
     * Reverse lookup from display name to original name. The first key whose value equals the
     * trimmed input wins, and unmapped input is returned as given. For example, with
     * {"g1":"Friends"}, "Friends" gives "g1" and "Other" gives "Other".
     */
    fun getOriginalGroupName(context: Context, displayName: String): String {
        val trimmed = displayName.trim()
        if (trimmed.isEmpty()) return trimmed
        if (isDefaultGroupAlias(context, trimmed)) return DEFAULT_GROUP_ORIGINAL_NAME
        val mapping = getGroupNameMapping(context)
        for ((key, value) in mapping) {
            if (value == trimmed) {
                return key
            }
        }
        return trimmed
    }
    
    fun removeGroupNameMapping(context: Context, originalName: String) {
        try {
            val sp = context.getSharedPreferences(SP_NAME, Context.MODE_PRIVATE)
            val mappingJson = sp.getString(KEY_GROUP_NAME_MAPPING, "{}")
            val mappingObj = JSONObject(mappingJson ?: "{}")
            mappingObj.remove(originalName)
            sp.edit().putString(KEY_GROUP_NAME_MAPPING, mappingObj.toString()).apply()
            Log.d("RolePromptManager", "删除分组名称映射: $originalName")
        } catch (e: Exception) {
            Log.e("RolePromptManager", "删除分组名称映射失败", e)
        }
    }
    
    /**
     * Appends the name unless an identical one is already stored; the comparison is exact, without
     * trimming.
     */
    fun saveCustomGroup(context: Context, groupName: String) {
        try {
            val sp = context.getSharedPreferences(SP_NAME, Context.MODE_PRIVATE)
            val groupsJson = sp.getString(KEY_CUSTOM_GROUPS, "[]")
            val groupsArray = JSONArray(groupsJson ?: "[]")
            
            var exists = false
            for (i in 0 until groupsArray.length()) {
                if (groupsArray.getString(i) == groupName) {
                    exists = true
                    break
                }
            }
            
            if (!exists) {
                groupsArray.put(groupName)
                sp.edit().putString(KEY_CUSTOM_GROUPS, groupsArray.toString()).apply()
                Log.d("RolePromptManager", "保存自定义分组: $groupName")
            }
        } catch (e: Exception) {
            Log.e("RolePromptManager", "保存自定义分组失败", e)
        }
    }
    
    /**
     * Returns the non-empty stored names in order. A parse failure gives an empty list, which
     * makes addSquareCharacterUsingPreferredGroup treat any preference as missing.
     */
    fun getCustomGroups(context: Context): List<String> {
        return try {
            val sp = context.getSharedPreferences(SP_NAME, Context.MODE_PRIVATE)
            val groupsJson = sp.getString(KEY_CUSTOM_GROUPS, "[]")
            val groupsArray = JSONArray(groupsJson ?: "[]")
            val groups = mutableListOf<String>()
            for (i in 0 until groupsArray.length()) {
                val groupName = groupsArray.optString(i, "")
                if (groupName.isNotEmpty()) {
                    groups.add(groupName)
                }
            }
            Log.d("RolePromptManager", "读取自定义分组: $groups")
            groups
        } catch (e: Exception) {
            Log.e("RolePromptManager", "读取自定义分组失败", e)
            emptyList()
        }
    }
    
    /**
     * Rewrites the list without the name and also drops any empty names.
     */
    fun removeCustomGroup(context: Context, groupName: String) {
        try {
            val sp = context.getSharedPreferences(SP_NAME, Context.MODE_PRIVATE)
            val groupsJson = sp.getString(KEY_CUSTOM_GROUPS, "[]")
            val groupsArray = JSONArray(groupsJson ?: "[]")
            val newArray = JSONArray()
            
            for (i in 0 until groupsArray.length()) {
                val name = groupsArray.optString(i, "")
                if (name != groupName && name.isNotEmpty()) {
                    newArray.put(name)
                }
            }
            
            sp.edit().putString(KEY_CUSTOM_GROUPS, newArray.toString()).apply()
            Log.d("RolePromptManager", "删除自定义分组: $groupName")
        } catch (e: Exception) {
            Log.e("RolePromptManager", "删除自定义分组失败", e)
        }
    }

    /**
     * Deletes a custom group together with every custom entry whose gameName equals it. Each
     * removed character loses its avatar, enabled flag and pin for its source kind, and leaves the
     * extended roster. The group's mapping, its list entry and, if set to it, the preferred group
     * are cleared afterwards. Blank names and the default group are refused.
     */
    fun deleteCustomGroupAndRemoveCharacters(context: Context, originalGroupName: String) {
        if (originalGroupName.isBlank() || originalGroupName == "默认分组") return
        try {
            val customJson = getCustom(context)
            if (!customJson.isNullOrBlank() && customJson != "[]") {
                val array = JSONArray(customJson)
                val newArray = JSONArray()
                for (i in 0 until array.length()) {
                    val obj = array.optJSONObject(i) ?: continue
                    val gameName = obj.optString("gameName", "").trim()
                    if (gameName == originalGroupName) {
                        val name = obj.optString("name", "").trim()
                        if (name.isNotEmpty()) {
                            val wasSquare = isSquareSourceJsonObject(obj)
                            removeCustomAvatar(context, name)
                            if (wasSquare) {
                                setSquareCharacterEnabled(context, name, false)
                                clearSquareCharacterPinned(context, name)
                            } else {
                                setCharacterEnabled(context, name, false)
                                clearCharacterPinned(context, name)
                            }
                            removeFromExtendedDefaultRoster(context, name)
                        }
                    } else {
                        newArray.put(obj)
                    }
                }
                saveCustom(context, newArray.toString())
                Log.d("RolePromptManager", "已删除分组「$originalGroupName」及其角色条目")
            }

            removeGroupNameMapping(context, originalGroupName)
            removeCustomGroup(context, originalGroupName)
            if (getSquarePreferredAddGroupOriginalName(context) == originalGroupName) {
                setSquarePreferredAddGroupOriginalName(context, DEFAULT_GROUP_ORIGINAL_NAME)
            }
        } catch (e: Exception) {
            Log.e("RolePromptManager", "删除分组及角色失败", e)
        }
    }
    
    /**
     * Overwrites the stored path for this exact id; the write uses apply.
     */
    fun saveCustomAvatar(context: Context, characterId: String, avatarPath: String) {
        try {
            val sp = context.getSharedPreferences(SP_NAME, Context.MODE_PRIVATE)
            val avatarsJson = sp.getString(KEY_CUSTOM_AVATARS, "{}")
            val avatarsObj = JSONObject(avatarsJson ?: "{}")
            avatarsObj.put(characterId, avatarPath)
            sp.edit().putString(KEY_CUSTOM_AVATARS, avatarsObj.toString()).apply()
            Log.d("RolePromptManager", "保存自定义头像: $characterId -> $avatarPath")
        } catch (e: Exception) {
            Log.e("RolePromptManager", "保存自定义头像失败", e)
        }
    }
    
    /**
     * Returns null when no path or an empty path is stored, or when the read fails.
     */
    fun getCustomAvatar(context: Context, characterId: String): String? {
        try {
            val sp = context.getSharedPreferences(SP_NAME, Context.MODE_PRIVATE)
            val avatarsJson = sp.getString(KEY_CUSTOM_AVATARS, "{}")
            val avatarsObj = JSONObject(avatarsJson ?: "{}")
            val avatarPath = avatarsObj.optString(characterId, "")
            if (avatarPath.isNotEmpty()) {
                return avatarPath
            }
        } catch (e: Exception) {
            Log.e("RolePromptManager", "获取自定义头像失败", e)
        }
        return null
    }
    
    /**
     * Deletes the stored avatar entry and its files. The stored path is read before the entry is
     * removed, so the file it names can still be deleted. The avatars/<id>.jpg file under filesDir
     * is deleted whether or not an entry existed.
     */
    fun removeCustomAvatar(context: Context, characterId: String) {
        if (characterId.isBlank()) return
        try {
            val sp = context.getSharedPreferences(SP_NAME, Context.MODE_PRIVATE)
            val avatarsJson = sp.getString(KEY_CUSTOM_AVATARS, "{}")
            val avatarsObj = JSONObject(avatarsJson ?: "{}")
            val pathFromMap = if (avatarsObj.has(characterId)) avatarsObj.optString(characterId, "") else ""
            if (avatarsObj.has(characterId)) {
                avatarsObj.remove(characterId)
                sp.edit().putString(KEY_CUSTOM_AVATARS, avatarsObj.toString()).commit()
                Log.d("RolePromptManager", "移除自定义头像: $characterId")
            }
            deleteLocalAvatarFile(context, characterId, pathFromMap.ifEmpty { null })
        } catch (e: Exception) {
            Log.e("RolePromptManager", "removeCustomAvatar failed", e)
        }
    }

    /**
     * Only absolute stored paths are deleted. Each deletion has its own try, so a failure on the
     * first file does not stop the second.
     */
    private fun deleteLocalAvatarFile(context: Context, characterId: String, storedPath: String?) {
        try {
            if (!storedPath.isNullOrEmpty() && storedPath.startsWith("/")) {
                File(storedPath).delete()
            }
        } catch (_: Exception) { }
        try {
            File(context.filesDir, "avatars/$characterId.jpg").delete()
        } catch (_: Exception) { }
    }

    /**
     * Any one of the three flags set to true marks the entry as a square source; an entry with
     * none of them uses the non-square enabled set.
     */
    private fun isSquareSourceJsonObject(obj: JSONObject): Boolean =
        obj.optBoolean("isSquareAssetCharacter", false) ||
            obj.optBoolean("fromSquare", false) ||
            obj.optBoolean("isFromSquare", false)

    /**
     * When the generated object has no imageUrl, any custom avatar for its name and the blank
     * field are removed, so the stored entry carries no stale image. Objects that do have an image
     * are left unchanged.
     */
    fun prepareGeneratedCharacterJsonForSave(context: Context, obj: JSONObject) {
        val name = obj.optString("name", "").trim()
        if (name.isEmpty()) return
        val newUrl = obj.optString("imageUrl", "").trim()
        if (newUrl.isEmpty()) {
            removeCustomAvatar(context, name)
            obj.remove("imageUrl")
        }
    }
    
    /**
     * immediate selects commit, which writes synchronously, instead of apply.
     */
    fun saveExpandedGroups(context: Context, expandedGroups: Set<String>, immediate: Boolean = false) {
        try {
            val sp = context.getSharedPreferences(SP_NAME, Context.MODE_PRIVATE)
            val groupsArray = JSONArray()
            for (group in expandedGroups) {
                groupsArray.put(group)
            }
            val editor = sp.edit().putString(KEY_EXPANDED_GROUPS, groupsArray.toString())
            if (immediate) editor.commit() else editor.apply()
            Log.d("RolePromptManager", "保存展开分组: $expandedGroups")
        } catch (e: Exception) {
            Log.e("RolePromptManager", "保存展开分组失败", e)
        }
    }
    
    fun getExpandedGroups(context: Context): Set<String> {
        return try {
            val sp = context.getSharedPreferences(SP_NAME, Context.MODE_PRIVATE)
            val groupsJson = sp.getString(KEY_EXPANDED_GROUPS, "[]")
            val groupsArray = JSONArray(groupsJson ?: "[]")
            val groups = mutableSetOf<String>()
            for (i in 0 until groupsArray.length()) {
                val groupName = groupsArray.optString(i, "")
                if (groupName.isNotEmpty()) {
                    groups.add(groupName)
                }
            }
            Log.d("RolePromptManager", "读取展开分组: $groups")
            groups
        } catch (e: Exception) {
            Log.e("RolePromptManager", "读取展开分组失败", e)
            emptySet()
        }
    }

    /**
     * Resolves an avatar in order: the custom avatar map, then the first custom entry with this
     * name that has an imageUrl, then character.json, then the six square files. A non-square
     * custom entry without an image stops the search with "". A square entry without one lets the
     * search go on to the assets. The argument is compared untrimmed against trimmed entry names.
     */
    fun getCharacterAvatarUrl(context: Context, characterName: String): String {
        return try {
            if (characterName.isEmpty()) {
                Log.w("RolePromptManager", "角色名为空，无法获取头像URL")
                return ""
            }
            
            Log.d("RolePromptManager", "开始查找角色头像: $characterName")
            
            val customAvatar = getCustomAvatar(context, characterName)
            if (!customAvatar.isNullOrBlank()) {
                Log.d("RolePromptManager", "✅ 找到自定义头像路径: $characterName -> $customAvatar")
                return customAvatar
            }
            
            val customJson = getCustom(context)
            var squareCharacterMentionedInCustom = false
            if (!customJson.isNullOrBlank() && customJson != "[]") {
                val customArray = JSONArray(customJson)
                for (i in 0 until customArray.length()) {
                    val obj = customArray.optJSONObject(i)
                    if (obj != null) {
                        val name = obj.optString("name", "").trim()
                        if (name == characterName) {
                            val imageUrl = obj.optString("imageUrl", "")
                            if (imageUrl.isNotEmpty()) {
                                Log.d("RolePromptManager", "✅ 找到自定义角色头像URL: $characterName -> $imageUrl")
                                return imageUrl
                            }
                            if (!isSquareSourceJsonObject(obj)) {
                                Log.d("RolePromptManager", "自定义生成角色无头像，使用默认: $characterName")
                                return ""
                            }
                            squareCharacterMentionedInCustom = true
                        }
                    }
                }
            }
            if (squareCharacterMentionedInCustom) {
                Log.d("RolePromptManager", "广场角色自定义条目无 imageUrl，尝试 assets: $characterName")
            }
            
            val defaultJson = try {
                // Reads the asset directly rather than through the cached text, so clearing the
                // cache does not affect this lookup.
                context.assets.open(CHARACTER_JSON_FILE).bufferedReader(Charsets.UTF_8).use { it.readText() }
            } catch (e: Exception) {
                Log.e("RolePromptManager", "读取默认角色文件失败", e)
                "[]"
            }
            if (defaultJson.isNotEmpty() && defaultJson != "[]") {
                val arr = JSONArray(defaultJson)
                for (i in 0 until arr.length()) {
                    val obj = arr.optJSONObject(i)
                    if (obj != null) {
                        val name = obj.optString("name", "").trim()
                        if (name == characterName) {
                            val imageUrl = obj.optString("imageUrl", "")
                            if (imageUrl.isNotEmpty()) {
                                Log.d("RolePromptManager", "✅ 找到默认角色头像URL: $characterName -> $imageUrl")
                                return imageUrl
                            }
                        }
                    }
                }
            }
            
            val danmakuSquareFiles = listOf(
                "raw/huoyinrenzhe.json",
                "raw/guimie.json",
                "raw/crayon.json",
                "raw/onepiece.json",
                "raw/guduyaogun.json",
                "raw/fulilian.json"
            )
            for (fileName in danmakuSquareFiles) {
                try {
                    val json = context.assets.open(fileName).bufferedReader(Charsets.UTF_8).use { it.readText() }
                    val arr = JSONArray(json)
                    for (i in 0 until arr.length()) {
                        val obj = arr.optJSONObject(i)
                        if (obj != null) {
                            val name = obj.optString("name", "").trim()
                            if (name == characterName) {
                                val imageUrl = obj.optString("imageUrl", "")
                                if (imageUrl.isNotEmpty()) {
                                    Log.d("RolePromptManager", "✅ 找到弹幕广场角色头像URL: $characterName -> $imageUrl (来自: $fileName)")
                                    return imageUrl
                                } else {
                                    Log.w("RolePromptManager", "⚠️ 找到角色但imageUrl为空: $characterName (来自: $fileName)")
                                }
                            }
                        }
                    }
                } catch (e: Exception) {
                    Log.e("RolePromptManager", "查找弹幕广场角色头像失败: $fileName", e)
                }
            }
            
            Log.w("RolePromptManager", "❌ 未找到角色头像: $characterName")
            ""
        } catch (e: Exception) {
            Log.e("RolePromptManager", "❌ 获取角色头像失败: $characterName", e)
            ""
        }
    }
    
    /**
     * Clears only the character.json text; the cached discover roster is kept.
     */
    fun clearDefaultCharactersCache() {
        cachedDefaultCharactersJson = null
        Log.d("RolePromptManager", "已清除默认角色缓存")
    }
}
