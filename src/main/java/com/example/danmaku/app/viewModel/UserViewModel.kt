/*
 * Gives the UI the repository's current-user LiveData and account deletion; the factory below
 * passes the repository in.
 */
package com.example.danmaku.app.viewModel

import androidx.lifecycle.LiveData
import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import com.example.danmaku.app.data.Repository.UserInfoRepository
import com.example.danmaku.app.data.model.LoggedInUser
import com.example.danmaku.app.data.model.Result

/**
 * 已登录用户的 ViewModel：当前用户与注销
 */
class UserViewModel(private val userInfoRepository: UserInfoRepository) : ViewModel() {
    /**
     * The same LiveData instance as the repository's, so it changes whenever the repository
     * updates it.
     */
    val currentUser: LiveData<LoggedInUser?> = userInfoRepository.currentUser

    /**
     * Runs in the caller's coroutine; this ViewModel adds no scope of its own.
     */
    suspend fun deleteUser(): Result<Boolean> = userInfoRepository.deleteUser()
}

class UserViewModelFactory(private val userInfoRepository: UserInfoRepository) : ViewModelProvider.Factory {
    @Suppress("UNCHECKED_CAST")
    override fun <T : ViewModel> create(modelClass: Class<T>): T = UserViewModel(userInfoRepository) as T
}
