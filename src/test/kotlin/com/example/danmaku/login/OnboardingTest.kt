/*
 * Exercises OnboardingActivity for a freshly registered, logged-in account: nickname checks, an
 * avatar upload from a faked gallery result, gender and birthday, then the interests page and the
 * jump to the main activity. onboarding() builds that starting state and returns the stub Account
 * as well, and since the backend writes into that object the assertions read saved values straight
 * from it. The skip test checks that leaving early still reaches the main activity and saves no
 * hobbies.
 */
package com.example.danmaku.login

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.view.View
import android.widget.EditText
import android.widget.ViewFlipper
import com.example.danmaku.R
import com.example.danmaku.app.ui.login.OnboardingActivity
import com.google.android.flexbox.FlexboxLayout
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import stubs.backend.Account
import stubs.backend.BackendStub

/** The post-login onboarding (profile, avatar, interests) and its skip. */
@RunWith(RobolectricTestRunner::class)
class OnboardingTest {

    private fun onboarding(): Pair<Account, OnboardingActivity> {
        freshApp()
        // The introduction is preset so the test can show that saving the profile form leaves it
        // as it was.
        val account = BackendStub.register("13388880008").apply { introduce = "爱看番" }
        saveLogin(BackendStub.issueToken(account))
        val intent = Intent(RuntimeEnvironment.getApplication(), OnboardingActivity::class.java)
            .putExtra("user_id", account.uuid)
        return account to Robolectric.buildActivity(OnboardingActivity::class.java, intent).setup().get()
    }

    @Test
    fun profileAvatarAndInterestsAreSavedThenHome() {
        val (account, screen) = onboarding()
        screen.click(R.id.btn_onboarding_next)
        assertEquals("请输入昵称", lastToast())
        screen.type(R.id.et_onboarding_nickname, "团")
        screen.click(R.id.btn_onboarding_next)
        assertEquals("昵称至少需要2个字", lastToast())
        screen.type(R.id.et_onboarding_nickname, "团子同学")

        // Avatar: the gallery hands back a picture.
        screen.click(R.id.iv_onboarding_avatar)
        // The avatar click starts a picker for a result; taking that request here lets
        // receiveResult answer exactly it.
        val pick = screen.awaitStartedForResult()
        // The picked picture is a four-byte temp file; the test checks only that it is uploaded
        // and that the stored icon URL lies under the stub's /media/avatar/.
        val picture = File.createTempFile("avatar", ".jpg").apply { writeBytes(byteArrayOf(1, 2, 3, 4)) }
        shadowOf(screen).receiveResult(pick, Activity.RESULT_OK, Intent().setData(Uri.fromFile(picture)))
        waitUntil("avatar uploaded") { lastToast() == "头像已更新" }
        assertTrue(account.icon.startsWith(BackendStub.baseUrl + "/media/avatar/"))

        screen.click(R.id.fl_gender_male)
        screen.click(R.id.et_onboarding_birth)
        // The birth dialog is confirmed with its default date, so the expected birthday is read
        // back from the field instead of being written into the test.
        ShadowDialog.getLatestDialog().findViewById<View>(R.id.btn_birth_confirm).performClick()
        val birthday = screen.findViewById<EditText>(R.id.et_onboarding_birth).text.toString()
        screen.click(R.id.btn_onboarding_next)
        // The interests page is the flipper's child 1; reaching it means the profile save has
        // returned.
        waitUntil("interests page") { screen.findViewById<ViewFlipper>(R.id.vf_onboarding).displayedChild == 1 }
        // Nickname, gender, birthday and basicReq are read from the stub account, so they show
        // what the backend stored rather than what the form displays.
        assertEquals("团子同学", account.nickname)
        assertEquals("1", account.gender)
        assertEquals(birthday, account.birthday)
        assertFalse(account.basicReq)
        assertEquals("爱看番", account.introduce) // the profile form has no introduction: the old one stays

        val chips = screen.findViewById<FlexboxLayout>(R.id.flex_onboarding_interests)
        // Tapping chips 0 and 2 must save exactly those two labels, in chip order, as hobbies.
        chips.getChildAt(0).performClick()
        chips.getChildAt(2).performClick()
        screen.click(R.id.btn_onboarding_complete)
        assertEquals(MAIN_ACTIVITY, screen.awaitStarted().component?.className)
        assertEquals(listOf("二次元", "小说党"), account.hobbies)
    }

    @Test
    fun skipGoesHome() {
        val (account, screen) = onboarding()
        screen.click(R.id.tv_onboarding_skip)
        assertEquals(MAIN_ACTIVITY, screen.awaitStarted().component?.className)
        assertTrue(account.hobbies.isEmpty())
    }
}
