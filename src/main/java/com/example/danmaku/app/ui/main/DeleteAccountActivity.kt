/*
 * Explains the effects of deleting the account. It builds a UserViewModel from the shared
 * repository and, when the confirm button is pressed, runs confirmDeleteAccount in a coroutine;
 * the back icon just finishes.
 */
package com.example.danmaku.app.ui.main

import android.os.Bundle
import android.widget.ImageView
import android.widget.TextView
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.lifecycleScope
import com.example.danmaku.R
import com.example.danmaku.app.data.Repository.UserInfoRepositorySingleton
import com.example.danmaku.app.ui.BaseActivity
import com.example.danmaku.app.viewModel.UserViewModel
import com.example.danmaku.app.viewModel.UserViewModelFactory
import kotlinx.coroutines.launch

/**
 * 注销账号页：说明注销后果，确认后调用 [confirmDeleteAccount]
 */
class DeleteAccountActivity : BaseActivity() {

    /**
     * Public lateinit assigned in onCreate; reading it earlier throws
     * UninitializedPropertyAccessException.
     */
    lateinit var userViewModel: UserViewModel

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setupStatusBar()
        setContentView(R.layout.activity_delete_account)

        val factory = UserViewModelFactory(UserInfoRepositorySingleton.getInstance(applicationContext))
        userViewModel = ViewModelProvider(this, factory)[UserViewModel::class.java]

        findViewById<ImageView>(R.id.iv_back).setOnClickListener { finish() }
        findViewById<TextView>(R.id.btn_confirm_delete).setOnClickListener {
            // confirmDeleteAccount runs in lifecycleScope and is cancelled with the activity.
            lifecycleScope.launch { confirmDeleteAccount() }
        }
    }
}
