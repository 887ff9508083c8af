/*
 * Covers the settings, personal centre, account security, delete-account and logout pages against
 * the backend stub. Each test signs in, opens pages with Robolectric, acts through views and
 * dialogs, and then checks both the screen and the stub's account, token or file records.
 * Navigation is checked by reading the next started intent instead of following it. Where the next
 * page matters, that intent is passed to open to build it.
 */
package com.example.danmaku.main

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.widget.EditText
import android.widget.NumberPicker
import com.example.danmaku.R
import com.example.danmaku.app.data.database.AppDatabase
import com.example.danmaku.app.ui.login.ForgotPasswordStep1Activity
import com.example.danmaku.app.ui.login.LoginActivity
import com.example.danmaku.app.ui.main.AboutUsActivity
import com.example.danmaku.app.ui.main.AccountSecurityActivity
import com.example.danmaku.app.ui.main.DeleteAccountActivity
import com.example.danmaku.app.ui.main.PersonalCenterActivity
import com.example.danmaku.app.ui.main.SettingsActivity
import com.example.danmaku.app.ui.profile.ProfileFragment
import com.example.danmaku.app.data.model.Result
import com.example.danmaku.characters.CharTestSupport.host
import com.example.danmaku.characters.CharTestSupport.idle
import com.example.danmaku.characters.CharTestSupport.lastToast
import com.example.danmaku.login.waitUntil
import com.example.danmaku.login.weChatInstalledOn
import com.example.danmaku.main.MainTestSupport.PASSWORD
import com.example.danmaku.main.MainTestSupport.click
import com.example.danmaku.main.MainTestSupport.dialogView
import com.example.danmaku.main.MainTestSupport.repo
import com.example.danmaku.main.MainTestSupport.signIn
import com.example.danmaku.main.MainTestSupport.text
import java.io.ByteArrayInputStream
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import stubs.backend.BackendStub

@RunWith(RobolectricTestRunner::class)
class PersonalPagesTest {

    /**
     * The reified type lets one helper build any activity. Passing an intent reproduces how the
     * page was launched, and idle() flushes the work posted during setup.
     */
    private inline fun <reified A : Activity> open(intent: Intent? = null): A =
        Robolectric.buildActivity(A::class.java, intent).setup().get().also { idle() }

    private val Activity.root get() = window.decorView

    /**
     * Takes the oldest started intent that no check has read yet, so each call uses up one intent.
     * It returns null when nothing was started.
     */
    private fun Activity.next(): Intent? = shadowOf(this).nextStartedActivity

    @Test
    fun settingsAndProfileOpenTheirPages() {
        val profile = host(ProfileFragment())
        profile.requireView().click(R.id.ll_settings)
        // The settings row only has to start SettingsActivity. next() reads the intent without
        // launching it.
        assertEquals(SettingsActivity::class.java.name, profile.requireActivity().next()!!.component!!.className)

        val settings = open<SettingsActivity>()
        // Each row is clicked on the same page and its intent is read straight away, so every row
        // is matched only with the page it starts.
        for ((row, page) in listOf(
            R.id.ll_settings_personal_center to PersonalCenterActivity::class.java,
            R.id.ll_settings_account_settings to AccountSecurityActivity::class.java,
            R.id.ll_settings_about_us to AboutUsActivity::class.java
        )) {
            settings.root.click(row)
            assertEquals(page.name, settings.next()!!.component!!.className)
        }
    }

