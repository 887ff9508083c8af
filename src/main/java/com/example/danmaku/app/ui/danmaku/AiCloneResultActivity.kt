/*
 * Shows the finished clone's name, handle, intro, gender icon and avatar, all read from launch
 * extras, with fixed defaults when an extra is missing. Gender and share code fall back to
 * ClonePreferences, looked up by the "clone_user_id" extra. The chat button opens
 * AiCloneChatActivity and closes this screen. The share button forwards name, username, intro,
 * share code and avatar URL to AiCloneShareActivity under the same extra keys that screen reads.
 */
package com.example.danmaku.app.ui.danmaku

import android.content.Intent
import android.os.Bundle
import android.text.TextUtils
import android.view.View
import android.view.ViewOutlineProvider
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView

import com.example.danmaku.R
import com.example.danmaku.app.ui.BaseActivity
import com.example.danmaku.app.utils.ClonePreferences
import com.example.danmaku.app.utils.ImageLoader

/**
 * AI分身生成完成页
 */
class AiCloneResultActivity : BaseActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setupStatusBar()
        setContentView(R.layout.activity_ai_clone_result)

        initViews()
    }

    private fun initViews() {
        val ivBack = findViewById<ImageView>(R.id.iv_back)
        val ivAvatar = findViewById<ImageView>(R.id.iv_result_avatar)
        val ivGender = findViewById<ImageView>(R.id.iv_result_gender)
        val tvName = findViewById<TextView>(R.id.tv_result_name)
        val tvUsername = findViewById<TextView>(R.id.tv_result_username)
        val tvIntro = findViewById<TextView>(R.id.tv_result_intro)
        val tvIntroExpand = findViewById<TextView>(R.id.tv_intro_expand)
        val btnChat = findViewById<LinearLayout>(R.id.btn_chat_with_clone)
        val btnShare = findViewById<LinearLayout>(R.id.btn_generate_share_code)

        val cloneName = intent.getStringExtra("clone_name") ?: "星辰"
        val cloneUsername = intent.getStringExtra("clone_username") ?: "@xingchen"
        val cloneIntro = intent.getStringExtra("clone_intro") ?: "这是一个示例分身简介，你可以在生成完成后传入真实内容。"
        val userAvatarUrl = intent.getStringExtra("user_avatar_url")
        val cloneUserId = intent.getStringExtra("clone_user_id")
        // An explicit "clone_sex" extra wins; otherwise the stored sex for cloneUserId is used,
        // and that lookup may receive a null id.
        val sex = intent.getStringExtra("clone_sex")
            ?: ClonePreferences.getMyCloneSex(this, cloneUserId)

        tvName.text = cloneName
        tvUsername.text = cloneUsername
        tvIntro.text = cloneIntro
        // Only the exact strings "女" and "男" show an icon; null or any other value hides the view
        // so it takes no space.
        if (sex == "女") {
            ivGender.setImageResource(R.drawable.girl)
            ivGender.visibility = View.VISIBLE
        } else if (sex == "男") {
            ivGender.setImageResource(R.drawable.boy)
            ivGender.visibility = View.VISIBLE
        } else {
            ivGender.visibility = View.GONE
        }

        // The toggle only appears for intros longer than 80 characters: an 81-character intro
        // shows "展开", while an 80-character one leaves the toggle as the layout defines it.
        val shouldExpand = cloneIntro.length > 80
        if (shouldExpand) {
            tvIntroExpand.visibility = View.VISIBLE
            tvIntroExpand.text = "展开"
        }
        // This flag is captured by the click lambda, so it keeps its value across clicks and
        // restarts as collapsed each time initViews runs.
        var expanded = false
        tvIntroExpand.setOnClickListener {
            // Guards against the toggle being clickable when the layout shows it for a short
            // intro.
            if (!shouldExpand) return@setOnClickListener
            expanded = !expanded
            if (expanded) {
                tvIntro.maxLines = Int.MAX_VALUE
                tvIntroExpand.text = "收起"
            } else {
                // Collapsing goes back to four lines with a trailing ellipsis; expanding lifts the
                // line limit entirely.
                tvIntro.maxLines = 4
                tvIntro.ellipsize = TextUtils.TruncateAt.END
                tvIntroExpand.text = "展开"
            }
        }

        // A null or blank URL skips the loader and shows the same drawable the loader uses as its
        // placeholder.
        if (!userAvatarUrl.isNullOrBlank()) {
            ImageLoader.loadImage(
                this,
                userAvatarUrl,
                ivAvatar,
                R.drawable.tuanzi
            )
        } else {
            ivAvatar.setImageResource(R.drawable.tuanzi)
        }
        // Clips the avatar to the outline of its background drawable, so the picture takes that
        // background's shape.
        ivAvatar.outlineProvider = ViewOutlineProvider.BACKGROUND
        ivAvatar.clipToOutline = true

        ivBack.setOnClickListener { finish() }
        
        btnChat.setOnClickListener {
            // 跳转到与分身聊天页面
            val intent = Intent(this, AiCloneChatActivity::class.java)
            startActivity(intent)
            // Finishing here means Back from the chat screen does not return to this result page.
            finish()
        }
        
        btnShare.setOnClickListener {
            // 跳转到生成分享码页面
            val shareCodeToUse = intent.getStringExtra("share_code")
                ?: ClonePreferences.getMyCloneShareCode(this, cloneUserId)
                ?: "STAR-2024-XK8P"
            val intent = Intent(this, AiCloneShareActivity::class.java)
            intent.putExtra("clone_name", cloneName)
            intent.putExtra("clone_username", cloneUsername)
            intent.putExtra("clone_intro", cloneIntro)
            intent.putExtra("share_code", shareCodeToUse)
            intent.putExtra("user_avatar_url", userAvatarUrl)
            // Unlike chat, this screen stays open, so Back from the share page returns here.
            startActivity(intent)
        }
    }
}
