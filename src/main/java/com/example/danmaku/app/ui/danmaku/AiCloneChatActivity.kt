/*
 * Runs a scripted three-question chat that collects a clone's name, gender and self-introduction,
 * then creates the clone on the server. Each send adds the user's message, then the next question,
 * to the messages list that the adapter renders. answers fills in the same order as questions, so
 * index 0 holds the name, 1 the gender text and 2 the introduction. generateClone reads those
 * positions and resolves a login token, then calls the repository on lifecycleScope. On success it
 * saves the clone through ClonePreferences, opens the result page with the same values as extras
 * and finishes.
 */
package com.example.danmaku.app.ui.danmaku

import android.content.Intent
import android.os.Bundle
import android.widget.EditText
import android.widget.ImageView
import android.widget.TextView
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.example.danmaku.R
import com.example.danmaku.app.data.Repository.UserInfoRepositorySingleton
import com.example.danmaku.app.data.model.Result
import com.example.danmaku.app.data.model.UpsertAiCloneRequest
import com.example.danmaku.app.ui.BaseActivity
import com.example.danmaku.app.ui.main.LLMChatMessage
import com.example.danmaku.app.ui.main.LLMChatMessageAdapter
import com.example.danmaku.app.utils.ClonePreferences
import com.example.danmaku.app.utils.FixedToast
import kotlinx.coroutines.launch

/**
 * AI分身对话页：依次回答名字、性别、自我介绍，然后生成分身
 * （保存到服务端 → 本地记录 → 结果页）
 */
class AiCloneChatActivity : BaseActivity() {

    /**
     * generateClone reads answers by these same positions, so the order of the questions fixes
     * what each answer means.
     */
    private val questions = listOf(
        "你好！先给你的AI分身起个名字吧～",
        "你的分身是男生还是女生？",
        "用几句话介绍一下你自己吧：性格、爱好、说话习惯都可以"
    )
    /**
     * The adapter holds this list by reference. addMessage appends to it and then notifies the
     * inserted position.
     */
    private val messages = mutableListOf<LLMChatMessage>()
    private val answers = mutableListOf<String>()
    private lateinit var adapter: LLMChatMessageAdapter
    private lateinit var rvMessages: RecyclerView

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setupStatusBar()
        setContentView(R.layout.activity_ai_clone_chat)
        findViewById<ImageView>(R.id.iv_back).setOnClickListener { finish() }

        rvMessages = findViewById(R.id.rv_messages)
        rvMessages.layoutManager = LinearLayoutManager(this)
        adapter = LLMChatMessageAdapter(messages)
        rvMessages.adapter = adapter
        // Only the first question is shown at start. Each later question appears right after the
        // previous answer.
        addMessage(questions[0], false)

        val etInput = findViewById<EditText>(R.id.et_input)
        findViewById<TextView>(R.id.btn_send).setOnClickListener {
            val text = etInput.text.toString().trim()
            if (text.isEmpty()) return@setOnClickListener
            etInput.setText("")
            addMessage(text, true)
            // Messages sent after the third answer still appear in the chat but are not stored, so
            // they cannot overwrite an earlier answer.
            if (answers.size < questions.size) answers.add(text)
            // After the third answer, getOrNull(3) is null, so the completion prompt is shown
            // instead of a question. The prompt repeats on every further send.
            addMessage(questions.getOrNull(answers.size) ?: "资料已收集完毕，点击「生成我的AI分身」吧！", false)
        }
        findViewById<TextView>(R.id.btn_generate_clone).setOnClickListener { generateClone() }
    }

    private fun addMessage(content: String, isUser: Boolean) {
        messages.add(LLMChatMessage(content, isUser))
        adapter.notifyItemInserted(messages.size - 1)
        rvMessages.scrollToPosition(messages.size - 1)
    }

    private fun generateClone() {
        if (answers.size < questions.size) {
            FixedToast.showShort(this, "请先回答完所有问题")
            return
        }
        val repo = UserInfoRepositorySingleton.getInstance(applicationContext)
        val user = repo.currentUser.value
        // Prefers the current user's token and falls back to repo.cachedToken when that token is
        // null or blank. A missing user or a blank token both stop here with a login prompt.
        val token = user?.token?.takeIf { it.isNotBlank() } ?: repo.cachedToken
        if (user == null || token.isBlank()) {
            FixedToast.showShort(this, "请先登录")
            return
        }
        val name = answers[0]
        // The free-text gender answer is matched by substring, and 女 is checked first, so an
        // answer containing both maps to 女. An answer containing neither sends null.
        val sex = when {
            answers[1].contains("女") -> "女"
            answers[1].contains("男") -> "男"
            else -> null
        }
        val intro = answers[2]
        lifecycleScope.launch {
            when (val result = repo.upsertUserAiClone(token, UpsertAiCloneRequest(name, intro, sex))) {
                is Result.Success -> {
                    val data = result.data.data
                    // Server values win when present. The clone name falls back to the typed name,
                    // and username and share code fall back to empty strings.
                    val cloneName = data?.cloneName ?: name
                    val username = data?.username.orEmpty()
                    val shareCode = data?.shareCode.orEmpty()
                    ClonePreferences.saveMyClone(this@AiCloneChatActivity, cloneName, username, intro, shareCode, sex, user.userId)
                    startActivity(Intent(this@AiCloneChatActivity, AiCloneResultActivity::class.java).apply {
                        putExtra("clone_name", cloneName)
                        putExtra("clone_username", username)
                        putExtra("clone_intro", intro)
                        putExtra("share_code", shareCode)
                        putExtra("clone_sex", sex)
                        putExtra("clone_user_id", user.userId)
                    })
                    finish()
                }
                is Result.Error -> FixedToast.showShort(this@AiCloneChatActivity, result.exception.message ?: "生成分身失败")
            }
        }
    }
}
