/*
 * Shows the AI character management screen. Characters sit in collapsible groups, and the user can
 * toggle whether each one is enabled, rename, create and delete groups, edit a character in a
 * dialog, replace its avatar, and batch-delete or batch-move characters. loadCharacters does the
 * central rebuild: it clears all in-memory state, reads custom characters from RolePromptManager
 * and built-in ones from bundled JSON assets, sorts each group and inflates one view per group in
 * a fixed order. The maps groups, groupViews, expandedGroups and emptyGroupCheckedStates are
 * shared by every handler and keyed by display group name. Storage calls translate names back
 * through the group name mapping. Most actions write through RolePromptManager and then either
 * patch the visible icons or call loadCharacters again.
 */
package com.example.danmaku.app.ui.danmaku

import android.app.Dialog
import android.content.Intent
import android.graphics.Color
import android.graphics.Outline
import android.graphics.drawable.ColorDrawable
import android.net.Uri
import android.os.Bundle
import android.provider.MediaStore
import android.util.Log
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.ViewOutlineProvider
import android.view.WindowManager
import android.view.inputmethod.EditorInfo
import android.widget.CheckBox
import android.widget.EditText
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.activity.result.contract.ActivityResultContracts
import androidx.fragment.app.FragmentManager
import com.example.danmaku.R
import com.example.danmaku.app.data.model.AiCharacterInfo
import com.example.danmaku.app.data.model.CharacterEditSaveData
import com.example.danmaku.app.ui.BaseActivity
import com.example.danmaku.app.ui.square.SquareCharacterAddFlow
import com.example.danmaku.app.ui.widgets.CharacterEditDialog
import com.example.danmaku.app.utils.CharacterJsonFields
import com.example.danmaku.app.utils.CharacterPreviewHelper
import com.example.danmaku.app.utils.CharacterSexUtils
import com.example.danmaku.app.utils.FixedToast
import com.example.danmaku.app.utils.ImageLoader
import com.example.danmaku.app.utils.RolePromptManager
import java.io.File
import java.io.FileOutputStream
import java.io.InputStream
import org.json.JSONArray
import org.json.JSONObject

class AiCharacterManageActivity : BaseActivity() {
    
    companion object {
        private const val TAG = "AiCharacterManage"
    }
    
    /**
     * Looked up once in initViews. Because they are lateinit, any method that touches them must
     * run after onCreate has called initViews.
     */
    private lateinit var btnNewGroup: TextView
    private lateinit var llSelectAll: View
    private lateinit var ivSelectAllTick: ImageView
    private lateinit var btnEnable: TextView
    private lateinit var llGroupsContainer: LinearLayout

    /**
     * The batch manage toggle and the bar it reveals; updateBatchManageUi keeps the bar's
     * visibility in step with isBatchManageMode.
     */
    private lateinit var btnBatchManage: TextView
    private lateinit var llBatchManageBar: LinearLayout

    private lateinit var btnBatchSelectAllChars: TextView
    private lateinit var btnBatchDeleteChars: TextView
    private lateinit var btnBatchMoveChars: TextView

    /** 批量管理：已选中的角色，key = `${squareOrCustom}|${id}` */
    private val batchSelectedCharacterIds = mutableSetOf<String>()
    /**
     * True while batch management is on. loadCharactersInGroup reads it to swap each row's enable
     * icon for a checkbox. Collapsing the last expanded group, finishing a batch operation,
     * pressing back or tapping the toggle again turns it off.
     */
    private var isBatchManageMode = false
    
    /**
     * Flat list of every character loaded in the last rebuild. It holds the same instances as the
     * lists in groups, so flipping isEnabled through either one is seen by both.
     */
    private val allCharacters = mutableListOf<AiCharacterInfo>()
    /**
     * Display group name to its characters in display order. mutableMapOf keeps insertion order,
     * so iteration follows the order loadCharacters created the groups in.
     */
    private val groups = mutableMapOf<String, MutableList<AiCharacterInfo>>()
    /**
     * Display group name to its inflated view. saveGroupName re-keys entries on rename, and each
     * view's tag also holds its current display name, which the click handlers read at click time.
     */
    private val groupViews = mutableMapOf<String, View>()
    /**
     * Names of groups whose character containers are visible. loadCharacters reloads this set from
     * RolePromptManager, so any change made only in the UI must be saved before a rebuild or it is
     * lost.
     */
    private val expandedGroups = mutableSetOf<String>()
    /**
     * While a group's current name is in editingGroups, its expand and check toggles do nothing;
     * loadCharacters and saveGroupName clear or re-key these sets.
     */
    private val editingGroups = mutableSetOf<String>()
    private val newGroups = mutableSetOf<String>()
    /**
     * Checkbox state for groups with no characters, since an empty list cannot be judged by
     * whether all of its members are enabled; every loadCharacters wipes it.
     */
    private val emptyGroupCheckedStates = mutableMapOf<String, Boolean>()
    
    /**
     * Set together by the edit dialog's avatar listener just before the picker opens, and read
     * back when the picked image arrives; they stay set after the result is handled.
     */
    private var currentAvatarImageView: ImageView? = null
    private var currentCharacterId: String? = null
    private var currentEditDialog: CharacterEditDialog? = null

    /** 内置角色名 -> 在各资源包 JSON 中的合并顺序 */
    internal val assetOrderIndex: Map<String, Int> by lazy { buildAssetOrderIndex() }

    /**
     * When the search fragment's back stack empties, the search container is hidden and the main
     * layout shown again. onCreate registers this listener and onDestroy removes it.
     */
    private val backStackChangedListener = FragmentManager.OnBackStackChangedListener {
        val searchContainer = findViewById<View>(R.id.fragment_container_search)
        val mainLayout = findViewById<View>(R.id.ll_main_layout)
        if (supportFragmentManager.backStackEntryCount == 0) {
            // 返回栈为空，显示主页面
            searchContainer.visibility = View.GONE
            mainLayout.visibility = View.VISIBLE
        }
    }
    
    /**
     * Registered in a field initializer, so it exists before the activity starts, as the result
     * API requires. A cancelled pick or a result without a data URI does nothing.
     */
    private val pickImageLauncher = registerForActivityResult(
        ActivityResultContracts.StartActivityForResult()
    ) { result ->
        if (result.resultCode == RESULT_OK) {
            result.data?.data?.let { uri ->
                handleSelectedImage(uri)
            }
        }
    }

    /**
     * setContentView must run before initViews, whose findViewById calls need the layout.
     * initViews must run before loadCharacters, which fills llGroupsContainer. onResume also calls
     * loadCharacters, so the first launch builds the list twice.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setupStatusBar()
        setContentView(R.layout.activity_ai_character_manage)
        
        initViews()
        loadCharacters()
        
        supportFragmentManager.addOnBackStackChangedListener(backStackChangedListener)
    }

    /** 合并内置角色 JSON，按出现顺序为每个角色名编号 */
    private fun buildAssetOrderIndex(): Map<String, Int> {
        // Reads the asset files in the listed order with one running counter, so numbering
        // continues across files. If the first file lists A and B and the second lists B and C,
        // the result is A=0, B=1, C=2, because a repeated name keeps its first index. Missing
        // files, invalid JSON, non-object entries and blank names are skipped without using up a
        // number.
        val map = mutableMapOf<String, Int>()
        var idx = 0
        val paths = listOf(
            "raw/character.json",
            "raw/huoyinrenzhe.json",
            "raw/guimie.json",
            "raw/crayon.json",
            "raw/onepiece.json",
            "raw/guduyaogun.json",
            "raw/fulilian.json"
        )
        for (path in paths) {
            val text = try {
                // Each file is opened on its own, so a missing asset skips only that file through
                // continue.
                assets.open(path).bufferedReader().use { it.readText() }
            } catch (e: Exception) {
                continue
            }
            val arr = try {
                JSONArray(text)
            } catch (e: Exception) {
                continue
            }
            // If an error occurs partway through an array, the indexes already given out for that
            // file are kept and the next file still starts from the current counter.
            try {
                for (i in 0 until arr.length()) {
                    val char = arr.optJSONObject(i) ?: continue
                    val name = char.optString("name", "").trim()
                    if (name.isEmpty()) continue
                    if (map.containsKey(name)) continue
                    map[name] = idx
                    idx++
                }
            } catch (_: Exception) {
            }
        }
        return map
    }
    
    private fun initViews() {
        // Binds the header, select-all, enable and batch controls to their handlers. Every
        // listener set here ends up calling back into the shared maps that loadCharacters fills.
        findViewById<TextView>(R.id.tv_title).text = getString(R.string.manage_character_title)
        findViewById<ImageView>(R.id.iv_back).setOnClickListener { finish() }

        btnNewGroup = findViewById(R.id.btn_new_group)
        btnNewGroup.setOnClickListener { createNewGroup() }
        
        llSelectAll = findViewById(R.id.ll_select_all)
        ivSelectAllTick = llSelectAll.findViewById(R.id.iv_select_all_tick)
        llSelectAll.setOnClickListener { toggleSelectAll() }
        
        btnEnable = findViewById(R.id.btn_enable)
        btnEnable.setOnClickListener { enableSelectedCharacters() }
        
        llGroupsContainer = findViewById(R.id.ll_groups_container)

        btnBatchManage = findViewById(R.id.btn_batch_manage)
        llBatchManageBar = findViewById(R.id.ll_batch_manage_bar)
        btnBatchSelectAllChars = findViewById(R.id.btn_batch_select_all_chars)
        btnBatchDeleteChars = findViewById(R.id.btn_batch_delete_chars)
        btnBatchMoveChars = findViewById(R.id.btn_batch_move_chars)
        // Batch checkboxes only appear in expanded groups, so entering batch mode needs at least
        // one group that is really expanded on screen. Entering and leaving both clear the
        // selection, and the rebuild that follows adds or removes the row checkboxes.
        btnBatchManage.setOnClickListener {
            if (!isBatchManageMode) {
                // Refreshes expandedGroups from container visibility first, so the empty check
                // below matches what the user sees rather than the last saved state.
                syncExpandedGroupsFromVisibleUi()
                if (expandedGroups.isEmpty()) {
                    FixedToast.showShort(this, getString(R.string.manage_expand_group_hint))
                    return@setOnClickListener
                }
                isBatchManageMode = true
                batchSelectedCharacterIds.clear()
            } else {
                isBatchManageMode = false
                batchSelectedCharacterIds.clear()
            }
            updateBatchManageUi()
            loadCharacters()
        }
        btnBatchSelectAllChars.setOnClickListener { batchSelectAllInExpandedGroups() }
        btnBatchDeleteChars.setOnClickListener { batchDeleteSelectedCharacters() }
        btnBatchMoveChars.setOnClickListener { batchMoveSelectedCharacters() }
        // isBatchManageMode starts false, so this first call hides the bar and sets the select-all
        // label.
        updateBatchManageUi()
    }

    /** 按批量管理模式显示/隐藏批量操作栏 */
    private fun updateBatchManageUi() {
        llBatchManageBar.visibility = if (isBatchManageMode) View.VISIBLE else View.GONE
        updateBatchSelectAllButtonText()
    }

    /**
     * 批量选择仅针对「已展开分组」内展示的角色。
     * key = `${isSquareAssetCharacter ? "square" : "custom"}|${id}` 与选中集合一致。
     */
    private fun batchSelectableKeysInExpandedGroups(): Set<String> {
        // Collects the keys of every character in the expanded groups. Expanded names that are not
        // in groups are skipped, and the set drops duplicates, so a character listed twice counts
        // once.
        val keys = mutableSetOf<String>()
        for (groupName in expandedGroups) {
            val list = groups[groupName] ?: continue
            for (c in list) {
                keys.add(batchSelectionKey(c))
            }
        }
        return keys
    }

    private fun batchSelectableCountInExpandedGroups(): Int =
        batchSelectableKeysInExpandedGroups().size

