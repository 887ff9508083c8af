/*
 * Binds a list of generated character JSON objects into square cards, each with a rounded avatar,
 * name, gender icon, the adapter-wide group label, a description joined from several fields, and
 * an add button. The list passed to the constructor is kept and changed in place by
 * updateCharacters. The added state is looked up through RolePromptManager at bind time and
 * mirrored in the button's tag. Tapping the button reports the character to onCheckedChange, and
 * taps on the info or avatar areas go to onCharacterInfoClick.
 */
package com.example.danmaku.app.ui.danmaku

import android.graphics.Color
import android.graphics.Outline
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.ViewOutlineProvider
import android.widget.ImageView
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import com.bumptech.glide.Glide
import com.example.danmaku.R
import com.example.danmaku.app.utils.RolePromptManager

import org.json.JSONArray
import org.json.JSONObject

/**
 * 生成的角色列表适配器（正方形卡片样式）
 *
 * UI内容：
 * - 圆角裁剪的头像
 * - 名字和性别图标
 * - 分组名标签
 * - 简介描述
 * - 添加按钮
 */
class GeneratedCharacterAdapter(
    private val characters: MutableList<JSONObject>,
    private val groupName: String,
    private val onCheckedChange: (JSONObject, Boolean, String) -> Unit,
    private val onCharacterInfoClick: (JSONObject) -> Unit = {}
) : RecyclerView.Adapter<GeneratedCharacterAdapter.CharacterViewHolder>() {

    // Finds every child view once per holder, so binding only assigns values; the layout must
    // contain all six ids.
    class CharacterViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        val ivAvatar: ImageView = view.findViewById(R.id.iv_avatar)
        val tvName: TextView = view.findViewById(R.id.tv_name)
        val ivGender: ImageView = view.findViewById(R.id.iv_gender)
        val tvTag: TextView = view.findViewById(R.id.tv_tag)
        val tvDescription: TextView = view.findViewById(R.id.tv_description)
        val btnAdd: TextView = view.findViewById(R.id.btn_add)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): CharacterViewHolder {
        val view = LayoutInflater.from(parent.context)
            .inflate(R.layout.item_generated_character_square, parent, false)
        return CharacterViewHolder(view)
    }

    override fun onBindViewHolder(holder: CharacterViewHolder, position: Int) {
        val character = characters[position]

        // 头像圆角裁剪
        holder.ivAvatar.outlineProvider = object : ViewOutlineProvider() {
            override fun getOutline(view: View, outline: Outline) {
                // The radius is 12 dp converted to pixels, e.g. 12 × 3.0 density = 36 px, and it
                // uses the view's size at the moment the outline is queried.
                outline.setRoundRect(0, 0, view.width, view.height, 12 * view.resources.displayMetrics.density)
            }
        }
        // Without this, the outline only shapes shadows; clipping is what rounds the drawn image.
        holder.ivAvatar.clipToOutline = true

        val name = character.optString("name", "未知角色")
        val personality = character.optString("personality", "")
        val appearance = character.optString("appearance", "")
        val speechStyle = character.optString("speechStyle", "")
        val hobbies = character.optString("hobbies", "")
        val imageUrl = character.optString("imageUrl", "")
        val sex = character.optString("sex", "")

        if (imageUrl.isNotEmpty()) {
            Glide.with(holder.itemView.context)
                .load(imageUrl)
                .placeholder(R.drawable.characteravator)
                .error(R.drawable.characteravator)
                .into(holder.ivAvatar)
        } else {
            // Sets the default explicitly so a recycled holder shows it instead of the image left
            // from its previous row.
            holder.ivAvatar.setImageResource(R.drawable.characteravator)
        }

        holder.tvName.text = name

        // Only the exact value "女" selects the girl icon. Any other value, including an empty or
        // missing sex, shows the boy icon, so the icon is always visible.
        if (sex == "女") {
            holder.ivGender.setImageResource(R.drawable.girl)
            holder.ivGender.visibility = View.VISIBLE
        } else {
            holder.ivGender.setImageResource(R.drawable.boy)
            holder.ivGender.visibility = View.VISIBLE
        }

        holder.tvTag.text = groupName
        holder.tvTag.visibility = View.VISIBLE

        // Non-empty fields are joined in the order personality, appearance, speech style, hobbies,
        // with a full-width comma added only when text is already present. For example,
        // personality "A", empty appearance and speechStyle "C" give "A，C". If all four are empty,
        // the text falls back to "角色描述".
        val descriptionBuilder = StringBuilder()
        if (personality.isNotEmpty()) descriptionBuilder.append(personality)
        if (appearance.isNotEmpty()) {
            if (descriptionBuilder.isNotEmpty()) descriptionBuilder.append("，")
            descriptionBuilder.append(appearance)
        }
        if (speechStyle.isNotEmpty()) {
            if (descriptionBuilder.isNotEmpty()) descriptionBuilder.append("，")
            descriptionBuilder.append(speechStyle)
        }
        if (hobbies.isNotEmpty()) {
            if (descriptionBuilder.isNotEmpty()) descriptionBuilder.append("，")
            descriptionBuilder.append(hobbies)
        }
        val descriptionText = descriptionBuilder.toString().ifEmpty { "角色描述" }
        holder.tvDescription.text = descriptionText

        // Defaults to an empty string rather than the display fallback, so the lookup never
        // searches for the placeholder name.
        val characterName = character.optString("name", "")
        // 已被管理且不是广场素材角色时视为已添加
        val isAdded = try {
            val context = holder.itemView.context
            // Comparing with false makes a null result count as not added, and any exception from
            // the lookup also leaves the button addable.
            RolePromptManager.findManagedCharacterConflict(context, characterName)?.isSquareAssetCharacter == false
        } catch (e: Exception) {
            false
        }
        updateAddButton(holder.btnAdd, isAdded)
        holder.btnAdd.setOnClickListener {
            // The tag written by updateAddButton decides whether the callback fires, so it reports
            // at most once per binding. The callback always receives true, never a removal.
            val isAddedState = holder.btnAdd.tag as? Boolean ?: false
            if (!isAddedState) {
                updateAddButton(holder.btnAdd, true)
                onCheckedChange(character, true, groupName)
            }
        }

        holder.btnAdd.tag = isAdded

        val openCharacterInfo = {
            onCharacterInfoClick(character)
        }
        holder.itemView.findViewById<View?>(R.id.ll_character_info_click)?.setOnClickListener {
            openCharacterInfo()
        }
        holder.itemView.findViewById<View?>(R.id.fl_character_avatar_click)?.setOnClickListener {
            openCharacterInfo()
        }
    }

    override fun getItemCount(): Int = characters.size

    fun notifyCharacterChanged(character: JSONObject) {
        // indexOf relies on equals, which JSONObject does not override, so only the same instance
        // held in the list finds its row; other objects are ignored.
        val position = characters.indexOf(character)
        if (position >= 0) {
            notifyItemChanged(position)
        }
    }

    /**
     * 以JSONArray返回所有角色
     */
    fun toJsonArray(): org.json.JSONArray {
        val array = org.json.JSONArray()
        characters.forEach { array.put(it) }
        return array
    }

    /**
     * 更新角色列表
     */
    fun updateCharacters(newCharacters: List<JSONObject>) {
        // Refills the constructor's list in place and rebinds every row, which reruns the
        // added-state lookup for each one.
        characters.clear()
        characters.addAll(newCharacters)
        notifyDataSetChanged()
    }

    /**
     * 更新添加按钮状态（未添加：显示“添加”，可点击；已添加：显示“已添加”，不可点击）
     */
    private fun updateAddButton(button: TextView, isAdded: Boolean) {
        if (isAdded) {
            button.text = "已添加"
            button.setTextColor(Color.parseColor("#666666"))  // 深灰色字体
            button.setBackgroundResource(R.drawable.button_added_background)
            button.isClickable = false  // 禁止点击
        } else {
            button.text = "添加"
            button.setTextColor(Color.parseColor("#FFFFFF"))  // 白色字体
            button.setBackgroundResource(R.drawable.button_add_background)
            button.isClickable = true  // 允许点击
        }
        // Storing the state in the tag keeps the click handler's check in step with what the
        // button shows.
        button.tag = isAdded
    }
}
