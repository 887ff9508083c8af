/*
 * Splits a flat list of character names into RecyclerView pages of three cards each. Each page
 * holder caches three card, image and name views. Binding turns the page position into a start
 * index, fills the slots that have a name, hides the rest, and reports a click as the character's
 * absolute index in the list.
 */
package com.example.danmaku.app.ui.widgets

import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.cardview.widget.CardView
import androidx.recyclerview.widget.RecyclerView
import com.example.danmaku.R
import com.example.danmaku.app.utils.ImageLoader
import com.example.danmaku.app.utils.OssConfig
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

/** 角色分页：每页 3 个角色卡片。 */
class CharacterPageAdapter(
    private val characterNames: List<String>,
    private val onCharacterSelected: (Int) -> Unit
) : RecyclerView.Adapter<CharacterPageAdapter.PageViewHolder>() {

    /**
     * The three lists run in parallel, so slot i always uses cards[i], imageViews[i] and
     * nameViews[i].
     */
    class PageViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        val cards: List<CardView> = listOf(
            view.findViewById(R.id.character_card_1),
            view.findViewById(R.id.character_card_2),
            view.findViewById(R.id.character_card_3)
        )
        val imageViews: List<ImageView> = listOf(
            view.findViewById(R.id.character_image_1),
            view.findViewById(R.id.character_image_2),
            view.findViewById(R.id.character_image_3)
        )
        val nameViews: List<TextView> = listOf(
            view.findViewById(R.id.character_name_1),
            view.findViewById(R.id.character_name_2),
            view.findViewById(R.id.character_name_3)
        )
    }

    override fun getItemCount(): Int {
        // Rounds up so that a partial last page still counts: 7 names give ceil(2.33) = 3 pages,
        // and an empty list gives 0 pages.
        return Math.ceil(characterNames.size / 3.0).toInt() // 每页3个角色
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): PageViewHolder {
        val view = LayoutInflater.from(parent.context)
            .inflate(R.layout.item_character_page, parent, false)
        return PageViewHolder(view)
    }

    override fun onBindViewHolder(holder: PageViewHolder, position: Int) {
        // Page 2 covers indices 6, 7 and 8.
        val startIndex = position * 3

        for (i in 0 until 3) {
            val characterIndex = startIndex + i
            val card = holder.cards[i]
            val imageView = holder.imageViews[i]
            val nameView = holder.nameViews[i]

            if (characterIndex < characterNames.size) {
                card.visibility = View.VISIBLE
                nameView.text = characterNames[characterIndex]

                val characterName = characterNames[characterIndex]
                // Known names map to their own frame image path under the OSS base URL; any other
                // name falls back to the default path.
                val imageUrl = when (characterName) {
                    "泽鸽" -> "${OssConfig.OSS_BASE_URL}/trans/fanfan-starter/frames/zege/001/oragin.png"
                    "熊猫" -> "${OssConfig.OSS_BASE_URL}/trans/fanfan-starter/frames/xiongmao/001/oragin.png"
                    "璃音" -> "${OssConfig.OSS_BASE_URL}/trans/fanfan-starter/frames/liyin/001/oragin.png"
                    "斯塔格" -> "${OssConfig.OSS_BASE_URL}/trans/fanfan-starter/frames/man/001/oragin.png"
                    else -> "${OssConfig.OSS_BASE_URL}/trans/fanfan-starter/frames/liyin/001/oragin.png" // 默认
                }

                Log.d(
                    "CharacterSelectionDialog",
                    "角色索引: $characterIndex, 角色名称: $characterName, 图片URL: $imageUrl"
                )
                CoroutineScope(Dispatchers.IO).launch {
                    Log.d("CharacterSelectionDialog", "角色索引: $characterIndex, 图片URL: $imageUrl")
                }

                // Holders are recycled, so the old picture is cleared first and does not stay
                // visible while the new one loads.
                imageView.setImageDrawable(null)
                ImageLoader.loadImage(card.context, imageUrl, imageView, null)

                // The lambda captures the absolute list index, not the slot number 0 to 2.
                card.setOnClickListener {
                    onCharacterSelected(characterIndex)
                }
            } else {
                // INVISIBLE rather than GONE keeps each empty slot's space, so the cards on a
                // short last page stay in their usual positions.
                card.visibility = View.INVISIBLE
            }
        }
    }
}