    /** 当前展开分组内角色是否全部已选中 */
    private fun isBatchAllSelectedInExpandedGroups(): Boolean {
        // An empty selectable set returns false, so when no expanded group holds characters the
        // button reads select all rather than deselect all.
        val keys = batchSelectableKeysInExpandedGroups()
        return keys.isNotEmpty() && batchSelectedCharacterIds.containsAll(keys)
    }

    private fun updateBatchSelectAllButtonText() {
        // Shows deselect all only when every key in the expanded groups is already selected; a
        // partial selection shows select all.
        btnBatchSelectAllChars.text = if (isBatchAllSelectedInExpandedGroups()) {
            getString(R.string.manage_deselect_all)
        } else {
            getString(R.string.manage_select_all)
        }
    }

    /**
     * Resets only the mode, the selection and the bar. The rows keep their checkboxes until the
     * caller runs loadCharacters, which both batch operations do right after.
     */
    private fun exitBatchManageModeAfterOperation() {
        isBatchManageMode = false
        batchSelectedCharacterIds.clear()
        updateBatchManageUi()
    }

    /** 以当前 UI 中已展开的分组为准更新并保存展开状态 */
    private fun syncExpandedGroupsFromVisibleUi() {
        // Rebuilds the set from scratch, using each group view's tag, which holds the current
        // display name, and falling back to the map key. RolePromptManager receives true as the
        // third argument here, while other save calls pass two arguments.
        expandedGroups.clear()
        for ((displayName, view) in groupViews) {
            val container = view.findViewById<LinearLayout>(R.id.ll_characters_container)
            if (container != null && container.visibility == View.VISIBLE) {
                val originalGroupName = view.tag as? String ?: displayName
                expandedGroups.add(originalGroupName)
            }
        }
        RolePromptManager.saveExpandedGroups(this, expandedGroups, true)
    }

    /** 全选 / 取消全选：仅作用于当前已展开分组 */
    private fun batchSelectAllInExpandedGroups() {
        // Either branch starts by clearing the set, so any selections in collapsed groups are
        // dropped. loadCharacters then rebuilds the rows so each checkbox shows the new set.
        if (!isBatchManageMode) return
        if (isBatchAllSelectedInExpandedGroups()) {
            batchSelectedCharacterIds.clear()
        } else {
            batchSelectedCharacterIds.clear()
            for (groupName in expandedGroups) {
                val list = groups[groupName] ?: continue
                for (c in list) {
                    batchSelectedCharacterIds.add(batchSelectionKey(c))
                }
            }
        }
        updateBatchSelectAllButtonText()
        loadCharacters()
    }

    private fun batchSelectionKey(character: AiCharacterInfo): String {
        // The kind prefix keeps a square character and a custom one with the same id apart: id X
        // becomes either "square|X" or "custom|X".
        val kind = if (character.isSquareAssetCharacter) "square" else "custom"
        return "$kind|${character.id}"
    }

    /** 查找角色所在分组的显示名 */
    private fun findDisplayGroupForCharacter(character: AiCharacterInfo): String? {
        // Returns the first group, in groups order, whose list contains the character, or null if
        // no list holds it.
        return groups.entries.firstOrNull { (_, list) -> list.contains(character) }?.key
    }

    private fun findCharacterByBatchSelectionKey(key: String): AiCharacterInfo? {
        // limit = 2 keeps an id that itself contains "|" in one piece: "custom|a|b" gives kind
        // custom and id "a|b". A key with no separator gives null.
        val parts = key.split("|", limit = 2)
        if (parts.size != 2) return null
        val kind = parts[0]
        val cid = parts[1]
        // The kind must agree with the square flag, so "square|X" never resolves to a custom
        // character whose id is X.
        return allCharacters.firstOrNull { c ->
            c.id == cid && (if (kind == "square") c.isSquareAssetCharacter else !c.isSquareAssetCharacter)
        }
    }

    private fun displayGroupToOriginal(displayGroupName: String): String {
        // Reverse lookup: finds the original name whose mapped value equals the display name. If
        // two originals map to the same display name, the first entry wins; an unmapped name is
        // returned unchanged.
        return RolePromptManager.getGroupNameMapping(this)
            .entries.firstOrNull { it.value == displayGroupName }?.key
            ?: displayGroupName
    }

    private fun batchDeleteSelectedCharacters() {
        if (!isBatchManageMode) return
        if (batchSelectedCharacterIds.isEmpty()) {
            FixedToast.showShort(this, getString(R.string.manage_select_characters_first))
            return
        }
        // Keys whose character or group can no longer be found are dropped, so the dialog count
        // below can be smaller than the raw selection size.
        val resolved = batchSelectedCharacterIds.mapNotNull { key ->
            val character = findCharacterByBatchSelectionKey(key) ?: return@mapNotNull null
            val gd = findDisplayGroupForCharacter(character) ?: return@mapNotNull null
            character to gd
        }
        if (resolved.isEmpty()) {
            FixedToast.showShort(this, getString(R.string.manage_select_characters_first))
            return
        }
        // Nothing is deleted until the user confirms. Each deletion updates the in-memory lists
        // and storage, and afterwards loadCharacters rebuilds everything from storage.
        showBatchDeleteConfirmDialog(resolved.size) {
            resolved.forEach { (character, displayGroupName) ->
                performDeleteCharacterFromManage(character, displayGroupName)
            }
            FixedToast.showShort(this, getString(R.string.manage_delete_success))
            exitBatchManageModeAfterOperation()
            loadCharacters()
            // Runs after the rebuild, so the group and select-all icons are recomputed from the
            // freshly loaded enabled flags.
            updateAllGroupCheckStates()
        }
    }

    private fun batchMoveSelectedCharacters() {
        if (!isBatchManageMode) return
        if (batchSelectedCharacterIds.isEmpty()) {
            FixedToast.showShort(this, getString(R.string.manage_select_characters_first))
            return
        }
        // Resolves the selection the same way as batch delete, pairing each character with the
        // display group it is currently shown in.
        val resolved = batchSelectedCharacterIds.mapNotNull { key ->
            val character = findCharacterByBatchSelectionKey(key) ?: return@mapNotNull null
            val gd = findDisplayGroupForCharacter(character) ?: return@mapNotNull null
            character to gd
        }
        if (resolved.isEmpty()) {
            FixedToast.showShort(this, getString(R.string.manage_select_characters_first))
            return
        }
        // The dialog is given null and an empty callback; only the last callback, which receives
        // the chosen display name, does any work.
        SquareCharacterAddFlow.showSelectGroupDialogFromActivity(
            this,
            null,
            getString(R.string.manage_move_dialog_title),
            { },
            { displayName ->
                val trimmed = displayName.trim()
                for ((character, displayGroupName) in resolved) {
                    // Each character's current display group is translated back to its original
                    // name, which is what the move call expects as the source group.
                    val orig = displayGroupToOriginal(displayGroupName)
                    RolePromptManager.moveCharacterInManagePageToGroup(
                        this,
                        character.id,
                        character.name,
                        character.isDefault,
                        character.isSquareAssetCharacter,
                        character.personality,
                        character.imageUrl,
                        character.sex,
                        orig,
                        displayName
                    )
                }
                FixedToast.showShort(this, getString(R.string.manage_moved_success, trimmed))
                exitBatchManageModeAfterOperation()
                loadCharacters()
                updateAllGroupCheckStates()
            }
        )
    }

    /**
     * If the display group is unknown, the method returns before touching memory or storage. Pins
     * and the default-roster entries are only touched when the original group is the default
     * group. Every deleted character is disabled. Non-default entries lose their custom record,
     * while default ones only lose their custom avatar. Square asset characters are also taken out
     * of the default group square/search list.
     */
    private fun performDeleteCharacterFromManage(character: AiCharacterInfo, displayGroupName: String) {
        val group = groups[displayGroupName] ?: return
        group.remove(character)
        allCharacters.remove(character)
        // The same reverse mapping as displayGroupToOriginal, written inline.
        val originalGroupName = RolePromptManager.getGroupNameMapping(this)
            .entries.firstOrNull { it.value == displayGroupName }?.key ?: displayGroupName
        if (originalGroupName == "默认分组") {
            // A default character is recorded as deleted so later loads skip it, while any other
            // character is removed from the extended default roster.
            if (character.isDefault) {
                RolePromptManager.addDeletedDefaultCharacter(this, character.id)
            } else {
                RolePromptManager.removeFromExtendedDefaultRoster(this, character.id)
            }
            if (character.isSquareAssetCharacter) {
                RolePromptManager.clearSquareCharacterPinned(this, character.id)
            } else {
                RolePromptManager.clearCharacterPinned(this, character.id)
            }
        }
        if (!character.isDefault) {
            if (character.isSquareAssetCharacter) {
                RolePromptManager.removeCustomSquareCharacter(this, character.id)
            } else {
                RolePromptManager.removeCustomCharacter(this, character.id)
            }
        } else {
            RolePromptManager.removeCustomAvatar(this, character.id)
        }
        if (character.isSquareAssetCharacter) {
            RolePromptManager.setSquareCharacterEnabled(this, character.id, false)
        } else {
            RolePromptManager.setCharacterEnabled(this, character.id, false)
        }
        if (character.isSquareAssetCharacter) {
            RolePromptManager.removeFromDefaultGroupSquareOrSearch(
                this,
                character.id,
                character.isDefault
            )
        }
    }

