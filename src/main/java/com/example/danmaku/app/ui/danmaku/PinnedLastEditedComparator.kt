/*
 * Orders characters newest first by a single timestamp: the larger of the provider's pinned value
 * and any custom edit time, looked up by id and then by name.
 */
package com.example.danmaku.app.ui.danmaku

import com.example.danmaku.app.data.model.AiCharacterInfo

import kotlin.comparisons.compareValues

/**
 * 按 pinnedAt 与最后编辑时间(customLastEditedAt，先按 id 再按 name 查找)中的较大者由近及远排序；
 * 未编辑过时即为 pinnedAt
 */
internal class PinnedLastEditedComparator<T>(
    private val pinnedAtProvider: (AiCharacterInfo) -> Number,
    private val customLastEditedAt: Map<String, Long>
) : Comparator<AiCharacterInfo> {
    override fun compare(a: AiCharacterInfo, b: AiCharacterInfo): Int {
        val pinnedA = pinnedAtProvider(a).toLong()
        val customA = customLastEditedAt[a.id] ?: customLastEditedAt[a.name] ?: 0L
        // Example: pinned 100 and edited 300 give 300, which sorts ahead of an unedited character
        // pinned at 200.
        val ta = maxOf(pinnedA, customA)

        val pinnedB = pinnedAtProvider(b).toLong()
        val customB = customLastEditedAt[b.id] ?: customLastEditedAt[b.name] ?: 0L
        val tb = maxOf(pinnedB, customB)

        // The arguments are swapped (b before a) so larger timestamps come first.
        return compareValues(tb, ta)
    }
}