    @Test
    fun personalCentreSavesNicknameGenderBirthdayAndAvatar() {
        val account = signIn("资料")
        val page = open<PersonalCenterActivity>()
        // The page loads the profile asynchronously, so the test polls until the backend nickname
        // appears before editing.
        waitUntil { page.root.text(R.id.tv_nickname) == account.nickname }

        // Opens the nickname dialog, enters the name, confirms, and idles so any toast or request
        // is posted.
        fun rename(name: String) {
            page.root.click(R.id.ll_nickname)
            (dialogView(R.id.et_nickname_input) as EditText).setText(name)
            dialogView(R.id.tv_confirm).performClick()
            idle()
        }
        // "a" is too short and "12345" is all digits, so both are expected to be refused with
        // their own toast.
        rename("a")
        assertEquals("昵称至少需要 2 个字符", lastToast())
        rename("12345")
        assertEquals("昵称不能全是数字", lastToast())
        // Adding the uuid prefix keeps the name unique to this account and stops it from being all
        // digits.
        val newName = "新名字" + account.uuid.take(4)
        rename(newName)
        waitUntil { page.root.text(R.id.tv_nickname) == newName }
        assertEquals(newName, account.nickname)

        page.root.click(R.id.ll_gender)
        dialogView(R.id.btn_gender_female).performClick()
        dialogView(R.id.tv_confirm).performClick()
        waitUntil { page.root.text(R.id.tv_gender) == "女" }
        // Female shows as 女 on the page but is stored as "2" on the backend account.
        assertEquals("2", account.gender)

        // 29 February 2000 is a real leap day, so the pickers must accept it, and it must come
        // back as 2000-02-29 on both the page and the backend.
        page.root.click(R.id.ll_birthday)
        (dialogView(R.id.np_year) as NumberPicker).value = 2000
        (dialogView(R.id.np_month) as NumberPicker).value = 2
        (dialogView(R.id.np_day) as NumberPicker).value = 29
        dialogView(R.id.btn_birth_confirm).performClick()
        waitUntil { page.root.text(R.id.tv_birthday) == "2000-02-29" }
        assertEquals("2000-02-29", account.birthday)

        val photo = byteArrayOf(1, 2, 3, 4, 5)
        val uri = Uri.parse("content://media/external/images/media/7")
        // Reading this uri through the page's content resolver returns exactly these five bytes.
        shadowOf(page.contentResolver).registerInputStream(uri, ByteArrayInputStream(photo))
        page.root.click(R.id.ll_avatar)
        val pick = shadowOf(page).nextStartedActivityForResult
        assertEquals(Intent.ACTION_PICK, pick.intent.action)
        // Hands back the picked image uri as the data of an OK result, the way a gallery picker
        // would.
        shadowOf(page).receiveResult(pick.intent, Activity.RESULT_OK, Intent().setData(uri))
        waitUntil { lastToast() == "头像已更新" }
        // account.icon holds a full URL. Removing baseUrl leaves the key under which the stub
        // stored the upload, and those bytes must match the picked photo exactly.
        assertTrue(photo.contentEquals(BackendStub.files[account.icon.removePrefix(BackendStub.baseUrl)]))
        // The avatar upload must leave the nickname saved earlier unchanged.
        assertEquals(newName, account.nickname)

        // 重新打开：显示后端保存的资料
        val again = open<PersonalCenterActivity>()
        // A newly built page must show the values saved earlier, not defaults.
        waitUntil { again.root.text(R.id.tv_nickname) == newName }
        assertEquals("女", again.root.text(R.id.tv_gender))
        assertEquals("2000-02-29", again.root.text(R.id.tv_birthday))
    }

