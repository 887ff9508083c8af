/*
 * Shows a character square: a row of tag labels above a RecyclerView of characters built from
 * bundled JSON assets, user-made characters stored through RolePromptManager, and per-series JSON
 * files. loadCharacters fills allCharacters, the master list, in the order default, custom,
 * series. filterCharacters then refills characterList, the list the adapter holds, for the chosen
 * tag and redraws. onViewCreated must run initViews, then loadCharacters, then selectDefaultTag,
 * because selecting a tag needs both the tag views and the loaded data. Adapter callbacks save
 * favorite and added state through RolePromptManager and copy it onto the in-memory items; add
 * goes through an overwrite check, and remove goes through a confirm dialog.
 */
package com.example.danmaku.app.ui.square

import android.app.Dialog
import android.content.Intent
import android.os.Bundle
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.example.danmaku.R
import com.example.danmaku.app.ui.BaseFragment
import com.example.danmaku.app.ui.danmaku.AiCharacterManageActivity
import com.example.danmaku.app.ui.danmaku.CreateAiCharacterActivity
import com.example.danmaku.app.ui.search.SearchFragment
import com.example.danmaku.app.ui.widgets.CharacterEditDialog
import com.example.danmaku.app.utils.CharacterAddOverwriteFlow
import com.example.danmaku.app.utils.CharacterPreviewHelper
import com.example.danmaku.app.utils.FixedToast
import com.example.danmaku.app.utils.RolePromptManager
import org.json.JSONArray
import java.io.BufferedReader
import java.io.InputStreamReader

/**
 * Keeps all data in memory only; each time the view is created it is rebuilt from assets and
 * RolePromptManager.
 */
class CharacterSquareFragment : BaseFragment() {

    private lateinit var rvCharacters: RecyclerView
    private lateinit var characterAdapter: CharacterSquareAdapter
    /**
     * The adapter gets this exact list instance, so it must only be changed in place
     * (clear/addAll/add); assigning a new list would leave the adapter showing stale rows.
     */
    private val characterList = mutableListOf<CharacterSquareItem>()
    /**
     * Every item built here has id equal to name, so the lookups that match either id or name
     * behave as a match by name.
     */
    private val allCharacters = mutableListOf<CharacterSquareItem>()
    private lateinit var tagContainer: LinearLayout
    /**
     * Key of the highlighted tag; null until the first selection.
     */
    private var selectedTag: String? = null

