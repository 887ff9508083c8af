/*
 * Robolectric UI tests for AiCharacterManageActivity. They drive the activity by clicks and check
 * the results through RolePromptManager's stored state and the latest toast. Before each test,
 * seed creates the custom group "同学" with two enabled characters and then builds the activity.
 * Group cards are located by view tag, and character rows by their displayed name. The tests cover
 * enable toggles and select-all, group create/rename/delete, label editing with batch move and
 * delete, and avatar picking.
 */
package com.example.danmaku.characters

import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Color
import android.graphics.drawable.BitmapDrawable
import android.net.Uri
import android.view.View
import android.widget.CheckBox
import android.widget.EditText
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RadioButton
import android.widget.RadioGroup
import android.widget.TextView
import com.example.danmaku.R
import com.example.danmaku.app.ui.danmaku.AiCharacterManageActivity
import com.example.danmaku.app.utils.RolePromptManager
import com.example.danmaku.characters.CharTestSupport.idle
import com.example.danmaku.characters.CharTestSupport.lastToast
import java.io.File
import org.json.JSONArray
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowDialog

@RunWith(RobolectricTestRunner::class)
class AiCharacterManageTest {

    /**
     * The getter re-reads the application on each access, so every use sees the current test's
     * Robolectric application.
     */
    private val ctx get() = RuntimeEnvironment.getApplication()
    private lateinit var activity: Activity

    /**
     * The data is written before the activity is built, so the activity's first screen already
     * includes the seeded group.
     */
    @Before
    fun seed() {
        RolePromptManager.saveCustomGroup(ctx, "同学")
        RolePromptManager.appendCustom(ctx, """[{"name":"小明","personality":"爱笑","gameName":"同学"},{"name":"小红","personality":"安静","gameName":"同学"}]""")
        // Both characters start enabled, so a single click on a row's enable icon turns that
        // character off.
        listOf("小明", "小红").forEach { RolePromptManager.setCharacterEnabled(ctx, it, true) }
        activity = Robolectric.buildActivity(AiCharacterManageActivity::class.java).setup().get()
    }

    private fun group(name: String): View {
        val groups = activity.findViewById<LinearLayout>(R.id.ll_groups_container)
        // first throws NoSuchElementException if no child's tag equals the name, which fails the
        // test at the lookup.
        return (0 until groups.childCount).map { groups.getChildAt(it) }.first { it.tag == name }
    }

    private fun row(group: String, name: String): View {
        val rows = group(group).findViewById<LinearLayout>(R.id.ll_characters_container)
        return (0 until rows.childCount).map { rows.getChildAt(it) }
            .first { it.findViewById<TextView>(R.id.tv_character_name).text == name }
    }

    /**
     * Works on the most recently shown dialog, so the caller must open the name dialog just before
     * calling this.
     */
    private fun enterInDialog(text: String) {
        val dialog = ShadowDialog.getLatestDialog()
        dialog.findViewById<EditText>(R.id.et_group_name_input).setText(text)
        dialog.findViewById<View>(R.id.tv_confirm).performClick()
    }

    private fun confirmDialog() = ShadowDialog.getLatestDialog().findViewById<View>(R.id.tv_confirm).performClick()

    /**
     * Treats a missing custom list as an empty array. Returns null when no entry has that name.
     */
    private fun custom(name: String) = JSONArray(RolePromptManager.getCustom(ctx) ?: "[]").let { arr ->
        (0 until arr.length()).map { arr.getJSONObject(it) }.firstOrNull { it.optString("name") == name }
    }

    @Test
    fun enableOneGroupAndAll() {
        // A click on the enable icon toggles the state; since 小明 was seeded as enabled, it ends up
        // disabled.
        row("同学", "小明").findViewById<View>(R.id.iv_character_enable).performClick()
        assertFalse(RolePromptManager.isCharacterEnabled(ctx, "小明"))
        // A click on the group check enables both members again, including the one just turned
        // off.
        group("同学").findViewById<View>(R.id.iv_group_check).performClick()
        assertTrue(RolePromptManager.isCharacterEnabled(ctx, "小明") && RolePromptManager.isCharacterEnabled(ctx, "小红"))

        // In this state the select-all click turns characters off: afterwards both a custom
        // character and a square character read as disabled.
        activity.findViewById<View>(R.id.ll_select_all).performClick()
        assertFalse(RolePromptManager.isCharacterEnabled(ctx, "小红"))
        assertFalse(RolePromptManager.isSquareCharacterEnabled(ctx, "毒舌吐槽役"))
        activity.findViewById<View>(R.id.btn_enable).performClick()
        // The count of seven comes from the square roster as well as the two seeded custom
        // characters.
        assertEquals("已启用7个角色", lastToast())
        assertTrue(RolePromptManager.isSquareCharacterEnabled(ctx, "毒舌吐槽役"))
    }

