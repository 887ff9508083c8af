/*
 * A full-screen Android dialog that shows one AI character's profile, either as an editable form
 * or as a read-only preview, and hands the edited values back to its host. The constructor
 * inflates the layout, finds the views and binds the listeners. The caller then sets the
 * listeners, optionally calls setReadOnly or setManageCustomCharacterStyle, fills the form with
 * setCharacterData, and calls show. The close icon, a horizontal swipe and dismiss() all go
 * through closeDialog. In edit mode, closeDialog packs the fields into CharacterEditSaveData and
 * posts it to onSaveListener after the dialog is dismissed. Gender, palette index, follow-system
 * flag and avatar path live in fields shared by the UI handlers and both data builders.
 */
package com.example.danmaku.app.ui.widgets

import android.annotation.SuppressLint
import android.app.Activity
import android.app.Dialog
import android.content.Context
import android.graphics.BitmapFactory
import android.graphics.Color
import android.graphics.Outline
import android.graphics.drawable.ColorDrawable
import android.graphics.drawable.GradientDrawable
import android.graphics.drawable.LayerDrawable
import android.net.Uri
import android.os.Handler
import android.os.Looper
import android.text.method.ScrollingMovementMethod
import android.util.Log
import android.view.Gravity
import android.view.MotionEvent
import android.view.View
import android.view.ViewOutlineProvider
import android.view.WindowManager
import android.view.inputmethod.InputMethodManager
import android.widget.EditText
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView

import androidx.core.content.ContextCompat

import com.example.danmaku.R
import com.example.danmaku.app.data.model.AiCharacterInfo
import com.example.danmaku.app.data.model.CharacterEditSaveData
import com.example.danmaku.app.utils.CharacterSexUtils
import com.example.danmaku.app.utils.ImageLoader
import com.example.danmaku.app.utils.RolePromptManager

import java.io.File
import kotlin.math.abs

/**
 * 角色编辑对话框封装类
 */
class CharacterEditDialog(private val context: Context) {
    
    /**
     * Created once in the constructor and reused for every show/close cycle; dialogView is its
     * content root and the source of the Context used by most helpers.
     */
    private var dialog: Dialog? = null
    private var dialogView: View? = null

    private var ivClose: ImageView? = null
    private var ivAvatar: ImageView? = null
    private var btnEditAvatar: TextView? = null
    private var etCharacterName: EditText? = null
    private var etCharacterLabel: EditText? = null
    private var llGenderFemale: LinearLayout? = null
    private var llGenderMale: LinearLayout? = null
    private var llGenderOther: LinearLayout? = null
    private var ivGenderFemale: ImageView? = null
    private var ivGenderMale: ImageView? = null
    private var ivGenderOther: ImageView? = null
    private var tvGenderFemale: TextView? = null
    private var tvGenderMale: TextView? = null
    private var tvGenderOther: TextView? = null
    private var etCharacterAppearance: EditText? = null
    private var etCharacterCatchphrase: EditText? = null
    private var etCharacterBehavior: EditText? = null
    private var etCharacterSpeechStyle: EditText? = null
    private var etCharacterHobbies: EditText? = null
    private var ivFollowSystemColor: ImageView? = null
    private var etCharacterSetting: EditText? = null
    private var llCustomDanmakuColor: LinearLayout? = null
    /**
     * Filled in palette order by initColorViews. Null entries are kept, so a position here always
     * matches the same position in the colour and drawable lists.
     */
    private val colorViews = mutableListOf<ImageView?>()
    private var llCharacterLabel: LinearLayout? = null
    private var llCharacterAppearance: LinearLayout? = null
    private var llCharacterSetting: LinearLayout? = null
    private var llCharacterCatchphrase: LinearLayout? = null
    private var llCharacterBehavior: LinearLayout? = null
    private var llCharacterSpeechStyle: LinearLayout? = null
    private var llCharacterHobbies: LinearLayout? = null
    private var tvCharacterSettingsTitle: TextView? = null
    private var tvCharacterReadonlyHint: TextView? = null
    private var tvCharacterSettingHint: TextView? = null

    private var selectedGender: Int = 0 // 0:女生, 1:男生, 2:其他
    /**
     * Index into the twelve-entry palette. It is only used to produce a colour when
     * isFollowSystemColor is false.
     */
    private var selectedColorIndex: Int = 0
    /**
     * When true, the custom colour row is hidden, and neither data builder returns a colour.
     */
    private var isFollowSystemColor: Boolean = true
    /**
     * A null id marks a blank form, and buildSaveData refuses to produce save data for it.
     */
    private var currentCharacterId: String? = null
    private var currentCharacter: AiCharacterInfo? = null