    @Test
    fun accountSecurityShowsBindingsBindsQqAndWeChatAndOpensPasswordChange() {
        val account = signIn("安全")
        val page = open<AccountSecurityActivity>()
        // The phone row shows the bound number as its action text, while QQ and WeChat show the
        // unbound label.
        waitUntil { page.root.text(R.id.tv_phone_action) == account.phone }
        assertEquals("去绑定", page.root.text(R.id.tv_qq_action))
        assertEquals("去绑定", page.root.text(R.id.tv_wechat_action))

        // QQ binding finishes without any broadcast from the test, and the stub account must end
        // up with a non-empty openid.
        page.root.click(R.id.ll_qq)
        waitUntil { page.root.text(R.id.tv_qq_action) == "已绑定" }
        assertTrue(account.qqOpenid!!.isNotEmpty())

        // 授权码由微信回调广播送回
        weChatInstalledOn(page)
        // The click starts WeChat auth. The broadcast, limited to the app's own package, carries a
        // code made unique by the uuid, and the code must end up as the account's wechatId.
        page.root.click(R.id.ll_wechat)
        page.sendBroadcast(Intent("com.example.danmaku.wechat.login.success").setPackage(page.packageName).putExtra("wechat_code", "wx_bind_" + account.uuid))
        waitUntil { page.root.text(R.id.tv_wechat_action) == "已绑定" }
        assertEquals("wx_bind_" + account.uuid, account.wechatId)

        page.root.click(R.id.ll_change_password)
        val reset = page.next()!!
        assertEquals(ForgotPasswordStep1Activity::class.java.name, reset.component!!.className)
        // Changing the password reuses the first step of the forgot-password flow, marked by
        // extra_change_password being true.
        assertTrue(reset.getBooleanExtra("extra_change_password", false))
    }

    @Test
    fun deleteAccountCancelKeepsItConfirmRemovesItAndReturnsToLogin() {
        val account = signIn("注销")
        val page = open<AccountSecurityActivity>()
        page.root.click(R.id.ll_delete_account)
        // Cancelling must start nothing, so the started-intent queue stays empty.
        dialogView(R.id.tv_cancel).performClick()
        assertNull(page.next())

        page.root.click(R.id.ll_delete_account)
        dialogView(R.id.tv_confirm).performClick()
        // Confirming only opens DeleteAccountActivity, so the account must still exist until its
        // own button is pressed.
        val confirm = open<DeleteAccountActivity>(page.next())
        assertTrue(BackendStub.accounts.containsKey(account.uuid))
        confirm.root.click(R.id.btn_confirm_delete)
        // The delete runs asynchronously, so the test polls until the page finishes before
        // checking the login intent.
        waitUntil { confirm.isFinishing }
        assertLogin(confirm.next())
        assertFalse(BackendStub.accounts.containsKey(account.uuid))
        assertEquals("账号已注销", lastToast())
        // After deletion the cached token is the empty string, not null.
        assertEquals("", repo().getCachedToken())
    }

    @Test
    fun logoutClearsTokenAndCachedUserAndSigningInAgainWorks() {
        val account = signIn("退出")
        // Kept so the test can check afterwards that the backend dropped this exact token.
        val token = repo().getCachedToken()
        val page = open<AccountSecurityActivity>()
        page.root.click(R.id.btn_logout)
        dialogView(R.id.tv_confirm).performClick()
        waitUntil { page.isFinishing }
        assertLogin(page.next())
        assertEquals("", repo().getCachedToken())
        // Idles before reading currentUser so the cleared value has been posted.
        idle()
        assertNull(repo().currentUser.value)
        val dao = AppDatabase.getDatabase(RuntimeEnvironment.getApplication()).userInfoDao()
        // Logout must also remove the user's row from the Room database.
        assertNull(runBlocking { dao.getUserInfo(account.uuid) })
        assertTrue(account.uuid in BackendStub.logoutLog)
        assertFalse(BackendStub.tokens.containsKey(token))

        // Signing in again with the same password works and caches the same uuid, so logout leaves
        // the account usable.
        assertTrue(runBlocking { repo().login(account.phone!!, PASSWORD, true) } is Result.Success)
        assertEquals(account.uuid, repo().getCachedUserUuid())
    }

    /**
     * Checks that the intent targets LoginActivity with both NEW_TASK and CLEAR_TASK set. Masking
     * with the two flags ignores any other flags the page adds.
     */
    private fun assertLogin(intent: Intent?) {
        assertEquals(LoginActivity::class.java.name, intent!!.component!!.className)
        val flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK
        assertEquals(flags, intent.flags and flags)
    }
}
