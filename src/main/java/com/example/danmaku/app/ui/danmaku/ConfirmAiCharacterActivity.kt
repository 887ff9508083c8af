/*
 * Shows a list of AI-generated characters parsed from the JSON array passed in the intent, and
 * lets the user edit each one, including its avatar, before saving. Confirm runs a same-name
 * overwrite check first, and only its callback calls saveCharacter. Saving writes the selected
 * characters under a group name taken from the keywords, pins them in list order, and opens
 * CharacterCreatedActivity. The three pending fields carry state from the edit dialog's avatar
 * button to the image-picker result.
 */
package com.example.danmaku.app.ui.danmaku

import android.content.Intent
import android.os.Bundle
import android.util.Log
import android.widget.Button
import android.widget.ImageView
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.example.danmaku.R
import com.example.danmaku.app.ui.BaseActivity
import com.example.danmaku.app.ui.widgets.CharacterEditDialog
import com.example.danmaku.app.utils.CharacterAddOverwriteFlow
import com.example.danmaku.app.utils.CharacterPreviewHelper
import com.example.danmaku.app.utils.FixedToast
import com.example.danmaku.app.utils.ImageCache
import com.example.danmaku.app.utils.RolePromptManager
import java.io.File
import org.json.JSONArray
import org.json.JSONObject

/**
 * 确认AI生成的角色
 */
class ConfirmAiCharacterActivity : BaseActivity() {
    
    private lateinit var rvGeneratedCharacters: RecyclerView
    private lateinit var characterAdapter: GeneratedCharacterAdapter
    private lateinit var btnCancel: Button
    private lateinit var btnConfirm: Button
    
    private var keywords: String = ""
    private var generatedContent: String = ""

    /**
     * Set by onEditAvatarListener just before the picker launches and read in the picker result,
     * so the picked image reaches the right dialog and character.
     */
    private var pendingEditDialog: CharacterEditDialog? = null
    private var pendingAvatarCharacterId: String? = null
    private var pendingAvatarTarget: JSONObject? = null

