/*
 * Robolectric tests of CharacterSquareFragment, hosted fresh by square for each test. They cover
 * tag filtering and favourites, the add/move/remove cycle, overwriting a custom character that has
 * the same name, and the read-only preview dialog. Rows are found by displayed name through the
 * shared row and names helpers. Custom entries are checked by reading RolePromptManager's stored
 * JSON.
 */
package com.example.danmaku.characters

import android.text.Spanned
import android.text.style.ClickableSpan
import android.view.View
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.RadioButton
import android.widget.RadioGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.example.danmaku.R
import com.example.danmaku.app.ui.square.CharacterSquareFragment
import com.example.danmaku.app.utils.RolePromptManager
import com.example.danmaku.characters.CharTestSupport.host
import com.example.danmaku.characters.CharTestSupport.idle
import com.example.danmaku.characters.CharTestSupport.lastToast
import com.example.danmaku.characters.CharTestSupport.names
import com.example.danmaku.characters.CharTestSupport.row
import org.json.JSONArray
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.shadows.ShadowDialog

@RunWith(RobolectricTestRunner::class)
class CharacterSquareTest {

    private val ctx get() = RuntimeEnvironment.getApplication()

    private fun square(): Pair<View, RecyclerView> {
        val view = host(CharacterSquareFragment()).requireView()
        return view to view.findViewById(R.id.rv_characters)
    }

    private fun clickTag(view: View, key: String) {
        val tags = view.findViewById<LinearLayout>(R.id.tag_container)
        (0 until tags.childCount).map { tags.getChildAt(it) }.first { it.tag == key }.performClick()
    }

    /**
     * indexOf gives -1 for an absent name; row then finds no holder and throws.
     */
    private fun rowOf(rv: RecyclerView, name: String) = row(rv, names(rv).indexOf(name))

    private fun customEntry(name: String) = JSONArray(RolePromptManager.getCustom(ctx) ?: "[]").let { arr ->
        (0 until arr.length()).map { arr.getJSONObject(it) }.firstOrNull { it.optString("name") == name }
    }

    @Test
    fun browseByTagAndFavourite() {
        val (view, rv) = square()
        // The unfiltered list holds six characters.
        assertEquals(6, rv.adapter!!.itemCount)
        assertTrue(names(rv).contains("病娇占有欲"))

        clickTag(view, "crayon")
        assertEquals(listOf("调皮五岁娃", "暴躁妈妈"), names(rv))
        // Position 1 is 暴躁妈妈, per the assertion just above.
        row(rv, 1).findViewById<View>(R.id.iv_favorite).performClick()
        assertTrue(RolePromptManager.isCharacterFavorite(ctx, "暴躁妈妈"))

        clickTag(view, "favorites")
        assertEquals(listOf("暴躁妈妈"), names(rv))
    }

    @Test
    fun addChangeGroupRemoveAndOverwrite() {
        // Creates an extra group so the picker has a non-default choice.
        RolePromptManager.saveCustomGroup(ctx, "朋友")
        val (view, rv) = square()
        // The lambda looks the row up again on each call, so it reads the button from the current
        // layout after the list changes.
        val addButton = { rowOf(rv, "病娇占有欲").findViewById<TextView>(R.id.btn_add) }
        assertEquals("添加", addButton().text.toString())

        addButton().performClick()
        idle()
        assertEquals("已添加", addButton().text.toString())
        val message = view.findViewById<TextView>(R.id.tv_toast_message)
        // Adding places the character in the default group first, and reports it in the in-page
        // message rather than a toast.
        assertTrue(message.text.startsWith("已添加到「默认分组」"))

        // 顶部提示里的「修改分组」链接 -> 选择分组
        (message.text as Spanned).getSpans(0, message.text.length, ClickableSpan::class.java)[0].onClick(message)
        val picker = ShadowDialog.getLatestDialog()
        val groups = picker.findViewById<RadioGroup>(R.id.rg_groups)
        (0 until groups.childCount).map { groups.getChildAt(it) as RadioButton }.first { it.text == "朋友" }.isChecked = true
        picker.findViewById<View>(R.id.btn_confirm).performClick()
        assertEquals("已移动到「朋友」", lastToast())
        assertEquals("朋友", customEntry("病娇占有欲")!!.optString("gameName"))

        // 已添加时再点：确认后移除
        addButton().performClick()
        // Confirming the dialog removes the entry and puts the button back to "添加".
        ShadowDialog.getLatestDialog().findViewById<View>(R.id.tv_confirm).performClick()
        assertNull(customEntry("病娇占有欲"))
        assertEquals("添加", addButton().text.toString())

        // 同名的自定义角色：确认覆盖后被替换，按记住的分组加入
        RolePromptManager.appendCustom(ctx, """[{"name":"病娇占有欲","personality":"自己写的","gameName":"朋友"}]""")
        // Because a custom entry with the same name exists, the click opens an overwrite dialog
        // instead of adding directly.
        addButton().performClick()
        val overwrite = ShadowDialog.getLatestDialog()
        assertEquals("角色已存在", overwrite.findViewById<TextView>(R.id.tv_dialog_title).text.toString())
        overwrite.findViewById<View>(R.id.tv_confirm).performClick()
        val entry = customEntry("病娇占有欲")!!
        // After the overwrite, the entry is the square's own version, flagged as a square asset,
        // and the custom personality is gone.
        assertTrue(entry.optBoolean("isSquareAssetCharacter"))
        assertFalse(entry.optString("personality") == "自己写的")
    }

    @Test
    fun previewIsReadOnly() {
        val (_, rv) = square()
        rowOf(rv, "毒舌吐槽役").findViewById<View>(R.id.ll_character_info_click).performClick()
        val dialog = ShadowDialog.getLatestDialog()
        assertTrue(dialog.isShowing)
        val name = dialog.findViewById<EditText>(R.id.et_character_name)
        assertEquals("毒舌吐槽役", name.text.toString())
        // A null keyListener makes the name field non-editable.
        assertNull(name.keyListener)
        assertEquals("角色详情", dialog.findViewById<TextView>(R.id.tv_character_settings_title).text.toString())
        // The preview hides the avatar edit button.
        assertEquals(View.GONE, dialog.findViewById<View>(R.id.btn_edit_avatar).visibility)
    }
}
