/*
 * Suspend and plain helpers for the onboarding and login pages, built around UserInfoRepository.
 * Profile updates submit the whole record, so uploadAvatar and syncUserInfo first fetch the
 * current introduction through currentIntroduce and pass it back unchanged. When that fetch fails,
 * they return an Error. The token is resolved the same way throughout: the current user's
 * non-blank token, otherwise repo.cachedToken. runGoToMain and navigateAfterLogin end by starting
 * the next activity. agreePrivacyOnFirstLogin records consent and starts push registration only
 * when the first-launch check passes.
 */
package com.example.danmaku.app.ui.login

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.text.Editable
import android.text.TextWatcher
import android.util.Log
import android.widget.EditText
import androidx.appcompat.app.AppCompatActivity
import com.example.danmaku.app.data.Repository.UserInfoRepository
import com.example.danmaku.app.data.Repository.UserInfoRepositorySingleton
import com.example.danmaku.app.data.model.Result
import com.example.danmaku.app.data.model.UserInfoApi
import com.example.danmaku.app.ui.main.MainActivity
import com.example.danmaku.app.utils.AvatarPickUploadHelper
import com.example.danmaku.app.utils.HonorPushRegistrar
import com.example.danmaku.app.utils.HuaweiPushRegistrar
import com.example.danmaku.app.utils.MiPushRegistrar
import com.example.danmaku.app.utils.OppoPushRegistrar
import com.example.danmaku.app.utils.PrivacyPolicyManager

/**
 * 输入框内容变化后回调（只关心变化后的文本）
 */
fun afterTextChanged(editText: EditText, afterTextChanged: (String) -> Unit) {
    editText.addTextChangedListener(object : TextWatcher {
        override fun afterTextChanged(editable: Editable?) {
            afterTextChanged.invoke(editable.toString())
        }
        override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
        override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}
    })
}

/** 按 token 拉取服务端用户信息，失败为 null */
suspend fun fetchUserInfoApi(repo: UserInfoRepository, token: String): UserInfoApi? = repo.fetchUserInfoApi(token)

/** 引导页默认值来源：服务端用户信息，失败为 null */
suspend fun fetchUserInfo(repo: UserInfoRepository, token: String): UserInfoApi? = repo.fetchUserInfoApi(token)

/**
 * 引导页选完头像：上传图片并以当前昵称更新资料，成功返回头像 URL
 */
suspend fun uploadAvatar(activity: OnboardingActivity, repo: UserInfoRepository, uri: Uri, nick: String): Result<String> {
    // Returns before any upload when the introduction cannot be fetched.
    val introduce = currentIntroduce(repo) ?: return Result.Error(Exception("获取用户信息失败"))
    return AvatarPickUploadHelper.uploadAndUpdateProfile(activity, repo, uri, nick, introduce)
}

/** 资料接口整体提交，个人简介沿用服务端已有的内容；拉取服务端用户信息失败时为 null */
private suspend fun currentIntroduce(repo: UserInfoRepository): String? {
    val token = repo.currentUser.value?.token?.takeIf { it.isNotBlank() } ?: repo.cachedToken
    // A blank token yields an empty introduction, not null, so callers still submit. Only a failed
    // fetch returns null, and a fetched null introduce becomes an empty string.
    return if (token.isBlank()) "" else repo.fetchUserInfoApi(token)?.let { it.introduce.orEmpty() }
}

/**
 * 引导页第一步：把昵称、当前头像、性别（1 男 / 2 女）和生日（yyyy-MM-dd）提交到服务端
 */
suspend fun syncUserInfo(
    repo: UserInfoRepository,
    nick: String,
    activity: OnboardingActivity,
    gender: Int,
    birth: String
): Result<Boolean> {
    val introduce = currentIntroduce(repo) ?: return Result.Error(Exception("获取用户信息失败"))
    // A null current icon URL is submitted as an empty string.
    return repo.updateUserInfo(nick, activity.currentIconUrl.orEmpty(), introduce, gender, birth)
}

/**
 * 引导页结束：需要时逐条提交所选爱好（单条失败只记日志），然后进入首页
 */
suspend fun runGoToMain(submitHobbies: Boolean, activity: OnboardingActivity) {
    if (submitHobbies) {
        val repo = UserInfoRepositorySingleton.getInstance(activity.applicationContext)
        // Loops over the list returned by toList(). A failed hobby is only logged, so every label
        // is tried and navigation always follows.
        for (label in activity.selectedInterestLabels.toList()) {
            val r = repo.addUserHobby(label)
            if (r is Result.Error) Log.e("OnboardingAddHobby", "addUserHobby fail [$label]: ${r.exception.message}")
        }
    }
    activity.startActivity(Intent(activity, MainActivity::class.java))
    activity.finish()
}

/**
 * 首次启动时点击登录即视为同意隐私政策，并开始推送注册（与 LoginActivity 登录按钮一致）
 */
internal fun agreePrivacyOnFirstLogin(activity: Activity) {
    val manager = PrivacyPolicyManager(activity)
    // Does nothing unless isFirstLaunch() reports true. Consent is recorded before any of the four
    // push registrars is started.
    if (!manager.isFirstLaunch()) return
    manager.markPrivacyPolicyAgreed()
    manager.markFirstLaunch()
    MiPushRegistrar.registerIfReady(activity.application)
    OppoPushRegistrar.registerIfReady(activity.application)
    HonorPushRegistrar.registerIfReady(activity.application)
    HuaweiPushRegistrar.registerIfReady(activity.application)
}

/**
 * 登录成功后：已绑定手机号 → 首页或引导页；未绑定 → 绑定手机号页（与 LoginActivity.checkPhoneAndNavigate 一致）
 */
internal suspend fun navigateAfterLogin(activity: AppCompatActivity, userId: String) {
    // 登录已成功：打开本页的 LoginActivity 随之结束
    activity.sendBroadcast(Intent("com.example.danmaku.login.page.success").setPackage(activity.packageName))
    val repo = UserInfoRepositorySingleton.getInstance(activity.applicationContext)
    // Token resolution matches the other helpers: the current user's non-blank token, else
    // repo.cachedToken.
    val token = repo.currentUser.value?.token?.takeIf { it.isNotBlank() } ?: repo.cachedToken
    // 没有 token 时与 LoginActivity 相同，直接走首页/引导判断
    if (token.isBlank() || !fetchUserInfoApi(repo, token)?.phoneNumber.isNullOrBlank()) {
        PostLoginNavigation.goHomeOrOnboarding(activity, userId)
    } else {
        // Reached only when a token exists and either the fetch fails or the phone number is
        // blank. The activity is not finished here.
        activity.startActivity(Intent(activity, BindPhoneActivity::class.java))
    }
}
