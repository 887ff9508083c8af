/*
 * Shows chat messages in a RecyclerView with one layout per side, chosen by each message's isUser
 * flag. Both holder classes are empty shells, and onBindViewHolder finds msg_content and
 * msg_avatar inside itemView for either layout. Each bind caps the text view's width from the
 * row's width or the list's width. It then sets the avatar: the user's URL with a default drawable
 * as fallback, or a fixed logo for the assistant. Positions index straight into the list passed
 * in.
 */
package com.example.danmaku.app.ui.main

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.ViewOutlineProvider
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.example.danmaku.R
import com.example.danmaku.app.utils.ImageLoader

/**
 * LLM聊天消息适配器（支持两种布局）
 * @param messages 消息列表
 * @param userAvatarUrl 用户头像URL（可选）
 * @param appLogoResId 应用Logo资源ID（用于AI消息）
 */
class LLMChatMessageAdapter(
    private val messages: List<LLMChatMessage>,
    userAvatarUrl: String? = null,
    private val appLogoResId: Int = R.drawable.tuanzi
) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    /**
     * A mutable copy of the constructor argument, so setUserAvatarUrl can replace it later.
     */
    private var _userAvatarUrl: String? = userAvatarUrl

    companion object {
        private const val VIEW_TYPE_USER = 1
        private const val VIEW_TYPE_ASSISTANT = 2
    }

    /**
     * 更新用户头像URL
     */
    fun setUserAvatarUrl(url: String?) {
        // Rebinds only on a real change, and then rebinds every row, because any user row may be
        // showing the avatar.
        if (_userAvatarUrl != url) {
            _userAvatarUrl = url
            notifyDataSetChanged()
        }
    }

    override fun getItemViewType(position: Int): Int {
        return if (messages[position].isUser) VIEW_TYPE_USER else VIEW_TYPE_ASSISTANT
    }

    /**
     * Inflates without attaching to the parent, because RecyclerView attaches the row itself.
     */
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        val inflater = LayoutInflater.from(parent.context)
        return if (viewType == VIEW_TYPE_USER) {
            // 用户消息布局
            val view = inflater.inflate(R.layout.item_llm_message_user, parent, false)
            UserMessageViewHolder(view)
        } else {
            // AI回复布局
            val view = inflater.inflate(R.layout.item_llm_message_assistant, parent, false)
            AssistantMessageViewHolder(view)
        }
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        val message = messages[position]

        // 绑定消息文本
        val contentView = holder.itemView.findViewById<TextView>(R.id.msg_content)
        contentView?.text = message.content
        
        // 限制消息文本框的最大宽度，避免超出屏幕
        if (contentView != null) {
            // Converts the dp reserves to pixels; at density 3 the avatar reserve is 132px and the
            // list padding is 48px.
            val density = contentView.resources.displayMetrics.density
            val avatarWidthPx = (44 * density).toInt() // 为头像及边距预留44dp
            val listPaddingPx = (16 * density).toInt() // 列表的padding
            
            val setMaxWidth = {
                val chatList = holder.itemView.parent as? android.view.View
                if (chatList != null) {
                    val itemWidth = holder.itemView.width
                    // 如果item已经有宽度，使用item宽度；否则使用parent宽度
                    val availableWidth = if (itemWidth > 0) {
                        // With the item width known, for example 1080px at density 3, the cap is
                        // 1080 - 132 = 948px.
                        itemWidth - avatarWidthPx
                    } else {
                        // 如果item宽度还未确定，使用parent宽度减去padding
                        chatList.width - avatarWidthPx - listPaddingPx
                    }
                    // Leaves the earlier maxWidth in place when the computed width is zero or
                    // negative.
                    if (availableWidth > 0) {
                        // 设置最大宽度，确保消息文本框和头像都不会超出屏幕
                        contentView.maxWidth = availableWidth
                    }
                }
            }
            
            // 如果item已经布局完成，直接设置；否则使用post等待布局完成
            if (holder.itemView.width > 0 || (holder.itemView.parent as? android.view.View)?.width ?: 0 > 0) {
                setMaxWidth()
            } else {
                // Runs later on the view's message queue, so the widths read in setMaxWidth can be
                // set by a layout pass by then.
                holder.itemView.post { setMaxWidth() }
            }
        }

        // 绑定头像
        val avatarView = holder.itemView.findViewById<ImageView>(R.id.msg_avatar)
        if (avatarView != null) {
            // 设置圆角：使用ViewOutlineProvider.BACKGROUND让背景的圆角也应用到图片的裁剪
            avatarView.outlineProvider = ViewOutlineProvider.BACKGROUND
            avatarView.clipToOutline = true
            
            if (message.isUser) {
                // 用户消息：使用头像URL或默认头像
                val avatarUrl = _userAvatarUrl
                // A blank URL is treated like null and gets the default drawable directly.
                if (!avatarUrl.isNullOrBlank()) {
                    // Passes the default drawable as the fourth argument of ImageLoader.loadImage.
                    ImageLoader.loadImage(
                        holder.itemView.context,
                        avatarUrl,
                        avatarView,
                        R.drawable.tuanzi
                    )
                } else {
                    avatarView.setImageResource(R.drawable.tuanzi)
                }
            } else {
                // AI消息：使用应用Logo
                avatarView.setImageResource(appLogoResId)
            }
        }
    }

    override fun getItemCount(): Int = messages.size

    /**
     * 用户消息ViewHolder
     */
    class UserMessageViewHolder(view: View) : RecyclerView.ViewHolder(view)

    /**
     * AI消息ViewHolder
     */
    class AssistantMessageViewHolder(view: View) : RecyclerView.ViewHolder(view)
}
