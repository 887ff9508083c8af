/*
 * Holds the personal-center binding helpers. The two bind helpers run the repository call on the
 * IO dispatcher, then toast the outcome on the calling activity. submitShareCode fetches a
 * friend's clone by share code. It drops a local record whose role no longer exists and skips the
 * add when the intro is unchanged. Otherwise it saves the share-code record, adds the clone as a
 * custom role and opens GiftBoxCloneActivity with its details.
 */
package com.example.danmaku.app.ui.main

import android.app.Activity
import android.content.Intent
import com.example.danmaku.app.data.Repository.UserInfoRepository
import com.example.danmaku.app.data.Repository.UserInfoRepositorySingleton
import com.example.danmaku.app.data.model.Result
import com.example.danmaku.app.ui.danmaku.GiftBoxCloneActivity
import com.example.danmaku.app.utils.ClonePreferences
import com.example.danmaku.app.utils.FixedToast
import com.example.danmaku.app.utils.RolePromptManager
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

// 个人中心的绑定与分享码操作（与 AccountSecurityActivity、MyAiCloneActivity 中的同名流程一致）

/** 用微信授权码绑定微信 */
internal suspend fun completeWechatBind(activity: Activity, repo: UserInfoRepository, token: String, appId: String, code: String) =
    showBindResult(activity, withContext(Dispatchers.IO) { repo.bindWechat(token, appId, code) }, "绑定微信成功")

/** 用 QQ 授权信息绑定 QQ */
internal suspend fun completeQqBind(activity: Activity, repo: UserInfoRepository, token: String, openId: String, accessToken: String) =
    showBindResult(activity, withContext(Dispatchers.IO) { repo.bindQQ(token, openId, accessToken) }, "绑定 QQ 成功")

/**
 * Success shows the given text. An Error shows its exception message. Any other result, or an
 * Error with no message, shows the fallback text.
 */
private fun showBindResult(activity: Activity, result: Result<Unit>, success: String) {
    FixedToast.showShort(activity, if (result is Result.Success) success else (result as? Result.Error)?.exception?.message ?: "绑定失败")
}

/** 通过好友分享码添加 AI 分身 */
internal suspend fun submitShareCode(activity: Activity, code: String) {
    val resp = UserInfoRepositorySingleton.getInstance(activity.applicationContext).getAiCloneByShareCode(code)
    // A null response or null data ends the flow with a toast: the response message if present,
    // otherwise the default text.
    val data = resp?.data ?: run {
        FixedToast.showShort(activity, resp?.message ?: "分享码无效")
        return
    }
    val name = data.cloneName ?: "来自分享的分身"
    // A null or blank intro becomes the default text, so the comparison below and the saved intro
    // use the same value.
    val intro = (data.intro ?: "").ifBlank { "通过分享码添加的AI分身" }
    // Prefers the share code returned by the server over the typed one, so local records are keyed
    // by the server's code.
    val shareCode = data.shareCode ?: code
    val existingName = ClonePreferences.getSharedCloneRoleName(activity, shareCode)
    // 已添加的角色被删除后，清除该分享码的已添加状态
    if (existingName != null && !RolePromptManager.getCustomNames(activity).contains(existingName)) {
        ClonePreferences.clearSharedCloneByShareCode(activity, shareCode)
    }
    // Read again because the previous step may just have cleared the record.
    val hasExisting = ClonePreferences.getSharedCloneRoleName(activity, shareCode) != null
    val savedIntro = ClonePreferences.getSharedCloneIntro(activity, shareCode)?.trim().orEmpty()
    // Same code and same trimmed intro means nothing to update, e.g. saved "hi" and new "hi "
    // match. A changed intro goes on and replaces the role.
    if (hasExisting && savedIntro == intro.trim()) {
        FixedToast.showShort(activity, "您已添加过该分身，暂无更新")
        return
    }
    // The name is stored here; addSharedCloneToRole stores the intro under the same code.
    ClonePreferences.saveLoadedByShareCode(activity, shareCode, name)
    ClonePreferences.addSharedCloneToRole(activity, name, intro, data.cloneAvatar, data.sex, shareCode)
    activity.startActivity(Intent(activity, GiftBoxCloneActivity::class.java).apply {
        putExtra("clone_name", name)
        putExtra("clone_intro", intro)
        putExtra("clone_avatar_url", data.cloneAvatar)
        putExtra("share_code", shareCode)
    })
}
