/*
 * Shows the AI clone entry screen, with one row for the current user's own clone and one for
 * adding a friend's clone by share code. onCreate and onResume both call refresh, which decides
 * from ClonePreferences whether the own-clone row opens the result page or a welcome dialog. Share
 * codes are entered in a dialog, resolved through UserInfoRepository in a coroutine on
 * lifecycleScope, and recorded in ClonePreferences before GiftBoxCloneActivity opens. The repo
 * field is shared state that every path sets again if it is still null.
 */
package com.example.danmaku.app.ui.main

import android.app.Dialog
import android.content.Intent
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.view.Gravity
import android.view.LayoutInflater
import android.view.ViewGroup
import android.view.WindowManager
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView

import androidx.lifecycle.lifecycleScope

import com.example.danmaku.R
import com.example.danmaku.app.data.Repository.UserInfoRepository
import com.example.danmaku.app.data.Repository.UserInfoRepositorySingleton
import com.example.danmaku.app.ui.BaseActivity
import com.example.danmaku.app.ui.danmaku.AiCloneChatActivity
import com.example.danmaku.app.ui.danmaku.AiCloneResultActivity
import com.example.danmaku.app.ui.danmaku.GiftBoxCloneActivity
import com.example.danmaku.app.utils.ClonePreferences
import com.example.danmaku.app.utils.FixedToast
import com.example.danmaku.app.utils.RolePromptManager

import kotlinx.coroutines.launch

/**
 * Holds no list of clones itself; each refresh re-reads the state from ClonePreferences.
 */
class MyAiCloneActivity : BaseActivity() {

    /**
     * Filled lazily from the singleton so that refresh and the share-code coroutine can both
     * repair it if it is null.
     */
    private var repo: UserInfoRepository? = null
    /**
     * Forwarded as the avatar extra to the result page; it is not assigned anywhere in this class.
     */
    private var currentIconUrl: String? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setupStatusBar()
        setContentView(R.layout.activity_my_ai_clone)

        repo = UserInfoRepositorySingleton.getInstance(applicationContext)

        findViewById<ImageView>(R.id.iv_back).setOnClickListener { finish() }

