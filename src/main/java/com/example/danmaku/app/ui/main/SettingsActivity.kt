/*
 * Settings hub: three rows open the personal center, account security and about-us screens, and
 * the about-us dot is refreshed from AboutUsBadgePrefs each time the screen resumes.
 */
package com.example.danmaku.app.ui.main

import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import com.example.danmaku.R
import com.example.danmaku.app.ui.BaseActivity
import com.example.danmaku.app.utils.AboutUsBadgePrefs

/**
 * 设置页：个人中心、账户与安全、关于我们（带更新绿点）
 */
class SettingsActivity : BaseActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setupStatusBar()
        setContentView(R.layout.activity_settings)

        findViewById<ImageView>(R.id.iv_back).setOnClickListener { finish() }
        findViewById<LinearLayout>(R.id.ll_settings_personal_center).setOnClickListener {
            startActivity(Intent(this, PersonalCenterActivity::class.java))
        }
        findViewById<LinearLayout>(R.id.ll_settings_account_settings).setOnClickListener {
            startActivity(Intent(this, AccountSecurityActivity::class.java))
        }
        findViewById<LinearLayout>(R.id.ll_settings_about_us).setOnClickListener {
            startActivity(Intent(this, AboutUsActivity::class.java))
        }
    }

    /**
     * onResume also runs on first display, so the dot is set both initially and after returning
     * from any child screen.
     */
    override fun onResume() {
        super.onResume()
        // 从「关于我们」返回后绿点可能已消失
        findViewById<ImageView>(R.id.iv_badge_about_us).visibility =
            if (AboutUsBadgePrefs.shouldShowSettingsDot(this)) View.VISIBLE else View.GONE
    }
}
