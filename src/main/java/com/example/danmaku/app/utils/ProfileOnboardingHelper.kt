/*
 * Tracks each user's post-login onboarding state in a private SharedPreferences file. Each key is
 * a fixed prefix plus the user id. needsPostLoginOnboarding combines a build flag, a server value
 * and the repository to decide whether the basic-info step is shown. The isBasic/setBasic pair
 * reads and writes a local completion flag. applyLegacyMigrationIfNeeded sets that flag for
 * accounts whose stored profile already looks complete and that registered before today. Gender,
 * birthday and interests collected during onboarding are saved under separate per-user keys.
 */
package com.example.danmaku.app.utils

import android.content.Context
import com.example.danmaku.BuildConfig
import com.example.danmaku.app.data.Repository.UserInfoRepository
import com.example.danmaku.app.data.Repository.UserInfoRepositorySingleton
import com.example.danmaku.app.data.database.UserInfo
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Locale
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONArray

object ProfileOnboardingHelper {

    private const val PREFS = "profile_onboarding"

    /**
     * Putting the user id in every key gives each account on the device its own flags and values.
     */
    private fun basicKey(userId: String) = "basic_v1_$userId"
    private fun genderKey(userId: String) = "gender_v1_$userId"
    private fun birthdayKey(userId: String) = "birthday_v1_$userId"
    private fun interestsKey(userId: String) = "interests_v1_$userId"

    /** 是否跳过登录后引导：取 [BuildConfig.SKIP_POST_LOGIN_ONBOARDING]。 */
    fun shouldSkipPostLoginOnboarding(): Boolean = BuildConfig.SKIP_POST_LOGIN_ONBOARDING

    /**
     * 是否应在登录后展示「基础信息」引导：
     * - 未设置跳过
     * - 服务端 [apiIsBasicReq]==1
     * - 且本地尚未完成过基础信息提交
     */
    fun needsPostLoginOnboarding(
        apiIsBasicReq: Int?,
        userId: String?,
        repo: UserInfoRepository
    ): Boolean {
        if (shouldSkipPostLoginOnboarding()) return false
        if (userId.isNullOrBlank()) return false
        // Any value other than exactly 1, including null, means the server does not require basic
        // info.
        if (apiIsBasicReq != 1) return false
        return !repo.isBasicInfoSubmitted(userId)
    }

    fun isBasicProfileCompleted(context: Context, userId: String): Boolean {
        // A blank id counts as completed, so no onboarding is shown for it.
        if (userId.isBlank()) return true
        return context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
            .getBoolean(basicKey(userId), false)
    }

    fun setBasicProfileCompleted(context: Context, userId: String) {
        if (userId.isBlank()) return
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit()
            .putBoolean(basicKey(userId), true)
            .apply()
    }

    /**
     * 若本地无标记但库内资料已完善且注册日期早于今天，则视为已完成基础引导。
     */
    suspend fun applyLegacyMigrationIfNeeded(context: Context, userId: String) {
        if (userId.isBlank()) return
        val prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
        // Once the flag is set, the database read is skipped on later calls.
        if (prefs.getBoolean(basicKey(userId), false)) return
        // The repository read runs on the IO dispatcher. A null result ends the migration without
        // writing the flag.
        val info = withContext(Dispatchers.IO) {
            UserInfoRepositorySingleton.getInstance(context).getUserInfoSync(userId)
        } ?: return
        if (legacyProfileLooksComplete(info) && registrationDateStrictlyBeforeToday(info.registrationTime)) {
            prefs.edit().putBoolean(basicKey(userId), true).apply()
        }
    }

    private fun legacyProfileLooksComplete(info: UserInfo): Boolean {
        val nick = info.nickname.trim()
        val day = info.birthday.trim()
        if (nick.isEmpty() || day.isEmpty()) return false
        // This only checks the four-two-two digit pattern with dashes. Whether the month and day
        // are valid is checked later by the date parser.
        return day.matches(Regex("\\d{4}-\\d{2}-\\d{2}"))
    }

    /** 注册日期严格早于「今天 00:00」时返回 true。 */
    private fun registrationDateStrictlyBeforeToday(registrationTime: String?): Boolean {
        if (registrationTime.isNullOrBlank()) return false
        return try {
            // Non-lenient parsing makes out-of-range fields throw instead of rolling over. The
            // catch below turns that into false.
            val fmt = SimpleDateFormat("yyyy-MM-dd", Locale.CHINA).apply { isLenient = false }
            val regDate = fmt.parse(registrationTime.trim()) ?: return false
            val regStart = Calendar.getInstance().apply {
                time = regDate
                set(Calendar.HOUR_OF_DAY, 0)
                set(Calendar.MINUTE, 0)
                set(Calendar.SECOND, 0)
                set(Calendar.MILLISECOND, 0)
            }
            // Both calendars are cut to midnight in the default time zone. A registration earlier
            // today therefore gives false, and only an earlier calendar day gives true.
            val todayStart = Calendar.getInstance().apply {
                set(Calendar.HOUR_OF_DAY, 0)
                set(Calendar.MINUTE, 0)
                set(Calendar.SECOND, 0)
                set(Calendar.MILLISECOND, 0)
            }
            regStart.before(todayStart)
        } catch (_: Exception) {
            false
        }
    }

    /**
     * Gender is stored as one of two fixed label strings. The birthday is trimmed but not
     * validated.
     */
    fun saveLocalProfileExtras(context: Context, userId: String, genderMale: Boolean, birthday: String) {
        if (userId.isBlank()) return
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit()
            .putString(genderKey(userId), if (genderMale) "男" else "女")
            .putString(birthdayKey(userId), birthday.trim())
            .apply()
    }

    fun saveInterests(context: Context, userId: String, interests: Collection<String>) {
        if (userId.isBlank()) return
        val arr = JSONArray()
        // Blank labels are dropped and duplicates kept. The result is stored as a JSON array
        // string that replaces any earlier list.
        interests.forEach { label ->
            val t = label.trim()
            if (t.isNotEmpty()) arr.put(t)
        }
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit()
            .putString(interestsKey(userId), arr.toString())
            .apply()
    }
}
