/*
 * Shows the user agreement from a string resource, rendered as HTML in compact mode. Opening the
 * page stores the current agreement revision as seen, which clears the agreement dot on the about
 * page.
 */
package com.example.danmaku.app.ui.login

import android.os.Bundle
import android.text.Html
import android.widget.ImageView
import android.widget.TextView
import com.example.danmaku.R
import com.example.danmaku.app.ui.BaseActivity
import com.example.danmaku.app.utils.AboutUsBadgePrefs

class UserAgreementActivity : BaseActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setupStatusBar()
        setContentView(R.layout.activity_user_agreement)
        // 打开即视为已阅读，清除「关于我们」中的协议红点
        AboutUsBadgePrefs.markUserAgreementSeen(this)
        findViewById<ImageView>(R.id.iv_back).setOnClickListener { finish() }
        findViewById<TextView>(R.id.tv_title).text = getString(R.string.user_agreement_title)
        // FROM_HTML_MODE_COMPACT takes the two-argument fromHtml overload, available from API 24.
        findViewById<TextView>(R.id.tv_agreement_content).text =
            Html.fromHtml(getString(R.string.user_agreement_content), Html.FROM_HTML_MODE_COMPACT)
    }
}