    @Test
    fun createRenameAndDeleteGroups() {
        activity.findViewById<View>(R.id.btn_new_group).performClick()
        // The empty name is rejected first. The next two calls check the duplicate-name case and
        // then a successful creation.
        enterInDialog("")
        assertEquals("分组名称不能为空", lastToast())
        enterInDialog("同学")
        assertEquals("分组名称已存在", lastToast())
        enterInDialog("新组")
        assertTrue(RolePromptManager.getCustomGroups(ctx).contains("新组"))

        group("新组").findViewById<View>(R.id.iv_edit_group).performClick()
        // Renaming is refused when the new name matches an existing group, just as creation is.
        enterInDialog("同学")
        assertEquals("分组名称已存在", lastToast())
        group("新组").findViewById<View>(R.id.iv_edit_group).performClick()
        enterInDialog("好友")
        // After the rename, the group is still keyed by "新组" and only its display name changes.
        assertEquals("好友", RolePromptManager.getGroupDisplayName(ctx, "新组"))

        group("同学").findViewById<View>(R.id.iv_group_delete).performClick()
        // Deleting needs a confirmation. Confirming removes the group together with its
        // characters, as the next assertion on 小明 shows.
        confirmDialog()
        assertFalse(RolePromptManager.getCustomGroups(ctx).contains("同学"))
        assertFalse(RolePromptManager.getCustomNames(ctx).contains("小明"))
    }

    @Test
    fun editCharacterThenBatchMoveAndDelete() {
        group("同学").findViewById<View>(R.id.card_group_header).performClick()
        row("同学", "小明").findViewById<View>(R.id.ll_character_content).performClick()
        val edit = ShadowDialog.getLatestDialog()
        edit.findViewById<EditText>(R.id.et_character_label).setText("开朗")
        // Closing the dialog commits the edit; idle runs the posted work before storage is read.
        edit.findViewById<View>(R.id.iv_close).performClick()
        idle()
        assertEquals("开朗", custom("小明")!!.optString("label"))

        activity.findViewById<View>(R.id.btn_batch_manage).performClick()
        row("同学", "小明").findViewById<CheckBox>(R.id.cb_batch_select).isChecked = true
        activity.findViewById<View>(R.id.btn_batch_move_chars).performClick()
        val picker = ShadowDialog.getLatestDialog()
        val groups = picker.findViewById<RadioGroup>(R.id.rg_groups)
        (groups.getChildAt(0) as RadioButton).isChecked = true
        // The first radio option is the default group, as the gameName check shows.
        picker.findViewById<View>(R.id.btn_confirm).performClick()
        assertEquals("默认分组", custom("小明")!!.optString("gameName"))

        // 批量管理中从表头展开另一个分组：它保持展开，行上有勾选框
        group("同学").findViewById<View>(R.id.card_group_header).performClick()
        group("默认分组").findViewById<View>(R.id.card_group_header).performClick()
        activity.findViewById<View>(R.id.btn_batch_manage).performClick()
        group("同学").findViewById<View>(R.id.card_group_header).performClick()
        row("同学", "小红").findViewById<CheckBox>(R.id.cb_batch_select).isChecked = true
        activity.findViewById<View>(R.id.btn_batch_delete_chars).performClick()
        // Batch delete also asks for confirmation. After it, custom returns null for the deleted
        // character.
        confirmDialog()
        assertEquals("删除成功", lastToast())
        assertEquals(null, custom("小红"))
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    fun pickedAvatarShowsInTheDialogAndTheRow() {
        // An 8×8 solid red PNG in the cache dir; NATIVE graphics mode lets real pixels be encoded
        // and read back.
        val picture = File(ctx.cacheDir, "picked.png")
        picture.outputStream().use { out ->
            Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888).apply { eraseColor(Color.RED) }
                .compress(Bitmap.CompressFormat.PNG, 100, out)
        }
        group("同学").findViewById<View>(R.id.card_group_header).performClick()
        row("同学", "小明").findViewById<View>(R.id.ll_character_content).performClick()
        val edit = ShadowDialog.getLatestDialog()
        edit.findViewById<View>(R.id.btn_edit_avatar).performClick()
        // The avatar button starts an activity for result. Its request is answered with RESULT_OK
        // and a file Uri pointing at the picture.
        val pick = shadowOf(activity).nextStartedActivityForResult
        shadowOf(activity).receiveResult(pick.intent, Activity.RESULT_OK, Intent().setData(Uri.fromFile(picture)))
        idle()
        assertEquals("头像已更新", lastToast())
        // Reads the top-left pixel. A red pixel shows that the picked image, not a placeholder,
        // reached the view.
        val firstPixel = { view: ImageView -> (view.drawable as BitmapDrawable).bitmap.getPixel(0, 0) }
        assertEquals(Color.RED, firstPixel(edit.findViewById(R.id.iv_avatar)))

        edit.findViewById<View>(R.id.iv_close).performClick()
        idle()
        // The stored path is named after the character and ends in .jpg, even though the picked
        // file was a PNG.
        assertTrue(custom("小明")!!.optString("imageUrl").endsWith("avatars/小明.jpg"))
        assertEquals(Color.RED, firstPixel(row("同学", "小明").findViewById(R.id.iv_character_avatar)))
    }
}
