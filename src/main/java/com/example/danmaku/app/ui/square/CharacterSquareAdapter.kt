/*
 * Shows a mutable list of character entries in a RecyclerView, binding each row's avatar, name,
 * gender icon, description, favorite toggle and add/remove button. The adapter keeps a reference
 * to the list passed in, and updateCharacters refills that same list and rebinds every row. A
 * favorite tap flips the item's isFavorite before the callback runs. The added state is read from
 * RolePromptManager on every bind and written back to the item.
 */
package com.example.danmaku.app.ui.square

import android.graphics.Outline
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
 * 角色广场适配器
 */
class CharacterSquareAdapter(
    private val characters: MutableList<CharacterSquareItem>,
    private val onFavoriteClick: (CharacterSquareItem, Boolean) -> Unit,
    private val onAddClick: (CharacterSquareItem) -> Unit,
    private val onRemoveClick: (CharacterSquareItem) -> Unit,
    private val onCharacterInfoClick: (CharacterSquareItem) -> Unit = {}
) : RecyclerView.Adapter<CharacterSquareAdapter.CharacterViewHolder>() {

    // Looks up the row's views once per inflated row; a missing id makes construction throw,
    // because each property is non-null.
    class CharacterViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        val ivAvatar: ImageView = view.findViewById(R.id.iv_avatar)
        val tvName: TextView = view.findViewById(R.id.tv_name)
        val ivGender: ImageView = view.findViewById(R.id.iv_gender)
        val tvTag: TextView = view.findViewById(R.id.tv_tag)
        val tvDescription: TextView = view.findViewById(R.id.tv_description)
        val ivFavorite: ImageView = view.findViewById(R.id.iv_favorite)
        val btnAdd: TextView = view.findViewById(R.id.btn_add)
    }

    // attachToRoot is false because RecyclerView attaches the row itself, while parent still
    // supplies the layout params.
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): CharacterViewHolder {
        val view = LayoutInflater.from(parent.context)
            .inflate(R.layout.item_character, parent, false)
        return CharacterViewHolder(view)
    }

    override fun onBindViewHolder(holder: CharacterViewHolder, position: Int) {
        // The click listeners below capture this item, so their changes go straight into the
        // adapter's list; a rebind replaces them.
        val character = characters[position]
        
        // 设置圆形裁剪
        holder.ivAvatar.outlineProvider = object : ViewOutlineProvider() {
            // The oval follows the view's current size and only clips because clipToOutline is
            // set.
            override fun getOutline(view: View, outline: Outline) {
                outline.setOval(0, 0, view.width, view.height)
            }
        }
        holder.ivAvatar.clipToOutline = true
        
        // 加载头像
        if (!character.imageUrl.isNullOrBlank()) {
            // 清除之前的drawable
            holder.ivAvatar.setImageDrawable(null)
            // The drawable is cleared first so a recycled row doesn't show the previous
            // character's avatar while the new one loads.
            ImageLoader.loadImage(holder.itemView.context, character.imageUrl, holder.ivAvatar, null)
        } else {
            holder.ivAvatar.setImageResource(R.drawable.characteravator)
        }
        
        // 设置角色名称
        holder.tvName.text = character.name
        
        // 设置性别图标：优先使用角色数据中的 sex，如果没有则根据 ID hashCode 分配
        val isFemale = com.example.danmaku.app.utils.CharacterSexUtils.isFemale(character.sex)
        // With no sex data, the parity of the id's hashCode decides: hash 8 gives 0 and a female
        // icon, while 7 gives 1 and -3 gives -1, so both show a male icon.
        val finalIsFemale = when (isFemale) {
            true -> true
            false -> false
            null -> {
                // 如果没有性别信息，根据 ID 的 hashCode 分配
                character.id.hashCode() % 2 == 0
            }
        }
        if (finalIsFemale) {
            holder.ivGender.setImageResource(R.drawable.girl)  // 使用 girl 图标（女性）
        } else {
            holder.ivGender.setImageResource(R.drawable.boy)   // 使用 boy 图标（男性）
        }
        
        // 隐藏标签
        holder.tvTag.visibility = View.GONE
        
        // 设置简介
        holder.tvDescription.text = character.description
        
        // 设置收藏按钮状态
        updateFavoriteIcon(holder.ivFavorite, character.isFavorite)
        
        // 设置收藏点击事件
        holder.ivFavorite.setOnClickListener {
            // The item is flipped and redrawn before the callback, so onFavoriteClick receives the
            // new value.
            character.isFavorite = !character.isFavorite
            updateFavoriteIcon(holder.ivFavorite, character.isFavorite)
            onFavoriteClick(character, character.isFavorite)
        }
        
        // 设置添加按钮状态
        // 检查角色在广场上是否显示为已添加，出错时视为未添加
        val isCharacterAdded = try {
            // Any exception from this check counts as not added, and the Add label is shown.
            com.example.danmaku.app.utils.RolePromptManager.isCharacterShownAsAddedOnSquare(holder.itemView.context, character.id, character.isDefault)
        } catch (e: Exception) {
            false
        }
        // This value is written back so the click handler below picks remove or add from the state
        // just read.
        character.isAdded = isCharacterAdded
        updateAddButton(holder.btnAdd, character.isAdded)
        
        // 设置添加按钮点击事件
        holder.btnAdd.setOnClickListener {
            // The button is not restyled here; it changes only when the row is bound again.
            if (character.isAdded) {
                onRemoveClick(character)
            } else {
                onAddClick(character)
            }
        }
        
        // 设置角色信息区域的点击事件（点击角色信息版块和头像圈圈）
        val handleCharacterInfoClick = {
            onCharacterInfoClick(character)
        }
        
        // 点击角色信息版块（包括文字部分）
        holder.itemView.findViewById<View>(R.id.ll_character_info_click)?.setOnClickListener {
            // The safe call skips the listener if the layout lacks this container.
            handleCharacterInfoClick()
        }
        
        // 点击头像圈圈
        holder.itemView.findViewById<View>(R.id.fl_character_avatar_click)?.setOnClickListener {
            handleCharacterInfoClick()
        }
    }

    // Filled icon when favorited, outline icon otherwise.
    private fun updateFavoriteIcon(imageView: ImageView, isFavorite: Boolean) {
        if (isFavorite) {
            imageView.setImageResource(R.drawable.likinglighting)
        } else {
            imageView.setImageResource(R.drawable.liking)
        }
    }


    private fun updateAddButton(button: TextView, isAdded: Boolean) {
        val context = button.context
        if (isAdded) {
            // 已添加状态
            button.text = context.getString(R.string.square_btn_added)
            // Both states stay clickable so an added character can be tapped again to be removed.
            button.setTextColor(android.graphics.Color.parseColor("#666666"))
            button.setBackgroundResource(R.drawable.button_added_background)
            button.isClickable = true
        } else {
            // 添加状态
            button.text = context.getString(R.string.square_btn_add)
            button.setTextColor(android.graphics.Color.parseColor("#FFFFFF"))
            button.setBackgroundResource(R.drawable.button_add_background)
            button.isClickable = true
        }
    }

    // Tracks the shared list's current size, so direct edits to it must be followed by a notify
    // call.
    override fun getItemCount(): Int = characters.size

    // This replaces the contents of the list the adapter was built with, so anyone else holding
    // that list sees the change.
    fun updateCharacters(newCharacters: List<CharacterSquareItem>) {
        characters.clear()
        characters.addAll(newCharacters)
        notifyDataSetChanged()
    }
}
