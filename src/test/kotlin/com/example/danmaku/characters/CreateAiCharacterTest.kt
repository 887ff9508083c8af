/*
 * Robolectric tests of CreateAiCharacterActivity against BackendStub. login stores a stub token
 * directly in user_prefs and creates the group "猫咪". chooseGroup runs the group picker and feeds
 * its result back to the creator. The tests check the input and group checks before generation,
 * then editing and adding a generated character. They also check how moderation and
 * sensitive-person rules filter or mask what comes back.
 */
package com.example.danmaku.characters

import android.app.Activity
import android.view.View
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.example.danmaku.R
import com.example.danmaku.app.ui.danmaku.CreateAiCharacterActivity
import com.example.danmaku.app.ui.danmaku.SelectGroupActivity
import com.example.danmaku.app.utils.RolePromptManager
import com.example.danmaku.characters.CharTestSupport.idle
import com.example.danmaku.characters.CharTestSupport.lastToast
import com.example.danmaku.characters.CharTestSupport.names
import com.example.danmaku.characters.CharTestSupport.row
import com.example.danmaku.login.waitUntil
import org.json.JSONArray
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import stubs.backend.BackendStub

@RunWith(RobolectricTestRunner::class)
class CreateAiCharacterTest {

    private val ctx get() = RuntimeEnvironment.getApplication()

    /**
     * Builds SelectGroupActivity from the captured request, clicks the named group's header, and
     * passes the picker's result code and intent back through receiveResult.
     */
    private fun chooseGroup(activity: Activity, name: String) {
        activity.findViewById<View>(R.id.ll_group_selector).performClick()
        val request = shadowOf(activity).nextStartedActivityForResult
        val picker = Robolectric.buildActivity(SelectGroupActivity::class.java, request.intent).setup().get()
        val groups = picker.findViewById<LinearLayout>(R.id.ll_groups_container)
        (0 until groups.childCount).map { groups.getChildAt(it) }.first { it.tag == name }
            .findViewById<View>(R.id.card_group_header).performClick()
        shadowOf(activity).receiveResult(request.intent, shadowOf(picker).resultCode, shadowOf(picker).resultIntent)
    }

    private fun login(phone: String) {
        BackendStub.start()
        val token = BackendStub.issueToken(BackendStub.register(phone, "pw123456"))
        // commit writes synchronously, so the token is in place before the activity is built.
        ctx.getSharedPreferences("user_prefs", 0).edit().putString("TOKEN", token).commit()
        RolePromptManager.saveCustomGroup(ctx, "猫咪")
    }

    @Test
    fun generateEditAndAddToGroup() {
        login("13700000001")
        // 全部角色停用：请求里只有关键词，没有风格样例
        RolePromptManager.ensureDiscoverDefaultRosterPolicy(ctx)
        // Turns off each character in the default roster before the activity is built.
        RolePromptManager.getDiscoverDefaultRosterNames(ctx).forEach { RolePromptManager.setSquareCharacterEnabled(ctx, it, false) }
        val activity = Robolectric.buildActivity(CreateAiCharacterActivity::class.java).setup().get()
        val input = activity.findViewById<EditText>(R.id.et_character_input)
        val generate = activity.findViewById<View>(R.id.btn_quick_generate)
        val list = activity.findViewById<RecyclerView>(R.id.rv_character_list)

        generate.performClick()
        // The first two clicks show the validation order: an empty keyword is rejected before a
        // missing group.
        assertEquals("请输入关键词", lastToast())
        input.setText("猫娘")
        generate.performClick()
        assertEquals("请先选择分组", lastToast())

        chooseGroup(activity, "猫咪")
        assertEquals("猫咪", activity.findViewById<TextView>(R.id.tv_group_name).text.toString())
        generate.performClick()
        // Generation completes asynchronously; the list becomes visible once results arrive.
        waitUntil { list.visibility == View.VISIBLE }
        // One keyword yields three named variants.
        assertEquals(listOf("猫娘·晨", "猫娘·夜", "猫娘·星"), names(list))

        // 编辑后再加入分组
        row(list, 0).findViewById<View>(R.id.ll_character_info_click).performClick()
        val edit = ShadowDialog.getLatestDialog()
        edit.findViewById<EditText>(R.id.et_character_name).setText("小猫晨")
        // Closing the edit dialog saves the new name into the list row.
        edit.findViewById<View>(R.id.iv_close).performClick()
        idle()
        assertEquals("小猫晨", names(list)[0])
        row(list, 0).findViewById<View>(R.id.btn_add).performClick()
        // Index 0 assumes the added character is the first entry in the custom list.
        val saved = JSONArray(RolePromptManager.getCustom(ctx)).getJSONObject(0)
        assertEquals("小猫晨" to "猫咪", saved.optString("name") to saved.optString("gameName"))
        assertTrue(RolePromptManager.isCharacterEnabled(ctx, "小猫晨"))

        // 不合适的话题被拒绝
        input.setText("毒品")
        generate.performClick()
        // A rejected topic produces only this toast, and the test waits for it asynchronously.
        waitUntil { lastToast() == "该话题不适合生成角色，换个关键词试试吧" }
    }

    @Test
    fun moderationDropsHighRiskMasksMediumRiskAndSensitiveNameIsDropped() {
        login("13700000002")
        val activity = Robolectric.buildActivity(CreateAiCharacterActivity::class.java).setup().get()
        chooseGroup(activity, "猫咪")
        // These edits change the stub's shared state; they are cleared right after generation so
        // that later tests start clean.
        BackendStub.moderationRisks += mapOf("走私" to "high", "擦边" to "medium")
        BackendStub.sensitivePersons += "张三"
        // 默认角色启用：请求里关键词后面跟着风格样例；每个关键词一个角色，名字含「张三」的被敏感人物检测剔除
        activity.findViewById<EditText>(R.id.et_character_input).setText("猫娘 走私 擦边 张三")
        activity.findViewById<View>(R.id.btn_quick_generate).performClick()
        val list = activity.findViewById<RecyclerView>(R.id.rv_character_list)
        waitUntil { list.visibility == View.VISIBLE }
        BackendStub.moderationRisks.clear()
        BackendStub.sensitivePersons.clear()
        // The high-risk keyword produces no character and the 张三 character is dropped, leaving one
        // variant each for 猫娘 and 擦边.
        assertEquals(listOf("猫娘·晨", "擦边·星"), names(list))
        // The medium-risk character is kept, but its description is masked.
        assertEquals("···，···，···，···", row(list, 1).findViewById<TextView>(R.id.tv_description).text.toString())
    }
}
