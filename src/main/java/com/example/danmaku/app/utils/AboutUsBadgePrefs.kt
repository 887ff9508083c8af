/*
 * Keeps the about-us badge state in one SharedPreferences file. The two legal-document dots
 * compare a stored seen revision with the current LegalDocumentRevisions value. The version dot
 * reads a flag stored by the last updateServerLatestSnapshot call, not a live check. The settings
 * entry combines all three dots.
 */
package com.example.danmaku.app.utils

import android.content.Context
import com.example.danmaku.app.data.model.VersionInfo

/**
 * 「关于我们」各行与设置入口的绿点：
 * - 用户协议 / 隐私政策：看过的修订版本低于 [LegalDocumentRevisions] 时显示，打开对应页面后消失；
 * - 版本更新：最近一次拉到的服务端版本与当前版本不同时显示（快照由 [updateServerLatestSnapshot] 写入）。
 */
object AboutUsBadgePrefs {
    private const val PREFS_NAME = "about_us_badge_prefs"
    private const val KEY_SEEN_PRIVACY_REVISION = "seen_privacy_revision"
    private const val KEY_SEEN_AGREEMENT_REVISION = "seen_agreement_revision"
    private const val KEY_SERVER_HAS_UPDATE = "server_has_update"
    private const val KEY_SERVER_VERSION_NAME = "server_version_name"

    /**
     * Uses the application context, so any context yields the same file.
     */
    private fun prefs(context: Context) =
        context.applicationContext.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)

    /**
     * Stores the update flag and version name together, so the dot and the label always come from
     * the same snapshot.
     */
    fun updateServerLatestSnapshot(context: Context, versionInfo: VersionInfo) {
        prefs(context).edit()
            .putBoolean(KEY_SERVER_HAS_UPDATE, VersionUpdateManager.isUpdateAvailable(versionInfo))
            .putString(KEY_SERVER_VERSION_NAME, versionInfo.versionName)
            .apply()
    }

    fun markPrivacyPolicySeen(context: Context) {
        prefs(context).edit().putInt(KEY_SEEN_PRIVACY_REVISION, LegalDocumentRevisions.PRIVACY_POLICY).apply()
    }

    /** 用户协议页打开时调用 */
    fun markUserAgreementSeen(context: Context) {
        // Stores the current revision, so raising USER_AGREEMENT later makes the dot reappear.
        prefs(context).edit().putInt(KEY_SEEN_AGREEMENT_REVISION, LegalDocumentRevisions.USER_AGREEMENT).apply()
    }

    /**
     * Defaults to 0 when nothing has been seen, e.g. stored 1 and current 2 shows the dot.
     */
    fun shouldShowUserAgreementDot(context: Context): Boolean =
        prefs(context).getInt(KEY_SEEN_AGREEMENT_REVISION, 0) < LegalDocumentRevisions.USER_AGREEMENT

    fun shouldShowPrivacyDot(context: Context): Boolean =
        prefs(context).getInt(KEY_SEEN_PRIVACY_REVISION, 0) < LegalDocumentRevisions.PRIVACY_POLICY

    /**
     * False until a snapshot has been written.
     */
    fun shouldShowVersionDot(context: Context): Boolean = prefs(context).getBoolean(KEY_SERVER_HAS_UPDATE, false)

    /** 设置入口：关于我们任一行有绿点时显示 */
    fun shouldShowSettingsDot(context: Context): Boolean =
        shouldShowUserAgreementDot(context) || shouldShowPrivacyDot(context) || shouldShowVersionDot(context)

    /** 有新版本时为服务端版本名，否则为空串 */
    fun serverAdvertisedVersionLabel(context: Context): String =
        if (shouldShowVersionDot(context)) prefs(context).getString(KEY_SERVER_VERSION_NAME, "").orEmpty() else ""
}
