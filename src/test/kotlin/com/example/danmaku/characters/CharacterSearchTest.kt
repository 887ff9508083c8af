/*
 * A single Robolectric test of SearchFragment hosted in a bare activity. Typing updates the result
 * list by itself, and only queries submitted with the IME search action are saved to history. The
 * test checks a name match, a series match and a no-results state, then reads the stored history
 * directly.
 */
package com.example.danmaku.characters

import android.text.Spanned
import android.text.style.ClickableSpan
import android.view.View
import android.view.inputmethod.EditorInfo
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.RadioButton
import android.widget.RadioGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.example.danmaku.R
import com.example.danmaku.app.ui.search.SearchFragment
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
class CharacterSearchTest {

    private val ctx get() = RuntimeEnvironment.getApplication()

    @Test
    fun searchByNameAndSeriesKeepsHistory() {
        val view = host(SearchFragment.newInstance()).requireView()
        val input = view.findViewById<EditText>(R.id.et_search)
        val results = view.findViewById<RecyclerView>(R.id.rv_search_results)

        // setText alone triggers the filtering; no submit is needed to see the results.
        input.setText("元气")
        assertEquals(listOf("元气学妹", "元气鼓手"), names(results))
        // The IME search action is what records the current query in history.
        input.onEditorAction(EditorInfo.IME_ACTION_SEARCH)
        input.setText("蜡笔小新")
        // A series name matches the characters that belong to it.
        assertEquals(listOf("调皮五岁娃", "暴躁妈妈"), names(results))
        input.onEditorAction(EditorInfo.IME_ACTION_SEARCH)
        input.setText("没有这个人")
        assertEquals(View.VISIBLE, view.findViewById<View>(R.id.ll_no_results).visibility)
        // With no matches, the empty-state view is shown and the list is hidden.
        assertEquals(View.GONE, results.visibility)

        // History is a single string in search_prefs; contains checks substrings only, not order
        // or format.
        val history = ctx.getSharedPreferences("search_prefs", 0).getString("search_history", "")!!
        assertTrue(history.contains("元气") && history.contains("蜡笔小新"))
        // 输入过程中的文字不进历史，只有搜索键提交的才进
        assertFalse(history.contains("没有这个人"))
    }
}
