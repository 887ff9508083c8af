/*
 * Shows the about screen with the title, the app name and the build's version name, plus rows that
 * open the user agreement, open the privacy policy or start a manual update check. The dot badges
 * on those three rows and the update promo line come from AboutUsBadgePrefs and are set in
 * refreshBadges. refreshBadges runs at creation, on every resume, again when the background badge
 * refresh calls back, and after the manual check's callback. The four view fields are looked up
 * once in onCreate and are read only by refreshBadges.
 */
package com.example.danmaku.app.ui.main

import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import com.example.danmaku.BuildConfig
import com.example.danmaku.R
import com.example.danmaku.app.ui.BaseActivity
import com.example.danmaku.app.ui.login.PrivacyPolicyActivity
import com.example.danmaku.app.ui.login.UserAgreementActivity
import com.example.danmaku.app.utils.AboutUsBadgePrefs
import com.example.danmaku.app.utils.AppUpdateHandler

class AboutUsActivity : BaseActivity() {

    /**
     * Nullable and null until onCreate assigns them, so refreshBadges reaches them only through
     * safe calls.
     */
    private var ivBadgeUserAgreement: ImageView? = null
    private var ivBadgePrivacy: ImageView? = null
    private var ivBadgeVersion: ImageView? = null
    private var tvVersionUpdatePromo: TextView? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        
        // 设置状态栏
        setupStatusBar()
        
        setContentView(R.layout.activity_about_us)

        // 设置标题栏
        findViewById<TextView>(R.id.tv_title)?.setText(R.string.about_us_title)
        findViewById<ImageView>(R.id.iv_back).setOnClickListener {
            finish()
        }

        // 设置应用信息
        findViewById<TextView>(R.id.tv_app_name).setText(getString(R.string.app_name))
        findViewById<TextView>(R.id.tv_version).text =
            getString(R.string.about_us_version_format, BuildConfig.VERSION_NAME)

        ivBadgeUserAgreement = findViewById(R.id.iv_badge_user_agreement)
        ivBadgePrivacy = findViewById(R.id.iv_badge_privacy)
        ivBadgeVersion = findViewById(R.id.iv_badge_version)
        tvVersionUpdatePromo = findViewById(R.id.tv_version_update_promo)

        // 设置用户协议点击事件
        findViewById<LinearLayout>(R.id.ll_row_user_agreement).setOnClickListener {
            startActivity(Intent(this, UserAgreementActivity::class.java))
        }

        // 设置隐私政策点击事件
        findViewById<LinearLayout>(R.id.ll_row_privacy_policy).setOnClickListener {
            startActivity(Intent(this, PrivacyPolicyActivity::class.java))
        }

        // 版本更新：手动检查更新 → 回调里刷新角标
        findViewById<LinearLayout>(R.id.ll_row_version_update).setOnClickListener {
            // The callback re-reads the badge prefs, so the rows can update without leaving this
            // screen.
            AppUpdateHandler.checkUpdateFromAboutUs(this) {
                refreshBadges()
            }
        }

        refreshBadges()
    }

    override fun onResume() {
        super.onResume()
        // Uses the application context for the background work, and the callback skips the refresh
        // if this activity is already finishing.
        AppUpdateHandler.refreshAboutUsBadgesInBackground(applicationContext) {
            if (!isFinishing) refreshBadges()
        }
        // Applies the currently stored state at once; the background callback may refresh the
        // badges again later.
        refreshBadges()
    }

    private fun refreshBadges() {
        ivBadgeUserAgreement?.visibility = if (AboutUsBadgePrefs.shouldShowUserAgreementDot(this)) View.VISIBLE else View.GONE
        ivBadgePrivacy?.visibility = if (AboutUsBadgePrefs.shouldShowPrivacyDot(this)) View.VISIBLE else View.GONE

        val showVersionDot = AboutUsBadgePrefs.shouldShowVersionDot(this)
        ivBadgeVersion?.visibility = if (showVersionDot) View.VISIBLE else View.GONE

        // The promo line needs both a visible version dot and a non-empty advertised label.
        val advertised = AboutUsBadgePrefs.serverAdvertisedVersionLabel(this)
        tvVersionUpdatePromo?.let { tv ->
            if (!showVersionDot || advertised.isEmpty()) {
                tv.visibility = View.GONE
            } else {
                // Trims the label and strips one leading "v" and then one "V", so " v2.1 " shows
                // as "2.1", while a bare "v" becomes empty and hides the line.
                val show = advertised.trim().removePrefix("v").removePrefix("V").trim()
                if (show.isEmpty()) {
                    tv.visibility = View.GONE
                } else {
                    tv.text = getString(R.string.about_version_update_available, show)
                    tv.visibility = View.VISIBLE
                }
            }
        }
    }

}
