/*
 * Sends the user from a login screen to onboarding or to the main screen. It resolves a user id
 * and token, preferring the logged-in user and falling back to the repository's cached values.
 * When a token is present, it fetches user info from the API. ProfileOnboardingHelper then decides
 * whether onboarding is needed. All of this runs in the activity's lifecycleScope, so it is
 * cancelled if the activity is destroyed before it finishes.
 */
package com.example.danmaku.app.ui.login

import android.content.Intent
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.lifecycleScope
import com.example.danmaku.app.data.Repository.UserInfoRepositorySingleton
import com.example.danmaku.app.ui.main.MainActivity
import com.example.danmaku.app.utils.ProfileOnboardingHelper
import kotlinx.coroutines.launch

object PostLoginNavigation {

    fun goHomeOrOnboarding(activity: AppCompatActivity, explicitUserId: String? = null) {
        activity.lifecycleScope.launch {
            val appContext = activity.applicationContext
            val repository = UserInfoRepositorySingleton.getInstance(appContext)
            // Prefer the explicit id, then the logged-in user, then the cached uuid
            val userId = explicitUserId?.takeIf { it.isNotBlank() }
                ?: repository.currentUser.value?.userId?.takeIf { it.isNotBlank() }
                ?: repository.cachedUserUuid
            // If both the current user's token and cachedToken are blank, the API call is skipped
            // and apiIsBasicReq reaches the helper as null.
            val token = repository.currentUser.value?.token?.takeIf { it.isNotBlank() }
                ?: repository.cachedToken

            val apiUser = if (token.isBlank()) null else repository.fetchUserInfoApi(token)
            val needOnboarding = ProfileOnboardingHelper.needsPostLoginOnboarding(
                apiIsBasicReq = apiUser?.isBasicReq,
                userId = userId,
                repo = repository
            )

            val intent = if (needOnboarding) {
                Intent(activity, OnboardingActivity::class.java).putExtra("user_id", userId)
            } else {
                Intent(activity, MainActivity::class.java)
            }
            activity.startActivity(intent)
            // Finishing the caller removes it from the back stack, so Back from the next screen
            // does not return here.
            activity.finish()
        }
    }
}
