/*
 * Stores AI-clone data in one SharedPreferences file. One my-clone record is gated by an owner
 * key, so readers get null unless they pass the owning user id or null. Shared clones are stored
 * per share code. Both kinds are mirrored into RolePromptManager as custom roles in the clone
 * group, replacing an existing role of the same name, then enabled and pinned.
 */
package com.example.danmaku.app.utils

import android.content.Context
import org.json.JSONArray
import org.json.JSONObject

/**
 * AI分身本地记录：
 * - 我的分身（按所属用户 id 保存，只对该用户可见）
 * - 通过分享码添加的好友分身（分享码 -> 角色名 / 简介），并作为自定义角色加入「AI分身」分组
 */
object ClonePreferences {

    private const val SP_NAME = "ai_clone_prefs"
    /**
     * Every my-clone read depends on this key: without it, every getter returns null even if other
     * fields remain.
     */
    private const val KEY_OWNER = "my_clone_owner"
    private const val KEY_NAME = "my_clone_name"
    private const val KEY_USERNAME = "my_clone_username"
    private const val KEY_INTRO = "my_clone_intro"
    private const val KEY_SHARE_CODE = "my_clone_share_code"
    private const val KEY_SEX = "my_clone_sex"
    /**
     * Shared records are keyed by prefix plus share code, e.g. code X1 gives shared_name_X1 and
     * shared_intro_X1.
     */
    private const val SHARED_NAME_PREFIX = "shared_name_"
    private const val SHARED_INTRO_PREFIX = "shared_intro_"
    /**
     * Public because the same value is both the custom group name and each clone role's gameName.
     */
    const val CLONE_GROUP_NAME = "AI分身"

    private fun prefs(context: Context) = context.getSharedPreferences(SP_NAME, Context.MODE_PRIVATE)

    /** 记录属于 [userId]（userId 为空时不区分用户）时读取该字段 */
    private fun readMine(context: Context, userId: String?, key: String): String? {
        val sp = prefs(context)
        // No owner means no record, regardless of userId.
        val owner = sp.getString(KEY_OWNER, null) ?: return null
        // A null userId skips the owner check; a different id hides the record.
        if (userId != null && owner != userId) return null
        return sp.getString(key, null)
    }

    fun hasMyClone(context: Context, userId: String?): Boolean =
        !readMine(context, userId, KEY_NAME).isNullOrBlank()

    /** 本地记录属于其他用户时清除，只保留当前用户的分身 */
    fun applyCurrentUserCloneOnly(context: Context, userId: String?) {
        val owner = prefs(context).getString(KEY_OWNER, null) ?: return
        // A null userId keeps any record. clearMyClone is given the stored owner, so its own owner
        // check passes.
        if (userId != null && owner != userId) clearMyClone(context, owner)
    }

    fun getMyCloneName(context: Context, userId: String?) = readMine(context, userId, KEY_NAME)
    fun getMyCloneUsername(context: Context, userId: String?) = readMine(context, userId, KEY_USERNAME)
    fun getMyCloneIntro(context: Context, userId: String?) = readMine(context, userId, KEY_INTRO)
    fun getMyCloneShareCode(context: Context, userId: String?) = readMine(context, userId, KEY_SHARE_CODE)
    fun getMyCloneSex(context: Context, userId: String?) = readMine(context, userId, KEY_SEX)

    fun saveMyClone(
        context: Context,
        name: String,
        username: String,
        intro: String,
        shareCode: String,
        sex: String?,
        ownerUserId: String
    ) {
        // Owner and fields go into one edit, overwriting any record held for a previous user.
        prefs(context).edit()
            .putString(KEY_OWNER, ownerUserId)
            .putString(KEY_NAME, name)
            .putString(KEY_USERNAME, username)
            .putString(KEY_INTRO, intro)
            .putString(KEY_SHARE_CODE, shareCode)
            .putString(KEY_SEX, sex)
            .apply()
    }

    fun clearMyClone(context: Context, userId: String) {
        val sp = prefs(context)
        // Removes nothing unless the given id is the stored owner.
        if (sp.getString(KEY_OWNER, null) != userId) return
        sp.edit().remove(KEY_OWNER).remove(KEY_NAME).remove(KEY_USERNAME).remove(KEY_INTRO)
            .remove(KEY_SHARE_CODE).remove(KEY_SEX).apply()
    }

    /** 用服务端的分身资料更新同名自定义角色（放入「AI分身」分组） */
    fun syncMyCloneToRole(
        context: Context,
        cloneName: String,
        username: String,
        intro: String,
        shareCode: String,
        cloneAvatar: String?,
        sex: String?
    ) {
        // Only name, intro, avatar and sex reach the role entry.
        putCloneRole(context, cloneName, intro, cloneAvatar, sex)
    }

    fun getSharedCloneRoleName(context: Context, shareCode: String): String? =
        prefs(context).getString(SHARED_NAME_PREFIX + shareCode, null)

    fun getSharedCloneIntro(context: Context, shareCode: String): String? =
        prefs(context).getString(SHARED_INTRO_PREFIX + shareCode, null)

    fun clearSharedCloneByShareCode(context: Context, shareCode: String) {
        prefs(context).edit().remove(SHARED_NAME_PREFIX + shareCode).remove(SHARED_INTRO_PREFIX + shareCode).apply()
    }

    fun saveLoadedByShareCode(context: Context, shareCode: String, name: String) {
        prefs(context).edit().putString(SHARED_NAME_PREFIX + shareCode, name).apply()
    }

    /** 把好友分身作为自定义角色加入「AI分身」分组（同名角色被替换），启用并置顶 */
    fun addSharedCloneToRole(
        context: Context,
        name: String,
        intro: String,
        avatar: String?,
        sex: String?,
        shareCode: String
    ) {
        // The intro is stored per code before the role is written; submitShareCode compares it to
        // spot updates.
        prefs(context).edit().putString(SHARED_INTRO_PREFIX + shareCode, intro).apply()
        putCloneRole(context, name, intro, avatar, sex)
    }

    private fun putCloneRole(context: Context, name: String, intro: String, avatar: String?, sex: String?) {
        val role = JSONObject().apply {
            put("name", name)
            put("personality", intro)
            put("gameName", CLONE_GROUP_NAME)
            // Blank or null sex and avatar are left out of the role JSON.
            if (!sex.isNullOrBlank()) put("sex", sex)
            if (!avatar.isNullOrBlank()) put("imageUrl", avatar)
        }
        RolePromptManager.saveCustomGroup(context, CLONE_GROUP_NAME)
        // Removing before appending keeps exactly one role of this name.
        RolePromptManager.removeCustomCharacter(context, name)
        RolePromptManager.appendCustom(context, JSONArray().put(role).toString())
        RolePromptManager.setCharacterEnabled(context, name, true)
        // Enabled and pinned after the append, so the new entry is the one affected.
        RolePromptManager.setCharacterPinnedNow(context, name)
    }
}
