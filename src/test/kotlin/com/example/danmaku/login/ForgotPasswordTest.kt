/*
 * Covers password reset by SMS on ForgotPasswordStep1Activity in both of its modes: logged out
 * from the forgot-password entry, and logged in with EXTRA_CHANGE_PASSWORD. resetOn runs the
 * shared form flow and asserts the page opens LoginActivity on a cleared task. login calls the
 * repository directly through runBlocking, so each password is checked without any screen. The
 * second half depends on the first, because change mode needs a session: it prefills the bound
 * phone and ends with a backend logout and a cleared saved token.
 */
package com.example.danmaku.login

import android.app.Activity
import android.content.Intent
import android.widget.EditText
import com.example.danmaku.R
import com.example.danmaku.app.data.Repository.UserInfoRepositorySingleton
import com.example.danmaku.app.data.model.Result
import com.example.danmaku.app.ui.login.ForgotPasswordStep1Activity
import com.example.danmaku.app.ui.login.LoginActivity
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import stubs.backend.BackendStub

/** Forgot password by SMS code, and change password while logged in (which logs out). */
@RunWith(RobolectricTestRunner::class)
class ForgotPasswordTest {

    private val phone = "13477770007"

    /** Fills the form with a fresh SMS code and [newPassword], confirms and returns the page it opens. */
    private fun resetOn(screen: Activity, newPassword: String): Intent {
        // Dropping the earlier code lets the wait below see only the code sent by this click, not
        // the one left from the first reset.
        BackendStub.smsCodes.remove(phone)
        screen.click(R.id.tv_get_verification)
        // Both conditions are needed: the toast shows the page handled the reply, and the stub's
        // record supplies the digits typed next.
        waitUntil("SMS code") { BackendStub.smsCodes[phone] != null && lastToast()?.startsWith("验证码已发送") == true }
        screen.type(R.id.et_verification, BackendStub.smsCodes[phone]!!)
        screen.type(R.id.et_new_password, newPassword)
        screen.type(R.id.et_confirm_password, newPassword)
        screen.click(R.id.btn_confirm)
        val next = screen.awaitStarted()
        assertEquals("密码重置成功！", lastToast())
        assertEquals(LoginActivity::class.java.name, next.component?.className)
        assertTrue(next.flags and Intent.FLAG_ACTIVITY_CLEAR_TASK != 0)
        return next
    }

    private fun login(password: String) = runBlocking {
        UserInfoRepositorySingleton.getInstance(RuntimeEnvironment.getApplication()).login(phone, password, true)
    }

    @Test
    fun forgotPasswordThenChangePasswordWhileLoggedIn() {
        freshApp()
        val account = BackendStub.register(phone, password = "oldpass1")
        val forgot = Robolectric.buildActivity(ForgotPasswordStep1Activity::class.java).setup().get()
        forgot.type(R.id.et_phone, phone)
        resetOn(forgot, "newpass2")
        // The reset must replace the old password, not add a second valid one.
        assertTrue(login("oldpass1") is Result.Error)
        assertTrue(login("newpass2") is Result.Success)

        // Logged in now: account security opens the same page in change-password mode.
        val change = Intent(RuntimeEnvironment.getApplication(), ForgotPasswordStep1Activity::class.java)
            .putExtra(ForgotPasswordStep1Activity.EXTRA_CHANGE_PASSWORD, true)
        val screen = Robolectric.buildActivity(ForgotPasswordStep1Activity::class.java, change).setup().get()
        // The phone field fills asynchronously from the logged-in account, so the form is only
        // used once it holds the bound number.
        waitUntil("bound phone prefilled") { screen.findViewById<EditText>(R.id.et_phone).text.toString() == phone }
        resetOn(screen, "newpass3")
        // Changing the password must log this account out on the stub and remove the local token,
        // while the newest password still logs in.
        assertTrue(account.uuid in BackendStub.logoutLog)
        assertNull(screen.getSharedPreferences("user_prefs", 0).getString("TOKEN", null))
        assertTrue(login("newpass3") is Result.Success)
    }
}
