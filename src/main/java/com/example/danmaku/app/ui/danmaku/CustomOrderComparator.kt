/*
 * Wraps another comparator and breaks its ties by a caller-supplied customOrderIndex map, keyed by
 * id first and then by name.
 */
package com.example.danmaku.app.ui.danmaku

import com.example.danmaku.app.data.model.AiCharacterInfo

import kotlin.comparisons.compareValues

/**
 * 自定义排序比较器：
 * - 先按前序比较器排序
 * - 再按自定义排序索引（customOrderIndex）
 */
internal class CustomOrderComparator<T>(
    private val comparator: Comparator<AiCharacterInfo>,
    private val customOrderIndex: Map<String, Int>
) : Comparator<AiCharacterInfo> {
    override fun compare(a: AiCharacterInfo, b: AiCharacterInfo): Int {
        // 先按前序比较器排序
        val typeResult = comparator.compare(a, b)
        if (typeResult != 0) {
            return typeResult
        }

        // 然后按自定义排序索引排序
        val aOrderIndex = customOrderIndex[a.id] ?: customOrderIndex[a.name] ?: Int.MAX_VALUE
        val bOrderIndex = customOrderIndex[b.id] ?: customOrderIndex[b.name] ?: Int.MAX_VALUE

        return compareValues(aOrderIndex, bOrderIndex)
    }
}
