/*
 * Stores which revisions of the privacy policy and the user agreement were accepted, plus a
 * first-launch flag, in one SharedPreferences file. Every instance reads that same file.
 */
package com.example.danmaku.app.utils

import android.content.Context

/**
 * 隐私政策同意状态：记录用户同意时的隐私政策/用户协议版本（[LegalDocumentRevisions]），
 * 版本升级后需重新同意；另记录是否已完成首次启动。
 */
class PrivacyPolicyManager(context: Context) {
    private val prefs = context.applicationContext.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)

    /**
     * Both stored revisions default to 0 and must reach the current ones. For example, a stored
     * privacy revision of 2 against a PRIVACY_POLICY of 3 gives false, so shouldShowPrivacyPolicy
     * becomes true.
     */
    fun hasAgreedToPrivacyPolicy(): Boolean =
        prefs.getInt(KEY_AGREED_PRIVACY_REVISION, 0) >= LegalDocumentRevisions.PRIVACY_POLICY &&
            prefs.getInt(KEY_AGREED_AGREEMENT_REVISION, 0) >= LegalDocumentRevisions.USER_AGREEMENT

    fun markPrivacyPolicyAgreed() {
        // Writes both current revisions in one apply, so a single agreement covers both documents.
        prefs.edit()
            .putInt(KEY_AGREED_PRIVACY_REVISION, LegalDocumentRevisions.PRIVACY_POLICY)
            .putInt(KEY_AGREED_AGREEMENT_REVISION, LegalDocumentRevisions.USER_AGREEMENT)
            .apply()
    }

    /**
     * Independent of the agreement state; only markFirstLaunch turns it false.
     */
    fun isFirstLaunch(): Boolean = !prefs.getBoolean(KEY_LAUNCHED, false)

    fun markFirstLaunch() {
        prefs.edit().putBoolean(KEY_LAUNCHED, true).apply()
    }

    fun shouldShowPrivacyPolicy(): Boolean = !hasAgreedToPrivacyPolicy()

    /**
     * Diagnostic string that shows each revision as stored/current.
     */
    fun getPrivacyPolicyStatus(): String =
        "agreed=${hasAgreedToPrivacyPolicy()}, firstLaunch=${isFirstLaunch()}, " +
            "privacyRevision=${prefs.getInt(KEY_AGREED_PRIVACY_REVISION, 0)}/${LegalDocumentRevisions.PRIVACY_POLICY}, " +
            "agreementRevision=${prefs.getInt(KEY_AGREED_AGREEMENT_REVISION, 0)}/${LegalDocumentRevisions.USER_AGREEMENT}"

    private companion object {
        const val PREFS_NAME = "privacy_policy_prefs"
        const val KEY_AGREED_PRIVACY_REVISION = "agreed_privacy_revision"
        const val KEY_AGREED_AGREEMENT_REVISION = "agreed_agreement_revision"
        const val KEY_LAUNCHED = "has_launched"
    }
}
