/*
 * Shows a full-screen privacy policy dialog that the user cannot cancel and that requires a
 * checkbox before agreeing. Callers register the agree and disagree listeners, then call show(),
 * which builds a new Dialog, fills in the title and the HTML content, and wires up the buttons.
 * Each button dismisses the dialog before invoking its listener. The dialog field is shared by
 * show, dismiss and isShowing.
 */
package com.example.danmaku.app.ui.widgets

import android.app.Dialog
import android.content.Context
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.text.Html
import android.view.LayoutInflater
import android.view.ViewGroup
import android.view.WindowManager
import android.widget.Button
import android.widget.CheckBox
import android.widget.TextView
import android.widget.Toast
import com.example.danmaku.R

class PrivacyPolicyDialog(private val context: Context) {

    private var dialog: Dialog? = null
    /**
     * Listeners are read at click time, so they can be set before or after show() as long as that
     * happens before the user taps.
     */
    private var onAgreeListener: (() -> Unit)? = null
    private var onDisagreeListener: (() -> Unit)? = null
    
    fun setOnAgreeListener(listener: () -> Unit) {
        onAgreeListener = listener
    }
    
    fun setOnDisagreeListener(listener: () -> Unit) {
        onDisagreeListener = listener
    }
    
    fun show() {
        // If a dialog is already on screen, this returns at once, so a second call does not stack
        // another one.
        if (dialog?.isShowing == true) return
        
        try {
            // 创建全屏对话框无边框样式
            dialog = Dialog(context, R.style.PrivacyPolicyDialog).apply {
                // Back presses cannot close it, so only the two buttons can.
                setCancelable(false)
            }
            dialog?.setCanceledOnTouchOutside(false)
            
            // 设置对话框窗口属性强制全屏后悬浮
            dialog?.window?.apply {
                // 清除背景和标志
                setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
                // MATCH_PARENT on both axes makes the window fill the screen; the transparent
                // background leaves the layout to draw everything.
                setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)
                clearFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND)
                // With this flag the dialog window does not take input focus.
                addFlags(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE)
                setWindowAnimations(R.style.PrivacyPolicyDialogAnimation)
                }

            // 加载布局
            val inflater = LayoutInflater.from(context)
            val view = inflater.inflate(R.layout.dialog_privacy_policy, null)
            dialog?.setContentView(view)
            
            // 设置标题
            val tvTitle = view.findViewById<TextView>(R.id.tv_privacy_title)
            tvTitle.text = context.getString(R.string.privacy_policy_title)

            // 设置可滚动的协议内容
            val tvContent = view.findViewById<TextView>(R.id.tv_privacy_content)
            // 以紧凑模式解析HTML
            val htmlContent = context.getString(R.string.privacy_policy_content)
            // Compact mode parses the string resource as HTML, so markup in it shows as styled
            // text.
            tvContent.setText(Html.fromHtml(htmlContent, Html.FROM_HTML_MODE_COMPACT))
            
            val btnAgree = view.findViewById<Button>(R.id.btn_privacy_agree)
            val btnDisagree = view.findViewById<Button>(R.id.btn_privacy_disagree)
            val checkbox = view.findViewById<CheckBox>(R.id.cb_privacy_confirm)
            
            // 初始状态：未勾选复选框时按钮禁用
            btnAgree.isEnabled = false
            // The agree button starts disabled and at half opacity until the checkbox is ticked.
            btnAgree.alpha = 0.5f
            
            // 复选框状态改变时更新按钮状态
            checkbox.setOnCheckedChangeListener { _, isChecked ->
                btnAgree.isEnabled = isChecked
                btnAgree.alpha = if (isChecked) 1.0f else 0.5f
            }
            
            // 设置点击事件
            btnAgree.setOnClickListener {
                // This check guards the case where the click still arrives while the box is
                // unticked; it shows a toast and keeps the dialog open.
                if (!checkbox.isChecked) {
                    Toast.makeText(context, "请先勾选同意隐私政策", Toast.LENGTH_SHORT).show()
                    return@setOnClickListener
                }
                // The dialog is dismissed before the listener runs, so the callback sees it
                // already closed.
                dialog?.dismiss()
                onAgreeListener?.invoke()
            }
            
            btnDisagree.setOnClickListener {
                dialog?.dismiss()
                onDisagreeListener?.invoke()
            }
            
            // 显示对话框
            dialog?.show()
        } catch (e: Exception) {
            // Any failure while building or showing the dialog is only printed, so no dialog
            // appears and no listener fires.
            e.printStackTrace()
        }
    }
    
    fun dismiss() {
        dialog?.dismiss()
        // Clearing the field makes isShowing return false until show() creates a new dialog.
        dialog = null
    }
    
    fun isShowing(): Boolean {
        return dialog?.isShowing ?: false
    }
}
