/*
 * Lists group names and returns the one the user taps to the calling screen. onCreate inflates the
 * layout, initViews reads the current selection from the intent, and loadGroups builds an ordered
 * list of names: the default group's display name first, then each custom group's display name,
 * skipping duplicates. Each name becomes a row from the expandable group item layout, with its
 * arrow, edit, delete and child-list views hidden. Tapping a row's check icon or header sends that
 * name back with RESULT_OK and closes the screen.
 */
package com.example.danmaku.app.ui.danmaku

import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView
import com.example.danmaku.R
import com.example.danmaku.app.ui.BaseActivity
import com.example.danmaku.app.utils.RolePromptManager

class SelectGroupActivity : BaseActivity() {
    
    companion object {
        /**
         * The same key carries the current selection in and the chosen name out, so the caller
         * reads the result under the key it sent.
         */
        const val EXTRA_SELECTED_GROUP = "selected_group"
        const val RESULT_SELECTED_GROUP = 100
    }
    
    private lateinit var svGroups: ScrollView
    private lateinit var llGroupsContainer: LinearLayout
    
    private val allGroups = mutableListOf<String>()
    private val groupViews = mutableMapOf<String, View>()
    /**
     * Stays empty when the extra is missing, so no non-empty group name matches it and no row
     * starts checked.
     */
    private var selectedGroupName: String = ""
    
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // 设置状态栏
        setupStatusBar()
        setContentView(R.layout.activity_select_group)
        
        // initViews must run first, because loadGroups uses the container and compares each name
        // against selectedGroupName.
        initViews()
        loadGroups()
    }
    
    private fun initViews() {
        // 设置标题
        findViewById<TextView>(R.id.tv_title).text = getString(R.string.select_group_title)
        
        // 返回按钮
        findViewById<ImageView>(R.id.iv_back).setOnClickListener {
            finish()
        }
        
        // 初始化视图
        svGroups = findViewById(R.id.sv_groups)
        llGroupsContainer = findViewById(R.id.ll_groups_container)
        
        // 获取当前选中的分组
        selectedGroupName = intent.getStringExtra(EXTRA_SELECTED_GROUP)?.trim() ?: ""
    }
    
    private fun loadGroups() {
        // Clearing the list, the map and the container first means a second call rebuilds the rows
        // instead of adding them twice.
        allGroups.clear()
        groupViews.clear()
        llGroupsContainer.removeAllViews()
        
        // 加载分组
        val groupNameMapping = RolePromptManager.getGroupNameMapping(this)
        
        // 确保默认分组始终存在
        val defaultGroupName = groupNameMapping["默认分组"]
            ?: getString(R.string.character_default_group_display)
        // The default group always takes the first position, whatever the custom list holds.
        allGroups.add(defaultGroupName)
        
        // 再添加自定义分组（避免重复）
        val customGroups = RolePromptManager.getCustomGroups(this)
        customGroups.forEach { originalGroupName ->
            val displayGroupName = groupNameMapping[originalGroupName] ?: originalGroupName
            // 避免重复添加同名分组
            if (!allGroups.contains(displayGroupName)) {
                allGroups.add(displayGroupName)
            }
        }
        
        // 创建分组视图
        allGroups.forEach { groupName ->
            createGroupView(groupName)
        }
    }
    
    private fun createGroupView(groupName: String) {
        val inflater = LayoutInflater.from(this)
        // Inflated without attaching, so the container's layout params apply; the row is added
        // explicitly at the end of this method.
        val groupView = inflater.inflate(R.layout.item_group_expandable, llGroupsContainer, false)
        
        val cardHeader = groupView.findViewById<View>(R.id.card_group_header)
        val ivExpandArrow = groupView.findViewById<ImageView>(R.id.iv_expand_arrow)
        val tvGroupName = groupView.findViewById<TextView>(R.id.tv_group_name)
        val ivEditGroup = groupView.findViewById<ImageView>(R.id.iv_edit_group)
        val ivDeleteGroup = groupView.findViewById<ImageView>(R.id.iv_group_delete)
        val ivCheckGroup = groupView.findViewById<ImageView>(R.id.iv_group_check)
        val llCharactersContainer = groupView.findViewById<LinearLayout>(R.id.ll_characters_container)
        
        // 隐藏展开箭头、编辑和删除按钮
        ivExpandArrow.visibility = View.GONE
        ivEditGroup.visibility = View.GONE
        ivDeleteGroup.visibility = View.GONE
        
        // 设置分组名称
        tvGroupName.text = groupName
        
        // 隐藏子角色容器（此界面不需要显示）
        llCharactersContainer.visibility = View.GONE
        
        // 设置选中状态
        updateGroupCheckIcon(ivCheckGroup, groupName == selectedGroupName)
        
        // 以分组名作为标记
        groupView.tag = groupName
        
        // 设置点击事件
        val onGroupClick = View.OnClickListener {
            // The result carries the display name, which is the same form the caller sent in.
            selectedGroupName = groupName
            val resultIntent = Intent()
            resultIntent.putExtra(EXTRA_SELECTED_GROUP, selectedGroupName)
            setResult(RESULT_OK, resultIntent)
            finish()
        }
        
        // The icon and the header share one listener, so tapping either selects the group.
        ivCheckGroup.setOnClickListener(onGroupClick)
        cardHeader.setOnClickListener(onGroupClick)
        
        groupViews[groupName] = groupView
        llGroupsContainer.addView(groupView)
    }
    
    private fun updateGroupCheckIcon(imageView: ImageView, isChecked: Boolean) {
        if (isChecked) {
            imageView.setImageResource(R.drawable.ticknewselected)
        } else {
            imageView.setImageResource(R.drawable.ticknew)
        }
        // The icon is shown in both states; only the drawable tells checked from unchecked.
        imageView.visibility = View.VISIBLE
    }
}
