/*
 * Lets the user pick a group for a square character through a full-screen radio-button dialog, and
 * shows a fading banner at the top after the character is added. Both public dialog entry points
 * lead into showSelectGroupDialogWithContext. It builds one RadioButton per group name from
 * RolePromptManager and passes the checked button's text to onConfirm. It calls onCancel on
 * cancel, on back or when there are no groups. showAddedTopToast inserts the banner into the
 * fragment's root ConstraintLayout. The banner's pink link reopens the same dialog, asks
 * RolePromptManager to move the character and reports the result with FixedToast.
 */
package com.example.danmaku.app.ui.square

import android.app.Activity
import android.app.Dialog
import android.content.Context
import android.content.res.ColorStateList
import android.graphics.Color
import android.graphics.Outline
import android.graphics.drawable.ColorDrawable
import android.text.Spannable
import android.text.SpannableString
import android.text.TextPaint
import android.text.method.LinkMovementMethod
import android.text.style.ClickableSpan
import android.text.style.ForegroundColorSpan
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.ViewOutlineProvider
import android.widget.ImageView
import android.widget.RadioButton
import android.widget.RadioGroup
import android.widget.ScrollView
import android.widget.TextView

import androidx.constraintlayout.widget.ConstraintLayout
import androidx.fragment.app.Fragment

import com.example.danmaku.R
import com.example.danmaku.app.utils.FixedToast
import com.example.danmaku.app.utils.ImageLoader
import com.example.danmaku.app.utils.RolePromptManager

/**
 * 广场角色加入分组流程：
 * - 选择分组对话框（dialog_square_select_group）
 * - 加入分组后的顶部提示与可点击的修改分组链接
 */
object SquareCharacterAddFlow {

    /**
     * Hex colors are parsed at each use; PINK marks checked radio buttons and the link, and
     * TEXT_DARK marks radio labels and the banner's main line.
     */
    private const val PINK = "#FA8CBD"
    private const val TEXT_DARK = "#2E2E2E"

    /** Toast 展示用名称：默认分组映射为当前语言的显示名 */
    fun toastLabelForAddedMessage(context: Context, selectedGroupDisplayName: String): String {
        // The name is trimmed before lookup. Only when its original name equals the literal "默认分组"
        // is the localized resource returned; any other name comes back trimmed, e.g. " Work "
        // gives "Work".
        val orig = RolePromptManager.getOriginalGroupName(context, selectedGroupDisplayName.trim())
        return if (orig == "默认分组") {
            context.getString(R.string.square_group_default_display)
        } else {
            selectedGroupDisplayName.trim()
        }
    }

    /**
     * The Fragment variant always keeps the layout's own title, and requireContext throws if the
     * fragment is not attached.
     */
    fun showSelectGroupDialog(
        fragment: Fragment,
        selectedGroupDisplayName: String?,
        onCancel: () -> Unit,
        onConfirm: (String) -> Unit
    ) {
        val ctx = fragment.requireContext()
        showSelectGroupDialogWithContext(ctx, selectedGroupDisplayName, null, onCancel, onConfirm)
    }

    /**
     * 从 [Activity] 打开，不依赖 Fragment View。
     */
    fun showSelectGroupDialogFromActivity(
        activity: Activity,
        selectedGroupDisplayName: String?,
        dialogTitle: String? = null,
        onCancel: () -> Unit = {},
        onConfirm: (String) -> Unit
    ) {
        showSelectGroupDialogWithContext(activity, selectedGroupDisplayName, dialogTitle, onCancel, onConfirm)
    }

