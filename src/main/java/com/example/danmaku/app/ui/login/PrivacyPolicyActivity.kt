/*
 * Shows the privacy policy screen. It sets up the status bar and layout, records through
 * AboutUsBadgePrefs that the policy was seen, and makes the back icon close the screen. It then
 * renders the policy string resource as HTML.
 */
package com.example.danmaku.app.ui.login

import android.os.Bundle
import android.text.Html
import android.widget.ImageView
import android.widget.TextView
import com.example.danmaku.R
import com.example.danmaku.app.ui.BaseActivity
import com.example.danmaku.app.utils.AboutUsBadgePrefs

class PrivacyPolicyActivity : BaseActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setupStatusBar()
        setContentView(R.layout.activity_privacy_policy)
        AboutUsBadgePrefs.markPrivacyPolicySeen(this)
        findViewById<ImageView>(R.id.iv_back).setOnClickListener { finish() }
        findViewById<TextView>(R.id.tv_title)?.text = getString(R.string.privacy_policy_title)
        // FROM_HTML_MODE_COMPACT separates block-level elements with single line breaks instead of
        // blank lines.
        findViewById<TextView>(R.id.tv_privacy_content).text =
            Html.fromHtml(getString(R.string.privacy_policy_content), Html.FROM_HTML_MODE_COMPACT)
    }
}