    /**
     * Set only through setReadOnly. setCharacterData also reads it to choose the avatar source and
     * to lock the text fields.
     */
    private var isReadOnly = false
    /** 隐藏空值可选字段 */
    private var hideEmptyOptionalFields = false
    /**
     * A local image file chosen for this edit. buildSaveData prefers it over the character's
     * imageUrl, but only while the file still exists.
     */
    private var selectedAvatarPath: String? = null

    
    /**
     * Called at most once per close, on the main thread, after the dialog has been dismissed, and
     * never in read-only mode.
     */
    var onSaveListener: ((CharacterEditSaveData) -> Unit)? = null
    
    /**
     * Receives the avatar ImageView when the edit-avatar button is tapped. A new image is applied
     * afterwards by calling updateAvatarPath.
     */
    var onEditAvatarListener: ((ImageView) -> Unit)? = null
    
    /**
     * The views must exist before any public setter runs, so the dialog is built eagerly here
     * rather than on first show.
     */
    init {
        createDialog(context)
    }
    
    private fun createDialog(context: Context) {
        dialogView = View.inflate(context, R.layout.dialog_character_edit, null)
        
        dialog = Dialog(context, R.style.FullScreenDialog).apply {
            setContentView(dialogView!!)
            // Back presses and outside taps cannot close the dialog. Every close therefore passes
            // through closeDialog, which is where saving happens.
            setCancelable(false)
            setCanceledOnTouchOutside(false)
        }
        
        dialog?.window?.apply {
            setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
            setLayout(
                WindowManager.LayoutParams.MATCH_PARENT,
                WindowManager.LayoutParams.MATCH_PARENT
            )
            setGravity(Gravity.CENTER)
            
            // The dialog fills the screen over a transparent background, so dimming the window
            // behind it is switched off.
            clearFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND)
            // Pan mode shifts the window instead of resizing it when the keyboard opens, which
            // keeps the full-screen layout intact.
            setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN)
        }
        
        // The order matters: the later setup steps use the views found here, and
        // setupColorSelection needs colorViews to be filled already.
        initViews()
        setupAvatarCircle()
        setupListeners()
        setupSwipeDismissOnWindow()
    }
    
    /**
     * 在Window级别拦截滑动关闭手势
     * 通过decorView拦截所有触摸事件，确保滑动关闭手势能够被正确拦截
     */
    private fun setupSwipeDismissOnWindow() {
        // Any horizontal drag of at least 80 dp anywhere in the window closes the dialog and saves
        // it. For example, at density 3 the threshold is 240 px; density falls back to 2 if the
        // metrics are unavailable.
        dialog?.window?.decorView?.let { decorView ->
            val displayMetrics = dialogView?.context?.resources?.displayMetrics
            val density = displayMetrics?.density ?: 2f
            val swipeThresholdPx = 80f * density
            var startX = 0f

            decorView.setOnTouchListener { _, event ->
                when (event.action) {
                    MotionEvent.ACTION_DOWN -> {
                        // rawX is in screen coordinates, so the distance stays correct even if
                        // views under the finger move.
                        startX = event.rawX
                        false
                    }
                    MotionEvent.ACTION_MOVE -> {
                        val deltaX = event.rawX - startX
                        // abs() makes left and right swipes both count. Only the X distance is
                        // measured, so vertical drift does not affect the result.
                        if (abs(deltaX) >= swipeThresholdPx) {
                            // The MOVE event is consumed so nothing else handles the drag that
                            // triggered the close.
                            closeDialog()
                            true
                        } else {
                            false
                        }
                    }
                    else -> false
                }
            }
        }
    }
    
    private fun setupAvatarCircle() {
        ivAvatar?.apply {
            // 头像裁剪为圆形
            outlineProvider = object : ViewOutlineProvider() {
                override fun getOutline(view: View, outline: Outline) {
                    // The oval is computed from the view's current size, so the circular crop
                    // follows any change in the avatar's size.
                    outline.setOval(0, 0, view.width, view.height)
                }
            }
            clipToOutline = true
        }
    }
    
    private fun initViews() {
        dialogView?.let { view ->
            ivClose = view.findViewById(R.id.iv_close)
            ivAvatar = view.findViewById(R.id.iv_avatar)
            btnEditAvatar = view.findViewById(R.id.btn_edit_avatar)
            etCharacterName = view.findViewById(R.id.et_character_name)
            etCharacterLabel = view.findViewById(R.id.et_character_label)
            llGenderFemale = view.findViewById(R.id.ll_gender_female)
            llGenderMale = view.findViewById(R.id.ll_gender_male)
            llGenderOther = view.findViewById(R.id.ll_gender_other)
            ivGenderFemale = view.findViewById(R.id.iv_gender_female)
            ivGenderMale = view.findViewById(R.id.iv_gender_male)
            ivGenderOther = view.findViewById(R.id.iv_gender_other)
            tvGenderFemale = view.findViewById(R.id.tv_gender_female)
            tvGenderMale = view.findViewById(R.id.tv_gender_male)
            tvGenderOther = view.findViewById(R.id.tv_gender_other)
            etCharacterAppearance = view.findViewById(R.id.et_character_appearance)
            etCharacterCatchphrase = view.findViewById(R.id.et_character_catchphrase)
            etCharacterBehavior = view.findViewById(R.id.et_character_behavior)
            etCharacterSpeechStyle = view.findViewById(R.id.et_character_speech_style)
            etCharacterHobbies = view.findViewById(R.id.et_character_hobbies)
            ivFollowSystemColor = view.findViewById(R.id.iv_follow_system_color)
            etCharacterSetting = view.findViewById(R.id.et_character_setting)
            llCustomDanmakuColor = view.findViewById(R.id.ll_custom_danmaku_color)
            llCharacterLabel = view.findViewById(R.id.ll_character_label)
            llCharacterAppearance = view.findViewById(R.id.ll_character_appearance)
            llCharacterSetting = view.findViewById(R.id.ll_character_setting)
            llCharacterCatchphrase = view.findViewById(R.id.ll_character_catchphrase)
            llCharacterBehavior = view.findViewById(R.id.ll_character_behavior)
            llCharacterSpeechStyle = view.findViewById(R.id.ll_character_speech_style)
            llCharacterHobbies = view.findViewById(R.id.ll_character_hobbies)
            tvCharacterSettingsTitle = view.findViewById(R.id.tv_character_settings_title)
            tvCharacterSettingHint = view.findViewById(R.id.tv_character_setting_hint)
            tvCharacterReadonlyHint = view.findViewById(R.id.tv_character_readonly_hint)

            initColorViews(view)
            // The single-line name field is included too, so its touches also stop the parent from
            // stealing drags while its content can scroll.
            setupMultilineFieldScroll(
                etCharacterName,
                etCharacterLabel,
                etCharacterAppearance,
                etCharacterSetting,
                etCharacterCatchphrase,
                etCharacterBehavior,
                etCharacterSpeechStyle,
                etCharacterHobbies
            )
        }
    }

    /**
     * 多行输入框独立垂直滚动，滑动时请求父级不拦截触摸事件。
     */
    @SuppressLint("ClickableViewAccessibility")
    private fun setupMultilineFieldScroll(vararg fields: EditText?) {
        fields.forEach { editText ->
            if (editText == null) return@forEach
            editText.isVerticalScrollBarEnabled = true
            editText.overScrollMode = View.OVER_SCROLL_IF_CONTENT_SCROLLS
            // The parent is blocked from intercepting only while the field has content to scroll
            // in some direction. The block is lifted on UP or CANCEL. Returning false keeps the
            // EditText's own touch handling, such as cursor placement and selection.
            editText.setOnTouchListener { v, event ->
                if (v.canScrollVertically(1) || v.canScrollVertically(-1)) {
                    v.parent?.requestDisallowInterceptTouchEvent(true)
                }
                when (event.actionMasked) {
                    MotionEvent.ACTION_UP,
                    MotionEvent.ACTION_CANCEL -> v.parent?.requestDisallowInterceptTouchEvent(false)
                }
                false
            }
        }
    }
    
    private fun initColorViews(view: View) {
        val colorIds = listOf(
            R.id.color_white,
            R.id.color_red,
            R.id.color_dark_purple,
            R.id.color_teal,
            R.id.color_yellow,
            R.id.color_mint,
            R.id.color_black,
            R.id.color_blue,
            R.id.color_bright_purple,
            R.id.color_light_blue,
            R.id.color_orange,
            R.id.color_magenta
        )
        
        // The order of these ids defines the palette index used everywhere else, so a new swatch
        // must be added at the same position in every colour list.
        colorIds.forEach { id ->
            colorViews.add(view.findViewById(id))
        }
    }
    
    private fun setupListeners() {
        // applyReadOnlyState binds this same handler again, so the close icon keeps working after
        // the other listeners are removed.
        ivClose?.setOnClickListener {
            closeDialog()
        }
        
        btnEditAvatar?.setOnClickListener {
            // Nothing happens if the avatar view was not found in the layout.
            onEditAvatarListener?.invoke(ivAvatar ?: return@setOnClickListener)
        }
        
        llGenderFemale?.setOnClickListener {
            selectGender(0)
        }
        
        llGenderMale?.setOnClickListener {
            selectGender(1)
        }
        
        llGenderOther?.setOnClickListener {
            selectGender(2)
        }
        
        ivFollowSystemColor?.setOnClickListener {
            // This only changes the flag and the icon. The chosen palette index is kept, so
            // turning custom colour back on shows the previous choice.
            isFollowSystemColor = !isFollowSystemColor
            updateFollowSystemColorIcon()
        }
        
        setupColorSelection()
    }
    
    /**
     * 设置 Dialog 是否处于只读预览模式
     */
    fun setReadOnly(readOnly: Boolean) {
        // The change takes effect immediately, and show() applies it again. In read-only mode the
        // gender and colour listeners are removed.
        isReadOnly = readOnly
        applyReadOnlyState()
    }

    /**
     * 角色管理「自定义」视图：正文留空的可选项不展示；有正文仍可见。
     */
    fun setManageCustomCharacterStyle(enabled: Boolean) {
        // Only affects which rows are shown: with this on, empty optional rows are hidden even in
        // edit mode.
        hideEmptyOptionalFields = enabled
        refreshFieldPresentation()
    }

    private fun refreshFieldPresentation() {
        // Guards against calls made before the layout has been inflated.
        if (dialogView == null) return
        updateHints()
        updateOptionalFieldVisibility()
    }

    /**
     * Input is blocked by removing the key listener and focusability, while text stays selectable
     * so it can still be copied. Clearing the filters also drops any input-length limits from the
     * layout.
     */
    private fun applyReadOnlyToEditTexts() {
        val editTexts = listOf(
            etCharacterName,
            etCharacterLabel,
            etCharacterAppearance,
            etCharacterSetting,
            etCharacterCatchphrase,
            etCharacterBehavior,
            etCharacterSpeechStyle,
            etCharacterHobbies
        )

        editTexts.forEach { editText ->
            editText?.apply {
                setTextIsSelectable(true)
                isFocusable = false
                isClickable = false
                isFocusableInTouchMode = false
                isCursorVisible = false
                keyListener = null
                filters = emptyArray()
                // 只读预览长文本仍可垂直滚动阅读
                movementMethod = ScrollingMovementMethod.getInstance()
                isVerticalScrollBarEnabled = true
            }
        }
    }

    private fun applyReadOnlyState() {
        // The title is chosen from the current mode every time this runs, so it also updates when
        // the mode is switched.
        tvCharacterSettingsTitle?.text = if (isReadOnly) {
            context.getString(R.string.character_edit_title_readonly)
        } else {
            context.getString(R.string.character_edit_title)
        }
        
        // 只读模式下隐藏头像编辑按钮
        btnEditAvatar?.visibility = if (isReadOnly) View.GONE else View.VISIBLE

        updateHints()
        updateOptionalFieldVisibility()
        
        // 关闭按钮始终可用
        ivClose?.setOnClickListener { closeDialog() }
        
        // Interaction is only stripped here. This branch does nothing to bind the gender and
        // colour listeners again.
        if (isReadOnly) {
            // 禁止编辑
            applyReadOnlyToEditTexts()
            
            // 禁用性别/颜色选择交互
            llGenderFemale?.apply {
                setOnClickListener(null)
                isClickable = false
            }
            llGenderMale?.apply {
                setOnClickListener(null)
                isClickable = false
            }
            llGenderOther?.apply {
                setOnClickListener(null)
                isClickable = false
            }
            ivFollowSystemColor?.apply {
                setOnClickListener(null)
                isClickable = false
            }
            colorViews.forEach { view ->
                view?.apply {
                    setOnClickListener(null)
                    isClickable = false
                }
            }
        }
    }
    
    private fun updateHints() {
        // Edit mode always shows the setting warning and hides the read-only hint.
        if (!isReadOnly) {
            tvCharacterSettingHint?.apply {
                visibility = View.VISIBLE
                text = context.getString(R.string.character_edit_setting_warning)
            }
            tvCharacterReadonlyHint?.visibility = View.GONE
            return
        }
        
        tvCharacterSettingHint?.visibility = View.GONE
        tvCharacterReadonlyHint?.apply {
            visibility = View.VISIBLE
            // Read-only characters that are square assets get the built-in hint; every other
            // read-only character gets the generic preview hint.
            text = if (currentCharacter?.isSquareAssetCharacter == true) {
                context.getString(R.string.character_edit_builtin_readonly_hint)
            } else {
                context.getString(R.string.character_edit_preview_hint)
            }
        }
    }

    /** 编辑态不隐藏任何行；预览 / 管理「自定义」隐藏空可选项。 */
    private fun updateOptionalFieldVisibility() {
        // Each row container is paired with the field whose text decides whether it is shown. The
        // name row is not listed, so it is never hidden.
        val optionalFields = listOf(
            llCharacterLabel to etCharacterLabel,
            llCharacterAppearance to etCharacterAppearance,
            llCharacterSetting to etCharacterSetting,
            llCharacterCatchphrase to etCharacterCatchphrase,
            llCharacterBehavior to etCharacterBehavior,
            llCharacterSpeechStyle to etCharacterSpeechStyle,
            llCharacterHobbies to etCharacterHobbies
        )
        // In plain edit mode every row is shown, even empty ones, so they can be filled in.
        if (!isReadOnly && !hideEmptyOptionalFields) {
            optionalFields.forEach { (container, _) ->
                container?.visibility = View.VISIBLE
            }
            return
        }
        optionalFields.forEach { (container, editText) ->
            val hasText = !editText?.text?.toString().isNullOrBlank()
            container?.visibility = if (hasText) View.VISIBLE else View.GONE
        }
    }
    
    private fun setupColorSelection() {
        val colorValues = listOf(
            Color.WHITE,
            Color.RED,
            Color.parseColor("#6A0DAD"),
            Color.parseColor("#008080"),
            Color.YELLOW,
            Color.parseColor("#98FB98"),
            Color.BLACK,
            Color.BLUE,
            Color.parseColor("#DA70D6"),
            Color.parseColor("#87CEEB"),
            Color.parseColor("#FFA500"),
            Color.MAGENTA
        )
        
        // Looked up by the index of each view, so colorViews must not hold more entries than this
        // list.
        val colorDrawables = listOf(
            R.drawable.color_white_selected,
            R.drawable.color_red,
            R.drawable.color_dark_purple,
            R.drawable.color_teal,
            R.drawable.color_yellow,
            R.drawable.color_mint,
            R.drawable.color_black,
            R.drawable.color_blue,
            R.drawable.color_bright_purple,
            R.drawable.color_light_blue,
            R.drawable.color_orange,
            R.drawable.color_magenta
        )
        
        colorViews.forEachIndexed { index, view ->
            view?.setOnClickListener {
                selectColor(index, colorDrawables[index])
            }
        }
        
        // Index 0 is highlighted by default so one swatch always appears selected.
        // setCharacterData replaces this choice later.
        if (colorViews.isNotEmpty() && colorViews[0] != null) {
            selectColor(0, R.drawable.color_white_selected)
        }
    }
    
    /**
     * Only selectedColorIndex is updated here. The highlight is drawn by layering a ring and a
     * check mark over the selected swatch's own drawable.
     */
    private fun selectColor(index: Int, selectedDrawable: Int) {
        selectedColorIndex = index
        
        val colorDrawables = listOf(
            R.drawable.color_white_selected,
            R.drawable.color_red,
            R.drawable.color_dark_purple,
            R.drawable.color_teal,
            R.drawable.color_yellow,
            R.drawable.color_mint,
            R.drawable.color_black,
            R.drawable.color_blue,
            R.drawable.color_bright_purple,
            R.drawable.color_light_blue,
            R.drawable.color_orange,
            R.drawable.color_magenta
        )
        
        // Without a context nothing is redrawn, but selectedColorIndex has already changed, so the
        // saved colour still follows the tap.
        val ctx = dialogView?.context ?: return
        val primaryPurple = ContextCompat.getColor(ctx, R.color.edit_avatar_button_text_color)

        colorViews.forEachIndexed { i, colorView ->
            if (i == index) {
                val baseDrawable = ContextCompat.getDrawable(ctx, colorDrawables[i])
                // 选中色上叠加圆框（只描边，不填充）
                val ring = GradientDrawable().apply {
                    shape = GradientDrawable.OVAL
                    setColor(Color.TRANSPARENT)
                    // The stroke width is 2 raw pixels, not dp, so the ring looks thinner on
                    // denser screens.
                    setStroke(2, primaryPurple) // 与头像编辑按钮文字颜色一致
                }
                // 白色色块用深色对勾，其余用白色对勾
                val isWhite = i == 0
                val checkRes = if (isWhite) R.drawable.ic_check_dark else R.drawable.ic_check_white
                val checkDrawable = ContextCompat.getDrawable(ctx, checkRes)

                val layers = LayerDrawable(arrayOf(baseDrawable, ring, checkDrawable))
                // For example, at density 2.75 the value is 4 × 2.75 = 11, so the check is inset
                // 11 px on each side.
                val padding = (4 * ctx.resources.displayMetrics.density).toInt()
                // Layer 2 is the check mark. The swatch and ring fill the whole bounds, while the
                // check is drawn smaller in the centre.
                layers.setLayerInset(2, padding, padding, padding, padding)
                colorView?.setImageDrawable(layers)
            } else {
                // Every other swatch is reset to its plain drawable, so only one ring is ever
                // visible.
                colorView?.setImageResource(colorDrawables[i])
            }
        }
    }
    
    private fun updateFollowSystemColorIcon() {
        // The custom colour row is visible only while system colour is not followed.
        if (isFollowSystemColor) {
            ivFollowSystemColor?.setImageResource(R.drawable.seton)
            llCustomDanmakuColor?.visibility = View.GONE
        } else {
            ivFollowSystemColor?.setImageResource(R.drawable.unseton)
            llCustomDanmakuColor?.visibility = View.VISIBLE
        }
    }
    
    /**
     * Exactly one of the three options ends up with the selected image and text colour.
     * selectedGender is stored before the context check, so the value is kept even if nothing is
     * redrawn.
     */
    private fun selectGender(gender: Int) {
        selectedGender = gender

        val ctx = dialogView?.context ?: return

        if (gender == 0) {
            ivGenderFemale?.setImageResource(R.drawable.femaleselected)
            tvGenderFemale?.setTextColor(ContextCompat.getColor(ctx, R.color.gender_text_color_selected))
        } else {
            ivGenderFemale?.setImageResource(R.drawable.newgirl)
            tvGenderFemale?.setTextColor(ContextCompat.getColor(ctx, R.color.gender_text_color_unselected))
        }
        
        if (gender == 1) {
            ivGenderMale?.setImageResource(R.drawable.newboyselected)
            tvGenderMale?.setTextColor(ContextCompat.getColor(ctx, R.color.gender_text_color_selected))
        } else {
            ivGenderMale?.setImageResource(R.drawable.male)
            tvGenderMale?.setTextColor(ContextCompat.getColor(ctx, R.color.gender_text_color_unselected))
        }
        
        if (gender == 2) {
            ivGenderOther?.setImageResource(R.drawable.otherselected)
            tvGenderOther?.setTextColor(ContextCompat.getColor(ctx, R.color.gender_text_color_selected))
        } else {
            ivGenderOther?.setImageResource(R.drawable.foot)
            tvGenderOther?.setTextColor(ContextCompat.getColor(ctx, R.color.gender_text_color_unselected))
        }
    }
    
    /**
     * 填充角色数据；传 null 时重置为空白表单。
     */
    fun setCharacterData(character: AiCharacterInfo?) {
        // The null branch resets text, gender (female, 0) and colour mode to a blank form. Since
        // the id becomes null, closing this form produces no save data.
        if (character == null) {
            currentCharacterId = null
            currentCharacter = null
            etCharacterName?.setText("")
            etCharacterLabel?.setText("")
            etCharacterAppearance?.setText("")
            etCharacterSetting?.setText("")
            etCharacterCatchphrase?.setText("")
            etCharacterBehavior?.setText("")
            etCharacterSpeechStyle?.setText("")
            etCharacterHobbies?.setText("")
            selectGender(0)
            isFollowSystemColor = true
            updateFollowSystemColorIcon()
            ivAvatar?.setImageResource(R.drawable.characteravator)
        } else {
            // Clears any avatar picked for a previously shown character, so it cannot be saved
            // onto this one.
            selectedAvatarPath = null
            currentCharacterId = character.id
            currentCharacter = character
            etCharacterName?.setText(character.name, TextView.BufferType.EDITABLE)
            etCharacterLabel?.setText(character.label ?: "")
            etCharacterAppearance?.setText(character.appearance ?: "")
            etCharacterCatchphrase?.setText(character.catchphrase ?: "")
            etCharacterBehavior?.setText(character.behavior ?: "")
            etCharacterSpeechStyle?.setText(character.speechStyle ?: "")
            etCharacterHobbies?.setText(character.hobbies ?: "")
            etCharacterSetting?.setText(character.personality)
            // CharacterSexUtils gives a three-way answer: true maps to 0, false to 1, and null to
            // 2 (other).
            val isFemale = CharacterSexUtils.isFemale(character.sex)
            val genderValue = when (isFemale) {
                true -> 0  // 女生
                false -> 1  // 男生
                null -> 2  // 其他
            }
            selectGender(genderValue)
            
            val ctx = dialogView?.context
            if (ctx != null) {
                // Read-only previews always show the character's own image. In edit mode a stored
                // custom avatar file takes priority and is remembered, so saving keeps it.
                if (isReadOnly) {
                    loadCharacterAvatar(character)
                } else {
                    val customAvatarPath = RolePromptManager.getCustomAvatar(ctx, character.id)
                    if (!customAvatarPath.isNullOrBlank() && File(customAvatarPath).exists()) {
                        ivAvatar?.setImageURI(Uri.fromFile(File(customAvatarPath)))
                        selectedAvatarPath = customAvatarPath
                    } else {
                        loadCharacterAvatar(character)
                    }
                }
            } else {
                ivAvatar?.setImageResource(R.drawable.characteravator)
            }
            
            // Restores the stored colour mode. A custom colour is matched against the palette by
            // exact ARGB value.
            dialogView?.context?.let { context ->
                isFollowSystemColor = RolePromptManager.getCharacterFollowSystemColor(context, character.id)
                
                val customColor = RolePromptManager.getCharacterDanmakuColor(context, character.id)
                if (!isFollowSystemColor && customColor != null) {
                    val colorValues = listOf(
                        Color.WHITE,
                        Color.RED,
                        Color.parseColor("#6A0DAD"),
                        Color.parseColor("#008080"),
                        Color.YELLOW,
                        Color.parseColor("#98FB98"),
                        Color.BLACK,
                        Color.BLUE,
                        Color.parseColor("#DA70D6"),
                        Color.parseColor("#87CEEB"),
                        Color.parseColor("#FFA500"),
                        Color.MAGENTA
                    )
                    // A stored colour equal to Color.BLUE gives index 7, for example. A colour not
                    // in the palette falls back to index 0.
                    val colorIndex = colorValues.indexOfFirst { it == customColor }
                    if (colorIndex >= 0) {
                        selectedColorIndex = colorIndex
                        selectColor(colorIndex, R.drawable.color_white_selected)
                    } else {
                        selectedColorIndex = 0
                        selectColor(0, R.drawable.color_white_selected)
                    }
                } else {
                    selectedColorIndex = 0
                    selectColor(0, R.drawable.color_white_selected)
                }
            }
            
            updateFollowSystemColorIcon()
        }
        // Runs for both branches, so the icon and colour row always match the flag that was just
        // loaded or reset.
        updateFollowSystemColorIcon()
        // setText does not unlock the fields, but this call also locks a form that was loaded
        // after setReadOnly(true).
        if (isReadOnly) {
            applyReadOnlyToEditTexts()
        }
        // Row visibility depends on the text just loaded, so these calls must come after the
        // fields are filled.
        updateHints()
        updateOptionalFieldVisibility()
    }

    /**
     * A blank URL gets the placeholder. A value starting with "/" is treated as a local file path
     * and falls back to the placeholder if the file is missing. Anything else goes to ImageLoader
     * with the placeholder as fallback.
     */
    private fun loadCharacterAvatar(character: AiCharacterInfo) {
        when {
            character.imageUrl.isNullOrBlank() -> {
                ivAvatar?.setImageResource(R.drawable.characteravator)
            }
            character.imageUrl?.startsWith("/") == true -> {
                val imageFile = File(character.imageUrl)
                if (imageFile.exists()) {
                    ivAvatar?.setImageURI(Uri.fromFile(imageFile))
                } else {
                    ivAvatar?.setImageResource(R.drawable.characteravator)
                }
            }
            else -> {
                dialogView?.context?.let {
                    ivAvatar?.let { avatarView ->
                        ImageLoader.loadImage(it, character.imageUrl, avatarView, R.drawable.characteravator)
                    }
                }
            }
        }
    }
    
    /**
     * 更新预览头像：优先解码为 Bitmap 显示，失败时回退到 setImageURI。
     */
    fun updateAvatarPath(avatarPath: String) {
        // The path is stored even if the file does not exist. In that case buildSaveData falls
        // back to the character's imageUrl.
        selectedAvatarPath = avatarPath
        ivAvatar?.let { iv ->
            val file = File(avatarPath)
            if (file.exists()) {
                try {
                    // decodeFile returns null when the file cannot be decoded, and that case falls
                    // back to setImageURI, as an exception does.
                    val bitmap = BitmapFactory.decodeFile(avatarPath)
                    if (bitmap != null) {
                        iv.setImageBitmap(bitmap)
                        iv.invalidate()
                    } else {
                        iv.setImageURI(Uri.fromFile(file))
                    }
                } catch (e: Exception) {
                    Log.e("CharacterEditDialog", "加载头像失败", e)
                    iv.setImageURI(Uri.fromFile(file))
                }
            }
        }
    }
    
    fun show() {
        // Read-only state is applied again before showing, so title, hints and row visibility
        // match the latest mode and data.
        applyReadOnlyState()
        dialog?.show()
    }
    
    /**
     * The save data and the listener are captured before dismissing, so the values come from the
     * fields as they were when closing began. The callback is posted rather than called directly,
     * so it runs after the dismissal has been processed.
     */
    private fun closeDialog() {
        val saveData = if (!isReadOnly) buildSaveData() else null
        val saveListener = onSaveListener
        hideKeyboard()
        dialog?.dismiss()

        if (saveData != null) {
            val runnable = Runnable { saveListener?.invoke(saveData) }
            // A live Activity posts through its decor view. A finishing or destroyed one, or a
            // context that is not an Activity, falls back to a main-looper Handler.
            val activity = (context as? Activity)?.takeUnless { it.isFinishing || it.isDestroyed }
            if (activity != null) {
                activity.window.decorView.post(runnable)
            } else {
                Handler(Looper.getMainLooper()).post(runnable)
            }
        }
    }

    /** Builds the pending edit data from the UI fields, or null in read-only mode. */
    private fun buildSaveData(): CharacterEditSaveData? {
        // Also returns null for a blank form with no character id, so new-character forms never
        // trigger onSaveListener.
        if (isReadOnly) return null
        val characterId = currentCharacterId ?: return null
        // Every text value is trimmed, so "  Alice " is saved as "Alice".
        val name = etCharacterName?.text?.toString()?.trim().orEmpty()
        val label = etCharacterLabel?.text?.toString()?.trim().orEmpty()
        val appearance = etCharacterAppearance?.text?.toString()?.trim().orEmpty()
        val setting = etCharacterSetting?.text?.toString()?.trim().orEmpty()
        val catchphrase = etCharacterCatchphrase?.text?.toString()?.trim().orEmpty()
        val behavior = etCharacterBehavior?.text?.toString()?.trim().orEmpty()
        val speechStyle = etCharacterSpeechStyle?.text?.toString()?.trim().orEmpty()
        val hobbies = etCharacterHobbies?.text?.toString()?.trim().orEmpty()
        // The colour comes from the fixed palette by selectedColorIndex. An out-of-range index
        // gives null, as following the system colour does.
        val danmakuColor = if (!isFollowSystemColor) {
            val colorValues = listOf(
                Color.WHITE,
                Color.RED,
                Color.parseColor("#6A0DAD"),
                Color.parseColor("#008080"),
                Color.YELLOW,
                Color.parseColor("#98FB98"),
                Color.BLACK,
                Color.BLUE,
                Color.parseColor("#DA70D6"),
                Color.parseColor("#87CEEB"),
                Color.parseColor("#FFA500"),
                Color.MAGENTA,
            )
            colorValues.getOrNull(selectedColorIndex)
        } else {
            null
        }
        // The newly chosen avatar is used only while its file exists; otherwise the character's
        // original imageUrl is kept.
        val avatarPath = when {
            !selectedAvatarPath.isNullOrBlank() && File(selectedAvatarPath!!).exists() -> selectedAvatarPath
            else -> currentCharacter?.imageUrl
        }
        return CharacterEditSaveData(
            characterId,
            name,
            selectedGender,
            label,
            appearance,
            setting,
            catchphrase,
            behavior,
            speechStyle,
            hobbies,
            isFollowSystemColor,
            danmakuColor,
            avatarPath,
        )
    }

    /**
     * Public dismissal takes the same path as the close icon, so in edit mode it also delivers
     * save data.
     */
    fun dismiss() {
        closeDialog()
    }

    private fun hideKeyboard() {
        // The token comes from the focused view if there is one, otherwise from the dialog root.
        // With neither, the keyboard is left alone.
        val imm = context.getSystemService(Context.INPUT_METHOD_SERVICE) as? InputMethodManager
        val token = dialog?.currentFocus?.windowToken ?: dialogView?.windowToken
        if (token != null) {
            imm?.hideSoftInputFromWindow(token, 0)
        }
    }
    
    /**
     * Unlike buildSaveData, this reads the fields untrimmed, needs no character id and ignores
     * read-only mode. An out-of-range palette index gives -1 instead of null; for example, index
     * 12 with custom colour on gives -1.
     */
    fun getInputData(): CharacterEditData {
        val colorValues = listOf(
            Color.WHITE,
            Color.RED,
            Color.parseColor("#6A0DAD"),
            Color.parseColor("#008080"),
            Color.YELLOW,
            Color.parseColor("#98FB98"),
            Color.BLACK,
            Color.BLUE,
            Color.parseColor("#DA70D6"),
            Color.parseColor("#87CEEB"),
            Color.parseColor("#FFA500"),
            Color.MAGENTA
        )
        
        val danmakuColor = if (isFollowSystemColor) {
            null
        } else {
            colorValues.getOrNull(selectedColorIndex) ?: -1
        }
        
        return CharacterEditData(
            name = etCharacterName?.text?.toString() ?: "",
            label = etCharacterLabel?.text?.toString() ?: "",
            appearance = etCharacterAppearance?.text?.toString() ?: "",
            gender = selectedGender,
            followSystemColor = isFollowSystemColor,
            characterSetting = etCharacterSetting?.text?.toString() ?: "",
            catchphrase = etCharacterCatchphrase?.text?.toString() ?: "",
            behavior = etCharacterBehavior?.text?.toString() ?: "",
            speechStyle = etCharacterSpeechStyle?.text?.toString() ?: "",
            hobbies = etCharacterHobbies?.text?.toString() ?: "",
            danmakuColor = danmakuColor
        )
    }
    
    /**
     * Snapshot returned by getInputData. danmakuColor is null when following the system colour,
     * and otherwise an ARGB value or -1.
     */
    data class CharacterEditData(
        val name: String,
        val label: String,
        val appearance: String,
        val gender: Int,
        val followSystemColor: Boolean,
        val characterSetting: String,
        val catchphrase: String,
        val behavior: String,
        val speechStyle: String,
        val hobbies: String,
        val danmakuColor: Int? = null
    )

}
