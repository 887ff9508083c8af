/*
 * Inflates each danmaku item as a row in this FrameLayout and places it on a horizontal track
 * through translationY. A linear ValueAnimator then scrolls the row from the right edge to just
 * past the left edge. itemViews maps item id to view in insertion order and drives the on-screen
 * limit, track counts, text updates, restyling and removal. Every removal goes through
 * removeItemView, so the map and the child views stay in step. Each view carries its DanmakuItem,
 * track index and duration as tags. While attached, the view listens to DanmakuStyleManager and
 * uses post to restyle every shown item.
 */
package com.example.danmaku.app.ui.danmaku

import android.animation.ValueAnimator
import android.content.Context
import android.graphics.Typeface
import android.os.Handler
import android.os.Looper
import android.util.AttributeSet
import android.util.TypedValue
import android.view.LayoutInflater
import android.view.View
import android.view.animation.LinearInterpolator
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.TextView
import com.example.danmaku.R
import com.example.danmaku.app.data.model.DanmakuItem
import com.example.danmaku.app.data.model.DanmakuStyleConfig
import com.example.danmaku.app.utils.DanmakuStyleManager
import com.example.danmaku.app.utils.ImageLoader
import com.example.danmaku.app.utils.RolePromptManager

/**
 * 弹幕容器：多轨道从右向左滚动；字号、速度、透明度、颜色与轨道数来自 DanmakuStyleConfig，
 * 同一角色固定一种颜色；流式回复可按 id 更新正文。
 */
