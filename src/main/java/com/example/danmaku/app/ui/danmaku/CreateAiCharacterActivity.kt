/*
 * Lets the user type keywords, pick a target group, get AI-generated character suggestions, screen
 * them, and add the chosen ones to that group. A click on the generate button checks the input and
 * the group, switches to the LOADING state and runs generateCharacter on an IO coroutine. That
 * coroutine collects the streamed reply, pulls a JSON array out of it, filters and moderates each
 * entry, then returns to the main thread to show the COMPLETED state, or to reset to DEFAULT with
 * a toast. The list adapter is rebuilt whenever the list or the group changes, and it reports
 * toggles and taps back here. Toggles save or remove characters through RolePromptManager. Taps
 * open an edit dialog whose avatar pick goes through an activity-result launcher, using three
 * pending fields set just before launch.
 */
package com.example.danmaku.app.ui.danmaku

import android.content.Intent
import android.graphics.Color
import android.graphics.Outline
import android.os.Bundle
import android.text.SpannableString
import android.text.Spanned
import android.text.style.ForegroundColorSpan
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.ViewOutlineProvider
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.activity.result.contract.ActivityResultContracts
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.bumptech.glide.Glide
import com.example.danmaku.R
import com.example.danmaku.app.data.api.AiCharacterService
import com.example.danmaku.app.data.api.DanmakuPromptConfig
import com.example.danmaku.app.data.api.LlmRuntimeConfig
import com.example.danmaku.app.ui.BaseActivity
import com.example.danmaku.app.ui.widgets.CharacterEditDialog
import com.example.danmaku.app.utils.AliyunTextModerationService
import com.example.danmaku.app.utils.CharacterAddOverwriteFlow
import com.example.danmaku.app.utils.CharacterPreviewHelper
import com.example.danmaku.app.utils.FixedToast
import com.example.danmaku.app.utils.ImageCache
import com.example.danmaku.app.utils.PointLogHelper
import com.example.danmaku.app.utils.RolePromptManager
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.json.JSONArray
import org.json.JSONObject

/**
 * 创建AI角色界面
 */
class CreateAiCharacterActivity : BaseActivity() {
    
    /**
     * Screen modes driven by showDefaultState, showLoadingState and showCompletedState. The
     * generate button's click handler reads currentState to ignore clicks while LOADING.
     */
    private enum class State {
        DEFAULT,      // 默认状态
        LOADING,      // 生成中状态
        COMPLETED     // 已完成状态
    }
    
    private lateinit var etCharacterInput: EditText
    private lateinit var btnQuickGenerate: LinearLayout
    private lateinit var btnGenerating: LinearLayout
    private lateinit var ivGeneratingAnimation: ImageView
    private lateinit var llDefaultButtons: LinearLayout
    private lateinit var rvCharacterList: RecyclerView
    private lateinit var tvGroupName: TextView
    private lateinit var llGroupSelector: LinearLayout
    private lateinit var llGroupSelectorContainer: LinearLayout
    
    private lateinit var characterAdapter: GeneratedCharacterAdapter
    /**
     * The last audited result list, set only in showCompletedState. The group launcher rebuilds
     * the adapter from it, so a group change before any generation produces an empty list.
     */
    private var generatedCharacters: List<JSONObject> = emptyList()
    
    // 选择的群聊名称
    private var selectedGroupName: String = ""
    // 标记用户是否已经选择过群组
    private var hasUserSelectedGroup = false
    
    // 当前状态
    private var currentState: State = State.DEFAULT

    /**
     * Built lazily on first use, which happens inside auditGeneratedCharacters on an IO thread.
     */
    private val aliyunTextModerationService: AliyunTextModerationService by lazy {
        AliyunTextModerationService()
    }
    
    // 记录已选择的角色名称（用于判断是否已点亮）
    private val selectedCharacters = mutableSetOf<String>()
    
    /**
     * The three pending fields are filled by the dialog's onEditAvatarListener right before the
     * image picker launches. pickAvatarLauncher reads them when the result arrives. The id names
     * the saved file and the custom avatar entry, the dialog is refreshed with the new path, and
     * the target JSON gets its imageUrl updated.
     */
    private var pendingAvatarCharacterId: String? = null
    private var pendingEditDialog: CharacterEditDialog? = null
    private var pendingAvatarTarget: JSONObject? = null
    