    /**
     * dismiss() does not fire the cancel listener, so the cancel button calls onCancel itself and
     * onCancel never runs twice for one dialog.
     */
    private fun showSelectGroupDialogWithContext(
        ctx: Context,
        selectedGroupDisplayName: String?,
        dialogTitle: String?,
        onCancel: () -> Unit,
        onConfirm: (String) -> Unit
    ) {
        val groups = RolePromptManager.getAllGroupDisplayNamesForPicker(ctx)
        // With no groups the dialog is never built, and onCancel still runs so the caller can
        // reset its state.
        if (groups.isEmpty()) {
            FixedToast.showShort(ctx, ctx.getString(R.string.square_no_groups))
            onCancel()
            return
        }

        val view = LayoutInflater.from(ctx).inflate(R.layout.dialog_square_select_group, null)
        dialogTitle?.takeIf { it.isNotBlank() }?.let { t ->
            view.findViewById<TextView>(R.id.tv_title).text = t
        }
        val rg = view.findViewById<RadioGroup>(R.id.rg_groups)
        val scrollGroups = view.findViewById<ScrollView>(R.id.scroll_groups)
        // Height cap for the list is 300dp in pixels, e.g. 900 px at density 3.0.
        val maxGroupsHeightPx = (300 * ctx.resources.displayMetrics.density).toInt()

        // Null becomes an empty string, which the check below treats as no preselection.
        val normalizedSelectedGroup = selectedGroupDisplayName?.trim() ?: ""

        val pinkColor = Color.parseColor(PINK)
        val greyColor = Color.parseColor("#CFCFCF")
        // The negated attribute matches the unchecked state, so checked buttons tint pink and the
        // others grey.
        val states = arrayOf(
            intArrayOf(android.R.attr.state_checked),
            intArrayOf(-android.R.attr.state_checked)
        )
        val radioColors = intArrayOf(pinkColor, greyColor)
        val radioTintList = ColorStateList(states, radioColors)

        groups.forEach { gName ->
            val rb = RadioButton(ctx).apply {
                text = gName
                setTextColor(Color.parseColor(TEXT_DARK))
                textSize = 15f
                // Padding is in raw pixels, not dp.
                setPadding(0, 12, 0, 12)
                buttonTintList = radioTintList
            }
            rg.addView(rb)

            // The button is checked after addView, so RadioGroup has already given it a generated
            // id and records it as the checked id. An exact match is needed, so a name that
            // differs only in case is not preselected.
            if (normalizedSelectedGroup.isNotEmpty() && normalizedSelectedGroup == gName) {
                rb.isChecked = true
            }
        }

        // Runs after layout so rg.width is known; the group is remeasured with unlimited height,
        // and the scroll view wraps its content up to the cap and then scrolls, e.g. 1200 px of
        // content at a 900 px cap gives height 900.
        view.post {
            try {
                rg.measure(
                    View.MeasureSpec.makeMeasureSpec(rg.width, View.MeasureSpec.AT_MOST),
                    View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED)
                )
                val contentHeight = rg.measuredHeight
                val params = scrollGroups.layoutParams

                params.height = if (contentHeight <= maxGroupsHeightPx) {
                    ViewGroup.LayoutParams.WRAP_CONTENT
                } else {
                    maxGroupsHeightPx
                }
                scrollGroups.layoutParams = params
                scrollGroups.requestLayout()
            } catch (_: Exception) { }
        }

        // The window is made transparent and full-screen below, so the inflated layout supplies
        // every visible background.
        val dialog = Dialog(ctx, R.style.FullScreenDialog)
        dialog.setContentView(view)
        dialog.setCancelable(true)
        dialog.setOnCancelListener { onCancel() }

        view.findViewById<TextView>(R.id.btn_cancel).setOnClickListener {
            dialog.dismiss()
            onCancel()
        }

        view.findViewById<TextView>(R.id.btn_confirm).setOnClickListener {
            // -1 means nothing is checked; the dialog stays open and only a hint toast is shown.
            val checkedId = rg.checkedRadioButtonId
            if (checkedId == -1) {
                FixedToast.showShort(ctx, ctx.getString(R.string.square_select_group_first))
                return@setOnClickListener
            }
            // The button text is the picker's group name, so onConfirm receives a display name,
            // not an original name.
            val chosen = view.findViewById<RadioButton>(checkedId).text.toString()
            dialog.dismiss()
            onConfirm(chosen)
        }

