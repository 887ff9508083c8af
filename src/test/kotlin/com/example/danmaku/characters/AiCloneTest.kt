/*
 * End-to-end Robolectric tests of the AI clone flows against BackendStub. Before each test, login
 * registers a random phone number, resets the repository singleton, logs in through it and waits
 * for the current user. One test answers the chat questions, generates a clone, and follows the
 * started intents through the result and share screens. The other redeems share codes on
 * MyAiCloneActivity and finishes in the gift box. started polls for a launched intent because some
 * launches happen only after asynchronous work.
 */
package com.example.danmaku.characters

import android.app.Activity
import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.view.View
import android.widget.EditText
import android.widget.TextView
import com.example.danmaku.R
import com.example.danmaku.app.data.Repository.UserInfoRepositorySingleton
import com.example.danmaku.app.data.model.LoggedInUser
import com.example.danmaku.app.data.model.Result
import com.example.danmaku.app.ui.danmaku.AiCloneChatActivity
import com.example.danmaku.app.ui.danmaku.AiCloneResultActivity
import com.example.danmaku.app.ui.danmaku.AiCloneShareActivity
import com.example.danmaku.app.ui.danmaku.GiftBoxCloneActivity
import com.example.danmaku.app.ui.main.MyAiCloneActivity
import com.example.danmaku.app.utils.ClonePreferences
import com.example.danmaku.app.utils.RolePromptManager
import com.example.danmaku.characters.CharTestSupport.idle
import com.example.danmaku.characters.CharTestSupport.lastToast
import com.example.danmaku.login.waitUntil
import java.time.Duration
import kotlinx.coroutines.runBlocking
import org.json.JSONArray
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import stubs.backend.BackendStub

@RunWith(RobolectricTestRunner::class)
class AiCloneTest {

    private val ctx get() = RuntimeEnvironment.getApplication()
    private lateinit var user: LoggedInUser

    @Before
    fun login() {
        BackendStub.start()
        // The suffix is 10000000 plus 0..89999998, so it always has eight digits and the phone
        // always has 11. For example, 0.5 gives 138 followed by 54999999.
        val phone = "138" + (10000000 + (Math.random() * 89999999).toInt())
        BackendStub.register(phone, "pw123456")
        // Clearing the singleton makes getInstance build a new repository with this test's
        // context.
        UserInfoRepositorySingleton.userInfoRepository = null
        val repo = UserInfoRepositorySingleton.getInstance(ctx)
        // The cast throws if login does not return Success, so setup fails right away.
        user = (runBlocking { repo.login(phone, "pw123456", true) } as Result.Success).data
        waitUntil { repo.currentUser.value != null }
    }

    private fun started(activity: Activity): Intent {
        var next: Intent? = null
        // nextStartedActivity removes the intent from the queue, so the polled value is captured
        // in next rather than fetched again.
        waitUntil { shadowOf(activity).nextStartedActivity?.also { next = it } != null }
        return next!!
    }

    @Test
    fun createCloneInChatSeeResultAndShareCode() {
        val chat = Robolectric.buildActivity(AiCloneChatActivity::class.java).setup().get()
        chat.findViewById<View>(R.id.btn_generate_clone).performClick()
        // Clicking generate before answering the questions produces this toast and starts nothing.
        assertEquals("请先回答完所有问题", lastToast())
        listOf("小星", "女生", "喜欢画画的夜猫子").forEach {
            chat.findViewById<EditText>(R.id.et_input).setText(it)
            chat.findViewById<View>(R.id.btn_send).performClick()
        }
        chat.findViewById<View>(R.id.btn_generate_clone).performClick()
        val toResult = started(chat)
        // The expected share code is read from the stub's record for this user's token.
        val code = BackendStub.userOf(user.token)!!.clone!!["share_code"]!!
        assertEquals(AiCloneResultActivity::class.java.name, toResult.component!!.className)
        assertEquals(code, ClonePreferences.getMyCloneShareCode(ctx, user.userId))
        // The answer "女生" is stored as "女".
        assertEquals("女", ClonePreferences.getMyCloneSex(ctx, user.userId))

        val result = Robolectric.buildActivity(AiCloneResultActivity::class.java, toResult).setup().get()
        assertEquals("小星", result.findViewById<TextView>(R.id.tv_result_name).text.toString())
        result.findViewById<View>(R.id.btn_generate_share_code).performClick()
        val toShare = shadowOf(result).nextStartedActivity

        val share = Robolectric.buildActivity(AiCloneShareActivity::class.java, toShare).setup().get()
        assertEquals(code, share.findViewById<TextView>(R.id.tv_share_code).text.toString())
        share.findViewById<View>(R.id.btn_copy_code).performClick()
        val clipboard = ctx.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
        assertEquals(code, clipboard.primaryClip!!.getItemAt(0).text.toString())
        share.findViewById<View>(R.id.btn_send_to_friend).performClick()
        // The chooser wraps the real send intent in EXTRA_INTENT; the deprecated untyped getter is
        // suppressed.
        val chooser = shadowOf(share).nextStartedActivity
        @Suppress("DEPRECATION")
        val send = chooser.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
        assertEquals(Intent.ACTION_SEND, send.action)
        assertEquals("image/jpeg", send.type)
    }

    @Test
    fun redeemFriendCloneCode() {
        // Registers a second user whose clone map is preset, so the code AMING1 resolves to it.
        BackendStub.register("13912345678").clone = mapOf(
            "clone_name" to "阿明", "username" to "阿明的主人", "intro" to "爱打篮球", "share_code" to "AMING1", "sex" to "男", "clone_avatar" to null
        )
        val page = Robolectric.buildActivity(MyAiCloneActivity::class.java).setup().get()
        // Opens the add-clone dialog and submits the code through the latest dialog.
        fun redeem(code: String) {
            page.findViewById<View>(R.id.ll_add_other_clone).performClick()
            val dialog = ShadowDialog.getLatestDialog()
            dialog.findViewById<EditText>(R.id.et_nickname_input).setText(code)
            dialog.findViewById<View>(R.id.tv_confirm).performClick()
        }
        redeem("NOPE00")
        // The invalid code is reported asynchronously, so the test waits for the toast instead of
        // reading it at once.
        waitUntil { lastToast() == "分享码无效" }

        redeem("AMING1")
        val toGift = started(page)
        // Redeeming stores the friend's clone as a custom role in the "AI分身" group and enables it.
        val roles = JSONArray(RolePromptManager.getCustom(ctx))
        val role = (0 until roles.length()).map { roles.getJSONObject(it) }.first { it.optString("name") == "阿明" }
        assertEquals("AI分身", role.optString("gameName"))
        assertTrue(RolePromptManager.isCharacterEnabled(ctx, "阿明"))

        val gift = Robolectric.buildActivity(GiftBoxCloneActivity::class.java, toGift).setup().get()
        gift.findViewById<View>(R.id.gift_box_container).performClick()
        // Advances the main looper by two seconds of simulated time so the delayed confirm button
        // becomes visible.
        shadowOf(android.os.Looper.getMainLooper()).idleFor(Duration.ofSeconds(2))
        val confirm = gift.findViewById<View>(R.id.btn_confirm)
        assertEquals(View.VISIBLE, confirm.visibility)
        confirm.performClick()
        assertEquals("已加入角色管理-AI分身分组", lastToast())
        assertTrue(gift.isFinishing)
    }
}