    companion object {
        /**
         * Takes no arguments, so there is no arguments bundle to restore.
         */
        fun newInstance(): CharacterSquareFragment {
            return CharacterSquareFragment()
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        return inflater.inflate(R.layout.fragment_character_square, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Must come first: it creates characterAdapter and the tag views that loadCharacters and
        // selectDefaultTag depend on.
        initViews(view)
        loadCharacters()
        // Must follow loadCharacters, because the "discover" filter reads allCharacters; if no tag
        // view is keyed "discover", characterList stays empty.
        selectDefaultTag() // 初始化时自动选中默认标签
    }

    private fun initViews(view: View) {
        // 设置生成卡片点击事件
        view.findViewById<View>(R.id.card_generate)?.setOnClickListener {
            val intent = Intent(requireContext(), CreateAiCharacterActivity::class.java)
            startActivity(intent)
        }
        
        // 设置分组管理卡片点击事件
        view.findViewById<View>(R.id.card_manage)?.setOnClickListener {
            val intent = Intent(requireContext(), AiCharacterManageActivity::class.java)
            startActivity(intent)
        }
        
        // 设置搜索按钮点击事件
        view.findViewById<ImageView>(R.id.iv_search)?.setOnClickListener {
            showSearchFragment()
        }
        
        // The RecyclerView is required; findViewById returning null here would throw on the next
        // line.
        rvCharacters = view.findViewById(R.id.rv_characters)
        rvCharacters.layoutManager = LinearLayoutManager(requireContext())
        
        // 初始化角色适配器
        characterAdapter = CharacterSquareAdapter(
            characters = characterList,
            onFavoriteClick = { character, isFavorite ->
                character.isFavorite = isFavorite
                RolePromptManager.setCharacterFavorite(requireContext(), character.id, isFavorite)
                updateFavoriteInAllCharacters(character.id, isFavorite)
            },
            onAddClick = { character ->
                CharacterAddOverwriteFlow.runWithOverwriteCheck(
                    requireContext(),
                    character.name
                ) { performSquareAdd(character) }
            },
            onRemoveClick = { character ->
                showRemoveCharacterDialog(character)
            },
            onCharacterInfoClick = { character ->
                showCharacterPreviewDialog(character)
            }
        )
        // The adapter gets callbacks rather than data access: favorite updates the clicked item,
        // saves the value, then mirrors it onto the first matching allCharacters item; add runs
        // performSquareAdd as the continuation passed to the overwrite check, keyed by name.
        rvCharacters.adapter = characterAdapter
        
        // 初始化标签
        tagContainer = view.findViewById(R.id.tag_container)
        initTags()
    }
    
    // 标签栏显示名称使用当前语言
    private fun initTags() {
        // Clearing first keeps a repeated call from adding the tags twice; labels come from string
        // resources, so they follow the current locale while the keys stay fixed.
        tagContainer.removeAllViews()
        SquareTags.all().forEach { definition ->
            val label = getString(definition.labelResId)
            // The key is stored as the view's tag; selectDefaultTag finds the default tag by this
            // value, and the click listener passes it to filterCharacters.
            tagContainer.addView(createTagView(label, definition.key))
        }
    }
    
    private fun createTagView(text: String, tagKey: String): TextView {
        return TextView(requireContext()).apply {
            // The height is fixed at 21dp; at density 3.0 that is (21 * 3.0 + 0.5) truncated to
            // 63px, with a 10dp gap after each tag.
            layoutParams = LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.WRAP_CONTENT,
                dpToPx(21)
            ).apply {
                marginEnd = dpToPx(10)
            }
            
            this.text = text
            setTextColor(android.graphics.Color.parseColor("#2E2E2E"))
            textSize = 16f
            typeface = android.graphics.Typeface.create("sans-serif-medium", android.graphics.Typeface.NORMAL)
            letterSpacing = -0.01f
            setPadding(dpToPx(16), 0, dpToPx(16), 0)
            gravity = android.view.Gravity.CENTER_VERTICAL
            includeFontPadding = false
            isClickable = true
            isFocusable = true
            
            // 设置tag属性
            this.tag = tagKey
            
            // 为每个TextView创建独立的点击监听器
            setupTagView(this, tagKey)
        }
    }

    private fun setupTagView(textView: TextView, tagKey: String) {
        // Resetting every tag before coloring this one means only one tag is highlighted at a
        // time, whatever was selected before.
        textView.setOnClickListener {
            // 重置所有标签为默认颜色
            resetAllTags()

            // 设置当前标签为粉红色
            selectedTag = tagKey
            textView.setTextColor(android.graphics.Color.parseColor("#FF89AC"))

            // 过滤角色列表
            filterCharacters(tagKey)
        }
    }
    
    private fun resetAllTags() {
        // Only TextView children are recolored; any other child view is left as it is.
        for (i in 0 until tagContainer.childCount) {
            val child = tagContainer.getChildAt(i)
            if (child is TextView) {
                child.setTextColor(android.graphics.Color.parseColor("#2E2E2E"))
            }
        }
    }
    
    /**
     * A null tag shows every loaded character; an unrecognized key leaves the list empty but still
     * triggers a redraw.
     */
    private fun filterCharacters(tag: String?) {
        characterList.clear()

        if (tag == null) {
            // 无标签：显示所有角色
            characterList.addAll(allCharacters)
        } else {
            when (tag) {
                "favorites" -> {
                    // 收藏：去重显示，同一角色优先保留非默认数据
                    refreshFavoriteStatusInAllCharacters()
                    // Favorites are first re-read from storage for every item, then grouped by id
                    // (by name if id is empty). For example, a default "Ann" and a custom "Ann"
                    // that are both favorited give one row, and it is the custom one because
                    // non-default wins; if neither is non-default, the first in allCharacters
                    // order wins.
                    val dedupedFavorites = allCharacters
                        .filter { it.isFavorite }
                        .groupBy { if (it.id.isNotEmpty()) it.id else it.name }
                        .mapValues { (_, favorites) ->
                            favorites.firstOrNull { !it.isDefault } ?: favorites.first()
                        }
                        .values
                        .toList()
                    characterList.addAll(dedupedFavorites)
                }
                "discover" -> {
                    // 发现：只展示默认数据（character.json）
                    characterList.addAll(allCharacters.filter { it.isDefault })
                }
                "bocchi",
                "crayon",
                "naruto",
                "frieren",
                "demon_slayer",
                "one_piece" -> {
                    // Series tags rebuild their rows from the asset file on each selection instead
                    // of filtering allCharacters, so rows follow the file's order.
                    loadCharactersFromJson(tag)
                }
                else -> {
                    // 未识别的标签不做任何处理
                }
            }
        }

        // A full redraw is used because the whole list contents were replaced.
        characterAdapter.notifyDataSetChanged()
    }
    
    /**
     * Returns without changing characterList when the key is not a known series or has no asset
     * path, so the list stays cleared. Since loadAllTagCharacters has already put series
     * characters into allCharacters, most entries take the existing-item branch; an entry whose
     * name matches a default or custom character shows that character's item instead.
     */
    private fun loadCharactersFromJson(tagKey: String) {
        val seriesDefinition = SquareTags.find(tagKey) ?: return
        val jsonFilePath = seriesDefinition.jsonAssetPath ?: return
        val seriesName = SquareTags.seriesMatchName(requireContext(), seriesDefinition)

        try {
            val inputStream = requireContext().assets.open(jsonFilePath)
            val reader = BufferedReader(InputStreamReader(inputStream, "UTF-8"))
            // use closes the reader and the asset stream even if reading throws.
            val jsonString = reader.use { it.readText() }
            
            // 解析JSON数组
            val jsonArray = JSONArray(jsonString)
            
            // 遍历JSON数组，将每个角色添加到列表中
            for (i in 0 until jsonArray.length()) {
                // Array entries that are not JSON objects are skipped silently.
                val jsonObject = jsonArray.optJSONObject(i) ?: continue
                
                // 提取JSON数据
                val name = jsonObject.optString("name", getString(R.string.square_unknown_character))
                val personality = jsonObject.optString("personality", "")
                val appearance = jsonObject.optString("appearance", "")  // 外表
                val speechStyle = jsonObject.optString("speechStyle", "")  // 语言习惯
                val hobbies = jsonObject.optString("hobbies", "")  // 爱好
                val label = jsonObject.optString("label", "")  // 标签
                val imageUrl = jsonObject.optString("imageUrl", "")
                val sex = jsonObject.optString("sex", "")

                val formattedDescription = SquareTags.buildSeriesDescription(
                    requireContext(),
                    personality,
                    appearance,
                    speechStyle,
                    hobbies,
                    seriesName
                )
                val characterTag = SquareTags.buildSeriesTag(requireContext(), label, seriesName)
                
                // 检查是否已存在
                val existingItem = allCharacters.find { it.id == name || it.name == name }
                if (existingItem != null) {
                    // 已存在，只更新收藏状态，不覆盖原有标签
                    val isFavorite = RolePromptManager.isCharacterFavorite(requireContext(), name)
                    existingItem.isFavorite = isFavorite
                    // 如果原有数据没有imageUrl，但JSON中有，则更新imageUrl
                    if (imageUrl.isNotEmpty() && (existingItem.imageUrl == null || existingItem.imageUrl.isBlank())) {
                        // 由于CharacterSquareItem的imageUrl是val，我们需要重新创建对象
                        val index = allCharacters.indexOf(existingItem)
                        // copy keeps the constructor fields, including the isFavorite value just
                        // set, and the copy replaces the original in allCharacters so both lists
                        // point to the same new object.
                        val updatedItem = existingItem.copy(imageUrl = imageUrl)
                        if (index >= 0) {
                            allCharacters[index] = updatedItem
                        }
                        characterList.add(updatedItem)
                    } else {
                        characterList.add(existingItem)
                    }
                    continue
                }
                
                // 构建CharacterSquareItem对象
                val character = CharacterSquareItem(
                    id = name,
                    name = name,
                    description = formattedDescription,
                    tag = characterTag,
                    imageUrl = imageUrl.takeIf { it.isNotEmpty() },
                    sex = sex.takeIf { it.isNotEmpty() },
                    isFavorite = RolePromptManager.isCharacterFavorite(requireContext(), name),
                    isDefault = false              // 动漫系列角色只走系列分组
                )
                
                // 添加到列表
                allCharacters.add(character)
                characterList.add(character)
            }
            
        } catch (e: Exception) {
            // Any failure, such as a missing asset or bad JSON, is only logged; rows added before
            // the failure stay in the list.
            Log.e("CharacterSquare", "加载系列角色失败: $tagKey", e)
        }
    }
    
    private fun dpToPx(dp: Int): Int {
        // Adding 0.5 before truncation rounds to the nearest pixel: 10dp at density 2.625 gives
        // 26.75, which becomes 26.
        return (dp * resources.displayMetrics.density + 0.5f).toInt()
    }
    
    /**
     * The load order sets priority: series entries whose name already exists are skipped, while
     * custom characters are not checked against default ones, so a default and a custom character
     * with the same name can both exist.
     */
    private fun loadCharacters() {
        // 清空之前的列表
        allCharacters.clear()
        characterList.clear()
        
        // 1. 首先加载默认角色（character.json）
        try {
            // Read from the app's assets under this fixed path; if it is missing, the catch logs
            // the error and loading continues with custom and series characters.
            val inputStream = requireContext().assets.open("raw/character.json")
            val reader = BufferedReader(InputStreamReader(inputStream, "UTF-8"))
            val jsonString = reader.use { it.readText() }
            
            // 解析JSON数组
            val jsonArray = JSONArray(jsonString)
            
            // 遍历JSON数组，添加到allCharacters
            for (i in 0 until jsonArray.length()) {
                val jsonObject = jsonArray.optJSONObject(i) ?: continue
                
                val name = jsonObject.optString("name", getString(R.string.square_unknown_character))
                val personality = jsonObject.optString("personality", "")
                val sex = jsonObject.optString("sex", "")
                val imageUrl = jsonObject.optString("imageUrl", "")
                
                // 默认角色统一使用"热门"标签
                val tag: String = getString(R.string.square_tag_hot)
                val isDefault = true  // 标记为默认数据
                
                allCharacters.add(
                    CharacterSquareItem(
                        id = name,
                        name = name,
                        description = personality,
                        tag = tag,
                        imageUrl = imageUrl.takeIf { it.isNotEmpty() },
                        sex = sex.takeIf { it.isNotEmpty() },
                        isFavorite = RolePromptManager.isCharacterFavorite(requireContext(), name),
                        isDefault = isDefault  // 设置是否为默认数据
                    )
                )
            }
        } catch (e: Exception) {
            Log.e("CharacterSquare", "加载默认角色失败", e)
        }
        
        // 2. 加载自定义角色
        val customAiJson = RolePromptManager.getCustom(requireContext())
        // Parsing is skipped for a null, blank or empty-array value; anything else that is not a
        // valid JSON array is caught below.
        if (!customAiJson.isNullOrBlank() && customAiJson != "[]") {
            try {
                val jsonArray = JSONArray(customAiJson)
                
                // 遍历JSON数组，添加到allCharacters
                for (i in 0 until jsonArray.length()) {
                    val jsonObject = jsonArray.optJSONObject(i) ?: continue
                    
                    val name = jsonObject.optString("name", getString(R.string.square_unknown_character))
                    val personality = jsonObject.optString("personality", "")
                    val customLabel = jsonObject.optString("label", "")
                    val gameName = jsonObject.optString("gameName", "")
                    val sex = jsonObject.optString("sex", "")
                    
                    // 优先使用本地自定义头像，没有则使用jsonObject中的imageUrl
                    val imageUrlFromJson = jsonObject.optString("imageUrl", "")
                    val customAvatar = RolePromptManager.getCustomAvatar(requireContext(), name)
                    // Avatar order: a non-blank locally stored avatar, then a non-empty imageUrl
                    // from the JSON, otherwise null.
                    val imageUrl = customAvatar?.takeIf { it.isNotBlank() } ?: imageUrlFromJson.takeIf { it.isNotEmpty() }
                    
                    // 计算标签
                    val tag = when {
                        customLabel.isNotEmpty() -> customLabel
                        gameName.isNotEmpty() -> {
                            // 使用界面显示的原始分组名称
                            val originalName = RolePromptManager.getOriginalGroupName(requireContext(), gameName)
                            RolePromptManager.getGroupDisplayName(requireContext(), originalName)
                        }
                        else -> getString(R.string.square_tag_custom)
                    }
                    
                    allCharacters.add(
                        CharacterSquareItem(
                            id = name,
                            name = name,
                            description = personality.ifEmpty { getString(R.string.square_custom_character_desc) },
                            tag = tag,
                            imageUrl = imageUrl,
                            sex = sex.takeIf { it.isNotEmpty() },
                            isFavorite = RolePromptManager.isCharacterFavorite(requireContext(), name),
                            isDefault = false  // 自定义角色不是默认数据
                        )
                    )
                }
            } catch (e: Exception) {
                // A parse failure partway through keeps the custom characters added so far and
                // drops the rest; series loading still runs after this.
                Log.e("CharacterSquare", "解析自定义角色失败", e)
            }
        }
        
        // 3. 加载所有系列标签的角色数据到allCharacters
        loadAllTagCharacters()
        
        // 注意：不在此处调用filterCharacters，由onViewCreated中的selectDefaultTag统一处理
    }
    
    /**
     * 更新 allCharacters 中的 favorite 状态
     * allCharacters 和 characterList 应该共享对象引用，所以更新 allCharacters 中的对象
     * 会自动影响到 characterList 中的对象
     */
    private fun updateFavoriteInAllCharacters(characterId: String, isFavorite: Boolean) {
        // Only the first item matching the id or name is updated; when a default and a custom
        // character share a name, that is whichever was loaded first.
        allCharacters.find { it.id == characterId || it.name == characterId }?.isFavorite = isFavorite
    }

    private fun updateAddedInAllCharacters(characterId: String, isAdded: Boolean) {
        allCharacters.find { it.id == characterId || it.name == characterId }?.isAdded = isAdded
    }

    /**
     * Makes one storage lookup per item, keyed by id.
     */
    private fun refreshFavoriteStatusInAllCharacters() {
        allCharacters.forEach { item ->
            item.isFavorite = RolePromptManager.isCharacterFavorite(requireContext(), item.id)
        }
    }

    /**
     * 加载所有系列标签的角色数据到allCharacters
     */
    private fun loadAllTagCharacters() {
        // return@forEach acts as continue: definitions without an asset path are skipped.
        SquareTags.franchiseTags().forEach { definition ->
            val jsonFilePath = definition.jsonAssetPath ?: return@forEach
            loadTagCharactersToAll(definition.key, jsonFilePath)
        }
    }
    
    /**
     * 加载单个标签的系列角色数据到allCharacters（不覆盖当前显示的characterList）
     */
    private fun loadTagCharactersToAll(tagKey: String, jsonFilePath: String) {
        val seriesDefinition = SquareTags.find(tagKey)
        // Falls back to the raw tag key as the series name when the key is not a known definition.
        val seriesName = seriesDefinition?.let { SquareTags.seriesMatchName(requireContext(), it) } ?: tagKey
        try {
            val inputStream = requireContext().assets.open(jsonFilePath)
            val reader = BufferedReader(InputStreamReader(inputStream, "UTF-8"))
            val jsonString = reader.use { it.readText() }
            
            // 解析JSON数组
            val jsonArray = JSONArray(jsonString)
            
            // 遍历JSON数组，将每个角色添加到allCharacters中（不添加到characterList，避免覆盖当前显示）
            for (i in 0 until jsonArray.length()) {
                val jsonObject = jsonArray.optJSONObject(i) ?: continue
                
                // 提取JSON数据
                val name = jsonObject.optString("name", getString(R.string.square_unknown_character))
                val personality = jsonObject.optString("personality", "")
                val appearance = jsonObject.optString("appearance", "")  // 外表
                val speechStyle = jsonObject.optString("speechStyle", "")  // 语言习惯
                val hobbies = jsonObject.optString("hobbies", "")  // 爱好
                val label = jsonObject.optString("label", "")  // 标签
                val imageUrl = jsonObject.optString("imageUrl", "")
                val sex = jsonObject.optString("sex", "")

                // 检查是否已存在（避免重复）
                if (allCharacters.any { it.id == name || it.name == name }) continue

                val formattedDescription = SquareTags.buildSeriesDescription(
                    requireContext(),
                    personality,
                    appearance,
                    speechStyle,
                    hobbies,
                    seriesName
                )
                val characterTag = SquareTags.buildSeriesTag(requireContext(), label, seriesName)
                
                // 构建CharacterSquareItem对象并添加到allCharacters
                val character = CharacterSquareItem(
                    id = name,
                    name = name,
                    description = formattedDescription,
                    tag = characterTag,
                    imageUrl = imageUrl.takeIf { it.isNotEmpty() },
                    sex = sex.takeIf { it.isNotEmpty() },
                    isFavorite = RolePromptManager.isCharacterFavorite(requireContext(), name),
                    isDefault = false              // 动漫系列角色只走系列分组
                )
                
                // 添加到allCharacters（不添加到characterList，避免覆盖当前显示）
                allCharacters.add(character)
            }
            
        } catch (e: Exception) {
            Log.e("CharacterSquare", "加载系列角色失败: $tagKey", e)
        }
    }

    /**
     * Only redraws from the current in-memory fields; it does not reload characters or re-read
     * favorites from storage.
     */
    override fun onResume() {
        super.onResume()
        // 刷新适配器以更新收藏状态
        characterAdapter.notifyDataSetChanged()
    }

    /**
     * 默认选中「发现」标签
     */
    private fun selectDefaultTag() {
        // Has the same effect as clicking the "discover" tag; it stops at the first view with that
        // key.
        for (i in 0 until tagContainer.childCount) {
            val child = tagContainer.getChildAt(i)
            if (child is TextView && child.tag == "discover") {
                // 重置所有标签为默认颜色
                resetAllTags()
                
                // 设置「发现」标签为粉红色（选中状态）
                selectedTag = "discover"
                child.setTextColor(android.graphics.Color.parseColor("#FF89AC"))
                
                // 过滤角色列表
                filterCharacters("discover")
                break
            }
        }
    }

    /**
     * 角色广场「添加」：加入首选分组并提示，见 [SquareCharacterAddFlow]。
     */
    private fun performSquareAdd(character: CharacterSquareItem) {
        // Returns the group the character was added to; its display name is shown in the toast
        // below.
        val targetGroup = RolePromptManager.addSquareCharacterUsingPreferredGroup(
            requireContext(),
            character.id,
            character.name,
            character.isDefault,
            character.description,
            character.imageUrl,
            character.sex
        )
        // The clicked item and the first allCharacters item matching the id or name are marked.
        // The row is redrawn only if the character is in the current list.
        character.isAdded = true
        updateAddedInAllCharacters(character.id, true)
        // The index is matched by id only, so a row shown as a copy with the same id still gets
        // redrawn.
        val index = characterList.indexOfFirst { it.id == character.id }
        if (index >= 0) {
            characterAdapter.notifyItemChanged(index)
        }
        SquareCharacterAddFlow.showAddedTopToast(
            this,
            character,
            RolePromptManager.getGroupDisplayName(requireContext(), targetGroup)
        )
    }

    private fun showCharacterPreviewDialog(item: CharacterSquareItem) {
        try {
            // Any exception while resolving the character or opening the read-only dialog is
            // logged and shown as a short toast instead of propagating.
            val character = CharacterPreviewHelper.resolveAiCharacterForPreview(requireContext(), item)
            CharacterEditDialog(requireContext()).apply {
                setReadOnly(true)
                setCharacterData(character)
                show()
            }
        } catch (e: Exception) {
            Log.e("CharacterSquare", "打开角色详情失败", e)
            FixedToast.showShort(requireContext(), getString(R.string.square_preview_open_failed))
        }
    }

    private fun showSearchFragment() {
        val fragment = SearchFragment.newInstance()
        // Replaces the activity's container and pushes the change onto the back stack, so Back
        // returns here; the view is then recreated, which reloads the data and selects "discover"
        // again. If the fragment has no activity, nothing happens.
        activity?.supportFragmentManager?.beginTransaction()
            ?.replace(R.id.fragment_container, fragment)
            ?.addToBackStack("search")
            ?.commit()
    }
    
    private fun showRemoveCharacterDialog(character: CharacterSquareItem) {
        // Inflated with a null root because the view is handed straight to the dialog.
        val dialogView = LayoutInflater.from(requireContext()).inflate(R.layout.dialog_delete_character, null)
        
        val tvDialogTitle = dialogView.findViewById<TextView>(R.id.tv_dialog_title)
        val tvMessage = dialogView.findViewById<TextView>(R.id.tv_message)
        val tvCancel = dialogView.findViewById<TextView>(R.id.tv_cancel)
        val tvConfirm = dialogView.findViewById<TextView>(R.id.tv_confirm)
        
        tvDialogTitle.text = getString(R.string.square_remove_title)
        tvMessage.text = getString(R.string.square_remove_message, character.name)
        
        val dialog = Dialog(requireContext(), R.style.FullScreenDialog).apply {
            setContentView(dialogView)
            setCancelable(true)
        }
        
        tvCancel.setOnClickListener {
            dialog.dismiss()
        }
        
        // Removes the character from stored custom characters and from the default group, then
        // clears isAdded on the clicked item and on the first matching allCharacters item.
        tvConfirm.setOnClickListener {
            // 移除自定义的广场角色，并从默认分组中移除
            RolePromptManager.removeCustomSquareCharacter(requireContext(), character.id)
            RolePromptManager.removeFromDefaultGroupSquareOrSearch(
                requireContext(),
                character.id,
                character.isDefault
            )
            
            // 更新角色状态为未添加
            character.isAdded = false
            val characterIndex = characterList.indexOfFirst { it.id == character.id }
            if (characterIndex >= 0) {
                characterAdapter.notifyItemChanged(characterIndex)
            }
            updateAddedInAllCharacters(character.id, false)

            FixedToast.showShort(requireContext(), getString(R.string.square_removed_from_group))
            dialog.dismiss()
        }
        
        // A transparent, full-screen window lets the inflated layout draw its own backdrop and
        // centered card.
        dialog.window?.apply {
            setBackgroundDrawable(android.graphics.drawable.ColorDrawable(android.graphics.Color.TRANSPARENT))
            setLayout(android.view.ViewGroup.LayoutParams.MATCH_PARENT, android.view.ViewGroup.LayoutParams.MATCH_PARENT)
            setGravity(android.view.Gravity.CENTER)
        }
        
        dialog.show()
    }
}
