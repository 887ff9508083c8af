/*
 * Drives a search screen over character entries. On view creation it loads characters from a
 * bundled default file, the custom store and per-series asset files into allCharacters, builds the
 * series labels and the stored history as wrapped rows of tappable text chips, and opens the
 * keyboard. Typing, the editor action and chip taps all lead to performSearch, which first tries
 * to match the query to a series and otherwise filters by name, refills searchResults in place and
 * switches between the initial, result and empty panels. Only the editor action and chip taps save
 * history, kept most-recent-first in SharedPreferences. Adapter callbacks either favourite, add or
 * remove an entry and mirror the changed flag into allCharacters, or open a read-only preview; the
 * status bar look is changed on entry and the captured values are put back in onDestroyView.
 */
package com.example.danmaku.app.ui.search

import android.app.Dialog
import android.content.Context
import android.os.Build
import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.util.Log
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.WindowInsetsController
import android.view.inputmethod.InputMethodManager
import android.widget.EditText
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.core.view.ViewCompat
import androidx.core.view.WindowInsetsCompat
import androidx.core.widget.NestedScrollView
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.example.danmaku.R
import com.example.danmaku.app.ui.square.CharacterSquareAdapter
import com.example.danmaku.app.ui.square.CharacterSquareItem
import com.example.danmaku.app.ui.square.SquareCharacterAddFlow
import com.example.danmaku.app.ui.square.SquareTags
import com.example.danmaku.app.ui.widgets.CharacterEditDialog
import com.example.danmaku.app.utils.CharacterAddOverwriteFlow
import com.example.danmaku.app.utils.CharacterPreviewHelper
import com.example.danmaku.app.utils.FixedToast
import com.example.danmaku.app.utils.RolePromptManager
import java.io.BufferedReader
import java.io.InputStreamReader
import org.json.JSONArray

class SearchFragment : Fragment() {

    private lateinit var etSearch: EditText
    private lateinit var ivClear: ImageView
    private lateinit var tvCancel: TextView
    /**
     * Nullable, unlike the other views, so onDestroyView can drop it and applyStatusBarAndInsets
     * can skip the insets work when the layout has no search_bar.
     */
    private var searchBar: LinearLayout? = null
    private lateinit var svInitialState: NestedScrollView
    private lateinit var llSuggestions: LinearLayout
    private lateinit var llHistory: LinearLayout
    private lateinit var rvSearchResults: RecyclerView
    private lateinit var llNoResults: LinearLayout
    private lateinit var searchResultsAdapter: CharacterSquareAdapter

    /** 进入搜索页时的状态栏配置，用于 onDestroyView 恢复 */
    private var oldStatusBarColor: Int? = null
    /**
     * Set only on pre-R devices; null means nothing was captured, and onDestroyView then leaves
     * the flags alone.
     */
    private var oldSystemUiVisibility: Int? = null
    /**
     * Set only on R and later, and stays null when the decor view has no insets controller.
     */
    private var oldSystemBarsAppearance: Int? = null

    /**
     * Backing list handed to the adapter; performSearch clears and refills it in place, so it must
     * stay the same list instance. Its entries are the same objects as those held in
     * allCharacters.
     */
    private val searchResults = mutableListOf<CharacterSquareItem>()
    /**
     * Rebuilt once per view from three sources in a fixed order: defaults, then custom, then
     * series files. Ids are the names, so the same name can appear more than once.
     */
    private val allCharacters = mutableListOf<CharacterSquareItem>()
    /**
     * Display labels in franchiseTags order; that order decides which series wins when several
     * match a query.
     */
    private val groupNames = mutableListOf<String>() // 系列的显示名称（标签文案）
    /**
     * Most recent first, at most MAX_HISTORY_SIZE entries, mirrored to SharedPreferences as a JSON
     * array of strings.
     */
    private val searchHistory = mutableListOf<String>()