    private val pickAvatarLauncher =
            registerForActivityResult(ActivityResultContracts.GetContent()) { uri ->
                if (uri == null) return@registerForActivityResult
                // If there is no pending dialog or id, the picked image is ignored, even though
                // the user chose a file.
                val dlg = pendingEditDialog ?: return@registerForActivityResult
                val targetCharacterId = pendingAvatarCharacterId ?: return@registerForActivityResult
                try {
                    val input = contentResolver.openInputStream(uri) ?: return@registerForActivityResult
                    // The file is named after the pending id, for example "Alice" becomes
                    // filesDir/avatars/Alice.jpg. Picking again for the same character overwrites
                    // the same path.
                    val outDir = File(filesDir, "avatars").apply { mkdirs() }
                    val outFile = File(outDir, "${targetCharacterId}.jpg")
                    // Both streams sit in use blocks, so the input and output are closed even when
                    // the output cannot be opened or the copy throws. The catch below then shows
                    // the failure toast.
                    input.use { source ->
                        outFile.outputStream().use { output -> source.copyTo(output) }
                    }
                    val localPath = outFile.absolutePath
                    RolePromptManager.saveCustomAvatar(this, targetCharacterId, localPath)
                    // The same path is reused when an avatar is replaced, so the cache is cleared
                    // before the dialog and the list are pointed at that path again.
                    ImageCache.clearCache()
                    dlg.updateAvatarPath(localPath)
                    // The imageUrl is written into the shown JSON object itself, so the list row
                    // and a later save both use the local file path.
                    pendingAvatarTarget?.put("imageUrl", localPath)
                    pendingAvatarTarget?.let { characterAdapter.notifyCharacterChanged(it) }
                } catch (e: Exception) {
                    Log.e("CreateAiCharacter", "保存头像失败", e)
                    FixedToast.showShort(this, getString(R.string.create_save_avatar_failed))
                }
            }
    
    // 群组选择Activity的结果
    private val selectGroupLauncher =
        registerForActivityResult(ActivityResultContracts.StartActivityForResult()) { result ->
            if (result.resultCode == android.app.Activity.RESULT_OK) {
                // Uses the same extra key that the group selector click sends to
                // SelectGroupActivity. A cancelled activity or a missing extra leaves the current
                // selection untouched.
                val selectedGroup = result.data?.getStringExtra("selected_group")
                if (selectedGroup != null) {
                    selectedGroupName = selectedGroup
                    // The generate button needs this flag together with a non-blank name.
                    // Returning from the selector is the only place in the code shown that sets it
                    // to true.
                    hasUserSelectedGroup = true
                    tvGroupName.text = selectedGroupName
                    // 同时更新适配器中的群组名称
                    characterAdapter =
                            GeneratedCharacterAdapter(
                                    generatedCharacters.toMutableList(),
                                    selectedGroupName,
                                    { character, isChecked, groupName ->
                                        handleCharacterToggle(character, isChecked, groupName)
                                    },
                                    { character -> showCharacterPreviewDialog(character) }
                            )
                    // The group name is passed to the adapter's constructor, so a new adapter is
                    // built rather than updating the old one. selectedCharacters is not cleared on
                    // this path.
                    rvCharacterList.adapter = characterAdapter
                }
            }
        }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        
        // 设置状态栏透明，让标题栏延伸到状态栏
        setupStatusBar()
        
        // The layout must be set before initViews, because initViews looks up every lateinit view
        // by id.
        setContentView(R.layout.activity_create_ai_character)

