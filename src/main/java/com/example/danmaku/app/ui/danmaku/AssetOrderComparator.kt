/*
 * Wraps another comparator and breaks its ties by the activity's assetOrderIndex, looking up each
 * character first by id and then by name.
 */
package com.example.danmaku.app.ui.danmaku

import com.example.danmaku.app.data.model.AiCharacterInfo

import kotlin.comparisons.compareValues

/**
 * 按资产排序索引排序：
 * - 先按前序比较器排序
 * - 再按资产排序索引（assetOrderIndex）
 */
internal class AssetOrderComparator<T>(
    private val comparator: Comparator<AiCharacterInfo>,
    private val activity: AiCharacterManageActivity
) : Comparator<AiCharacterInfo> {
    override fun compare(a: AiCharacterInfo, b: AiCharacterInfo): Int {
        // 先按前序比较器排序
        val typeResult = comparator.compare(a, b)
        if (typeResult != 0) {
            return typeResult
        }

        // 然后按资产排序索引排序
        val aOrderIndex = activity.assetOrderIndex[a.id] ?: activity.assetOrderIndex[a.name] ?: Int.MAX_VALUE
        val bOrderIndex = activity.assetOrderIndex[b.id] ?: activity.assetOrderIndex[b.name] ?: Int.MAX_VALUE

        return compareValues(aOrderIndex, bOrderIndex)
    }
}
