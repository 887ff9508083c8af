/*
 * Builds a one-off Dialog from the view binding, fills in its texts and routes the two buttons to
 * the callbacks. Each button dismisses the dialog before its callback runs.
 */
package com.example.danmaku.app.utils

import android.app.Dialog
import android.content.Context
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.view.LayoutInflater
import android.view.ViewGroup
import com.example.danmaku.databinding.DialogPermissionNoticeBinding

/**
 * 权限说明弹窗（dialog_permission_notice）：先向用户说明用途，同意后再发起系统授权
 */
object PermissionNoticeDialog {

    /**
     * @param cancelable 返回键/点击外部能否关闭（关闭时不回调）
     * @param onDisagree 为 null 时点「取消」只关闭弹窗
     */
    fun show(
        context: Context,
        title: String,
        message: String,
        positiveText: String,
        negativeText: String,
        cancelable: Boolean,
        onAgree: () -> Unit,
        onDisagree: (() -> Unit)?
    ) {
        val binding = DialogPermissionNoticeBinding.inflate(LayoutInflater.from(context))
        val dialog = Dialog(context)
        binding.tvPermissionNoticeTitle.text = title
        binding.tvPermissionNoticeMessage.text = message
        binding.btnPermissionNoticePositive.text = positiveText
        binding.btnPermissionNoticeNegative.text = negativeText
        // Dismissing first means onAgree can start a system permission request while this dialog
        // is already off screen.
        binding.btnPermissionNoticePositive.setOnClickListener {
            dialog.dismiss()
            onAgree()
        }
        binding.btnPermissionNoticeNegative.setOnClickListener {
            dialog.dismiss()
            onDisagree?.invoke()
        }
        dialog.setContentView(binding.root)
        dialog.setCancelable(cancelable)
        // A transparent window background lets the layout's own background show instead of the
        // dialog's default one.
        dialog.window?.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
        dialog.show()
        // Width is set after show to 85% of the screen, for example 918 px on a 1080 px screen;
        // height wraps the content.
        dialog.window?.setLayout(
            (context.resources.displayMetrics.widthPixels * 0.85).toInt(),
            ViewGroup.LayoutParams.WRAP_CONTENT
        )
    }
}