        initViews()
    }
    
    /**
     * Binds the views, installs an empty adapter and the click handlers, then enters the DEFAULT
     * state. Every lateinit field must be assigned here before any state method runs, or those
     * methods would throw.
     */
    private fun initViews() {
        // 设置标题
        findViewById<TextView>(R.id.tv_title).text = getString(R.string.create_character_title)
        
        // 返回按钮
        findViewById<ImageView>(R.id.iv_back).setOnClickListener { finish() }
        
        etCharacterInput = findViewById(R.id.et_character_input)
        btnQuickGenerate = findViewById(R.id.btn_quick_generate)
        btnGenerating = findViewById(R.id.btn_generating)
        ivGeneratingAnimation = findViewById(R.id.iv_generating_animation)
        llDefaultButtons = findViewById(R.id.ll_default_buttons)
        rvCharacterList = findViewById(R.id.rv_character_list)
        tvGroupName = findViewById(R.id.tv_group_name)
        llGroupSelector = findViewById(R.id.ll_group_selector)
        llGroupSelectorContainer = findViewById(R.id.ll_group_selector_container)
        
        // 设置角色列表
        rvCharacterList.layoutManager = LinearLayoutManager(this)
        
        // 初始化适配器 - 使用空列表作为占位
        characterAdapter =
                GeneratedCharacterAdapter(
                        mutableListOf(),
                        selectedGroupName,
                        { character, isChecked, groupName ->
                            handleCharacterToggle(character, isChecked, groupName)
                        },
                        { character -> showCharacterPreviewDialog(character) }
                )
        // An empty adapter is attached so the RecyclerView has one before the first generation
        // finishes.
        rvCharacterList.adapter = characterAdapter
        
                // 确保初始状态正确设置
                tvGroupName.text = getString(R.string.create_select_group_hint)
                // showDefaultState, called at the end of this method, clears these same fields
                // again.
                hasUserSelectedGroup = false
                selectedGroupName = ""
                
                // 按钮点击事件
                btnQuickGenerate.setOnClickListener {
                    // DEFAULT and COMPLETED both start a new generation. LOADING ignores the
                    // click, so only one request runs at a time.
                    when (currentState) {
                        State.DEFAULT, State.COMPLETED -> {
                            // 第一次点击或者完成状态：执行生成逻辑
                            val input = etCharacterInput.text.toString().trim()
                            // Input is trimmed first, so text made only of spaces counts as empty
                            // and shows the keyword prompt.
                            if (input.isEmpty()) {
                                FixedToast.showShort(
                                    this,
                                    getString(R.string.create_enter_keywords)
                                )
                                return@setOnClickListener
                            }
                            
                            // 检查是否已选择群组（必须用户主动选择，且群组名称不能为空）
                            if (!hasUserSelectedGroup || selectedGroupName.isBlank()) {
                                FixedToast.showShort(
                                    this,
                                    getString(R.string.create_select_group_first)
                                )
                                return@setOnClickListener
                            }
                            
                            // 开始生成
                            generateCharacter(input)
                        }
                        State.LOADING -> {
                            // 生成中状态：不做任何操作
                        }
                    }
                }
        
        // 群聊选择器
        llGroupSelector.setOnClickListener {
            // The current choice is passed along only when it is non-blank, so the selector opens
            // without a preselection the first time.
            val intent = Intent(this, SelectGroupActivity::class.java)
            if (selectedGroupName.isNotBlank()) {
                intent.putExtra("selected_group", selectedGroupName)
            }
            selectGroupLauncher.launch(intent)
        }
        
        // 初始状态
        showDefaultState()
    }
    
    /**
     * 处理角色选择状态变化（带覆盖检查）
     */
    private fun handleCharacterToggle(character: JSONObject, isChecked: Boolean, groupName: String) {
        // The name is the key used for selectedCharacters, the overwrite check, and removal from
        // storage.
        val characterName = character.optString("name", "")
        // When checked, the add goes through CharacterAddOverwriteFlow. The first lambda runs on
        // cancel and only redraws the row, so the adapter can restore its own checked state. The
        // second lambda runs when there is no duplicate or the user confirms, and it records,
        // saves, shows a toast and redraws.
        if (isChecked) {
            // 检查是否已存在，如果存在则弹出覆盖确认对话框
            CharacterAddOverwriteFlow.runWithOverwriteCheck(
                this,
                characterName,
                {
                    // 用户取消，恢复选中状态
                    characterAdapter.notifyCharacterChanged(character)
                },
                {
                    // 用户确认或没有重复，继续添加
                    selectedCharacters.add(characterName)
                    // groupName comes from the adapter, which holds the group name that was
                    // current when the adapter was built.
                    saveCharacterToGroup(character, groupName)

                    // 显示顶部 Toast 通知
                    val imageUrl = character.optString("imageUrl", "")
                    showTopToastNotification(characterName, groupName, imageUrl)

                    // 刷新列表
                    characterAdapter.notifyCharacterChanged(character)
                },
            )
        } else {
            // 取消选择，删除已保存的角色
            selectedCharacters.remove(characterName)
            // Unchecking removes the saved character by name and also unpins and disables it.
            // Failures are only logged.
            removeCharacterFromGroup(characterName)
        }
    }
    
    /**
     * 从群组中移除角色（从保存的自定义角色中删除）
     */
    private fun removeCharacterFromGroup(characterName: String) {
        try {
            // Three separate RolePromptManager calls inside one try. If one throws, the ones after
            // it are skipped and only a log line records it.
            RolePromptManager.removeCustomCharacter(this, characterName)
            RolePromptManager.clearCharacterPinned(this, characterName)
            RolePromptManager.setCharacterEnabled(this, characterName, false)
            Log.d("CreateAiCharacter", "已移除角色: $characterName")
        } catch (e: Exception) {
            Log.e("CreateAiCharacter", "移除角色失败", e)
        }
    }
    
    /**
     * 保存角色到群组
     */
    private fun saveCharacterToGroup(character: org.json.JSONObject, groupName: String) {
        try {
            // The group's display name is mapped to its stored name before it is written as
            // gameName.
            val gameName = RolePromptManager.getOriginalGroupName(this, groupName)
            // The object is parsed again from its own text, so adding gameName and the save
            // preparation change a copy, not the object shown in the list.
            val characterToSave = org.json.JSONObject(character.toString())
            characterToSave.put("gameName", gameName)
            RolePromptManager.prepareGeneratedCharacterJsonForSave(this, characterToSave)
            
            // 保存为单个角色的JSON数组
            val jsonArray = org.json.JSONArray()
            // appendCustom is handed a one-element JSON array string holding just this character.
            jsonArray.put(characterToSave)
            RolePromptManager.appendCustom(this, jsonArray.toString())
            // The name is read back after prepareGeneratedCharacterJsonForSave, so pinning and
            // enabling use whatever name was actually saved. A blank name skips both steps.
            val savedName = characterToSave.optString("name", "")
            if (savedName.isNotEmpty()) {
                RolePromptManager.setCharacterPinnedNow(this, savedName)
                RolePromptManager.setCharacterEnabled(this, savedName, true)
            }
        } catch (e: Exception) {
            Log.e("CreateAiCharacter", "保存角色失败", e)
        }
    }
    
    /**
     * 显示顶部 Toast 通知
     */
    private fun showTopToastNotification(characterName: String, groupName: String, imageUrl: String) {
        // 优先使用内容区第一个 ConstraintLayout，否则使用内容区本身
        val rootView: ViewGroup =
                window.decorView
                        .findViewById<ViewGroup>(android.R.id.content)
                        ?.getChildAt(0) as? ConstraintLayout
                        ?: window.decorView.findViewById<ViewGroup>(android.R.id.content)
                        ?: return

        // 移除可能存在的旧 Toast
        val existingToast = rootView.findViewById<View>(R.id.top_toast_container)
        // At most one banner is shown at a time. An earlier banner with the same id is detached
        // before the new one is added.
        if (existingToast != null) {
            (existingToast.parent as? ViewGroup)?.removeView(existingToast)
        }

        // 创建新的 Toast 视图
        val toastView = LayoutInflater.from(this).inflate(R.layout.top_toast_notification, null)
        // The id is assigned so the next call can find this view and remove it.
        toastView.id = R.id.top_toast_container

        val ivIcon = toastView.findViewById<ImageView>(R.id.iv_toast_icon)
        val tvMessage = toastView.findViewById<TextView>(R.id.tv_toast_message)

        // 设置圆形裁剪 - 使用 ViewOutlineProvider
        ivIcon.outlineProvider = object : ViewOutlineProvider() {
            override fun getOutline(view: View, outline: Outline) {
                // A circular outline the size of the view clips the icon to a circle. Glide's
                // circleCrop also rounds the image when a URL is loaded.
                outline.setOval(0, 0, view.width, view.height)
            }
        }
        ivIcon.clipToOutline = true

        // 设置角色头像图片
        if (imageUrl.isNotEmpty()) {
            // An empty URL, or a load that fails, shows the default toast drawable.
            Glide.with(this)
                    .load(imageUrl)
                    .placeholder(R.drawable.toast)
                    .error(R.drawable.toast)
                    .circleCrop()
                    .into(ivIcon)
        } else {
            ivIcon.setImageResource(R.drawable.toast)
        }

        // 构建文本：添加、{角色名}、到、{群聊名}、群聊！
        val prefix = getString(R.string.create_added_prefix)
        val connector = getString(R.string.create_to_connector)
        val suffix = getString(R.string.create_group_suffix)
        // For example, with a prefix P, character name A, connector C, group G and suffix S, the
        // text is "PACGS". The pink and black spans below are placed on those pieces.
        val fullText = "$prefix$characterName$connector$groupName$suffix"
        val spannableString = SpannableString(fullText)

        // 设置颜色：角色名用黑色，其他用淡粉色
        val pinkColor = Color.parseColor("#FA8CBD")
        val blackColor = Color.parseColor("#2E2E2E")

        // 按各部分在全文中首次出现的位置着色
        fun applyColorSpan(part: String, color: Int) {
            // Each span covers the first occurrence of its text in the whole message, found with
            // indexOf. Text that is not found gets no span.
            val start = fullText.indexOf(part)
            if (start >= 0) {
                spannableString.setSpan(
                        ForegroundColorSpan(color),
                        start,
                        start + part.length,
                        Spanned.SPAN_EXCLUSIVE_EXCLUSIVE
                )
            }
        }

        // 设置颜色
        applyColorSpan(prefix, pinkColor)
        applyColorSpan(characterName, blackColor)
        applyColorSpan(connector, pinkColor)
        // The group name and the suffix are colored as one run, so both get the pink color.
        applyColorSpan("${groupName}$suffix", pinkColor)

        tvMessage.text = spannableString

        // 获取根布局并添加 Toast
        if (rootView is ConstraintLayout) {
            val layoutParams =
                    androidx.constraintlayout.widget.ConstraintLayout.LayoutParams(
                            android.view.ViewGroup.LayoutParams.WRAP_CONTENT,
                            android.view.ViewGroup.LayoutParams.WRAP_CONTENT
                    )
            layoutParams.topToTop =
                    androidx.constraintlayout.widget.ConstraintLayout.LayoutParams.PARENT_ID
            layoutParams.bottomToBottom =
                    androidx.constraintlayout.widget.ConstraintLayout.LayoutParams.PARENT_ID
            layoutParams.startToStart =
                    androidx.constraintlayout.widget.ConstraintLayout.LayoutParams.PARENT_ID
            layoutParams.endToEnd =
                    androidx.constraintlayout.widget.ConstraintLayout.LayoutParams.PARENT_ID
            // A bias of 0 would place the banner flush at the top and 1 at the bottom, so 0.04
            // keeps it just below the top edge.
            layoutParams.verticalBias = 0.04f // 距离顶部 4%

            rootView.addView(toastView, layoutParams)
        } else {
            // 如果 rootView 不是 ConstraintLayout，使用 FrameLayout 包装
            val container = FrameLayout(this)
            container.layoutParams =
                    ViewGroup.LayoutParams(
                            ViewGroup.LayoutParams.MATCH_PARENT,
                            ViewGroup.LayoutParams.MATCH_PARENT
                    )
            val frameLayoutParams =
                    FrameLayout.LayoutParams(
                            ViewGroup.LayoutParams.WRAP_CONTENT,
                            ViewGroup.LayoutParams.WRAP_CONTENT
                    )
            // The margin is 4% of the display height in pixels. For example, a 2000 px tall screen
            // gives an 80 px top margin.
            frameLayoutParams.topMargin = (resources.displayMetrics.heightPixels * 0.04).toInt()
            frameLayoutParams.gravity = android.view.Gravity.CENTER_HORIZONTAL
            container.addView(toastView, frameLayoutParams)
            // The banner goes into a full-size FrameLayout that is added to the root, centered
            // horizontally.
            rootView.addView(container)
        }

        // 淡入动画
        toastView.alpha = 0f
        // The banner fades in over 300 ms from the transparent starting alpha set above.
        toastView.animate().alpha(1f).setDuration(300).start()

        // 3秒后淡出并消失
        toastView.postDelayed(
                {
                    // After 3000 ms the banner fades out over 300 ms and then detaches itself from
                    // whatever parent holds it.
                    toastView.animate()
                            .alpha(0f)
                            .setDuration(300)
                            .withEndAction {
                                (toastView.parent as? ViewGroup)?.removeView(toastView)
                            }
                            .start()
                },
                3000
        )
    }
    
    /**
     * This is the reset target for startup and for every failure path. Besides the visibility
     * changes, it also clears the chosen group, so the group hint text comes back.
     */
    private fun showDefaultState() {
        currentState = State.DEFAULT
        llDefaultButtons.visibility = View.VISIBLE
        btnGenerating.visibility = View.GONE
        ivGeneratingAnimation.visibility = View.GONE
        llGroupSelectorContainer.visibility = View.VISIBLE
        // INVISIBLE rather than GONE keeps the list's space in the layout while it is hidden.
        rvCharacterList.visibility = View.INVISIBLE
        // 启用输入框和按钮（可点击）
        etCharacterInput.isEnabled = true
        btnQuickGenerate.isClickable = true
        btnQuickGenerate.alpha = 1.0f
        // 恢复初始状态，需要用户重新选择群组
        hasUserSelectedGroup = false
        selectedGroupName = ""
        tvGroupName.text = getString(R.string.create_select_group_hint)
    }
    
    /**
     * Hides the input buttons and the group selector and shows the generating button with a
     * looping GIF. currentState must become LOADING here so the click handler ignores further
     * taps.
     */
    private fun showLoadingState() {
        currentState = State.LOADING
        llDefaultButtons.visibility = View.GONE
        btnGenerating.visibility = View.VISIBLE
        ivGeneratingAnimation.visibility = View.VISIBLE
        llGroupSelectorContainer.visibility = View.INVISIBLE
        rvCharacterList.visibility = View.INVISIBLE
        // 禁用输入框和按钮，不允许点击
        etCharacterInput.isEnabled = false
        btnGenerating.isClickable = false
        // The alpha of 0.7 only dims the generating button to show that it is busy.
        btnGenerating.alpha = 0.7f // 降低透明度表示禁用
        
        // 加载GIF动画
        Glide.with(this)
            .asGif()
            .load(R.drawable.loading)
            .into(ivGeneratingAnimation)
    }
    
    /**
     * Keeps the chosen group, unlike the DEFAULT state, so another generation can start right
     * away. Stores the list for later adapter rebuilds and clears the input before showing the new
     * rows.
     */
    private fun showCompletedState(characters: List<JSONObject>) {
        currentState = State.COMPLETED
        generatedCharacters = characters
        llDefaultButtons.visibility = View.VISIBLE
        btnGenerating.visibility = View.GONE
        ivGeneratingAnimation.visibility = View.GONE
        llGroupSelectorContainer.visibility = View.VISIBLE
        rvCharacterList.visibility = View.VISIBLE
        // 显示用户选择的群组名称
        tvGroupName.text = selectedGroupName
        // 清除输入框，准备下次输入
        etCharacterInput.setText("")
        // The hint is set again after the text is cleared, so the empty field shows the input
        // prompt.
        etCharacterInput.hint = getString(R.string.create_input_hint)
        // 启用输入框和按钮
        etCharacterInput.isEnabled = true
        btnQuickGenerate.isClickable = true
        btnQuickGenerate.alpha = 1.0f
        
        // 显示角色列表
        displayCharacterList(characters)
    }
    
    /**
     * The chosen-name set is cleared before the new adapter is built. Checks made on an earlier
     * list are not carried over, even though those characters stay saved.
     */
    private fun displayCharacterList(characters: List<JSONObject>) {
        // 清空已选择的角色记录（每次显示新列表时都需要重新选择）
        selectedCharacters.clear()
        
        // 更新适配器的群组名称
        characterAdapter =
                GeneratedCharacterAdapter(
                        characters.toMutableList(),
                        selectedGroupName,
                        { character, isChecked, groupName ->
                            handleCharacterToggle(character, isChecked, groupName)
                        },
                        { character -> showCharacterPreviewDialog(character) }
                )
        // A new adapter is built so that both the list and the current group name go in through
        // its constructor.
        rvCharacterList.adapter = characterAdapter
    }
    
    /**
     * 显示角色预览对话框（可切换编辑/预览样式）
     */
    private fun showCharacterPreviewDialog(character: JSONObject) {
        // The dialog works on a model converted from the generated JSON. Any failure while
        // building or showing it ends in a log line and a toast.
        try {
            val characterModel = CharacterPreviewHelper.aiCharacterFromGeneratedJson(character)
            val dialog = CharacterEditDialog(this)
            dialog.setManageCustomCharacterStyle(true)
            dialog.setReadOnly(false)
            dialog.setCharacterData(characterModel)
            // Saving writes the edits back into the same JSON object the list shows. If the edited
            // name differs from characterId and characterId was in the chosen set, the set entry
            // is renamed to the new name before the row redraws.
            dialog.onSaveListener = { editedCharacter ->
                CharacterPreviewHelper.applyGeneratedCharacterDialogSave(character, editedCharacter)
                if (editedCharacter.characterId != editedCharacter.name &&
                    selectedCharacters.remove(editedCharacter.characterId)
                ) {
                    selectedCharacters.add(editedCharacter.name)
                }
                characterAdapter.notifyCharacterChanged(character)
            }
            // These pending fields must be set before launch, because pickAvatarLauncher drops the
            // result if the dialog or id is missing. The id prefers the JSON name and falls back
            // to the model's id when the name is blank.
            dialog.onEditAvatarListener = {
                pendingEditDialog = dialog
                pendingAvatarTarget = character
                val charName = character.optString("name", "")
                pendingAvatarCharacterId = charName.ifBlank { characterModel.id }
                pickAvatarLauncher.launch("image/*")
            }
            dialog.show()
        } catch (e: Exception) {
            Log.e("CreateAiCharacter", "打开角色详情失败", e)
            FixedToast.showShort(this, getString(R.string.create_cannot_open_character_detail))
        }
    }
    
    /**
     * Runs on the main thread. It checks the group again, reports the keywords, enters LOADING,
     * and then does the network work on Dispatchers.IO, so the state methods only run after a
     * switch back to the main thread.
     */
    private fun generateCharacter(keywords: String) {
        // 有效性过滤：如果群组名称无效，不进入加载状态
        if (!hasUserSelectedGroup || selectedGroupName.isBlank()) {
            FixedToast.showShort(this, getString(R.string.create_select_group_first))
            return
        }

        // 上报 SEND_PERSONA_PROMPT（发送关键词生成）
        PointLogHelper.reportSendPersonaPrompt(this, keywords)
        
        showLoadingState()
        
        // The coroutine is tied to lifecycleScope, so it is cancelled if the activity is
        // destroyed.
        lifecycleScope.launch(Dispatchers.IO) {
            try {
                // The reply arrives in pieces through the callback, and each piece is appended
                // here. The whole text is parsed only after the stream call returns.
                val responseContent = StringBuilder()
                val service = AiCharacterService(this@CreateAiCharacterActivity)
                val styleSamples = RolePromptManager.getStyleSamples(this@CreateAiCharacterActivity)
                // Style samples are added only when they are neither blank nor the literal "[]".
                // For example, keywords K and samples S give K, then the configured suffix, then
                // S.
                val contentForLlm =
                    if (styleSamples.isNotBlank() && styleSamples != "[]") {
                        keywords + DanmakuPromptConfig.characterStyleSamplesSuffix() + styleSamples
                    } else {
                        keywords
                    }
                val result =
                    service.generateCharactersStream(
                        DanmakuPromptConfig.characterSysLanguage(),
                        contentForLlm
                    ) { delta ->
                        responseContent.append(delta)
                    }
                
                withContext(Dispatchers.Main) {
                    // A failed result shows the network-failure toast and resets to DEFAULT. The
                    // message is logged only when it is not blank.
                    if (result.isFailure) {
                        val exception = result.exceptionOrNull()
                        val errorMessage = exception?.message ?: ""
                        
                        // 只有在errorMessage不为空时才记录具体错误信息
                        if (errorMessage.isNotBlank()) {
                            Log.e("CreateAiCharacter", "生成失败: $errorMessage")
                        }
                        
                        // 网络错误提示
                        FixedToast.showShort(this@CreateAiCharacterActivity, getString(R.string.create_generate_failed_network))
                        showDefaultState()
                        
                        return@withContext
                    }
                    
                    try {
                        val raw = responseContent.toString()
                        val cleaned = AiCharacterService.cleanJsonContent(raw)
                        // cleaned is the service's cleaned text, and cleanedContent narrows it to
                        // the part that looks like an array.
                        val cleanedContent = extractJsonArrayString(cleaned)

                        // The refusal check runs on the whole cleaned text, before the empty-array
                        // check, so a refusal gets its own toast instead of the empty-result one.
                        if (DanmakuPromptConfig.isRefusalContent(cleaned)) {
                            FixedToast.showShort(
                                this@CreateAiCharacterActivity,
                                getString(R.string.create_topic_not_suitable)
                            )
                            showDefaultState()
                            return@withContext
                        }
                        
                        // A blank result or an empty array counts as empty, and the state resets.
                        if (cleanedContent.isBlank() || cleanedContent == "[]") {
                            FixedToast.showShort(this@CreateAiCharacterActivity, getString(R.string.create_generate_empty))
                            showDefaultState()
                            return@withContext
                        }
                        
                        val jsonArray =
                            try {
                                // If the array text does not parse, the fallback looks for an
                                // array inside a JSON object. When it finds none, the original
                                // parse error is thrown again and handled by the catch below as a
                                // parse failure.
                                JSONArray(cleanedContent)
                            } catch (e: Exception) {
                                val fromObj = extractJsonArrayFromJsonObject(cleaned)
                                if (fromObj.isNullOrBlank()) throw e
                                JSONArray(fromObj)
                            }
                        val characters = mutableListOf<JSONObject>()
                        
                        for (i in 0 until jsonArray.length()) {
                            // getJSONObject throws if any element is not an object, and that sends
                            // the whole result to the parse-failure path.
                            characters.add(jsonArray.getJSONObject(i))
                        }
                        
                        // 自动审核：全部未通过则提示无法生成
                        val auditedCharacters = withContext(Dispatchers.IO) {
                            auditGeneratedCharacters(characters)
                        }
                        // The list is empty when every character was blocked or removed, and a
                        // dedicated toast then explains it.
                        if (auditedCharacters.isEmpty()) {
                            FixedToast.showShort(this@CreateAiCharacterActivity, getString(R.string.create_audit_failed))
                            showDefaultState()
                            return@withContext
                        }
                        
                        // 生成成功后，上报 REPLY_PERSONA（仅在成功后上报）
                        val replyPersonaContent = auditedCharacters.joinToString("; ") { char ->
                            val name = char.optString("name", "")
                            val personality = char.optString("personality", "")
                            "name:$name,personality:$personality"
                        }
                        PointLogHelper.reportReplyPersona(this@CreateAiCharacterActivity, replyPersonaContent)
                        
                        showCompletedState(auditedCharacters)
                    } catch (e: Exception) {
                        Log.e("CreateAiCharacter", "解析生成结果失败", e)
                        FixedToast.showShort(this@CreateAiCharacterActivity, getString(R.string.create_generate_parse_failed))
                        showDefaultState()
                    }
                }
            } catch (e: Exception) {
                // Exceptions thrown outside the main-thread block, such as from creating the
                // service or the stream call itself, land here and are reported as a network
                // exception.
                Log.e("CreateAiCharacter", "生成角色异常", e)
                withContext(Dispatchers.Main) {
                    // 网络错误提示
                    FixedToast.showShort(this@CreateAiCharacterActivity, getString(R.string.create_generate_exception_network))
                    showDefaultState()
                }
            }
        }
    }

    /**
     * 从可能包含说明文字的内容中提取 JSON 数组字符串。
     * 处理 LLM 常返回「这是生成的角色：[...]」等纯文本前缀或 ```json 包裹的情况。
     */
    private fun extractJsonArrayString(content: String): String {
        // For example, "Here: [{...}] ok" becomes "[{...}]", taken from the first '[' to the last
        // ']'. Text with no bracket pair, or a ']' before the first '[', is returned trimmed and
        // unchanged.
        val trimmed = content.trim()
        if (trimmed.startsWith("[")) return trimmed
        val start = trimmed.indexOf('[')
        val end = trimmed.lastIndexOf(']')
        return if (start >= 0 && end > start) {
            trimmed.substring(start, end + 1)
        } else {
            trimmed
        }
    }

    /**
     * 部分模型会返回一个 JSON 对象（例如 {"json":[...]} / {"data":[...]}），
     * 这里尝试从对象中提取第一个看起来像数组的字段，并返回其 JSON 数组字符串。
     */
    private fun extractJsonArrayFromJsonObject(content: String): String? {
        val trimmed = content.trim()
        // Only text that both starts with '{' and ends with '}' is tried. Anything else returns
        // null, which makes the caller throw the original parse error again.
        if (!(trimmed.startsWith("{") && trimmed.endsWith("}"))) return null
        val obj = try {
            JSONObject(trimmed)
        } catch (_: Exception) {
            return null
        }
        // 优先常见字段名
        val preferredKeys = listOf("json", "data", "characters", "results", "items", "list")
        // The preferred keys are checked in this order. The first one holding either a JSONArray
        // or a string starting with '[' wins. The string is returned without being parsed here, so
        // JSONArray in the caller can still fail on it.
        for (k in preferredKeys) {
            if (obj.has(k)) {
                val v = obj.opt(k)
                if (v is JSONArray) return v.toString()
                if (v is String) {
                    val s = v.trim()
                    if (s.startsWith("[")) return s
                }
            }
        }
        // 兜底：扫描对象的所有字段，找到第一个 JSONArray 或以 "[" 开头的字符串
        val keys = obj.keys()
        while (keys.hasNext()) {
            val k = keys.next()
            val v = obj.opt(k)
            if (v is JSONArray) return v.toString()
            if (v is String) {
                val s = v.trim()
                if (s.startsWith("[")) return s
            } else if (v is JSONObject) {
                // 一层嵌套也扫一下（例如 {"data":{"list":[...]}}）
                val k2 = v.keys()
                while (k2.hasNext()) {
                    val innerKey = k2.next()
                    val innerVal = v.opt(innerKey)
                    if (innerVal is JSONArray) return innerVal.toString()
                    if (innerVal is String) {
                        val s2 = innerVal.trim()
                        if (s2.startsWith("[")) return s2
                    }
                }
            }
        }
        return null
    }
    
    /**
     * First drops sensitive names, then sends each remaining character to text moderation one by
     * one. Characters that do not pass are skipped. The kept objects are changed in place, so the
     * returned list shares them with the input.
     */
    private fun auditGeneratedCharacters(characters: List<JSONObject>): List<JSONObject> {
        val filtered = filterSensitiveCharacterNames(characters)
        val passed = mutableListOf<JSONObject>()
        for (character in filtered) {
            val name = character.optString("name", "")
            // Only non-blank fields are joined, one per line. For example, name "A" and
            // personality "B" with the other fields blank give "A\nB", with length 3.
            val contentForAudit = listOf(
                name,
                character.optString("personality", ""),
                character.optString("appearance", ""),
                character.optString("speechStyle", ""),
                character.optString("hobbies", ""),
                character.optString("behavior", ""),
                character.optString("catchphrase", "")
            ).filter { it.isNotBlank() }.joinToString("\n")
            Log.d("CreateAiCharacter", "角色生成审核开始: name=$name, len=${contentForAudit.length}")
            val result = aliyunTextModerationService.moderate(contentForAudit)
            Log.d(
                "CreateAiCharacter",
                "角色生成审核结果: name=$name, pass=${result.pass}, riskLevel=${result.riskLevel}, labels=${result.labels}"
            )
            if (!result.pass) {
                Log.w("CreateAiCharacter", "角色生成审核拦截: name=$name")
                continue
            }
            // 审核通过：medium 风险时替换人设字段为"···"
            val riskLevel = (result.riskLevel ?: "")
            // A medium risk level, in any letter case, masks the text. personality is always set
            // to "···", even if it was missing, while the other fields are masked only if present.
            // A null risk level counts as not medium.
            if (riskLevel.equals("medium", ignoreCase = true)) {
                val obscuredPersonality = "···"
                character.put("personality", obscuredPersonality)
                character.remove("description")
                if (character.has("appearance")) character.put("appearance", "···")
                if (character.has("speechStyle")) character.put("speechStyle", "···")
                if (character.has("hobbies")) character.put("hobbies", "···")
                if (character.has("behavior")) character.put("behavior", "···")
                if (character.has("catchphrase")) character.put("catchphrase", "···")
            }
            // description is removed from every character that passes, not only from masked ones.
            character.remove("description")
            passed.add(character)
        }
        return passed
    }

    /**
     * 过滤出现敏感人物的生成结果。
     * - 仅当 useBackendDoubaoRole 开启时启用
     * - 只针对角色名做精确匹配（避免误伤人设描述中的常见词）
     * - 命中则剔除该角色
     */
    private fun filterSensitiveCharacterNames(characters: List<JSONObject>): List<JSONObject> {
        // With the flag off, or with an empty list, the list is returned as is, without any
        // network call.
        if (!LlmRuntimeConfig.useBackendDoubaoRole) return characters
        if (characters.isEmpty()) return characters

        // Names are trimmed and blank names dropped before detection. If no name remains, nothing
        // is filtered.
        val names =
            characters.mapNotNull { it.optString("name", "").trim().takeIf { s -> s.isNotEmpty() } }
        if (names.isEmpty()) return characters

        val detectResult = AiCharacterService(this).detectSensitiveNames(names)
        // The return inside onFailure leaves the whole function, so a failed detection keeps every
        // character. Past this point the result is a success, which is why getOrThrow is used
        // next.
        detectResult.onFailure { e ->
            Log.w("CreateAiCharacter", "敏感人物检测失败，跳过过滤: ${e.message}")
            return characters
        }

        val r = detectResult.getOrThrow()
        if (!r.hasSensitive || r.sensitiveNames.isEmpty()) return characters

        val blocked = r.sensitiveNames.toSet()
        Log.w("CreateAiCharacter", "敏感人物检测命中: ${r.sensitiveNames}")

        // Matching is exact on the trimmed name, and characters with empty names are always kept.
        // For example, names A and B with B reported as sensitive keep only A.
        return characters.filter { c ->
            val name = c.optString("name", "").trim()
            name.isEmpty() || name !in blocked
        }
    }
}