    private fun pickImage() {
        // Opens the system image picker on external images; the result comes back through
        // pickImageLauncher.
        val intent = Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI)
        pickImageLauncher.launch(intent)
    }
    
    /**
     * Copies the picked image into filesDir/avatars/<id>.jpg, byte for byte and whatever the
     * source format, replacing any earlier avatar for that id. With no current character id, the
     * file is named unknown.jpg. It then records the path, clears the image cache, broadcasts a
     * refresh and updates the open dialog's preview.
     */
    private fun handleSelectedImage(uri: Uri) {
        try {
            // openInputStream can return null. In that case nothing is saved and no toast is
            // shown.
            val inputStream: InputStream? = contentResolver.openInputStream(uri)
            if (inputStream != null) {
                val avatarsDir = File(filesDir, "avatars")
                if (!avatarsDir.exists()) {
                    avatarsDir.mkdirs()
                }
                
                val characterId = currentCharacterId ?: "unknown"
                val targetFile = File(avatarsDir, "$characterId.jpg")
                
                // Both streams are closed even if the copy throws; the exception then reaches the
                // outer catch, which shows the failure toast.
                inputStream.use { input ->
                    FileOutputStream(targetFile).use { output ->
                        input.copyTo(output)
                    }
                }
                
                val avatarPath = targetFile.absolutePath
                
                RolePromptManager.saveCustomAvatar(this, characterId, avatarPath)
                
                com.example.danmaku.app.utils.ImageCache.clearCache()
                android.util.Log.d(TAG, "已清除图片缓存")
                
                // setPackage restricts the broadcast to receivers inside this app, and
                // character_id tells them which avatar changed.
                val refreshIntent = Intent("ACTION_REFRESH_DANMAKU_AVATARS")
                refreshIntent.setPackage(packageName)
                refreshIntent.putExtra("character_id", characterId)
                sendBroadcast(refreshIntent)
                android.util.Log.d(TAG, "已发送刷新弹幕广播: $characterId")
                
                currentAvatarImageView?.let { imageView ->
                    runOnUiThread {
                        try {
                            // decodeFile returns null for a file it cannot decode, so the view
                            // falls back to loading the file URI.
                            val bitmap = android.graphics.BitmapFactory.decodeFile(avatarPath)
                            if (bitmap != null) {
                                imageView.setImageBitmap(bitmap)
                                imageView.invalidate()
                            } else {
                                imageView.setImageURI(Uri.fromFile(targetFile))
                            }
                        } catch (e: Exception) {
                            android.util.Log.e(TAG, "加载头像失败", e)
                            imageView.setImageURI(Uri.fromFile(targetFile))
                        }
                    }
                }
                
                // Tells the edit dialog the new path, so a save from that dialog carries the new
                // avatar.
                currentEditDialog?.updateAvatarPath(avatarPath)
                
                FixedToast.showShort(this, getString(R.string.manage_avatar_updated))
            }
        } catch (e: Exception) {
            android.util.Log.e(TAG, "保存头像失败", e)
            FixedToast.showShort(this, getString(R.string.manage_avatar_save_failed, e.message ?: ""))
        }
    }

    private fun loadCharacters() {
        // Runs before any of the roster and exclusion checks below read from RolePromptManager.
        RolePromptManager.ensureDiscoverDefaultRosterPolicy(this)
        allCharacters.clear()
        groups.clear()
        groupViews.clear()
        emptyGroupCheckedStates.clear()
        
        val savedExpandedGroups = RolePromptManager.getExpandedGroups(this)
        expandedGroups.clear()
        expandedGroups.addAll(savedExpandedGroups)
        
        // A rebuild discards any in-progress rename or new-group state.
        editingGroups.clear()
        newGroups.clear()
        
        // The container is emptied before any group is created, so computeGroupInsertIndex only
        // counts views added in this pass.
        llGroupsContainer.removeAllViews()
        
        // 加载分组名称映射
        val groupNameMapping = RolePromptManager.getGroupNameMapping(this)
        
        // 记录自定义角色的 orderIndex 与最后编辑时间（用于排序）
        val characterOrderMap = mutableMapOf<String, Int>()
        // Both maps are keyed by character name and only filled for custom entries, so built-ins
        // fall back to the defaults in the sort.
        val characterLastEditedAtMap = mutableMapOf<String, Long>()
        // 角色的置顶时间，用于在分组内置顶排序
        val characterPinnedTimeMap = { c: AiCharacterInfo ->
            try {
                // Takes the later of the pin times stored under the id and under the name, so a
                // pin saved under either key counts. Any exception is treated as 0, meaning
                // unpinned.
                if (c.isSquareAssetCharacter) {
                    maxOf(
                        RolePromptManager.getSquareCharacterPinnedAt(this, c.id),
                        RolePromptManager.getSquareCharacterPinnedAt(this, c.name)
                    )
                } else {
                    maxOf(
                        RolePromptManager.getCharacterPinnedAt(this, c.id),
                        RolePromptManager.getCharacterPinnedAt(this, c.name)
                    )
                }
            } catch (e: Exception) {
                0L
            }
        }
        
        // 按分组组织角色：默认分组固定在最前，其余分组按自定义顺序显示
        val defaultGroupOriginalName = "默认分组"
        val tempGroups = mutableMapOf<String, MutableList<AiCharacterInfo>>()
        // Names of built-ins that a custom entry replaces. Both asset passes skip these names, so
        // an edited built-in is not listed twice.
        val editedCharacters = mutableSetOf<String>() // 记录已编辑的角色名称
        
        // 先加载自定义角色
        val customJson = RolePromptManager.getCustom(this)
        // A blank value or a literal empty array skips parsing altogether.
        if (!customJson.isNullOrBlank() && customJson != "[]") {
            try {
                val array = org.json.JSONArray(customJson)
                // getJSONObject throws on a non-object element. That ends the whole custom pass in
                // the catch below, and characters already added stay.
                for (i in 0 until array.length()) {
                    val char = array.getJSONObject(i)
                    val name = char.optString("name", getString(R.string.manage_unknown_character))
                    // A missing orderIndex becomes Int.MAX_VALUE, which puts the character last in
                    // the final sort tiebreak.
                    val orderIndex = char.optInt("orderIndex", Int.MAX_VALUE)
                    if (name.isNotBlank()) {
                        characterOrderMap[name] = orderIndex
                        characterLastEditedAtMap[name] = char.optLong("lastEditedAt", 0L)
                    }
                    
                    // 提取 gameName 字段（每个角色都有自己的 gameName）
                    val oldGroupName = char.optString("gameName", 
                        extractGameNameFromCharacter(name)
                    )
                    // 映射到原始分组名称
                    val mappedGameName = RolePromptManager.getOriginalGroupName(this, oldGroupName)
                    
                    val imageUrl = char.optString("imageUrl", "")
                    // Any one of the three flags marks the entry as a square character, which
                    // decides the enabled store read next.
                    val isSquareCustom = char.optBoolean("isSquareAssetCharacter", false) ||
                        char.optBoolean("fromSquare", false) ||
                        char.optBoolean("isFromSquare", false)
                    val isEnabled = if (isSquareCustom) {
                        RolePromptManager.isSquareCharacterEnabled(this, name)
                    } else {
                        RolePromptManager.isCharacterEnabled(this, name)
                    }
                    val originalName = char.optString("originalName", "")
                    // A custom avatar stored under the name wins over the JSON imageUrl, and an
                    // empty imageUrl becomes null.
                    val custom = RolePromptManager.getCustomAvatar(this, name)
                    val avatarUrl = if (custom.isNullOrBlank()) {
                        if (imageUrl.isNotEmpty()) imageUrl else null
                    } else {
                        custom
                    }
                    
                    val characterInfo = CharacterJsonFields.forManageList(
                        char, isEnabled, isSquareAssetCharacter = isSquareCustom, imageUrlOverride = avatarUrl
                    )
                    
                    // 按映射后的原始分组名称组织角色
                    if (!tempGroups.containsKey(mappedGameName)) {
                        tempGroups[mappedGameName] = mutableListOf()
                    }
                    tempGroups[mappedGameName]?.add(characterInfo)
                    allCharacters.add(characterInfo)
                    
                    // A non-empty originalName means this entry replaced a renamed built-in.
                    // Square-sourced entries also hide the built-in with their own name.
                    if (originalName.isNotEmpty()) {
                        editedCharacters.add(originalName)
                    }
                    if (isSquareCustom) {
                        editedCharacters.add(name)
                    }
                }
            } catch (e: Exception) {
                android.util.Log.e(TAG, "加载自定义角色失败", e)
            }
        }
        
        // 加载默认分组中的内置角色（character.json）
        val rawDefaultCharacters = tempGroups[defaultGroupOriginalName] ?: mutableListOf()
        try {
            val json = assets.open("raw/character.json").bufferedReader().use { it.readText() }
            val array = JSONArray(json)
            for (i in 0 until array.length()) {
                val char = array.optJSONObject(i) ?: continue
                val name = char.optString("name", getString(R.string.manage_unknown_character))
                // A built-in excluded from the default manage list is still shown if it counts as
                // added on the square.
                if (RolePromptManager.isDiscoverExcludedFromDefaultManage(this, name) &&
                    !RolePromptManager.isCharacterShownAsAddedOnSquare(this, name, true)
                ) {
                    continue
                }
                if (editedCharacters.contains(name)) continue
                
                // Built-ins from this file read their enabled state from the square store, looked
                // up by name.
                val enabled = RolePromptManager.isSquareCharacterEnabled(this, name)
                if (RolePromptManager.isDefaultCharacterDeleted(this, name)) {
                    continue
                }
                
                val imageUrl = char.optString("imageUrl", "")
                val custom = RolePromptManager.getCustomAvatar(this, name)
                val avatarUrl = if (custom.isNullOrBlank()) {
                    if (imageUrl.isNotEmpty()) imageUrl else null
                } else {
                    custom
                }
                
                val characterInfo = CharacterJsonFields.forManageList(
                    char, enabled, true, true, avatarUrl
                )
                
                rawDefaultCharacters.add(characterInfo)
                allCharacters.add(characterInfo)
            }
        } catch (e: Exception) {
            android.util.Log.e(TAG, "加载默认角色失败", e)
        }
        
        // 加载其他JSON文件中的默认角色
        loadOtherJsonCharacters(rawDefaultCharacters, editedCharacters)
        
        // 将默认分组的角色（原始 character.json + 扩展角色）写回 tempGroups；自定义分组角色已在加载时写入
        tempGroups[defaultGroupOriginalName] = rawDefaultCharacters
        
        // 对每个分组内的角色排序：先按置顶/编辑时间倒序，再按内置资源顺位，再按 orderIndex
        tempGroups.forEach { (_, characters) ->
            characters.sortWith(
                compareByDescending<AiCharacterInfo> {
                    // Sorting is stable and uses three keys. The first is descending max(pin time,
                    // lastEditedAt), so the most recently pinned or edited come first. The second
                    // puts non-square characters at 0 and built-ins at their asset index. The
                    // third is orderIndex by name. For example, an unpinned custom X and a
                    // built-in Y with index 3 both have 0 for the first key, so X comes first by
                    // the second key. If Y is pinned at time 500, Y comes first.
                    maxOf(characterPinnedTimeMap(it), characterLastEditedAtMap[it.name] ?: 0L)
                }
                    // 再按内置资源顺位；非内置角色排在最前
                    .thenBy { c ->
                        if (!c.isSquareAssetCharacter) {
                            return@thenBy 0
                        }
                        // Looks up the index by name first, then by id. A square character found
                        // under neither gets Int.MAX_VALUE / 2, which puts it after every indexed
                        // built-in.
                        val oi = assetOrderIndex[c.name] ?: assetOrderIndex[c.id]
                        if (oi != null) {
                            // 内置角色按资源包中的顺序
                            return@thenBy oi
                        }
                        // 其它未知来源的内置角色兜底
                        Int.MAX_VALUE / 2
                    }
                    .thenBy { characterOrderMap[it.name] ?: Int.MAX_VALUE }
            )
        }
        
        // 读取分组顺序：默认分组固定在最前，自定义分组按保存顺序
        val orderedOriginalGroupNames = buildOrderedGroupOriginalNames(
            groupKeysFromCharacters = tempGroups.keys,
            savedCustomGroups = RolePromptManager.getCustomGroups(this),
            defaultGroupName = defaultGroupOriginalName
        )
        
        // 按顺序创建分组视图
        orderedOriginalGroupNames.forEach { originalGroupName ->
            val sortedSquare = tempGroups[originalGroupName] ?: mutableListOf()
            
            // The display name becomes the key in groups and groupViews, while the original name
            // still drives the insertion index and the default check.
            val displayGroupName = resolveGroupDisplayName(originalGroupName, groupNameMapping)
            
            // Creating groups in this loop order makes the iteration order of groups match the
            // on-screen order.
            groups[displayGroupName] = sortedSquare
            createGroupView(
                displayGroupName,
                sortedSquare,
                originalGroupName == defaultGroupOriginalName,
                originalGroupName
            )
        }
        
        // Runs after every group exists, because isGlobalAllSelected looks at all groups.
        updateSelectAllIcon(isGlobalAllSelected())
        updateBatchSelectAllButtonText()
    }
    
    /**
     * 合并「自定义分组名列表」与当前角色实际所属的分组名，保证一个分组有一行。
     * 默认分组始终在第一位；先按已保存的自定义顺序，再补上仅存在于角色数据中的分组。
     */
    private fun buildOrderedGroupOriginalNames(
        groupKeysFromCharacters: Set<String>,
        savedCustomGroups: List<String>,
        defaultGroupName: String
    ): List<String> {
        // LinkedHashSet keeps first-insertion order and drops repeats. With saved groups [B, A]
        // and character groups {default, C, A}, the result is [default, B, A, C]. The default
        // group is always first, even when it has no characters, and blank names are dropped.
        val out = LinkedHashSet<String>()
        out.add(defaultGroupName)
        savedCustomGroups.forEach { name ->
            if (name.isNotBlank() && name != defaultGroupName) {
                out.add(name)
            }
        }
        groupKeysFromCharacters.forEach { name ->
            if (name.isNotBlank() && name != defaultGroupName) {
                out.add(name)
            }
        }
        return out.toList()
    }

    /**
     * 与 createGroupView 一致的插入下标（布局中默认分组固定在 0，自定义分组按 originalGroupName 顺序占位）。
     */
    private fun computeGroupInsertIndex(originalGroupName: String, isDefault: Boolean): Int {
        // The default group goes at 0. Any other group's index is 1 if the default view exists,
        // plus one for each saved custom group before it that already has a view. Example: with
        // the default view present, saved [A, B, C] and only A's view built, inserting C gives 2.
        // A group not in the saved list lands after all saved ones. The result is capped at
        // childCount so addView never gets an out-of-range index.
        if (isDefault) return 0
        val groupNameMapping = RolePromptManager.getGroupNameMapping(this)
        val defaultOriginal = "默认分组"
        // The default group's view is found by its display name, which can be a localized string
        // or a name the user gave it.
        val defaultDisplay = resolveGroupDisplayName(defaultOriginal, groupNameMapping)
        var index = if (groupViews.containsKey(defaultDisplay)) 1 else 0
        for (orig in RolePromptManager.getCustomGroups(this)) {
            if (orig == originalGroupName) {
                return index.coerceAtMost(llGroupsContainer.childCount)
            }
            val display = resolveGroupDisplayName(orig, groupNameMapping)
            if (groupViews.containsKey(display)) index++
        }
        return index.coerceAtMost(llGroupsContainer.childCount)
    }

    /** 创建分组视图 */
    private fun createGroupView(
        displayGroupName: String,
        characters: List<AiCharacterInfo>,
        isDefault: Boolean,
        originalGroupName: String = displayGroupName
    ) {
        // Inflated without attaching, because it is added at a computed index at the end of this
        // method.
        val groupView = LayoutInflater.from(this).inflate(R.layout.item_group_expandable, llGroupsContainer, false)
        
        val groupHeader = groupView.findViewById<View>(R.id.card_group_header)
        val ivExpandArrow = groupView.findViewById<ImageView>(R.id.iv_expand_arrow)
        val tvGroupName = groupView.findViewById<TextView>(R.id.tv_group_name)
        val etGroupName = groupView.findViewById<EditText>(R.id.et_group_name)
        val ivEditGroup = groupView.findViewById<ImageView>(R.id.iv_edit_group)
        val ivGroupDelete = groupView.findViewById<ImageView>(R.id.iv_group_delete)
        val ivGroupCheck = groupView.findViewById<ImageView>(R.id.iv_group_check)
        val llCharactersContainer = groupView.findViewById<LinearLayout>(R.id.ll_characters_container)
        
        tvGroupName.text = displayGroupName
        etGroupName.setText(displayGroupName)
        
        // Expansion is looked up by the creation-time display name. Arrow rotation 0 means
        // expanded and 180 means collapsed.
        val isExpanded = expandedGroups.contains(displayGroupName)
        if (isExpanded) {
            ivExpandArrow.rotation = 0f
            llCharactersContainer.visibility = View.VISIBLE
        } else {
            ivExpandArrow.rotation = 180f
            llCharactersContainer.visibility = View.GONE
        }
        
        // The default group cannot be renamed or deleted, so both icons are hidden and get no
        // listeners.
        if (isDefault) {
            ivEditGroup.visibility = View.GONE
            ivGroupDelete.visibility = View.GONE
        } else {
            ivEditGroup.setOnClickListener {
                // 使用 tag 中的 displayName，因为分组名称可能已经被修改
                val currentDisplayName = groupView.tag as? String ?: displayGroupName
                showRenameGroupDialog(currentDisplayName, originalGroupName, groupView, ivEditGroup)
            }
            ivGroupDelete.visibility = View.VISIBLE
            ivGroupDelete.setOnClickListener { 
                val currentDisplayName = groupView.tag as? String ?: displayGroupName
                showDeleteGroupDialog(currentDisplayName, originalGroupName) 
            }
        }
        
        // groupView tag 保存当前的 displayName
        groupView.tag = displayGroupName
        
        // 统一的展开/收起方法
        val toggleExpand = {
            val actualGroupName = groupView.tag as? String ?: displayGroupName
            if (!editingGroups.contains(actualGroupName)) {
                toggleGroupExpand(actualGroupName)
            }
        }
        
        // The arrow and the header share one handler. It reads the current name from the tag and
        // does nothing while that name is being edited.
        ivExpandArrow.setOnClickListener { toggleExpand() }
        groupHeader.setOnClickListener { toggleExpand() }
        
        // The initial icon comes from the list passed in. For an empty group it comes from
        // emptyGroupCheckedStates, which a rebuild has just cleared, so it starts unchecked.
        val allChecked = getGroupCheckedState(displayGroupName, characters)
        updateGroupCheckIcon(ivGroupCheck, allChecked)
        
        // Inverts the group's current state, reading its list from groups by the current tag name
        // and falling back to the creation-time list. An empty group stores the new state so
        // getGroupCheckedState can report it later.
        val toggle = {
            val actualGroupName = groupView.tag as? String ?: displayGroupName
            if (!editingGroups.contains(actualGroupName)) {
                val groupCharacters = groups[actualGroupName] ?: characters
                // 先获取当前状态，然后取反
                val currentState = getGroupCheckedState(actualGroupName, groupCharacters)
                val shouldBeChecked = !currentState
                // 如果是空分组，保存状态
                if (groupCharacters.isEmpty()) {
                    emptyGroupCheckedStates[actualGroupName] = shouldBeChecked
                }
                // 使用统一的切换方法
                toggleGroupCharacters(actualGroupName, shouldBeChecked)
                // 更新单选框图标
                updateGroupCheckIcon(ivGroupCheck, shouldBeChecked)
            }
        }
        
        ivGroupCheck.setOnClickListener { toggle() }
        
        // Rows are built before the group view is attached, so they are already in place when it
        // appears.
        loadCharactersInGroup(llCharactersContainer, characters, displayGroupName)

        // The insert index is computed from the views already built in this pass, before this
        // group's view is added.
        val insertIndex = computeGroupInsertIndex(originalGroupName, isDefault)
        groupViews[displayGroupName] = groupView
        llGroupsContainer.addView(groupView, insertIndex)
    }
    
    /** 加载分组中的角色 */
    private fun loadCharactersInGroup(container: LinearLayout, characters: List<AiCharacterInfo>, displayGroupName: String) {
        // Emptying the container first lets a refill replace the rows without duplicating them.
        // Checkboxes are shown only in batch mode and only in groups that are expanded by display
        // name.
        container.removeAllViews()

        val showBatchCheckbox =
            isBatchManageMode && expandedGroups.contains(displayGroupName)
        
        characters.forEach { character ->
            val characterView = LayoutInflater.from(this).inflate(R.layout.item_character_in_group, container, false)
            // refreshAllViews matches rows back to characters through this id tag.
            characterView.tag = character.id
            
            val ivCharacterAvatar = characterView.findViewById<ImageView>(R.id.iv_character_avatar)
            // The oval uses the view's size at outline time, and clipToOutline makes the avatar
            // draw as a circle at whatever size it is laid out.
            ivCharacterAvatar.outlineProvider = object : ViewOutlineProvider() {
                override fun getOutline(view: View, outline: Outline) {
                    outline.setOval(0, 0, view.width, view.height)
                }
            }
            ivCharacterAvatar.clipToOutline = true
            
            val ivCharacterGender = characterView.findViewById<ImageView>(R.id.iv_character_gender)
            val tvCharacterName = characterView.findViewById<TextView>(R.id.tv_character_name)
            val tvCharacterTag = characterView.findViewById<TextView>(R.id.tv_character_tag)
            val tvCharacterDescription = characterView.findViewById<TextView>(R.id.tv_character_description)
            val ivCharacterEnable = characterView.findViewById<ImageView>(R.id.iv_character_enable)
            val cbBatchSelect = characterView.findViewById<CheckBox>(R.id.cb_batch_select)
            
            tvCharacterName.text = character.name
            tvCharacterDescription.text = character.personality
            
            if (character.isSquareAssetCharacter) {
                tvCharacterTag.text = getString(R.string.manage_tag_official)
                tvCharacterTag.visibility = View.VISIBLE
            } else {
                tvCharacterTag.text = ""
                // INVISIBLE rather than GONE keeps the tag's space, so rows with and without the
                // official tag line up.
                tvCharacterTag.visibility = View.INVISIBLE
            }
            
            // isFemale returns null when the sex cannot be classified, and the icon then follows
            // the parity of the id's hashCode, so it stays the same for a given id. A negative odd
            // hash gives -1, which falls to the boy branch.
            when (CharacterSexUtils.isFemale(character.sex)) {
                true -> ivCharacterGender.setImageResource(R.drawable.girl)
                false -> ivCharacterGender.setImageResource(R.drawable.boy)
                null -> {
                    if (character.id.hashCode() % 2 == 0) {
                        ivCharacterGender.setImageResource(R.drawable.girl)
                    } else {
                        ivCharacterGender.setImageResource(R.drawable.boy)
                    }
                }
            }
            
            // The custom avatar is looked up by id. If the stored path points to a missing file,
            // the row falls back to the character's own imageUrl.
            val customAvatarPath = RolePromptManager.getCustomAvatar(this, character.id)
            if (!customAvatarPath.isNullOrBlank()) {
                val customFile = File(customAvatarPath)
                if (customFile.exists()) {
                    ivCharacterAvatar.setImageURI(Uri.fromFile(customFile))
                } else {
                    loadCharacterAvatarInList(character, ivCharacterAvatar)
                }
            } else {
                loadCharacterAvatarInList(character, ivCharacterAvatar)
            }
            
            updateCharacterEnableIcon(ivCharacterEnable, character.isEnabled)

            // The listener is removed before isChecked is set, so restoring the saved state does
            // not fire add or remove on the selection set.
            if (showBatchCheckbox) {
                cbBatchSelect.visibility = View.VISIBLE
                cbBatchSelect.setOnCheckedChangeListener(null)
                val selKey = batchSelectionKey(character)
                cbBatchSelect.isChecked = batchSelectedCharacterIds.contains(selKey)
                // Ticking only updates the set and the select-all label; no rebuild happens until
                // another action triggers one.
                cbBatchSelect.setOnCheckedChangeListener { _, isChecked ->
                    if (isChecked) {
                        batchSelectedCharacterIds.add(selKey)
                    } else {
                        batchSelectedCharacterIds.remove(selKey)
                    }
                    updateBatchSelectAllButtonText()
                }
                // In batch mode the enable icon has no listener and is dimmed to 0.45 alpha, so it
                // reads as inactive.
                ivCharacterEnable.setOnClickListener(null)
                ivCharacterEnable.alpha = 0.45f
            } else {
                cbBatchSelect.visibility = View.GONE
                cbBatchSelect.setOnCheckedChangeListener(null)
                ivCharacterEnable.alpha = 1f
                // Flips the flag in memory and in the square or custom store by id, then refreshes
                // this row's icon, its group's check icon and the global select-all icon.
                ivCharacterEnable.setOnClickListener {
                    it.isClickable = true
                    character.isEnabled = !character.isEnabled
                    if (character.isSquareAssetCharacter) {
                        RolePromptManager.setSquareCharacterEnabled(this, character.id, character.isEnabled)
                    } else {
                        RolePromptManager.setCharacterEnabled(this, character.id, character.isEnabled)
                    }
                    updateCharacterEnableIcon(ivCharacterEnable, character.isEnabled)
                    updateGroupCheckState(character)
                }
            }

            // 点击角色区域打开编辑；批量模式下点整行则切换勾选
            val llCharacterContent = characterView.findViewById<LinearLayout>(R.id.ll_character_content)
            // In batch mode, tapping the row flips the checkbox, which runs its change listener;
            // otherwise it opens the edit dialog.
            if (llCharacterContent != null) {
                llCharacterContent.setOnClickListener {
                    if (showBatchCheckbox) {
                        cbBatchSelect.isChecked = !cbBatchSelect.isChecked
                    } else {
                        Log.d(TAG, "点击角色项: ${character.name}")
                        showCharacterEditDialog(character)
                    }
                }
            }
            
            container.addView(characterView)
        }
    }
    
    /** 显示重命名分组对话框 */
    private fun showRenameGroupDialog(currentGroupName: String, originalGroupName: String, groupView: View, ivEditGroup: ImageView) {
        // The edit icon shows its selected state while the dialog is open, and every way of
        // closing restores it.
        ivEditGroup.setImageResource(R.drawable.editselected)
        
        val dialogView = LayoutInflater.from(this).inflate(R.layout.dialog_rename_group, null)
        
        val tvDialogTitle = dialogView.findViewById<TextView>(R.id.tv_dialog_title)
        val etGroupNameInput = dialogView.findViewById<EditText>(R.id.et_group_name_input)
        val tvCancel = dialogView.findViewById<TextView>(R.id.tv_cancel)
        val tvConfirm = dialogView.findViewById<TextView>(R.id.tv_confirm)
        
        tvDialogTitle.text = getString(R.string.manage_rename_group_title)
        etGroupNameInput.setText(currentGroupName)
        etGroupNameInput.selectAll()
        
        // A full-screen dialog with a transparent background and no dimming. Tapping the layout's
        // first child dismisses it, as cancel does.
        val dialog = Dialog(this, R.style.FullScreenDialog)
        dialog.setContentView(dialogView)
        dialog.setCancelable(true)
        dialog.setCanceledOnTouchOutside(true)
        
        dialog.window?.apply {
            setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
            setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)
            setGravity(Gravity.CENTER)
            setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE)
            clearFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND)
        }
        
        val resetEditIcon = { ivEditGroup.setImageResource(R.drawable.edit) }
        
        val mainFrame = dialogView as? android.widget.FrameLayout
        mainFrame?.getChildAt(0)?.setOnClickListener {
            resetEditIcon()
            dialog.dismiss()
        }
        
        tvCancel.setOnClickListener {
            resetEditIcon()
            dialog.dismiss()
        }
        
        // A name that is empty after trimming shows a toast and keeps the dialog open. An
        // unchanged name reaches saveGroupName, which returns without any change or toast.
        tvConfirm.setOnClickListener {
            val newGroupName = etGroupNameInput.text.toString().trim()
            if (newGroupName.isNotEmpty()) {
                saveGroupName(currentGroupName, originalGroupName, newGroupName, groupView)
                resetEditIcon()
                dialog.dismiss()
            } else {
                FixedToast.showShort(this, getString(R.string.manage_group_name_empty))
            }
        }
        
        // The keyboard's done action repeats the confirm logic and returns true to consume the
        // event; other actions return false.
        etGroupNameInput.setOnEditorActionListener { _, actionId, _ ->
            if (actionId == EditorInfo.IME_ACTION_DONE) {
                val newGroupName = etGroupNameInput.text.toString().trim()
                if (newGroupName.isNotEmpty()) {
                    saveGroupName(currentGroupName, originalGroupName, newGroupName, groupView)
                    resetEditIcon()
                    dialog.dismiss()
                } else {
                    FixedToast.showShort(this, getString(R.string.manage_group_name_empty))
                }
                true
            } else {
                false
            }
        }
        
        // Also covers dismissal by back press or an outside tap, which skip the explicit
        // resetEditIcon calls.
        dialog.setOnDismissListener { resetEditIcon() }
        
        dialog.show()
        
        // Posted so focus and the soft keyboard are requested after the dialog window is showing.
        etGroupNameInput.post {
            etGroupNameInput.requestFocus()
            val imm = getSystemService(android.view.inputmethod.InputMethodManager::class.java)
            imm.showSoftInput(etGroupNameInput, android.view.inputmethod.InputMethodManager.SHOW_IMPLICIT)
        }
    }
    
    private fun createNewGroup() {
        showCreateGroupDialog()
    }
    
    private fun showCreateGroupDialog() {
        // Reuses the rename layout with a different title and an empty field that shows a hint.
        val dialogView = LayoutInflater.from(this).inflate(R.layout.dialog_rename_group, null)
        
        val tvDialogTitle = dialogView.findViewById<TextView>(R.id.tv_dialog_title)
        val etGroupNameInput = dialogView.findViewById<EditText>(R.id.et_group_name_input)
        val tvCancel = dialogView.findViewById<TextView>(R.id.tv_cancel)
        val tvConfirm = dialogView.findViewById<TextView>(R.id.tv_confirm)
        
        tvDialogTitle.text = getString(R.string.manage_new_group_dialog_title)
        etGroupNameInput.setText("")
        etGroupNameInput.hint = getString(R.string.manage_group_name_hint)
        
        val dialog = Dialog(this, R.style.FullScreenDialog)
        dialog.setContentView(dialogView)
        dialog.setCancelable(true)
        dialog.setCanceledOnTouchOutside(true)
        
        dialog.window?.apply {
            setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
            setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)
            setGravity(Gravity.CENTER)
            setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE)
            clearFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND)
        }
        
        val mainFrame = dialogView as? android.widget.FrameLayout
        mainFrame?.getChildAt(0)?.setOnClickListener { dialog.dismiss() }
        tvCancel.setOnClickListener { dialog.dismiss() }
        
        tvConfirm.setOnClickListener {
            val newGroupName = etGroupNameInput.text.toString().trim()
            if (newGroupName.isNotEmpty()) {
                // Checks the trimmed name against the display names in groups. An existing name
                // shows a toast and keeps the dialog open.
                if (groups.containsKey(newGroupName)) {
                    FixedToast.showShort(this, getString(R.string.manage_group_name_exists))
                    return@setOnClickListener
                }
                
                // The in-memory group and its view are created first, and the name is saved as a
                // custom group afterwards. So when computeGroupInsertIndex runs, the new name is
                // not yet in the saved list, and the view is placed after all saved groups that
                // have views.
                val newGroupCharacters = mutableListOf<AiCharacterInfo>()
                groups[newGroupName] = newGroupCharacters
                
                createGroupView(newGroupName, newGroupCharacters, false, newGroupName)
                RolePromptManager.saveCustomGroup(this, newGroupName)
                
                dialog.dismiss()
                FixedToast.showShort(this, getString(R.string.manage_new_group_success))
            } else {
                FixedToast.showShort(this, getString(R.string.manage_group_name_empty))
            }
        }
        
        etGroupNameInput.setOnEditorActionListener { _, actionId, _ ->
            if (actionId == EditorInfo.IME_ACTION_DONE) {
                // Same steps as the confirm button, triggered by the keyboard's done action.
                val newGroupName = etGroupNameInput.text.toString().trim()
                if (newGroupName.isNotEmpty()) {
                    if (groups.containsKey(newGroupName)) {
                        FixedToast.showShort(this, getString(R.string.manage_group_name_exists))
                        return@setOnEditorActionListener true
                    }
                    
                    val newGroupCharacters = mutableListOf<AiCharacterInfo>()
                    groups[newGroupName] = newGroupCharacters
                    
                    createGroupView(newGroupName, newGroupCharacters, false, newGroupName)
                    RolePromptManager.saveCustomGroup(this, newGroupName)
                    
                    dialog.dismiss()
                    FixedToast.showShort(this, getString(R.string.manage_new_group_success))
                } else {
                    FixedToast.showShort(this, getString(R.string.manage_group_name_empty))
                }
                true
            } else {
                false
            }
        }
        
        dialog.show()
        
        etGroupNameInput.post {
            etGroupNameInput.requestFocus()
            val imm = getSystemService(android.view.inputmethod.InputMethodManager::class.java)
            imm.showSoftInput(etGroupNameInput, android.view.inputmethod.InputMethodManager.SHOW_IMPLICIT)
        }
    }
    
    /** 保存分组名称修改 */
    private fun saveGroupName(oldDisplayName: String, originalGroupName: String, newGroupName: String, groupView: View) {
        // Checks run in order: blank, unchanged, then taken. Each failure returns before anything
        // is re-keyed or saved.
        if (newGroupName.isBlank()) {
            FixedToast.showShort(this, getString(R.string.manage_group_name_empty))
            return
        }
        
        if (newGroupName == oldDisplayName) {
            return
        }
        
        if (groups.containsKey(newGroupName) && newGroupName != oldDisplayName) {
            FixedToast.showShort(this, getString(R.string.manage_group_name_exists))
            return
        }
        
        // If the old display name is no longer in groups, it returns silently without updating the
        // UI or the mapping.
        val characters = groups[oldDisplayName] ?: return
        
        // Removing and re-adding moves the group to the end of groups' iteration order. The
        // group's position on screen does not change until the next loadCharacters, which orders
        // groups by the saved list.
        groups.remove(oldDisplayName)
        groups[newGroupName] = characters
        
        groupViews.remove(oldDisplayName)
        groupViews[newGroupName] = groupView
        
        // Expansion is only saved when the renamed group was expanded.
        if (expandedGroups.contains(oldDisplayName)) {
            expandedGroups.remove(oldDisplayName)
            expandedGroups.add(newGroupName)
            RolePromptManager.saveExpandedGroups(this, expandedGroups)
        }
        
        if (editingGroups.contains(oldDisplayName)) {
            editingGroups.remove(oldDisplayName)
        }
        
        if (newGroups.contains(oldDisplayName)) {
            newGroups.remove(oldDisplayName)
        }
        
        // 更新 UI
        val tvGroupName = groupView.findViewById<TextView>(R.id.tv_group_name)
        tvGroupName.text = newGroupName
        // The tag must follow the rename, because the expand, check, rename and delete handlers
        // all read the current name from it.
        groupView.tag = newGroupName
        
        // The mapping is stored from the original name, so a second rename replaces the first
        // one's display name rather than chaining.
        RolePromptManager.saveGroupNameMapping(this, originalGroupName, newGroupName)
        
        FixedToast.showShort(this, getString(R.string.manage_rename_group_success))
    }
    
    /** 切换分组展开/收起 */
    private fun toggleGroupExpand(groupName: String) {
        // 先尝试直接通过 displayName 获取
        var groupView = groupViews[groupName]
        
        // 如果找不到，遍历 groupViews 查找 tag 匹配的
        if (groupView == null) {
            // Falls back to searching by tag in case the map key and the view's tag have drifted
            // apart.
            for ((displayName, view) in groupViews) {
                val viewTag = view.tag as? String
                if (viewTag == groupName || displayName == groupName) {
                    groupView = view
                    break
                }
            }
        }
        
        if (groupView == null) {
            android.util.Log.e(TAG, "找不到分组视图: $groupName")
            return
        }
        
        // 使用 tag 中的分组名称作为 key
        val actualGroupName = groupView.tag as? String ?: groupName
        
        val ivExpandArrow = groupView.findViewById<ImageView>(R.id.iv_expand_arrow)
        val llCharactersContainer = groupView.findViewById<LinearLayout>(R.id.ll_characters_container)
        
        // 根据容器的可见性来判断展开/收起状态，而不是依赖 expandedGroups
        val isCurrentlyExpanded = llCharactersContainer.visibility == View.VISIBLE
        
        // Collapsing removes both the passed name and the tag name, so neither form stays behind
        // in the saved set.
        if (isCurrentlyExpanded) {
            // 收起分组
            expandedGroups.remove(actualGroupName)
            expandedGroups.remove(groupName)
            llCharactersContainer.visibility = View.GONE
            ivExpandArrow.rotation = 180f
        } else {
            // 展开分组：使用 actualGroupName 作为 key
            expandedGroups.remove(groupName)
            expandedGroups.add(actualGroupName)
            llCharactersContainer.visibility = View.VISIBLE
            ivExpandArrow.rotation = 0f
        }
        // Saved after every toggle, so the next loadCharacters restores the same expansion.
        RolePromptManager.saveExpandedGroups(this, expandedGroups)

        // In batch mode, rows are rebuilt so checkboxes appear in a newly expanded group or
        // disappear from a collapsed one. Collapsing the last expanded group also leaves batch
        // mode and drops the selection.
        if (isBatchManageMode) {
            if (expandedGroups.isEmpty()) {
                // 收起了最后一个展开分组，退出批量管理并清除勾选
                isBatchManageMode = false
                batchSelectedCharacterIds.clear()
                updateBatchManageUi()
            }
            loadCharacters()
        }
    }
    
    private fun updateCharacterEnableIcon(ivEnable: ImageView, isEnabled: Boolean) {
        if (isEnabled) {
            ivEnable.setImageResource(R.drawable.seton)
        } else {
            ivEnable.setImageResource(R.drawable.unseton)
        }
    }
    
    private fun toggleGroupCharacters(groupName: String, isEnabled: Boolean) {
        // Writes the new state for every character in the group, to memory and to its store by id.
        // An unknown group name returns before any change.
        val characters = groups[groupName] ?: return
        
        characters.forEach { character ->
            character.isEnabled = isEnabled
            if (character.isSquareAssetCharacter) {
                RolePromptManager.setSquareCharacterEnabled(this, character.id, isEnabled)
            } else {
                RolePromptManager.setCharacterEnabled(this, character.id, isEnabled)
            }
        }
        
        val groupView = groupViews[groupName] ?: return
        val llCharactersContainer = groupView.findViewById<LinearLayout>(R.id.ll_characters_container)
        // Updates every row's enable icon in this group's container. The group's own check icon is
        // left to the caller.
        for (i in 0 until llCharactersContainer.childCount) {
            val characterView = llCharactersContainer.getChildAt(i)
            val ivCharacterEnable = characterView.findViewById<ImageView>(R.id.iv_character_enable)
            updateCharacterEnableIcon(ivCharacterEnable, isEnabled)
        }
        
        updateSelectAllIcon(isGlobalAllSelected())
    }
    
    private fun updateGroupCheckIcon(imageView: ImageView, isChecked: Boolean) {
        if (isChecked) {
            imageView.setImageResource(R.drawable.ticknewselected)
        } else {
            imageView.setImageResource(R.drawable.ticknew)
        }
    }
    
    private fun updateGroupCheckState(character: AiCharacterInfo) {
        // A character that appears in several groups gets the check icon of each of those groups
        // refreshed.
        for ((groupName, characters) in groups) {
            if (characters.contains(character)) {
                val allChecked = getGroupCheckedState(groupName, characters)
                
                val groupView = groupViews[groupName] ?: continue
                val ivGroupCheck = groupView.findViewById<ImageView>(R.id.iv_group_check)
                updateGroupCheckIcon(ivGroupCheck, allChecked)
            }
        }
        
        updateSelectAllIcon(isGlobalAllSelected())
    }
    
    private fun toggleSelectAll() {
        // The new state is the inverse of the global state. For example, if everything is enabled
        // except one character, the global state is false, so everything gets enabled.
        val allSelected = isGlobalAllSelected()
        val newSelectState = !allSelected
        
        allCharacters.forEach { character ->
            character.isEnabled = newSelectState
            if (character.isSquareAssetCharacter) {
                RolePromptManager.setSquareCharacterEnabled(this, character.id, newSelectState)
            } else {
                RolePromptManager.setCharacterEnabled(this, character.id, newSelectState)
            }
        }
        
        // Empty groups store the same state, otherwise they would keep the global icon unchecked.
        groups.forEach { (groupName, characters) ->
            if (characters.isEmpty()) {
                emptyGroupCheckedStates[groupName] = newSelectState
            }
        }
        
        updateSelectAllIcon(newSelectState)
        refreshAllViews()
    }
    
    private fun updateSelectAllIcon(isSelected: Boolean) {
        if (isSelected) {
            ivSelectAllTick.setImageResource(R.drawable.tickselected)
        } else {
            ivSelectAllTick.setImageResource(R.drawable.tick)
        }
    }
    
    private fun enableSelectedCharacters() {
        // Enables only the characters that are off. If none are off, the toast reports the current
        // count and nothing is written.
        val disabledCharacters = allCharacters.filter { !it.isEnabled }
        
        if (disabledCharacters.isEmpty()) {
            val enabledCount = allCharacters.count { it.isEnabled }
            FixedToast.showShort(this, getString(R.string.manage_enabled_count, enabledCount))
            return
        }
        
        disabledCharacters.forEach { character ->
            character.isEnabled = true
            if (character.isSquareAssetCharacter) {
                RolePromptManager.setSquareCharacterEnabled(this, character.id, true)
            } else {
                RolePromptManager.setCharacterEnabled(this, character.id, true)
            }
        }
        
        refreshAllViews()
        
        val enabledCount = allCharacters.count { it.isEnabled }
        FixedToast.showShort(this, getString(R.string.manage_enabled_count, enabledCount))
    }
    
    /**
     * A path starting with "/" is treated as a local file, and a missing file shows the
     * placeholder. Anything else goes to ImageLoader, with the same placeholder.
     */
    private fun loadCharacterAvatarInList(character: AiCharacterInfo, imageView: ImageView) {
        val imageUrl = character.imageUrl
        if (!imageUrl.isNullOrBlank()) {
            if (imageUrl.startsWith("/")) {
                val avatarFile = File(imageUrl)
                if (avatarFile.exists()) {
                    imageView.setImageURI(Uri.fromFile(avatarFile))
                } else {
                    imageView.setImageResource(R.drawable.characteravator)
                }
            } else {
                ImageLoader.loadImage(this, imageUrl, imageView, R.drawable.characteravator)
            }
        } else {
            imageView.setImageResource(R.drawable.characteravator)
        }
    }
    
    /**
     * Re-derives every group icon and row icon from the in-memory flags without inflating any
     * views.
     */
    private fun refreshAllViews() {
        updateSelectAllIcon(isGlobalAllSelected())
        
        groups.forEach { (groupName, characters) ->
            val groupView = groupViews[groupName] ?: return@forEach
            val ivGroupCheck = groupView.findViewById<ImageView>(R.id.iv_group_check)
            val llCharactersContainer = groupView.findViewById<LinearLayout>(R.id.ll_characters_container)
            
            val allChecked = getGroupCheckedState(groupName, characters)
            updateGroupCheckIcon(ivGroupCheck, allChecked)
            
            for (i in 0 until llCharactersContainer.childCount) {
                val characterView = llCharactersContainer.getChildAt(i)
                val ivCharacterEnable = characterView.findViewById<ImageView>(R.id.iv_character_enable)
                val characterId = characterView.tag as? String
                // A row is matched by its id tag against each character's id or name. Only when
                // the tag is blank does it fall back to the row's position in the list.
                val character = if (!characterId.isNullOrBlank()) {
                    characters.find { it.id == characterId || it.name == characterId }
                } else if (i < characters.size) {
                    characters[i]
                } else null
                
                if (character != null) {
                    updateCharacterEnableIcon(ivCharacterEnable, character.isEnabled)
                }
            }
        }
    }
    
    /**
     * Reads the asset files after the first one, since loadCharacters reads that one itself. A
     * character is shown only if it is not deleted and is either enabled or already in the
     * extended default roster; an enabled character is also added to that roster during loading.
     * It is skipped if a square character with that id or name is already in the list, or if a
     * custom entry replaced its name.
     */
    private fun loadOtherJsonCharacters(
        rawDefaultCharacters: MutableList<AiCharacterInfo>,
        editedCharacters: Set<String> = mutableSetOf()
    ) {
        val jsonFiles = listOf(
            "raw/huoyinrenzhe.json",
            "raw/guimie.json",
            "raw/crayon.json",
            "raw/onepiece.json",
            "raw/guduyaogun.json",
            "raw/fulilian.json"
        )
        
        jsonFiles.forEach { filePath ->
            try {
                val json = assets.open(filePath).bufferedReader().use { it.readText() }
                val array = JSONArray(json)
                
                for (i in 0 until array.length()) {
                    val char = array.optJSONObject(i) ?: continue
                    val name = char.optString("name", getString(R.string.manage_unknown_character))
                    
                    // Deleted-default status is checked first, so a deleted character is never
                    // added to the roster below.
                    if (RolePromptManager.isDefaultCharacterDeleted(this, name)) {
                        continue
                    }
                    
                    val enabled = RolePromptManager.isSquareCharacterEnabled(this, name)
                    if (enabled) {
                        RolePromptManager.addToExtendedDefaultRoster(this, name)
                    }
                    val inSquare = RolePromptManager.isInExtendedDefaultRoster(this, name) || enabled
                    if (!inSquare) {
                        continue
                    }
                    
                    // Stops the same built-in from appearing twice when it is listed in several
                    // asset files, or already came from the first file.
                    if (rawDefaultCharacters.any { (it.id == name || it.name == name) && it.isSquareAssetCharacter }) {
                        continue
                    }
                    if (editedCharacters.contains(name)) {
                        continue
                    }
                    
                    // Only the JSON imageUrl is used here. The row builder still checks for a
                    // custom avatar by id when it renders the row.
                    val imageUrl = char.optString("imageUrl", "")
                    val characterInfo = CharacterJsonFields.forManageList(
                        char, enabled, isSquareAssetCharacter = true,
                        imageUrlOverride = if (imageUrl.isNotEmpty()) imageUrl else null
                    )
                    
                    rawDefaultCharacters.add(characterInfo)
                    allCharacters.add(characterInfo)
                }
            } catch (e: Exception) {
                // A failure ends only the current file; the following files are still read.
                android.util.Log.e(TAG, "加载${filePath}失败", e)
            }
        }
    }
    
    /** 从角色名称提取游戏分组名 */
    private fun extractGameNameFromCharacter(characterName: String): String {
        // 尝试从角色名称中提取游戏分组名
        // 例如："原神-胡桃" -> "原神"
        val separators = listOf("-", ":", "|", " ")
        // Separators are tried in order and the first one present wins: "A:B-C" yields "A:B",
        // because "-" is checked before ":". A name that starts with a separator, such as "-X",
        // yields an empty string. If no separator is present, names longer than 4 characters are
        // cut to their first 4, so "Abcdefg" gives "Abcd".
        for (separator in separators) {
            if (characterName.contains(separator)) {
                val parts = characterName.split(separator)
                if (parts.size >= 2) {
                    return parts[0].trim()
                }
            }
        }
        
        // 如果无法提取，取前4个字符或整个名称
        return if (characterName.length > 4) {
            characterName.substring(0, 4)
        } else {
            characterName
        }
    }
    
    private fun showCharacterEditDialog(character: AiCharacterInfo) {
        try {
            Log.d(TAG, "显示角色编辑对话框: ${character.name}")
            // Square characters open read-only; custom ones get the manage style. The dialog gets
            // the full character data built by CharacterPreviewHelper.
            val dialog = CharacterEditDialog(this)
            dialog.setReadOnly(character.isSquareAssetCharacter)
            if (!character.isSquareAssetCharacter) {
                dialog.setManageCustomCharacterStyle(true)
            }
            dialog.setCharacterData(CharacterPreviewHelper.resolveFullCharacterForDialog(this, character))
            
            // The dialog's save hands its data to saveCharacterInfo together with the character
            // the row was built from.
            dialog.onSaveListener = { characterData ->
                saveCharacterInfo(character, characterData)
            }
            
            // Stores the dialog, avatar view and id before opening the picker, because
            // handleSelectedImage reads them when the result returns.
            dialog.onEditAvatarListener = { avatarImageView ->
                currentEditDialog = dialog
                currentAvatarImageView = avatarImageView
                currentCharacterId = character.id
                pickImage()
            }
            
            dialog.show()
            Log.d(TAG, "对话框已显示")
        } catch (e: Exception) {
            Log.e(TAG, "显示角色编辑对话框失败", e)
            FixedToast.showShort(this, getString(R.string.manage_open_edit_failed, e.message ?: ""))
        }
    }
    
    /**
     * 决定写入 JSON 的 imageUrl：入参为本地路径但文件已不存在时，
     * 优先沿用已保存的非本地地址，其次原角色的 imageUrl。
     */
    private fun resolveImageUrlForPersist(
        incoming: String?,
        existingInJson: String,
        originalCharacter: AiCharacterInfo
    ): String? {
        // With no incoming value, the stored JSON value is used, then the character's own URL,
        // then null.
        if (incoming.isNullOrBlank()) {
            if (existingInJson.isNotEmpty()) {
                return existingInJson
            }
            val fromDraft = originalCharacter.imageUrl.orEmpty()
            return fromDraft.ifEmpty { null }
        }
        // Local paths are kept only if the file still exists. Otherwise the order is: a non-local
        // stored value, a non-local draft URL, any stored value, any draft value. For example, a
        // missing local file with an empty stored value and a remote draft URL resolves to the
        // draft URL.
        if (incoming.startsWith("/")) {
            if (File(incoming).exists()) {
                return incoming
            }
            if (existingInJson.isNotEmpty() && !existingInJson.startsWith("/")) {
                return existingInJson
            }
            val fromDraft = originalCharacter.imageUrl.orEmpty()
            if (fromDraft.isNotEmpty() && !fromDraft.startsWith("/")) {
                return fromDraft
            }
            if (existingInJson.isNotEmpty()) {
                return existingInJson
            }
            if (fromDraft.isNotEmpty()) {
                return fromDraft
            }
            return null
        }
        // Non-local values, such as remote URLs, are returned unchanged without any check.
        return incoming
    }
    
    private fun saveCharacterInfo(
        originalCharacter: AiCharacterInfo,
        characterData: CharacterEditSaveData
    ) {
        try {
            val newName = characterData.name
            // Gender code 0 and 1 map to two fixed sex labels; any other code maps to a third
            // label.
            val newGender = when (characterData.gender) {
                0 -> "女"
                1 -> "男"
                else -> "其他"
            }
            val newFollowSystemColor = characterData.followSystemColor
            val newDanmakuColor = characterData.danmakuColor

            // 获取该角色所属的分组名称（原始名称），可能为 null
            val groupNameMapping = RolePromptManager.getGroupNameMapping(this) // 用于将显示名称映射回原始名称
            // The original, unmapped name of the default group, used as the key in the custom JSON
            // and the group comparisons below.
            val defaultGroupOriginalName = "默认分组"
            resolveGroupDisplayName(defaultGroupOriginalName, groupNameMapping)
            
            // Takes the last group, in groups order, that contains a character matching the data's
            // id or either name, and converts its display name back to the original name. If none
            // is found, a default character falls back to the default group; any other character
            // gets null.
            val characterGroupName = groups.entries.lastOrNull { (_, chars) ->
                chars.any { it.id == characterData.characterId || it.name == characterData.characterId || it.name == originalCharacter.name }
            }?.key?.let { displayGroupName ->
                groupNameMapping.entries.find { it.value == displayGroupName }?.key ?: displayGroupName
            } ?: (if (originalCharacter.isDefault) defaultGroupOriginalName else null)
            
            // 获取现有的自定义角色
            val custom = RolePromptManager.getCustom(this)
            // Invalid stored JSON throws here; the outer catch then shows the save-failed toast
            // and nothing is written.
            val arr = if (custom.isNullOrBlank() || custom == "[]") {
                org.json.JSONArray()
            } else {
                org.json.JSONArray(custom)
            }
            
            // 检查角色是否已存在（通过 id 匹配或原始名称匹配）
            var characterFound = false
            
            // 检查该角色是否有编辑内容
            val hasEditedContent = characterData.name != originalCharacter.name ||
                    characterData.characterSetting != originalCharacter.personality ||
                    characterData.label != (originalCharacter.label ?: "") ||
                    characterData.appearance != (originalCharacter.appearance ?: "") ||
                    characterData.catchphrase != (originalCharacter.catchphrase ?: "") ||
                    characterData.behavior != (originalCharacter.behavior ?: "") ||
                    characterData.speechStyle != (originalCharacter.speechStyle ?: "") ||
                    characterData.hobbies != (originalCharacter.hobbies ?: "") ||
                    newGender != (originalCharacter.sex ?: "") ||
                    (characterData.imageUrl ?: "") != (originalCharacter.imageUrl ?: "") ||
                    characterData.followSystemColor != RolePromptManager.getCharacterFollowSystemColor(this, characterData.characterId) ||
                    (!characterData.followSystemColor && characterData.danmakuColor != null && characterData.danmakuColor != RolePromptManager.getCharacterDanmakuColor(this, characterData.characterId))
            
            // 非内置角色内容未改动且已存在于自定义列表时，无需保存
            if (!originalCharacter.isSquareAssetCharacter && !hasEditedContent) {
                // hasEditedContent compares every text field, the sex label, the imageUrl and the
                // stored color settings with the original. If a non-square character is unchanged
                // and already in the custom array, the method returns without a toast, a
                // timestamp, a pin or a rebuild. If it is not in the array, the method continues
                // and saves it as a new entry.
                for (i in 0 until arr.length()) {
                    val char = arr.optJSONObject(i) ?: continue
                    val charName = char.optString("name", "")
                    if (charName == characterData.characterId || charName == originalCharacter.name) {
                        return
                    }
                }
            }
            
            // 内置角色有改动：另存为新的自定义角色
            if (originalCharacter.isSquareAssetCharacter && hasEditedContent) {
                // An edited square character is saved as a brand-new custom character with a
                // unique name and orderIndex Int.MAX_VALUE. It is pinned now and enabled, the
                // original built-in is taken out of the default group square/search list, and the
                // screen rebuilds. The early return skips the update path below.
                val newName = makeUniqueName(arr, characterData.name)
                val jsonObj = JSONObject()
                jsonObj.put("name", newName)
                CharacterJsonFields.putAll(
                    jsonObj,
                    characterData.label,
                    characterData.appearance,
                    characterData.characterSetting,
                    characterData.catchphrase,
                    characterData.behavior,
                    characterData.speechStyle,
                    characterData.hobbies
                )
                jsonObj.put("sex", newGender)
                jsonObj.put("orderIndex", Int.MAX_VALUE)
                jsonObj.put("lastEditedAt", System.currentTimeMillis())
                // An empty stored value is passed, so a missing local file falls back to the
                // original character's URL.
                val resolvedImageUrl = resolveImageUrlForPersist(
                    characterData.imageUrl, "", originalCharacter
                )
                if (resolvedImageUrl != null) {
                    jsonObj.put("imageUrl", resolvedImageUrl)
                }
                jsonObj.put("followSystemColor", newFollowSystemColor)
                if (!newFollowSystemColor && newDanmakuColor != null) {
                    jsonObj.put("danmakuColor", newDanmakuColor)
                }
                // A null group lookup files the new character under the default group.
                jsonObj.put("gameName", characterGroupName ?: "默认分组")
                arr.put(jsonObj)
                RolePromptManager.saveCustom(this, arr.toString())
                val justSavedId = newName
                RolePromptManager.setCharacterPinnedNow(this, justSavedId)
                RolePromptManager.setCharacterEnabled(this, justSavedId, true) // 新的自定义角色默认开启
                // 另存为后，从默认分组移除原内置角色
                RolePromptManager.removeFromDefaultGroupSquareOrSearch(
                    this,
                    originalCharacter.name,
                    originalCharacter.isDefault
                )
                FixedToast.showShort(this, getString(R.string.manage_created_character, newName))
                // 按界面实际展开状态保存后刷新列表
                val newExpanded = mutableSetOf<String>()
                // Captures expansion from container visibility before the rebuild, which would
                // otherwise reload the older saved set.
                groupViews.forEach { (displayName, view) ->
                    val container = view.findViewById<LinearLayout>(R.id.ll_characters_container)
                    if (container != null && container.visibility == View.VISIBLE) {
                        val originalName = view.tag as? String ?: displayName
                        newExpanded.add(originalName)
                    }
                }
                expandedGroups.clear()
                expandedGroups.addAll(newExpanded)
                RolePromptManager.saveExpandedGroups(this, expandedGroups)
                loadCharacters()
                return
            }
            
            // 遍历现有数组，更新已存在的自定义角色
            val existingLength = arr.length()
            // Updates only the first entry whose name equals the data's id or the original name,
            // then stops searching.
            for (i in 0 until existingLength) {
                val char = arr.optJSONObject(i)
                if (char != null) {
                    val charName = char.optString("name", "")
                    if (charName == characterData.characterId || charName == originalCharacter.name) {
                        // 找到了已存在的自定义角色，更新它
                        char.put("name", newName)
                        CharacterJsonFields.putAll(
                            char,
                            characterData.label,
                            characterData.appearance,
                            characterData.characterSetting,
                            characterData.catchphrase,
                            characterData.behavior,
                            characterData.speechStyle,
                            characterData.hobbies
                        )
                        char.put("sex", newGender)
                        char.put("lastEditedAt", System.currentTimeMillis())
                        if (originalCharacter.isSquareAssetCharacter) {
                            RolePromptManager.setSquareCharacterPinnedNow(this, characterData.characterId)
                        } else {
                            RolePromptManager.setCharacterPinnedNow(this, characterData.characterId)
                        }
                        // 缺少 orderIndex 时按内置资源顺位补上
                        if (!char.has("orderIndex")) {
                            val fromAsset = assetOrderIndex[originalCharacter.name]
                                ?: assetOrderIndex[characterData.characterId]
                            char.put("orderIndex", fromAsset ?: Int.MAX_VALUE)
                        }
                        val oldImageUrl = char.optString("imageUrl", "")
                        val resolvedImageUrl = resolveImageUrlForPersist(
                            characterData.imageUrl, oldImageUrl, originalCharacter
                        )
                        if (resolvedImageUrl != null) {
                            char.put("imageUrl", resolvedImageUrl)
                        }
                        char.put("followSystemColor", newFollowSystemColor)
                        // A stored danmaku color is removed when the character follows the system
                        // color or no color is given, so a stale color does not linger.
                        if (!newFollowSystemColor && newDanmakuColor != null) {
                            char.put("danmakuColor", newDanmakuColor)
                        } else {
                            char.remove("danmakuColor")
                        }
                        
                        // 只有在没有 gameName 时才设置（第一次编辑）
                        val existingGameName = char.optString("gameName", "")
                        // gameName is set only on the first edit, so later edits never move the
                        // character to another group.
                        if (existingGameName.isEmpty()) {
                            val gameNameToSet = if (characterGroupName == defaultGroupOriginalName) {
                                defaultGroupOriginalName
                            } else {
                                extractGameNameFromCharacter(originalCharacter.name)
                            }
                            char.put("gameName", gameNameToSet)
                        }
                        // 改名且尚无 originalName 时保存原始名称
                        val existingOriginalName = char.optString("originalName", "")
                        // Records the first pre-rename name only once, so the replaced built-in
                        // stays hidden on later loads.
                        if (existingOriginalName.trim().isEmpty() && newName != originalCharacter.name) {
                            char.put("originalName", originalCharacter.name)
                        }
                        
                        characterFound = true
                        break
                    }
                }
            }
            
            // 如果没找到，创建新的自定义角色并添加到数组
            if (!characterFound) {
                // No matching entry was found, so a new one is created holding the edited fields.
                // It takes the built-in's asset position as its orderIndex and is pinned under its
                // new name.
                val jsonObj = JSONObject()
                
                jsonObj.put("name", newName)
                CharacterJsonFields.putAll(
                    jsonObj,
                    characterData.label,
                    characterData.appearance,
                    characterData.characterSetting,
                    characterData.catchphrase,
                    characterData.behavior,
                    characterData.speechStyle,
                    characterData.hobbies
                )
                jsonObj.put("sex", newGender)
                // orderIndex 取内置资源顺位，找不到时放在最后
                val rosterOrder = assetOrderIndex[originalCharacter.name]
                    ?: assetOrderIndex[characterData.characterId]
                jsonObj.put("orderIndex", rosterOrder ?: Int.MAX_VALUE)
                jsonObj.put("lastEditedAt", System.currentTimeMillis())
                val resolvedImageUrl = resolveImageUrlForPersist(
                    characterData.imageUrl, "", originalCharacter
                )
                if (resolvedImageUrl != null) {
                    jsonObj.put("imageUrl", resolvedImageUrl)
                }
                jsonObj.put("followSystemColor", newFollowSystemColor)
                if (!newFollowSystemColor && newDanmakuColor != null) {
                    jsonObj.put("danmakuColor", newDanmakuColor)
                }
                
                // The default group keeps its original literal as gameName. Any other group is
                // derived from the original name, for example "A-B" gives "A".
                if (characterGroupName == defaultGroupOriginalName) {
                    // 默认分组的角色，gameName 设为原始分组名称
                    jsonObj.put("gameName", defaultGroupOriginalName)
                } else {
                    // 其他分组的角色，提取并保存 gameName
                    jsonObj.put("gameName", extractGameNameFromCharacter(originalCharacter.name))
                }
                
                // 如果名称被修改了，保存原始名称到 originalName 字段
                if (newName != originalCharacter.name) {
                    jsonObj.put("originalName", originalCharacter.name)
                }
                arr.put(jsonObj)
                // The pin goes into the square or custom store, matching the kind of the original
                // character.
                if (originalCharacter.isSquareAssetCharacter) {
                    RolePromptManager.setSquareCharacterPinnedNow(this, newName)
                } else {
                    RolePromptManager.setCharacterPinnedNow(this, newName)
                }
            }
            
            // 保存更新后的自定义角色
            RolePromptManager.saveCustom(this, arr.toString())
            
            // 内置角色有改动时，从默认分组/搜索中移除原角色
            if (originalCharacter.isSquareAssetCharacter && hasEditedContent) {
                // Removes the original built-in from the default group square/search list.
                RolePromptManager.removeFromDefaultGroupSquareOrSearch(
                    this,
                    originalCharacter.name,
                    originalCharacter.isDefault
                )
            }
            
            // 改名且旧名称已启用时：禁用旧名称、启用新名称
            if ((!originalCharacter.isSquareAssetCharacter || !hasEditedContent) &&
                newName != characterData.characterId &&
                newName != originalCharacter.name) {
                // When the name changed, the enabled flag moves with it. For example, if
                // characterId is "A", the new name is "B" and A was enabled, then A is disabled
                // and B is enabled. A disabled old name leaves both flags untouched.
                val wasEnabled = if (originalCharacter.isSquareAssetCharacter) {
                    RolePromptManager.isSquareCharacterEnabled(this, characterData.characterId)
                } else {
                    RolePromptManager.isCharacterEnabled(this, characterData.characterId)
                }
                if (wasEnabled) {
                    if (originalCharacter.isSquareAssetCharacter) {
                        RolePromptManager.setSquareCharacterEnabled(this, characterData.characterId, false)
                        RolePromptManager.setSquareCharacterEnabled(this, newName, true)
                    } else {
                        RolePromptManager.setCharacterEnabled(this, characterData.characterId, false)
                        RolePromptManager.setCharacterEnabled(this, newName, true)
                    }
                }
            }
            
            FixedToast.showShort(this, getString(R.string.manage_save_character_success))
            
            // 收集当前已展开的分组并保存
            val newExpanded = mutableSetOf<String>()
            // Same capture of on-screen expansion as the square branch, so the rebuild keeps the
            // user's open groups.
            groupViews.forEach { (displayName, view) ->
                val container = view.findViewById<LinearLayout>(R.id.ll_characters_container)
                if (container != null && container.visibility == View.VISIBLE) {
                    val originalName = view.tag as? String ?: displayName
                    newExpanded.add(originalName)
                }
            }
            expandedGroups.clear()
            expandedGroups.addAll(newExpanded)
            RolePromptManager.saveExpandedGroups(this, expandedGroups)
            
            val activity = this
            // Posting delays the rebuild until after the dialog's save callback has returned, so
            // loadCharacters runs on a later main-thread message.
            window.decorView.post { activity.loadCharacters() }
        } catch (e: Exception) {
            android.util.Log.e(TAG, "保存角色信息失败", e)
            FixedToast.showShort(this, getString(R.string.manage_save_failed, e.message ?: ""))
        }
    }

    /** 是否存在同名自定义角色 */
    private fun existsName(array: JSONArray, display: String): Boolean {
        // A blank name never counts as a match. Stored names are trimmed before the exact
        // comparison.
        if (display.isBlank()) return false
        for (i in 0 until array.length()) {
            val o = array.optJSONObject(i) ?: continue
            val existing = o.optString("name", "").trim()
            if (existing == display) return true
        }
        return false
    }

    /** 生成唯一名：若已有同名则在末尾追加序号 */
    private fun makeUniqueName(array: JSONArray, base: String): String {
        // A blank base becomes the default new-character name. If "Foo" is taken, it tries
        // "Foo·1", then "Foo·2", up to "Foo·99". After that, it appends the current milliseconds
        // mod 1000 (0 to 999) without another check.
        var b = base.trim()
        if (b.isEmpty()) b = getString(R.string.manage_new_character_default)
        if (!existsName(array, b)) return b
        for (i in 1 until 100) {
            val cand = "$b·$i"
            if (!existsName(array, cand)) return cand
        }
        return "$b·${System.currentTimeMillis() % 1000}"
    }
    
    private fun showSearchFragment() {
        // Replaces the search container's fragment and pushes it under the back stack name
        // "search". The back stack listener restores the main layout once the stack is empty.
        val searchFragment = com.example.danmaku.app.ui.search.SearchFragment.newInstance()
        
        val fragmentContainer = findViewById<View>(R.id.fragment_container_search)
        val mainLayout = findViewById<View>(R.id.ll_main_layout)
        
        supportFragmentManager.beginTransaction()
            .replace(R.id.fragment_container_search, searchFragment)
            .addToBackStack("search")
            .commit()
        
        fragmentContainer.visibility = View.VISIBLE
        mainLayout.visibility = View.GONE
    }
    
    private fun showDeleteGroupDialog(displayGroupName: String, originalGroupName: String) {
        // Confirming deletes the group and its characters in storage, then rebuilds the screen.
        // Tapping the dialog root dismisses it. If the layout has a view with the content id, it
        // gets an empty click listener.
        val dialogView = LayoutInflater.from(this).inflate(R.layout.dialog_delete_character, null)
        
        val tvDialogTitle = dialogView.findViewById<TextView>(R.id.tv_dialog_title)
        val tvMessage = dialogView.findViewById<TextView>(R.id.tv_message)
        val tvCancel = dialogView.findViewById<TextView>(R.id.tv_cancel)
        val tvConfirm = dialogView.findViewById<TextView>(R.id.tv_confirm)
        
        tvDialogTitle.text = getString(R.string.manage_delete_group_title)
        tvMessage.text = getString(R.string.manage_delete_group_message, displayGroupName)
        
        val dialog = Dialog(this, R.style.FullScreenDialog)
        dialog.setContentView(dialogView)
        dialog.setCancelable(true)
        
        tvCancel.setOnClickListener {
            dialog.dismiss()
        }
        
        tvConfirm.setOnClickListener {
            // 删除自定义分组及其中的角色
            RolePromptManager.deleteCustomGroupAndRemoveCharacters(this, originalGroupName)
            
            // 重新加载角色列表
            loadCharacters()
            
            FixedToast.showShort(this, getString(R.string.manage_group_deleted))
            dialog.dismiss()
        }
        
        dialogView.setOnClickListener {
            dialog.dismiss()
        }
        
        val mainLayout = dialogView.findViewById<LinearLayout>(android.R.id.content)
        mainLayout?.setOnClickListener { }
        
        dialog.show()
    }

    private fun showBatchDeleteConfirmDialog(count: Int, onConfirmDelete: () -> Unit) {
        // Shows the count passed in and runs the callback before dismissing. As in group delete,
        // tapping the root dismisses.
        val dialogView = LayoutInflater.from(this).inflate(R.layout.dialog_delete_character, null)
        val tvDialogTitle = dialogView.findViewById<TextView>(R.id.tv_dialog_title)
        val tvMessage = dialogView.findViewById<TextView>(R.id.tv_message)
        val tvCancel = dialogView.findViewById<TextView>(R.id.tv_cancel)
        val tvConfirm = dialogView.findViewById<TextView>(R.id.tv_confirm)

        tvDialogTitle.text = getString(R.string.manage_delete_characters_title)
        tvMessage.text = getString(R.string.manage_delete_characters_count, count)

        val dialog = Dialog(this, R.style.FullScreenDialog)
        dialog.setContentView(dialogView)
        dialog.setCancelable(true)

        tvCancel.setOnClickListener { dialog.dismiss() }
        tvConfirm.setOnClickListener {
            onConfirmDelete()
            dialog.dismiss()
        }
        dialogView.setOnClickListener { dialog.dismiss() }
        val mainLayout = dialogView.findViewById<LinearLayout>(android.R.id.content)
        mainLayout?.setOnClickListener { }

        dialog.show()
    }
    
    private fun updateAllGroupCheckStates() {
        // Recomputes every group's check icon from groups, skipping views whose group has left the
        // map, and then the global icon.
        groupViews.forEach { (groupName, groupView) ->
            val ivGroupCheck = groupView.findViewById<ImageView>(R.id.iv_group_check)
            val characters = groups[groupName] ?: return@forEach
            
            val allChecked = getGroupCheckedState(groupName, characters)
            updateGroupCheckIcon(ivGroupCheck, allChecked)
        }
        
        updateSelectAllIcon(isGlobalAllSelected())
    }
    
    private fun getGroupCheckedState(groupName: String, characters: List<AiCharacterInfo>): Boolean {
        // An empty group reports its stored state, which defaults to false. A non-empty group is
        // checked only when every character in it is enabled.
        return if (characters.isEmpty()) {
            emptyGroupCheckedStates[groupName] ?: false
        } else {
            characters.all { it.isEnabled }
        }
    }
    
    private fun isGlobalAllSelected(): Boolean {
        // With no groups it returns false. Otherwise one unchecked group, including an empty group
        // never toggled, makes the global state false.
        if (groups.isEmpty()) return false
        return groups.all { (groupName, characters) ->
            getGroupCheckedState(groupName, characters)
        }
    }
    
    override fun onResume() {
        super.onResume()
        // Rebuilds on every resume, picking up changes made while the screen was hidden. Batch
        // mode and the current selection carry over into the rebuilt rows.
        loadCharacters()
    }
    
    @Deprecated("Deprecated in Java")
    override fun onBackPressed() {
        // 如果搜索 Fragment 可见，先处理搜索 Fragment 的返回
        val fragmentContainer = findViewById<View>(R.id.fragment_container_search)
        val mainLayout = findViewById<View>(R.id.ll_main_layout)
        // Back handling in priority order: close the search view, then leave batch mode, then run
        // the default back behaviour.
        if (fragmentContainer.visibility == View.VISIBLE) {
            if (supportFragmentManager.backStackEntryCount > 0) {
                supportFragmentManager.popBackStack()
            } else {
                fragmentContainer.visibility = View.GONE
                mainLayout.visibility = View.VISIBLE
            }
        } else if (isBatchManageMode) {
            isBatchManageMode = false
            batchSelectedCharacterIds.clear()
            updateBatchManageUi()
            loadCharacters()
        } else {
            super.onBackPressed()
        }
    }
    
    override fun onDestroy() {
        super.onDestroy()
        // Unregistered so the fragment manager no longer holds a listener that looks up this
        // activity's views.
        supportFragmentManager.removeOnBackStackChangedListener(backStackChangedListener)
    }

    private fun resolveGroupDisplayName(originalName: String, groupNameMapping: Map<String, String>): String {
        // A stored mapping wins. Otherwise the default group's original literal shows the
        // localized default-group string, and any other name is shown as it is.
        val mapped = groupNameMapping[originalName]
        if (mapped != null) return mapped
        return when (originalName) {
            "默认分组" -> getString(R.string.character_default_group_display)
            else -> originalName
        }
    }
}
