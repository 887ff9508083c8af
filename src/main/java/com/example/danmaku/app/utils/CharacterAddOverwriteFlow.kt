/*
 * Guards the adding of characters against names that clash with characters RolePromptManager
 * already manages. With no conflict, the proceed callback runs at once. Otherwise a full-screen
 * dialog lists the clashing names, and the conflicting entries are removed and onProceed runs only
 * after the user confirms. Cancelling through the button or the back key runs onCancel instead,
 * and neither callback runs before the dialog is dismissed.
 */
package com.example.danmaku.app.utils

import android.app.Dialog
import android.content.Context
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.view.Gravity
import android.view.LayoutInflater
import android.view.ViewGroup
import android.widget.TextView
import com.example.danmaku.R

object CharacterAddOverwriteFlow {

    /**
     * The conflict found before the dialog opens is captured in the confirm lambda, so that same
     * entry is removed without a second lookup.
     */
    fun runWithOverwriteCheck(
        context: Context,
        characterName: String,
        onCancel: () -> Unit = {},
        onProceed: () -> Unit
    ) {
        val conflict = RolePromptManager.findManagedCharacterConflict(context, characterName)
        if (conflict == null) {
            onProceed()
            return
        }
        showOverwriteDialog(
            context = context,
            characterNames = listOf(characterName),
            onConfirm = {
                RolePromptManager.removeManagedCharacterConflict(context, conflict)
                onProceed()
            },
            onCancel = onCancel
        )
    }

    fun runBatchWithOverwriteCheck(
        context: Context,
        characterNames: List<String>,
        onCancel: () -> Unit = {},
        onProceed: () -> Unit
    ) {
        // Only names with a conflict are kept. For example, for ["A","B","A","C"] where A and B
        // conflict, the dialog shows "A、B" and each is removed once.
        val conflicts = characterNames.mapNotNull { name ->
            RolePromptManager.findManagedCharacterConflict(context, name)?.let { name to it }
        }.distinctBy { it.first }

        // An empty name list also lands here and proceeds directly.
        if (conflicts.isEmpty()) {
            onProceed()
            return
        }
        showOverwriteDialog(
            context = context,
            characterNames = conflicts.map { it.first },
            onConfirm = {
                conflicts.forEach { (_, conflict) ->
                    RolePromptManager.removeManagedCharacterConflict(context, conflict)
                }
                onProceed()
            },
            onCancel = onCancel
        )
    }

    private fun showOverwriteDialog(
        context: Context,
        characterNames: List<String>,
        onConfirm: () -> Unit,
        onCancel: () -> Unit
    ) {
        // Reuses the delete-character layout and replaces every text in it, so only its view ids
        // matter here. The null parent is used because the dialog provides the container.
        val view = LayoutInflater.from(context).inflate(R.layout.dialog_delete_character, null)
        val tvTitle = view.findViewById<TextView>(R.id.tv_dialog_title)
        val tvMessage = view.findViewById<TextView>(R.id.tv_message)
        val tvCancel = view.findViewById<TextView>(R.id.tv_cancel)
        val tvConfirm = view.findViewById<TextView>(R.id.tv_confirm)

        tvTitle.text = context.getString(R.string.character_overwrite_title)
        // A single name uses the single-name message. Two or more names are joined with "、" into
        // the multi-name message.
        tvMessage.text = if (characterNames.size == 1) {
            context.getString(R.string.character_overwrite_message_single, characterNames.first())
        } else {
            context.getString(
                R.string.character_overwrite_message_multi,
                characterNames.joinToString("、")
            )
        }
        tvCancel.text = context.getString(R.string.cancel)
        tvConfirm.text = context.getString(R.string.character_overwrite_confirm)

        val dialog = Dialog(context, R.style.FullScreenDialog)
        dialog.setContentView(view)
        dialog.setCancelable(true)
        // This listener handles back-key cancellation. The buttons call dismiss(), which does not
        // fire it, so each path runs its callback exactly once.
        dialog.setOnCancelListener { onCancel() }

        tvCancel.setOnClickListener {
            dialog.dismiss()
            onCancel()
        }
        tvConfirm.setOnClickListener {
            dialog.dismiss()
            onConfirm()
        }

        // The transparent background and match-parent size let the inflated layout, rather than
        // the default dialog frame, decide what appears on screen.
        dialog.window?.apply {
            setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
            setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)
            setGravity(Gravity.CENTER)
        }
        dialog.show()
    }
}