class DanmakuContainerView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null
) : FrameLayout(context, attrs) {

    private var styleConfig: DanmakuStyleConfig = DanmakuStyleManager.getCurrentStyleConfig()
    /**
     * Because of insertion order, the first entry is always the oldest item on screen, which is
     * the one addDanmaku evicts at the limit.
     */
    private val itemViews = LinkedHashMap<Long, View>()
    private val mainHandler = Handler(Looper.getMainLooper())
    /**
     * Held in a field so that the same function instance can be removed in onDetachedFromWindow.
     */
    private val styleListener: (DanmakuStyleConfig) -> Unit = { cfg -> post { applyStyleConfig(cfg) } }

    /** 当前轨道数 */
    var trackCount: Int = styleConfig.trackCount.coerceAtLeast(1)
        private set

    override fun onAttachedToWindow() {
        super.onAttachedToWindow()
        DanmakuStyleManager.addListener(styleListener)
    }

    override fun onDetachedFromWindow() {
        DanmakuStyleManager.removeListener(styleListener)
        super.onDetachedFromWindow()
    }

    /**
     * Values below 1 become 1, so pickTrack always has at least one track to choose from.
     */
    fun updateTrackCount(count: Int) {
        trackCount = count.coerceAtLeast(1)
    }

    /** 应用新样式到容器与已显示的弹幕 */
    fun applyStyleConfig(config: DanmakuStyleConfig) {
        styleConfig = config
        updateTrackCount(config.trackCount)
        itemViews.values.forEach { styleItemView(it) }
    }

    /** 添加一条弹幕；超过同屏上限（spawnCount）时移除最早的一条 */
    fun addDanmaku(item: DanmakuItem) {
        // With spawnCount 5 and five items showing, the oldest is removed before the new one is
        // added. A spawnCount of 0 or less is treated as 1.
        if (itemViews.size >= styleConfig.spawnCount.coerceAtLeast(1)) {
            itemViews.values.firstOrNull()?.let { removeItemView(it) }
        }
        val view = LayoutInflater.from(context).inflate(R.layout.barrage_text_view, this, false)
        view.findViewById<TextView>(R.id.danmakuTextView).text = item.message
        view.setTag(R.id.tag_type, item)
        bindAvatar(view.findViewById(R.id.danmakuAvatar), item.avatarUrl)
        styleItemView(view)
        val track = pickTrack()
        view.setTag(R.id.tag_track_index, track)
        // Each track is 2.2 times the font size tall, so track 2 at a 16sp font sits 2 × 35.2sp,
        // converted to pixels, from the top.
        view.translationY = track * trackHeightPx()
        addView(view)
        itemViews[item.id] = view
        startScroll(view)
    }

    /** 按 id 更新弹幕正文，找到返回 true */
    fun updateDanmakuText(id: Long, text: String): Boolean {
        val view = itemViews[id] ?: return false
        view.findViewById<TextView>(R.id.danmakuTextView).text = text
        return true
    }

    /** 当前显示中的弹幕 */
    fun visibleItems(): List<DanmakuItem> = itemViews.values.mapNotNull { it.getTag(R.id.tag_type) as? DanmakuItem }

    /** 重新加载某角色的头像（头像地址重新从 RolePromptManager 读取） */
    fun refreshAvatars(characterName: String?) {
        itemViews.values.forEach { v ->
            val item = v.getTag(R.id.tag_type) as? DanmakuItem ?: return@forEach
            // Skips items using the local user's built-in avatar. When a name is given, it also
            // skips other characters' items, so a null name refreshes every character item.
            if (item.avatarUrl == "user" || (characterName != null && item.username != characterName)) return@forEach
            val updated = item.copy(avatarUrl = RolePromptManager.getCharacterAvatarUrl(context, item.username))
            v.setTag(R.id.tag_type, updated)
            bindAvatar(v.findViewById(R.id.danmakuAvatar), updated.avatarUrl)
        }
    }

    fun clearDanmaku() {
        itemViews.values.toList().forEach { removeItemView(it) }
    }

    private fun styleItemView(view: View) {
        val item = view.getTag(R.id.tag_type) as? DanmakuItem
        val tv = view.findViewById<TextView>(R.id.danmakuTextView)
        tv.setTextSize(TypedValue.COMPLEX_UNIT_SP, styleConfig.fontSize)
        tv.setTextColor(colorFor(item?.username.orEmpty()))
        tv.typeface = Typeface.create(styleConfig.fontFamily, if (styleConfig.isBold) Typeface.BOLD else Typeface.NORMAL)
        view.alpha = styleConfig.alpha
    }

    /** 角色颜色：多选颜色时按角色名固定取其中一种 */
    fun colorFor(characterName: String): Int {
        val colors = styleConfig.textColors
        if (colors.isEmpty()) return styleConfig.textColor
        // floorMod keeps the index in range even for negative hash codes, so a name keeps the same
        // color while the list is unchanged. For example, hash -7 with 3 colors picks index 2.
        return colors[Math.floorMod(characterName.hashCode(), colors.size)]
    }

    private fun bindAvatar(iv: ImageView, avatarUrl: String) {
        // An empty URL hides the avatar. The literal value user selects the built-in local-user
        // drawable instead of loading a URL.
        iv.visibility = if (avatarUrl.isEmpty()) View.GONE else View.VISIBLE
        if (avatarUrl == "user") iv.setImageResource(R.drawable.useravator)
        else ImageLoader.loadImage(context, avatarUrl, iv, R.drawable.character_placeholder)
    }

    private fun trackHeightPx(): Float =
        TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, styleConfig.fontSize * 2.2f, resources.displayMetrics)

    /** 选择弹幕最少的轨道 */
    private fun pickTrack(): Int {
        val counts = IntArray(trackCount)
        // Skips any stored track index that is not below the current trackCount, so a smaller
        // track count cannot index past the end of counts.
        itemViews.values.forEach { v -> (v.getTag(R.id.tag_track_index) as? Int)?.let { if (it < trackCount) counts[it]++ } }
        // Ties go to the lowest index, so counts of [1, 0, 0] pick track 1.
        return counts.indices.minByOrNull { counts[it] } ?: 0
    }

    private fun startScroll(view: View) {
        // Before the first layout the width is 0, so the start position falls back to the screen
        // width.
        val startX = (if (width > 0) width else resources.displayMetrics.widthPixels).toFloat()
        view.measure(MeasureSpec.UNSPECIFIED, MeasureSpec.UNSPECIFIED)
        // Measured without constraints so the end point clears the whole row even before layout
        // has run.
        val endX = -view.measuredWidth.toFloat()
        // 速度 1.0 时约 8 秒划过屏幕
        val duration = (BASE_DURATION_MS / styleConfig.speed.coerceAtLeast(0.1f)).toLong()
        view.setTag(R.id.tag_duration, duration)
        val animator = ValueAnimator.ofFloat(0f, 1f).apply {
            this.duration = duration
            interpolator = LinearInterpolator()
            addUpdateListener {
                // Takes whichever of the measured and laid-out widths reaches further left, so a
                // row whose text grows during streaming still leaves the screen completely.
                val end = minOf(endX, -view.width.toFloat())
                view.translationX = startX + (end - startX) * it.animatedFraction
            }
            start()
        }
        // 划出屏幕后移除
        mainHandler.postDelayed({
            animator.cancel()
            removeItemView(view)
        }, duration)
    }

    private fun removeItemView(view: View) {
        // Entries are matched by view identity, so the entry is dropped whatever id it was stored
        // under.
        itemViews.entries.removeAll { it.value === view }
        removeView(view)
    }

    companion object {
        private const val BASE_DURATION_MS = 8000f
    }
}
