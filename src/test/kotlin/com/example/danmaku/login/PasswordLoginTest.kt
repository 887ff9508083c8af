/*
 * Walks password login from LoginActivity: its button opens PasswordLoginActivity, an empty
 * account is flagged on the field, a wrong password gives a toast, and the right one opens
 * onboarding, stores auto-login and finishes the login page beneath. It then opens account
 * security in that session and returns a WeChat code the stub ties to another account, checking
 * the bind is refused and the saved token does not change.
 */
package com.example.danmaku.login

import android.os.Looper
import com.example.danmaku.R
import com.example.danmaku.app.ui.login.LoginActivity
import com.example.danmaku.app.ui.login.OnboardingActivity
import com.example.danmaku.app.ui.login.PasswordLoginActivity
import com.example.danmaku.app.ui.main.AccountSecurityActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import stubs.backend.BackendStub

/** Account + password login. */
@RunWith(RobolectricTestRunner::class)
class PasswordLoginTest {

    @Before
    fun setUp() = freshApp()

    @Test
    fun emptyFieldWrongPasswordThenRightAccountLogsInAndClosesTheLoginScreen() {
        BackendStub.register("13811110001", password = "secret88")
        val other = BackendStub.register("13811110002").apply { wechatId = "wx_other" }
        // Kept as a controller so the login page can be paused, stopped and destroyed like a page
        // covered by the next one.
        val login = Robolectric.buildActivity(LoginActivity::class.java).setup()
        login.get().click(R.id.btn_password_login)
        // The password page is built from the intent LoginActivity actually started, so it
        // receives the same extras.
        val screen = Robolectric.buildActivity(PasswordLoginActivity::class.java, login.get().awaitStarted()).setup().get()
        login.pause().stop() // 登录页在本页之下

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
        val prefs = screen.getSharedPreferences("user_prefs", 0)
        assertTrue(prefs.getBoolean("AUTO_LOGIN", false))

        // 登录页随之结束，不再留在后面
        assertTrue(login.get().isFinishing)
        login.destroy()

        // 账号安全页绑定别人的微信：后端拒绝，登录的仍是本账号
        val token = prefs.getString("TOKEN", null)
        val security = Robolectric.buildActivity(AccountSecurityActivity::class.java).setup().get()
        weChatInstalledOn(security)
        security.click(R.id.ll_wechat)
        weChatReturnsCode("wx_other", security)
        waitUntil("bind refused") { lastToast() == "该微信已绑定其他账号" }
        // The extra sleep and idle let late background work land before the last checks, so a
        // delayed switch to the other account would still be caught.
        Thread.sleep(500)
        shadowOf(Looper.getMainLooper()).idle()
        // No token on the stub may belong to the other account, and the saved token must be the
        // one from the password login.
        assertTrue(BackendStub.tokens.values.none { it == other.uuid })
        assertEquals(token, prefs.getString("TOKEN", null))
    }
}