    /**
     * Registered as a field initializer, so registration happens before the activity starts, as
     * the Activity Result API requires.
     */
    private val pickAvatarLauncher: ActivityResultLauncher<String> = registerForActivityResult(
        ActivityResultContracts.GetContent()
    ) { uri ->
        try {
            // A cancelled pick gives a null uri, and a missing pending field also returns early;
            // in both cases nothing is written.
            val picked = uri ?: return@registerForActivityResult
            val dialog = pendingEditDialog ?: return@registerForActivityResult
            val characterId = pendingAvatarCharacterId ?: return@registerForActivityResult
            val inputStream = contentResolver.openInputStream(picked) ?: return@registerForActivityResult
            val outDir = File(filesDir, "avatars").apply { mkdirs() }
            // The file is named after the key from onEditAvatarListener, so picking again for the
            // same character overwrites the same file; the bytes are copied unchanged whatever the
            // image format.
            val outFile = File(outDir, "${characterId}.jpg")
            inputStream.use { input -> outFile.outputStream().use { output -> input.copyTo(output) } }
            val outPath = outFile.absolutePath
            RolePromptManager.saveCustomAvatar(this, characterId, outPath)
            // The path is reused for the same character, so the cache is cleared before the dialog
            // and list reload the image.
            ImageCache.clearCache()
            dialog.updateAvatarPath(outPath)
            // This is the same JSONObject held in the adapter's list, so the new path is saved
            // later through toJsonArray.
            pendingAvatarTarget?.put("imageUrl", outPath)
            pendingAvatarTarget?.let { characterAdapter.notifyCharacterChanged(it) }
        } catch (e: Exception) {
            Log.e("ConfirmAiCharacter", "保存头像失败", e)
            FixedToast.showShort(this, "保存头像失败")
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setupStatusBar()
        setContentView(R.layout.activity_confirm_ai_character)
        
        // Missing extras become empty strings; an empty generated_content makes the JSONArray
        // constructor throw, which the catch in initViews reports.
        keywords = intent.getStringExtra("keywords") ?: ""
        generatedContent = intent.getStringExtra("generated_content") ?: ""
        
        initViews()
    }
    
    private fun initViews() {
        // 返回按钮
        findViewById<ImageView>(R.id.iv_back).setOnClickListener {
            finish()
        }
        
        // 解析生成的角色数据
        try {
            // If parsing throws, the RecyclerView and adapter stay uninitialised, so a later
            // confirm tap throws inside saveCharacterWithOverwriteCheck and ends in its toast.
            val jsonArray = JSONArray(generatedContent)
            val characterList = mutableListOf<JSONObject>()

            // getJSONObject throws if any element is not an object, and the whole list is then
            // dropped.
            for (i in 0 until jsonArray.length()) {
                characterList.add(jsonArray.getJSONObject(i))
            }
            
            // 初始化RecyclerView
            rvGeneratedCharacters = findViewById(R.id.rv_generated_characters)
            rvGeneratedCharacters.layoutManager = LinearLayoutManager(this)
            // 设置AI生成的角色统一的gameName（即分组名）：将关键词作为gameName，如果关键词为空则使用默认值
            val aiGeneratedGameName = if (keywords.isNotEmpty()) {
                keywords
            } else {
                "自定义分组"
            }
            characterAdapter = GeneratedCharacterAdapter(
                characters = characterList,
                groupName = aiGeneratedGameName,
                onCheckedChange = { _, _, _ -> },
                onCharacterInfoClick = { character ->
                    showCharacterPreviewDialog(character)
                }
            )
            rvGeneratedCharacters.adapter = characterAdapter
            
        } catch (e: Exception) {
            FixedToast.showShort(this, "解析角色数据失败: ${e.message}")
        }
        
        // 取消按钮
        btnCancel = findViewById(R.id.btn_cancel)
        btnCancel.setOnClickListener {
            finish()
        }
        
        // 确认按钮
        btnConfirm = findViewById(R.id.btn_confirm)
        btnConfirm.setOnClickListener {
            saveCharacterWithOverwriteCheck()
        }
    }

    private fun showCharacterPreviewDialog(character: JSONObject) {
        try {
            val data = CharacterPreviewHelper.aiCharacterFromGeneratedJson(character)

            val dialog = CharacterEditDialog(this)
            dialog.setManageCustomCharacterStyle(true)
            dialog.setReadOnly(false)
            dialog.setCharacterData(data)
            // The save is applied in place to the adapter's JSONObject, and then that row is
            // refreshed.
            dialog.onSaveListener = { save ->
                CharacterPreviewHelper.applyGeneratedCharacterDialogSave(character, save)
                characterAdapter.notifyCharacterChanged(character)
            }
            dialog.onEditAvatarListener = {
                pendingEditDialog = dialog
                pendingAvatarTarget = character
                val key = character.optString("name", "").ifBlank { data.id }
                pendingAvatarCharacterId = key
                pickAvatarLauncher.launch("image/*")
            }
            dialog.show()
        } catch (e: Exception) {
            Log.e("ConfirmAiCharacter", "打开角色详情失败", e)
            FixedToast.showShort(this, "无法打开角色详情")
        }
    }
    
    private fun saveCharacterWithOverwriteCheck() {
        try {
            val selectedCharacters = characterAdapter.toJsonArray()

            // With nothing selected, the overwrite check is skipped and nothing is saved.
            if (selectedCharacters.length() == 0) {
                FixedToast.showShort(this, "请至少选择一个角色")
                return
            }

            // 收集即将保存的所有角色名字
            val names = mutableListOf<String>()
            for (i in 0 until selectedCharacters.length()) {
                val character = selectedCharacters.getJSONObject(i)
                // Characters with blank names are left out of the overwrite check but are still
                // saved by saveCharacter.
                val name = character.optString("name", "").trim()
                if (name.isNotEmpty()) {
                    names.add(name)
                }
            }
            
            // 使用公共入口统一处理同名覆盖确认
            CharacterAddOverwriteFlow.runBatchWithOverwriteCheck(
                context = this,
                characterNames = names,
                onProceed = { saveCharacter() }
            )
        } catch (e: Exception) {
            FixedToast.showShort(this, "保存失败: ${e.message}")
        }
    }

    /**
     * Reads the adapter again instead of reusing the array from the check, so edits made meanwhile
     * are included.
     */
    private fun saveCharacter() {
        try {
            val selectedCharacters = characterAdapter.toJsonArray()
            val savedCharacters = mutableListOf<JSONObject>()
            val resultCharacters = JSONArray()
            
            val resultGameName = if (keywords.isNotEmpty()) {
                keywords
            } else {
                "自定义分组"
            }
            for (i in 0 until selectedCharacters.length()) {
                // A copy made through a string round trip, so adding gameName and preparing for
                // save leave the adapter's objects untouched.
                val character = JSONObject(selectedCharacters.getJSONObject(i).toString())
                character.put("gameName", resultGameName)
                RolePromptManager.prepareGeneratedCharacterJsonForSave(this@ConfirmAiCharacterActivity, character)
                savedCharacters.add(character)
                resultCharacters.put(character)
            }
            
            if (savedCharacters.isEmpty()) {
                FixedToast.showShort(this, "请至少选择一个角色")
                return
            }
            
            // All characters are appended in one call before pinning, so each pinned name already
            // exists in storage.
            RolePromptManager.appendCustom(this, resultCharacters.toString())
            
            // AI 生成完成后，自动将这些角色置顶
            // 以当前时间为基准
            val baseTimestamp = System.currentTimeMillis()
            for (i in 0 until resultCharacters.length()) {
                val character = resultCharacters.optJSONObject(i) ?: continue
                val name = character.optString("name", "").trim()
                if (name.isNotEmpty()) {
                    // 使用递减的时间戳，保持列表中的先后顺序
                    val timestamp = baseTimestamp + (resultCharacters.length() - i)
                    RolePromptManager.setCharacterPinnedAt(this, name, timestamp)
                }
            }
            
            // 创建完成后跳转
            val intent = Intent(this, CharacterCreatedActivity::class.java).apply {
                // Carries the raw keywords, which may be empty, not the fallback group name.
                putExtra("character_name", keywords)
                putExtra("character_content", resultCharacters.toString())
                putExtra("character_count", savedCharacters.size)
            }
            startActivity(intent)
            // Finishing keeps a back press from returning to this already-saved list.
            finish()
        } catch (e: Exception) {
            FixedToast.showShort(this, "保存失败: ${e.message}")
        }
    }
}