        dialog.window?.let { w ->
            w.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
            w.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)
            w.setGravity(Gravity.CENTER)
        }
        dialog.show()
    }

    fun showAddedTopToast(
        fragment: Fragment,
        character: CharacterSquareItem,
        selectedGroupDisplayName: String
    ) {
        // Positioning relies on constraints, so any root that is not a ConstraintLayout shows no
        // banner at all.
        val rootView = fragment.view as? ConstraintLayout ?: return
        val ctx = fragment.requireContext()

        // Removing a banner with the same id keeps at most one on screen.
        val existing = rootView.findViewById<View>(R.id.top_toast_container)
        if (existing != null) {
            (existing.parent as? ViewGroup)?.removeView(existing)
        }

        val toastView = LayoutInflater.from(ctx).inflate(R.layout.top_toast_notification, null).apply {
            id = R.id.top_toast_container
        }

        val ivIcon = toastView.findViewById<ImageView>(R.id.iv_toast_icon)
        val tvMessage = toastView.findViewById<TextView>(R.id.tv_toast_message)

        ivIcon.outlineProvider = object : ViewOutlineProvider() {
            override fun getOutline(view: View, outline: Outline) {
                // Clips the icon to a circle of its smaller side; before layout the size is 0, so
                // a 28dp circle is used instead, e.g. 84 px at density 3.0.
                val s = minOf(view.width, view.height)
                if (s > 0) {
                    outline.setOval(0, 0, s, s)
                } else {
                    val w = (28 * view.context.resources.displayMetrics.density).toInt()
                    outline.setOval(0, 0, w, w)
                }
            }
        }
        ivIcon.clipToOutline = true

        val imageUrl = character.imageUrl
        // R.drawable.toast is passed to the loader and is also set directly when the URL is null
        // or blank.
        if (!imageUrl.isNullOrBlank()) {
            ImageLoader.loadImage(ctx, imageUrl, ivIcon, R.drawable.toast)
        } else {
            ivIcon.setImageResource(R.drawable.toast)
        }

        val groupShown = toastLabelForAddedMessage(ctx, selectedGroupDisplayName)
        val line1 = ctx.getString(R.string.square_added_to_group_format, groupShown)
        val linkWord = ctx.getString(R.string.square_change_group_link)
        // The link follows line1 after one space, so it spans from line1.length + 1 to the end,
        // e.g. a 10-character line1 puts the link at index 11 onward.
        val fullText = "$line1 $linkWord"
        val spannable = SpannableString(fullText)
        val darkColor = Color.parseColor(TEXT_DARK)
        val pinkColor = Color.parseColor(PINK)
        spannable.setSpan(ForegroundColorSpan(darkColor), 0, line1.length, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
        val linkStart = line1.length + 1
        val clickSpan = object : ClickableSpan() {
            override fun onClick(widget: View) {
                // The current group is read from the stored preference when the link is tapped,
                // not from the group named in the banner, and converted to a display name to
                // preselect the dialog.
                val originalGroup = RolePromptManager.getSquarePreferredAddGroupOriginalName(ctx)
                val currentGroup = RolePromptManager.getGroupDisplayName(ctx, originalGroup)
                // Reopens the picker through the fragment, which must still be attached when the
                // link is tapped.
                showSelectGroupDialog(
                    fragment = fragment,
                    selectedGroupDisplayName = currentGroup,
                    onCancel = {},
                    onConfirm = { newGroup ->
                        val moved = RolePromptManager.moveSquareCharacterToSelectedGroupAndPersistPreference(
                            context = ctx,
                            characterId = character.id,
                            characterName = character.name,
                            isDiscoverDefaultCharacter = character.isDefault,
                            description = character.description,
                            imageUrl = character.imageUrl,
                            sex = character.sex,
                            currentGroupOriginalName = originalGroup,
                            targetGroupDisplayName = newGroup
                        )
                        if (!moved) {
                            // In either case the banner text stays as it was; only a short toast
                            // reports the result.
                            FixedToast.showShort(ctx, ctx.getString(R.string.square_move_failed))
                        } else {
                            val shown = toastLabelForAddedMessage(ctx, newGroup)
                            FixedToast.showShort(ctx, ctx.getString(R.string.square_moved_to_group_format, shown))
                        }
                    }
                )
            }

            // Removes the default underline and forces pink so the link matches the span color
            // below.
            override fun updateDrawState(ds: TextPaint) {
                super.updateDrawState(ds)
                ds.isUnderlineText = false
                ds.color = pinkColor
            }
        }
        spannable.setSpan(clickSpan, linkStart, fullText.length, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
        spannable.setSpan(ForegroundColorSpan(pinkColor), linkStart, fullText.length, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
        tvMessage.text = spannable
        // Without LinkMovementMethod the ClickableSpan receives no taps.
        tvMessage.movementMethod = LinkMovementMethod.getInstance()

        val lp = ConstraintLayout.LayoutParams(
            ConstraintLayout.LayoutParams.WRAP_CONTENT,
            ConstraintLayout.LayoutParams.WRAP_CONTENT
        ).apply {
            topToTop = ConstraintLayout.LayoutParams.PARENT_ID
            bottomToBottom = ConstraintLayout.LayoutParams.PARENT_ID
            startToStart = ConstraintLayout.LayoutParams.PARENT_ID
            endToEnd = ConstraintLayout.LayoutParams.PARENT_ID
            // The banner is constrained to all four parent edges, so it is centered horizontally,
            // and the bias places it 4% down the free vertical space.
            verticalBias = 0.04f
        }
        rootView.addView(toastView, lp)

        toastView.alpha = 0f
        // Fades in over 300 ms, stays for about 3 s, then fades out and detaches; a banner already
        // removed by a newer call has no parent, so the removal is skipped.
        toastView.animate().alpha(1f).setDuration(300).start()
        toastView.postDelayed({
            toastView.animate().alpha(0f).setDuration(300).withEndAction {
                (toastView.parent as? ViewGroup)?.removeView(toastView)
            }.start()
        }, 3000)
    }
}
