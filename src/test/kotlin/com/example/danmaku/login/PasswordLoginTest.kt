package com.example.danmaku.login

import com.example.danmaku.R
import com.example.danmaku.app.ui.login.OnboardingActivity
import com.example.danmaku.app.ui.login.PasswordLoginActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import stubs.backend.BackendStub

/** Issue 5 job 1: account + password login. */
@RunWith(RobolectricTestRunner::class)
class PasswordLoginTest {

    @Before
    fun setUp() = freshApp()

    @Test
    fun emptyFieldWrongPasswordThenRightAccountLogsIn() {
        BackendStub.register("13811110001", password = "secret88")
        val screen = Robolectric.buildActivity(PasswordLoginActivity::class.java).setup().get()

        screen.click(R.id.btn_login)
        assertEquals("请输入账号", screen.findViewById<android.widget.EditText>(R.id.et_phone).error?.toString())

        screen.type(R.id.et_phone, "13811110001")
        screen.type(R.id.et_password, "wrong-pass")
        screen.click(R.id.btn_login)
        waitUntil("wrong-password toast") { lastToast() == "账号或密码错误" }

        screen.type(R.id.et_password, "secret88")
        screen.click(R.id.btn_login)
        // A new account has no gender/birthday yet, so the backend asks for the basic profile first.
        assertEquals(OnboardingActivity::class.java.name, screen.awaitStarted().component?.className)
        assertTrue(screen.getSharedPreferences("user_prefs", 0).getBoolean("AUTO_LOGIN", false))
    }
}
