/*
 * Deletes the account through the activity's userViewModel, and must run inside a coroutine
 * because it suspends. On success it opens the login screen in a fresh task. On error it shows the
 * exception message, or a fallback string when the message is null.
 */
package com.example.danmaku.app.ui.main

import android.content.Intent
import com.example.danmaku.R
import com.example.danmaku.app.data.model.Result
import com.example.danmaku.app.ui.login.LoginActivity
import com.example.danmaku.app.utils.FixedToast

// 注销账号：成功后清空任务栈并跳转登录页，失败则提示错误信息
internal suspend fun DeleteAccountActivity.confirmDeleteAccount() {
    when (val result = userViewModel.deleteUser()) {
        is Result.Success -> {
            FixedToast.showShort(this, getString(R.string.delete_account_success))
            val intent = Intent(this, LoginActivity::class.java)
            // NEW_TASK together with CLEAR_TASK drops the existing back stack, so Back cannot
            // return to screens that belong to the deleted account.
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK)
            startActivity(intent)
            finishAffinity()
        }

        is Result.Error -> {
            val message = result.exception.message ?: getString(R.string.delete_account_failed)
            FixedToast.showLong(this, message)
        }
    }
}
