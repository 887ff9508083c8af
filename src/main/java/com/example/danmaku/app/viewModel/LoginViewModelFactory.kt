/*
 * Builds a LoginViewModel with a new LoginRepository around the given UserInfoRepository, whatever
 * class is requested.
 */
package com.example.danmaku.app.viewModel

import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import com.example.danmaku.app.data.Repository.LoginRepository
import com.example.danmaku.app.data.Repository.UserInfoRepository

class LoginViewModelFactory(private val userInfoRepository: UserInfoRepository) : ViewModelProvider.Factory {
    /**
     * The cast is unchecked, so asking for another ViewModel class fails only where the result is
     * used.
     */
    @Suppress("UNCHECKED_CAST")
    override fun <T : ViewModel> create(modelClass: Class<T>): T =
        LoginViewModel(LoginRepository(userInfoRepository)) as T
}
