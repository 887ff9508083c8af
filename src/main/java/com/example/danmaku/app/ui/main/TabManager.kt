/*
 * Keeps the bottom tabs in sync by mapping each TabType to its layout, icon view and drawable.
 * selectTab walks all four entries and styles them in one pass.
 */
package com.example.danmaku.app.ui.main

import android.widget.ImageView
import android.widget.LinearLayout
import com.example.danmaku.R

/**
 * 底部Tab管理：选中Tab图标不透明，其余半透明（与 MainActivity.updateTabState 的选中样式一致）
 */
class TabManager(
    tabHome: LinearLayout,
    tabSquare: LinearLayout,
    tabSetting: LinearLayout,
    tabMine: LinearLayout,
    ivHome: ImageView,
    ivSquare: ImageView,
    ivSetting: ImageView,
    ivMine: ImageView,
    bottomTabBar: LinearLayout
) {
    enum class TabType { HOME, SQUARE, SETTING, MINE }

    /**
     * The same drawable is used for both states; only isSelected and alpha tell the selected tab
     * apart.
     */
    private val tabs = mapOf(
        TabType.HOME to Triple(tabHome, ivHome, R.drawable.main),
        TabType.SQUARE to Triple(tabSquare, ivSquare, R.drawable.lighting),
        TabType.SETTING to Triple(tabSetting, ivSetting, R.drawable.setting),
        TabType.MINE to Triple(tabMine, ivMine, R.drawable.me)
    )

    fun selectTab(type: TabType) {
        tabs.forEach { (tabType, views) ->
            val (tab, icon, iconRes) = views
            val selected = tabType == type
            tab.isSelected = selected
            icon.setImageResource(iconRes)
            // Selected tab is fully opaque, the other three are drawn at half opacity.
            icon.alpha = if (selected) 1.0f else 0.5f
        }
    }
}