    // SharedPreferences相关常量
    companion object {
        private const val PREFS_NAME = "search_prefs"
        private const val KEY_SEARCH_HISTORY = "search_history"
        // Once an 11th entry is added, the oldest (last) one is dropped.
        private const val MAX_HISTORY_SIZE = 10
        
        fun newInstance(): SearchFragment {
            return SearchFragment()
        }
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.fragment_search, container, false)
    }

    /**
     * The order matters: initViews must run before applyStatusBarAndInsets, which reads searchBar,
     * and the three loads must finish before setupSuggestions and setupHistory, which read
     * groupNames and searchHistory.
     */
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        initViews(view)

        applyStatusBarAndInsets(view)

        // 初始化数据
        loadAllCharacters()
        loadGroupNames()
        loadSearchHistory()

        // 设置点击事件
        setupSuggestions()
        setupHistory()

        // 延迟显示键盘
        etSearch.post {
            // Done inside post so that focus and the soft input request run on a later main-thread
            // pass, after the view has been attached and laid out.
            etSearch.requestFocus()
            val imm = requireContext().getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
            imm.showSoftInput(etSearch, InputMethodManager.SHOW_IMPLICIT)
        }
    }

    private fun initViews(view: View) {
        // Besides looking up views, this wires the watcher, the editor action, clear and cancel,
        // and creates the adapter with its four callbacks.
        etSearch = view.findViewById(R.id.et_search)
        ivClear = view.findViewById(R.id.iv_clear)
        tvCancel = view.findViewById(R.id.tv_cancel)
        searchBar = view.findViewById(R.id.search_bar)
        svInitialState = view.findViewById(R.id.sv_initial_state)
        llSuggestions = view.findViewById(R.id.ll_suggestions)
        llHistory = view.findViewById(R.id.ll_history)
        rvSearchResults = view.findViewById(R.id.rv_search_results)
        llNoResults = view.findViewById(R.id.ll_no_results)

        etSearch.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}
            override fun afterTextChanged(s: Editable?) {
                val query = s?.toString() ?: ""
                // The clear icon is visible only while there is text.
                ivClear.visibility = if (query.isNotEmpty()) View.VISIBLE else View.GONE

                if (query.isNotEmpty()) {
                    // Every non-empty edit runs a full search. History is not written for these
                    // intermediate texts; it is written on the editor action or a tag tap.
                    performSearch(query, saveHistory = false)
                } else {
                    // Deleting the last character gives the same initial panel as tapping the
                    // clear icon.
                    showInitialState()
                }
            }
        })

        // The editor action uses the default saveHistory = true, so this is where typed queries
        // enter the history.
        etSearch.setOnEditorActionListener { v, _, _ ->
            performSearch(v.text.toString())
            // Returning false leaves the action unconsumed, so the editor's default handling for
            // it still runs.
            false
        }

        // 清除文本按钮
        ivClear.setOnClickListener {
            // setText also fires the watcher, whose empty branch calls showInitialState as well.
            etSearch.setText("")
            showInitialState()
        }

        // 取消按钮
        tvCancel.setOnClickListener {
            val imm = requireContext().getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
            // The keyboard is hidden through the field's window token before the fragment is
            // popped off the back stack.
            imm.hideSoftInputFromWindow(etSearch.windowToken, 0)
            parentFragmentManager.popBackStack()
        }

        // 初始化搜索结果适配器
        searchResultsAdapter = CharacterSquareAdapter(
            searchResults,
            { item, isFavorite ->
                item.isFavorite = isFavorite
                // The favourite flag is set on the tapped item and stored; allCharacters is then
                // matched by id or name so later searches show the new state.
                RolePromptManager.setCharacterFavorite(requireContext(), item.id, isFavorite)
                allCharacters.firstOrNull { it.id == item.id || it.name == item.name }?.isFavorite = isFavorite
            },
            { item ->
                CharacterAddOverwriteFlow.runWithOverwriteCheck(requireContext(), item.name) {
                    // The add only happens inside the completion block of the overwrite check, so
                    // it is skipped whenever that flow does not call back.
                    performSquareAdd(item)
                }
            },
            { item ->
                showRemoveCharacterDialog(item)
            },
            { item ->
                showCharacterPreviewDialog(item)
            }
        )

        rvSearchResults.layoutManager = LinearLayoutManager(requireContext())
        rvSearchResults.adapter = searchResultsAdapter
    }

    /**
     * 设置状态栏：浅背景时白色状态栏 + 深色图标；并监听 WindowInsets 为 search_bar 留出顶部间距。
     */
    private fun applyStatusBarAndInsets(root: View) {
        // Without a window the method returns before the insets listener is installed, so the
        // search bar then gets no top padding.
        val window = activity?.window ?: return
        // The null check keeps the first value captured, so a second call cannot replace the
        // original colour with this screen's own.
        if (oldStatusBarColor == null) {
            oldStatusBarColor = window.statusBarColor
        }
        window.statusBarColor = android.graphics.Color.parseColor("#FAFAFA")
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            if (oldSystemBarsAppearance == null) {
                // Reads the current appearance bits before the light-status-bar bit is forced on
                // below, so onDestroyView can put the earlier state back.
                oldSystemBarsAppearance = window.decorView.windowInsetsController?.systemBarsAppearance
            }
            // The mask limits the change to the light-status-bar bit, leaving the other appearance
            // bits as they were.
            window.decorView.windowInsetsController?.setSystemBarsAppearance(
                WindowInsetsController.APPEARANCE_LIGHT_STATUS_BARS,
                WindowInsetsController.APPEARANCE_LIGHT_STATUS_BARS
            )
        } else {
            if (oldSystemUiVisibility == null) {
                oldSystemUiVisibility = window.decorView.systemUiVisibility
            }
            @Suppress("DEPRECATION")
            window.decorView.systemUiVisibility =
                window.decorView.systemUiVisibility or View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR
        }

        val searchBarView = searchBar
        if (searchBarView != null) {
            // Read once, outside the listener, so each insets pass adds the inset to the layout's
            // own padding. For example, a base of 8 with an inset of 24 gives 32 on every pass
            // rather than 32 and then 56.
            val basePaddingTop = searchBarView.paddingTop
            ViewCompat.setOnApplyWindowInsetsListener(root) { _, insets ->
                val topInset = insets.getInsets(WindowInsetsCompat.Type.statusBars()).top
                searchBarView.setPadding(
                    searchBarView.paddingLeft,
                    basePaddingTop + topInset,
                    searchBarView.paddingRight,
                    searchBarView.paddingBottom
                )
                // The insets are returned unconsumed, so child views still receive them.
                insets
            }
            // Asks for a new dispatch so the listener runs even if insets were already delivered
            // before it was set.
            ViewCompat.requestApplyInsets(root)
        }
    }

    override fun onDestroyView() {
        // This puts back only what was captured: the colour, the UI visibility flags on pre-R
        // devices, and the light status bar appearance on R and later.
        activity?.window?.let { window ->
            oldStatusBarColor?.let { window.statusBarColor = it }
            oldSystemUiVisibility?.let { window.decorView.systemUiVisibility = it }
            oldSystemBarsAppearance?.let {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                    // Only the light-status-bar bit of the saved appearance is written back, and
                    // only under that mask. If the saved value had the bit clear, 0 is applied and
                    // the bit is cleared; if it was set, the bit stays on.
                    window.decorView.windowInsetsController?.setSystemBarsAppearance(
                        it and WindowInsetsController.APPEARANCE_LIGHT_STATUS_BARS,
                        WindowInsetsController.APPEARANCE_LIGHT_STATUS_BARS
                    )
                }
            }
        }
        // This drops the fragment's reference to the destroyed view hierarchy; the lateinit views
        // keep theirs until the next onViewCreated.
        searchBar = null
        super.onDestroyView()
    }

    override fun onResume() {
        super.onResume()
        // The guard is needed because the adapter is lateinit. Every resume redraws all rows from
        // the items' current fields.
        if (::searchResultsAdapter.isInitialized) {
            searchResultsAdapter.notifyDataSetChanged()
        }
    }

    private fun performSquareAdd(item: CharacterSquareItem) {
        // The returned group is only used to pick the display name for the toast.
        val targetGroup = RolePromptManager.addSquareCharacterUsingPreferredGroup(
            requireContext(),
            item.id,
            item.name,
            item.isDefault,
            item.description,
            item.imageUrl,
            item.sex
        )
        // The added flag is set on the entry in allCharacters whose id matches. The visible row is
        // then found by id in searchResults and redrawn, and it is skipped when indexOfFirst gives
        // -1.
        allCharacters.firstOrNull { it.id == item.id }?.isAdded = true
        val visibleIndex = searchResults.indexOfFirst { it.id == item.id }
        if (visibleIndex >= 0) {
            searchResultsAdapter.notifyItemChanged(visibleIndex)
        }
        val displayName = RolePromptManager.getGroupDisplayName(requireContext(), targetGroup)
        SquareCharacterAddFlow.showAddedTopToast(
            this,
            item,
            displayName
        )
    }

    /**
     * 解析真实 AiCharacter 并打开只读 [CharacterEditDialog]。
     */
    private fun showCharacterPreviewDialog(item: CharacterSquareItem) {
        try {
            // Any exception from resolving the character or building and showing the dialog is
            // caught here. It is logged and shown as a toast instead of reaching the caller.
            val aiCharacter = CharacterPreviewHelper.resolveAiCharacterForPreview(requireContext(), item)
            val dialog = CharacterEditDialog(requireContext())
            dialog.setReadOnly(true)
            dialog.setCharacterData(aiCharacter)
            dialog.show()
        } catch (e: Exception) {
            Log.e("SearchFragment", "打开角色详情失败", e)
            FixedToast.showShort(requireContext(), getString(R.string.square_preview_open_failed))
        }
    }

    private fun showRemoveCharacterDialog(item: CharacterSquareItem) {
        // Inflated without a parent because the view becomes the content of a Dialog created
        // below.
        val view = LayoutInflater.from(requireContext()).inflate(R.layout.dialog_delete_character, null)
        val tvDialogTitle = view.findViewById<TextView>(R.id.tv_dialog_title)
        val tvMessage = view.findViewById<TextView>(R.id.tv_message)
        val tvCancel = view.findViewById<TextView>(R.id.tv_cancel)
        val tvConfirm = view.findViewById<TextView>(R.id.tv_confirm)
        tvDialogTitle.text = getString(R.string.square_remove_title)
        tvMessage.text = getString(R.string.square_remove_message, item.name)

        val dialog = Dialog(requireContext(), R.style.FullScreenDialog)
        dialog.setContentView(view)
        dialog.setCancelable(true)

        tvCancel.setOnClickListener { dialog.dismiss() }
        tvConfirm.setOnClickListener {
            // Two separate stores are cleared: the custom square list, then the default group or
            // square entry, using isDefault to choose the path.
            RolePromptManager.removeCustomSquareCharacter(requireContext(), item.id)
            RolePromptManager.removeFromDefaultGroupSquareOrSearch(requireContext(), item.id, item.isDefault)
            // The flag is cleared on the tapped item, that row is redrawn by its id position, and
            // the entry in allCharacters is matched by id so later searches agree.
            item.isAdded = false
            val idx = searchResults.indexOfFirst { it.id == item.id }
            if (idx >= 0) {
                searchResultsAdapter.notifyItemChanged(idx)
            }
            allCharacters.firstOrNull { it.id == item.id }?.isAdded = false
            FixedToast.showShort(requireContext(), getString(R.string.square_removed_from_group))
            dialog.dismiss()
        }

        dialog.window?.apply {
            // The dialog window is transparent and full screen, so only the inflated layout's own
            // drawing is visible, centred.
            setBackgroundDrawable(android.graphics.drawable.ColorDrawable(android.graphics.Color.TRANSPARENT))
            setLayout(android.view.WindowManager.LayoutParams.MATCH_PARENT, android.view.WindowManager.LayoutParams.MATCH_PARENT)
            setGravity(android.view.Gravity.CENTER)
        }
        dialog.show()
    }

    private fun loadAllCharacters() {
        // Cleared first so a reload does not duplicate entries.
        allCharacters.clear()

        // 1. 加载默认角色
        try {
            // A failure here is logged and leaves the defaults out, but loading still goes on with
            // the custom and series sources.
            requireContext().assets.open("raw/character.json").use { inputStream ->
                val jsonString = BufferedReader(InputStreamReader(inputStream, Charsets.UTF_8), 8192).use { reader ->
                    reader.readText()
                }
                val jsonArray = JSONArray(jsonString)
                for (i in 0 until jsonArray.length()) {
                    // Array elements that are not JSON objects are skipped.
                    val jsonObj = jsonArray.optJSONObject(i) ?: continue
                    // A missing name falls back to the localized unknown label. Because id is the
                    // name, several nameless entries would share one id.
                    val name = jsonObj.optString("name", getString(R.string.square_unknown_character))
                    allCharacters.add(
                        CharacterSquareItem(
                            id = name,
                            name = name,
                            description = jsonObj.optString("personality", ""),
                            tag = getString(R.string.square_tag_hot),
                            sex = jsonObj.optString("sex", "").takeIf { it.isNotEmpty() },
                            isFavorite = RolePromptManager.isCharacterFavorite(requireContext(), name),
                            isDefault = true
                        )
                    )
                }
            }
        } catch (e: Exception) {
            Log.e("SearchFragment", "加载默认角色失败", e)
        }

        // 2. 加载自定义角色
        val customJson = RolePromptManager.getCustom(requireContext())
        // Parsing is skipped for null, blank or literal empty-array text. A parse error drops all
        // custom entries but keeps what was loaded before.
        if (!customJson.isNullOrBlank() && customJson != "[]") {
            try {
                val jsonArray = JSONArray(customJson)
                for (i in 0 until jsonArray.length()) {
                    val jsonObj = jsonArray.optJSONObject(i) ?: continue
                    val name = jsonObj.optString("name", getString(R.string.square_unknown_character))
                    allCharacters.add(
                        CharacterSquareItem(
                            id = name,
                            name = name,
                            description = jsonObj.optString("personality", ""),
                            tag = jsonObj.optString("gameName", "").ifEmpty { getString(R.string.square_tag_custom) },
                            imageUrl = jsonObj.optString("imageUrl", "").takeIf { it.isNotEmpty() },
                            sex = jsonObj.optString("sex", "").takeIf { it.isNotEmpty() },
                            isFavorite = RolePromptManager.isCharacterFavorite(requireContext(), name),
                            isDefault = false
                        )
                    )
                }
            } catch (e: Exception) {
                Log.e("SearchFragment", "加载自定义角色失败", e)
            }
        }

        // 3. 按 SquareTags 中的 JSON 路径动态加载系列角色
        SquareTags.franchiseTags().forEach { tag ->
            val path = tag.jsonAssetPath ?: return@forEach
            // Tags without a jsonAssetPath are skipped; return@forEach acts like continue here.
            loadFranchiseCharactersFromJson(
                seriesLabel = SquareTags.seriesMatchName(requireContext(), tag),
                jsonFilePath = path
            )
        }
    }

    private fun loadFranchiseCharactersFromJson(
        seriesLabel: String,
        jsonFilePath: String
    ) {
        // Each series file has its own try, so a missing or broken file only loses that series.
        try {
            requireContext().assets.open(jsonFilePath).use { inputStream ->
                val jsonString = BufferedReader(InputStreamReader(inputStream, Charsets.UTF_8), 8192).use { reader ->
                    reader.readText()
                }
                val jsonArray = JSONArray(jsonString)
                val saveCtx = requireContext()
                for (i in 0 until jsonArray.length()) {
                    val jsonObj = jsonArray.optJSONObject(i) ?: continue
                    val name = jsonObj.optString("name", getString(R.string.square_unknown_character))
                    val personality = jsonObj.optString("personality", "")
                    val appearance = jsonObj.optString("appearance", "")
                    val speechStyle = jsonObj.optString("speechStyle", "")
                    val hobbies = jsonObj.optString("hobbies", "")
                    val label = jsonObj.optString("label", "")
                    val imageUrl = jsonObj.optString("imageUrl", "")
                    val sex = jsonObj.optString("sex", "")
                    // The series label is passed into both the description and the tag. This is
                    // what the series branch of performSearch matches against.
                    val description = SquareTags.buildSeriesDescription(
                        saveCtx, personality, appearance, speechStyle, hobbies, seriesLabel
                    )
                    val displayTag = SquareTags.buildSeriesTag(saveCtx, label, seriesLabel)
                    allCharacters.add(
                        CharacterSquareItem(
                            id = name,
                            name = name,
                            description = description,
                            tag = displayTag,
                            imageUrl = imageUrl.takeIf { it.isNotEmpty() },
                            sex = sex.takeIf { it.isNotEmpty() },
                            isFavorite = RolePromptManager.isCharacterFavorite(requireContext(), name),
                            isDefault = false
                        )
                    )
                }
            }
        } catch (e: Exception) {
            Log.e("SearchFragment", "加载系列角色失败: $seriesLabel ($jsonFilePath)", e)
        }
    }

    private fun loadGroupNames() {
        // 从SquareTags获取所有系列名称
        groupNames.clear()
        // Stores the display labels, not match names; performSearch and chip taps convert them
        // back through extractGroupNameFromText.
        SquareTags.franchiseTags().forEach { tag ->
            groupNames.add(getString(tag.labelResId))
        }
    }
    
    /**
     * 通过显示标签解析系列匹配名，无法解析时返回原文本
     */
    private fun extractGroupNameFromText(text: String): String {
        // performSearch compares this result with the raw query to decide whether to store the
        // series name or the typed text.
        return SquareTags.seriesMatchNameFromDisplayLabel(requireContext(), text)
    }

    private fun loadSearchHistory() {
        val prefs = requireContext().getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
        // A missing key reads as an empty array, which gives an empty history.
        val historyJson = prefs.getString(KEY_SEARCH_HISTORY, "[]")
        
        try {
            val array = JSONArray(historyJson)
            searchHistory.clear()
            for (i in 0 until array.length()) {
                // Empty elements are dropped, so stored empty strings never become chips.
                val query = array.optString(i, "")
                if (query.isNotEmpty()) {
                    searchHistory.add(query)
                }
            }
        } catch (e: Exception) {
            Log.e("SearchFragment", "加载搜索历史失败", e)
            // On a parse error the history is emptied; the next save then overwrites the stored
            // value with a valid array.
            searchHistory.clear()
        }
    }

    private fun setupSuggestions() {
        // Rebuilt from scratch on every call, so repeated calls do not stack chips.
        llSuggestions.removeAllViews()

        if (groupNames.isEmpty()) {
            return
        }

        var currentRow: LinearLayout? = null
        // A greedy line wrap in raw pixels. With a width of 1080, maxWidth is 1048. Chips
        // measuring 300 count as 316 each, so three fit on a row (948) and a fourth would reach
        // 1264, which starts a new row.
        val maxWidth = resources.displayMetrics.widthPixels - 32 // 减去padding
        var currentWidth = 0

        for (groupName in groupNames) {
            val tagView = createTagView(groupName, true)
            // Measured unconstrained to get the chip's natural width before it is attached to any
            // parent.
            tagView.measure(
                View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED),
                View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED)
            )
            
            val tagWidth = tagView.measuredWidth + 16 // 添加间距
            
            // A null row forces a row for the first chip. A single chip wider than maxWidth still
            // gets a row of its own.
            if (currentRow == null || currentWidth + tagWidth > maxWidth) {
                // 创建新的一行
                currentRow = LinearLayout(requireContext()).apply {
                    orientation = LinearLayout.HORIZONTAL
                    layoutParams = LinearLayout.LayoutParams(
                        LinearLayout.LayoutParams.MATCH_PARENT,
                        LinearLayout.LayoutParams.WRAP_CONTENT
                    ).apply {
                        bottomMargin = 12
                    }
                }
                llSuggestions.addView(currentRow)
                currentWidth = 0
            }
            
            currentRow.addView(tagView)
            currentWidth += tagWidth
        }
    }

    private fun setupHistory() {
        // Uses the same wrapping rules as setupSuggestions. saveSearchHistory calls it again after
        // each save, so chips follow the list order with the newest first.
        llHistory.removeAllViews()

        if (searchHistory.isEmpty()) {
            return
        }

        var currentRow: LinearLayout? = null
        val maxWidth = resources.displayMetrics.widthPixels - 32 // 减去padding
        var currentWidth = 0

        for (query in searchHistory) {
            val tagView = createTagView(query, false)
            tagView.measure(
                View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED),
                View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED)
            )
            
            val tagWidth = tagView.measuredWidth + 16 // 添加间距
            
            if (currentRow == null || currentWidth + tagWidth > maxWidth) {
                // 创建新的一行
                currentRow = LinearLayout(requireContext()).apply {
                    orientation = LinearLayout.HORIZONTAL
                    layoutParams = LinearLayout.LayoutParams(
                        LinearLayout.LayoutParams.MATCH_PARENT,
                        LinearLayout.LayoutParams.WRAP_CONTENT
                    ).apply {
                        bottomMargin = 12
                    }
                }
                llHistory.addView(currentRow)
                currentWidth = 0
            }
            
            currentRow.addView(tagView)
            currentWidth += tagWidth
        }
    }

    private fun createTagView(text: String, isSuggestion: Boolean): TextView {
        // Suggestion chips are plain text with 12dp by 8dp padding and natural height. History
        // chips use a drawable background, 2dp vertical padding and a fixed 22dp height.
        return TextView(requireContext()).apply {
            this.text = text
            this.textSize = 14f
            
            if (isSuggestion) {
                setTextColor(0xFF2E2E2E.toInt())
                val padding = (12 * resources.displayMetrics.density).toInt()
                setPadding(padding, (8 * resources.displayMetrics.density).toInt(), padding, (8 * resources.displayMetrics.density).toInt())
                background = null
            } else {
                setTextColor(0xFFFA8CBD.toInt())
                val padding = (12 * resources.displayMetrics.density).toInt()
                val verticalPadding = (2 * resources.displayMetrics.density).toInt()
                setPadding(padding, verticalPadding, padding, verticalPadding)
                background = resources.getDrawable(R.drawable.history_tag_background, null)
            }
            
            isClickable = true
            isFocusable = true
            gravity = Gravity.CENTER
            
            setOnClickListener {
                // A suggestion's display label is turned into its match name before searching;
                // history text is used as stored.
                val searchText = if (isSuggestion) {
                    // 将显示标签解析为系列匹配名
                    extractGroupNameFromText(text)
                } else {
                    // 历史记录的标签直接从数据源获取，不需要额外处理
                    text
                }
                // setText fires the watcher, which already searches without saving. The following
                // performSearch call runs the same search again, this time saving history.
                etSearch.setText(searchText)
                // 点击标签也触发搜索
                performSearch(searchText)
            }
            
            layoutParams = if (isSuggestion) {
                LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.WRAP_CONTENT,
                    LinearLayout.LayoutParams.WRAP_CONTENT
                ).apply {
                    marginEnd = 16
                }
            } else {
                LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.WRAP_CONTENT,
                    (22 * resources.displayMetrics.density).toInt()
                ).apply {
                    marginEnd = 16
                }
            }
        }
    }

    /** [saveHistory] 为 false 时（输入过程中的实时搜索）不写入历史 */
    private fun performSearch(query: String, saveHistory: Boolean = true) {
        // An empty query only resets the panels; it neither searches nor saves history.
        if (query.isEmpty()) {
            showInitialState()
            return
        }

        searchResults.clear()
        // Lowercase copies make every comparison below case-insensitive.
        val lowercaseQuery = query.lowercase()

        // ========== 搜索逻辑：优先级匹配 + 结果去重 ==========
        // 1. 首先尝试匹配系列名（精确匹配优先，其次包含匹配）
        var matchedSeriesName: String? = null
        // The first group in groupNames that passes any of three tests wins. The tests are an
        // exact match-name equal, a containment either way, and the raw label containing the
        // query. For example, a match name of foo is chosen for the query foo bar because the
        // query contains it.
        for (groupName in groupNames) {
            val seriesName = extractGroupNameFromText(groupName)
            val lowercaseSeries = seriesName.lowercase()
            
            // 精确匹配优先
            if (lowercaseSeries == lowercaseQuery) {
                matchedSeriesName = groupName
                break
            }
            // 包含匹配（双向）：用户输入包含系列名，或系列名包含用户输入
            if (lowercaseSeries.contains(lowercaseQuery) || lowercaseQuery.contains(lowercaseSeries)) {
                matchedSeriesName = groupName
                break
            }
            // 原始文本包含匹配
            if (groupName.lowercase().contains(lowercaseQuery)) {
                matchedSeriesName = groupName
                break
            }
        }

        if (matchedSeriesName != null) {
            // 找到匹配的系列，按系列名匹配
            val seriesName = extractGroupNameFromText(matchedSeriesName)
            // Characters are only collected when the resolved name is one of the known series
            // match names. Otherwise the results stay empty and the empty panel is shown, with no
            // fallback to name search.
            val seriesKeys = SquareTags.franchiseTags().map { SquareTags.seriesMatchName(requireContext(), it) }.toSet()
            if (seriesKeys.contains(seriesName)) {
                for (character in allCharacters) {
                    // Matches on the tag or description, both built with the series label in
                    // loadFranchiseCharactersFromJson, ignoring case.
                    if (character.tag.contains(seriesName, ignoreCase = true) ||
                        character.description.contains(seriesName, ignoreCase = true)) {
                        searchResults.add(character)
                    }
                }
            }
        } else {
            // 2. 按角色名搜索（没有找到匹配的系列名时）
            // 使用 LinkedHashSet 来确保去重，并保持原始顺序
            val seenIds = mutableSetOf<String>()
            // Name search is a case-insensitive substring test in allCharacters order. Because ids
            // are names, an entry with an already seen id is skipped, so a default and a custom
            // character with the same name show once, as the default.
            for (character in allCharacters) {
                val characterName = character.name.lowercase()
                if (characterName.contains(lowercaseQuery)) {
                    // 确保不重复添加
                    if (!searchResults.any { it.id == character.id } && seenIds.add(character.id)) {
                        searchResults.add(character)
                    }
                }
            }
        }

        if (saveHistory) {
            // 保存搜索历史：
            // - 如果能从输入中解析出系列名称，保存提取的系列名称
            // - 否则保存用户输入的原始查询
            val extractedSeriesName = extractGroupNameFromText(query)
            // The series name is stored only when resolving changed the text; otherwise the query
            // is stored exactly as typed.
            if (extractedSeriesName.isNotEmpty() && extractedSeriesName != query) {
                // 提取出了系列名，保存系列名称
                saveSearchHistory(extractedSeriesName)
            } else {
                // 没有提取出系列名，保存原始查询
                saveSearchHistory(query)
            }
        }

        // 显示结果
        if (searchResults.isEmpty()) {
            showNoResults()
        } else {
            showSearchResults()
        }
    }

    private fun saveSearchHistory(query: String) {
        // Blank queries are never stored.
        if (query.isBlank()) {
            return
        }
        // 移除重复项
        searchHistory.remove(query)
        // 添加到开头
        searchHistory.add(0, query)
        // 限制历史记录数量
        if (searchHistory.size > MAX_HISTORY_SIZE) {
            // A single add can push the list at most one over the limit, so one removal is enough.
            // A query already present is removed and re-added at the front, which keeps the size
            // unchanged.
            searchHistory.removeAt(searchHistory.size - 1)
        }

        // 保存到SharedPreferences
        val prefs = requireContext().getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
        try {
            val array = JSONArray()
            for (q in searchHistory) {
                array.put(q)
            }
            // apply writes asynchronously. The whole list is rewritten each time, in memory order.
            prefs.edit().putString(KEY_SEARCH_HISTORY, array.toString()).apply()
        } catch (e: Exception) {
            Log.e("SearchFragment", "保存搜索历史失败", e)
        }

        setupHistory()
    }

    /**
     * Exactly one of the three panels is visible after each of these methods.
     */
    private fun showInitialState() {
        svInitialState.visibility = View.VISIBLE
        rvSearchResults.visibility = View.GONE
        llNoResults.visibility = View.GONE
    }

    private fun showSearchResults() {
        svInitialState.visibility = View.GONE
        rvSearchResults.visibility = View.VISIBLE
        llNoResults.visibility = View.GONE
        // Needed because searchResults was changed in place without item-level notifications;
        // showNoResults skips this because the list is hidden.
        searchResultsAdapter.notifyDataSetChanged()
    }

    private fun showNoResults() {
        svInitialState.visibility = View.GONE
        rvSearchResults.visibility = View.GONE
        llNoResults.visibility = View.VISIBLE
    }
}
