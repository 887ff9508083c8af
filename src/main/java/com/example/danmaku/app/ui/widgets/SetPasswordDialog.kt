/*
 * Asks for a new password twice on first login. A match of at least six characters goes to the set
 * listener and closes the dialog. The skip button only closes it. Every dismissal, including the
 * successful one, then reaches the dismiss listener.
 */
package com.example.danmaku.app.ui.widgets

import android.content.DialogInterface
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import androidx.fragment.app.DialogFragment
import com.example.danmaku.R
import com.example.danmaku.app.utils.FixedToast

/**
 * 首次登录设置密码弹窗：输入两次新密码后回调 [setOnPasswordSetListener]；跳过或关闭时回调 [setOnDismissListener]
 */
class SetPasswordDialog : DialogFragment() {

    /**
     * Plain fields rather than arguments, so a recreated fragment holds null and the ?.invoke
     * calls do nothing.
     */
    private var onPasswordSet: ((String) -> Unit)? = null
    private var onDismissed: (() -> Unit)? = null

    companion object {
        fun newInstance(): SetPasswordDialog = SetPasswordDialog()
    }

    fun setOnPasswordSetListener(listener: (String) -> Unit) {
        onPasswordSet = listener
    }

    fun setOnDismissListener(listener: () -> Unit) {
        onDismissed = listener
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View =
        inflater.inflate(R.layout.dialog_set_password, container, false)

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        val etNew = view.findViewById<EditText>(R.id.et_new_password)
        val etConfirm = view.findViewById<EditText>(R.id.et_confirm_password)
        // Skip only dismisses; onDismiss still invokes onDismissed.
        view.findViewById<View>(R.id.btn_skip).setOnClickListener { dismiss() }
        view.findViewById<View>(R.id.btn_set_password).setOnClickListener {
            val password = etNew.text.toString().trim()
            when {
                // Both fields are trimmed first, e.g. "  abc12 " becomes "abc12", five characters,
                // and is rejected.
                password.length < 6 -> FixedToast.showShort(requireContext(), "密码长度不能少于6位")
                password != etConfirm.text.toString().trim() -> FixedToast.showShort(requireContext(), "两次输入的密码不一致")
                else -> {
                    // onPasswordSet runs before dismiss, so on success the set listener fires
                    // first and the dismiss listener fires after it.
                    onPasswordSet?.invoke(password)
                    dismiss()
                }
            }
        }
    }

    /**
     * Runs on every dismissal: skip, success or closing by other means.
     */
    override fun onDismiss(dialog: DialogInterface) {
        super.onDismiss(dialog)
        onDismissed?.invoke()
    }
}