        // 默认：当前用户无自己的AI分身才显示“去创建”，有则显示“我的AI分身”
        refresh()
    }

    /**
     * Calling refresh here too means the row text and click target update after returning from
     * creating a clone, not only on first launch.
     */
    override fun onResume() {
        super.onResume()
        refresh()
    }

    /**
     * Rebinds the row text and click listeners each time, replacing the earlier listeners, so the
     * row always matches the current preference state.
     */
    private fun refresh() {
        repo = repo ?: UserInfoRepositorySingleton.getInstance(applicationContext)
        // Can be null when no user is loaded, and that null is passed as is to every
        // ClonePreferences lookup.
        val userId = repo?.currentUser?.value?.userId

        val llAiClone = findViewById<LinearLayout>(R.id.ll_ai_clone)
        val tvAiCloneRow = findViewById<TextView>(R.id.tv_ai_clone_row)
        val llAddOtherClone = findViewById<LinearLayout>(R.id.ll_add_other_clone)

        if (ClonePreferences.hasMyClone(this, userId)) {
            ClonePreferences.applyCurrentUserCloneOnly(this, userId)
            val myName = ClonePreferences.getMyCloneName(this, userId) ?: "我的AI分身"
            tvAiCloneRow.text = myName
            // The clone fields are read again inside the click, so edits saved after this refresh
            // still reach the result page.
            llAiClone.setOnClickListener {
                val name = ClonePreferences.getMyCloneName(this, userId) ?: "星辰"
                val username = ClonePreferences.getMyCloneUsername(this, userId) ?: "@xingchen"
                val intro = ClonePreferences.getMyCloneIntro(this, userId) ?: ""
                val shareCode = ClonePreferences.getMyCloneShareCode(this, userId) ?: "STAR-2024-XK8P"
                val sex = ClonePreferences.getMyCloneSex(this, userId)
                // 这里给结果页使用，缺省值为静态占位
                startActivity(Intent(this, AiCloneResultActivity::class.java).apply {
                    putExtra("clone_name", name)
                    putExtra("clone_username", username)
                    putExtra("clone_intro", intro)
                    putExtra("share_code", shareCode)
                    putExtra("clone_sex", sex)
                    putExtra("clone_user_id", userId)
                    putExtra("user_avatar_url", currentIconUrl)
                })
            }
        } else {
            tvAiCloneRow.text = "去创建"
            llAiClone.setOnClickListener { showAiCloneWelcomeDialog() }
        }

        // Bound in both branches, because adding a friend's clone does not depend on having one's
        // own.
        llAddOtherClone.setOnClickListener { showInputShareCodeDialog() }
    }

    /**
     * 从「我的」点击「去创建」弹出欢迎对话框
     */
    private fun showAiCloneWelcomeDialog() {
        val view = LayoutInflater.from(this).inflate(R.layout.dialog_ai_clone_welcome, null)
        val ivClose = view.findViewById<ImageView>(R.id.iv_close)
        val btnStartChat = view.findViewById<LinearLayout>(R.id.btn_start_chat)
        val tvHasCode = view.findViewById<TextView>(R.id.tv_has_code)
        // Full-screen dialog with a transparent background and no dimming, so the inflated layout
        // draws its own backdrop.
        val dialog = Dialog(this, R.style.FullScreenDialog).apply {
            setContentView(view)
            setCancelable(true)
            setCanceledOnTouchOutside(true)
            window?.apply {
                setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
                setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)
                setGravity(Gravity.CENTER)
                clearFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND)
            }
        }
        ivClose.setOnClickListener { dialog.dismiss() }
        // Starts the chat page with no transition and dismisses the dialog 80 ms later; the
        // isShowing check avoids dismissing twice if the user already closed it.
        btnStartChat.setOnClickListener {
            startActivity(Intent(this@MyAiCloneActivity, AiCloneChatActivity::class.java))
            overridePendingTransition(0, 0)
            // 打开 AI 分身对话页后稍作延迟再关闭欢迎窗
            dialog.window?.decorView?.postDelayed({ if (dialog.isShowing) dialog.dismiss() }, 80)
        }
        // Dismisses the welcome dialog before opening the share-code dialog, so only one dialog is
        // shown at a time.
        tvHasCode.setOnClickListener {
            dialog.dismiss()
            showInputShareCodeDialog()
        }
        dialog.show()
    }

    private fun showInputShareCodeDialog() {
        // Reuses the nickname-editing layout, and sets its title, hint and counter for share-code
        // input.
        val view = LayoutInflater.from(this).inflate(R.layout.dialog_edit_nickname, null)
        val tvTitle = view.findViewById<TextView>(R.id.tv_dialog_title)
        val etInput = view.findViewById<EditText>(R.id.et_nickname_input)
        val tvCancel = view.findViewById<TextView>(R.id.tv_cancel)
        val tvConfirm = view.findViewById<TextView>(R.id.tv_confirm)
        val tvCharCount = view.findViewById<TextView>(R.id.tv_char_count)

        tvTitle.text = "输入分享码"
        etInput.hint = "请输入好友的分享码，如 STAR-2024-XXXX"
        etInput.setText("")
        tvCharCount.text = "0/20"
        etInput.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}
            override fun afterTextChanged(s: Editable?) {
                // Caps the input at 20 characters; pasting 25 characters shows "20/20" and
                // rewrites the text to its first 20. That setText fires this watcher again at
                // length 20, where nothing more is cut.
                val len = (s?.length ?: 0).coerceAtMost(20)
                tvCharCount.text = "$len/20"
                if (s != null && s.length > 20) {
                    etInput.setText(s.subSequence(0, 20).toString())
                    etInput.setSelection(20)
                }
            }
        })

        val dialog = Dialog(this, R.style.FullScreenDialog).apply {
            setContentView(view)
            setCancelable(true)
            setCanceledOnTouchOutside(true)
            window?.apply {
                setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
                setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)
                setGravity(Gravity.CENTER)
                setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE)
                clearFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND)
            }
        }
        (view as? FrameLayout)?.getChildAt(0)?.setOnClickListener { dialog.dismiss() }
        tvCancel.setOnClickListener { dialog.dismiss() }
        // Blank or whitespace-only input only shows a toast and keeps the dialog open; any other
        // input closes it before the network lookup.
        tvConfirm.setOnClickListener {
            val code = etInput.text.toString().trim()
            if (code.isEmpty()) {
                FixedToast.showShort(this@MyAiCloneActivity, "请输入分享码")
                return@setOnClickListener
            }
            dialog.dismiss()
            // The lookup runs in lifecycleScope, so it is cancelled if the activity is destroyed
            // before the response arrives.
            lifecycleScope.launch {
                repo = repo ?: UserInfoRepositorySingleton.getInstance(applicationContext)
                val resp = repo?.getAiCloneByShareCode(code)
                val data = resp?.data
                if (data != null) {
                    val name = data.cloneName ?: "来自分享的分身"
                    val intro = (data.intro ?: "").ifBlank { "通过分享码添加的AI分身" }
                    val avatar = data.cloneAvatar
                    // Falls back to the typed code when the response has none, so later preference
                    // keys stay stable.
                    val shareCode = data.shareCode ?: code
                    // Looks up a previously recorded role for this share code, which is then
                    // checked against the custom role list.
                    val existingName = ClonePreferences.getSharedCloneRoleName(this@MyAiCloneActivity, shareCode)
                    val customNames = RolePromptManager.getCustomNames(this@MyAiCloneActivity)
                    // 若该角色不在自定义角色列表中，清除该分享码对应的已添加状态
                    if (existingName != null && !customNames.contains(existingName)) {
                        ClonePreferences.clearSharedCloneByShareCode(this@MyAiCloneActivity, shareCode)
                    }
                    // Read again after the possible clear above, so a stale entry counts as not
                    // yet added.
                    val hasExisting = ClonePreferences.getSharedCloneRoleName(this@MyAiCloneActivity, shareCode) != null
                    val savedIntro = ClonePreferences.getSharedCloneIntro(this@MyAiCloneActivity, shareCode)?.trim().orEmpty()
                    // Re-adds when the code is new or the intro changed. If the saved intro is
                    // "Hi" and the server now sends "Hi there", the clone is saved again and the
                    // gift page opens; identical intros after trimming only show a toast.
                    if (!hasExisting || savedIntro != intro.trim()) {
                        ClonePreferences.saveLoadedByShareCode(this@MyAiCloneActivity, shareCode, name)
                        ClonePreferences.addSharedCloneToRole(this@MyAiCloneActivity, name, intro, avatar, data.sex, shareCode)
                        startActivity(Intent(this@MyAiCloneActivity, GiftBoxCloneActivity::class.java).apply {
                            putExtra("clone_name", name)
                            putExtra("clone_intro", intro)
                            putExtra("clone_avatar_url", avatar)
                            putExtra("share_code", shareCode)
                        })
                    } else {
                        FixedToast.showShort(this@MyAiCloneActivity, "您已添加过该分身，暂无更新")
                    }
                } else {
                    // A null response or null data both land here, using the server message when
                    // there is one.
                    FixedToast.showShort(this@MyAiCloneActivity, resp?.message ?: "分享码无效")
                }
            }
        }
        dialog.show()
    }
}
