/*
 * Drives BindPhoneActivity under Robolectric against BackendStub, using the LoginTestSupport
 * helpers to type, click and poll the latest toast. One test enters from account security with a
 * saved login, sends an SMS code, fails once with a wrong code, then binds with the code the stub
 * recorded. The other opens the page with no entry extra and expects it to refuse and close.
 */
package com.example.danmaku.login

import android.app.Activity
import android.content.Intent
import com.example.danmaku.R
import com.example.danmaku.app.ui.login.BindPhoneActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import stubs.backend.BackendStub

/** Binding a phone from account security (the third-party case is in ThirdPartyLoginTest). */
@RunWith(RobolectricTestRunner::class)
class BindPhoneTest {

    @Test
    fun bindFromAccountSecurityWrongCodeThenRightCode() {
        freshApp()
        // register(null) gives an account with no phone, so user.phone stays null until a bind
        // succeeds; the test reads the same object the stub updates.
        val user = BackendStub.register(null)
        saveLogin(BackendStub.issueToken(user))
        val fromSecurity = Intent(RuntimeEnvironment.getApplication(), BindPhoneActivity::class.java)
            .putExtra("from_account_security", true)
        val screen = Robolectric.buildActivity(BindPhoneActivity::class.java, fromSecurity).setup().get()

        screen.type(R.id.et_phone, "13566660006")
        screen.click(R.id.tv_get_verification)
        waitUntil("code sent") { lastToast() == "验证码已发送~" }
        val sms = BackendStub.smsCodes["13566660006"]!!
        // The wrong code is six digits that differ from the real one: if the stub sent 000000,
        // 111111 is typed instead, so the first submit cannot pass by chance.
        screen.type(R.id.et_verification, if (sms == "000000") "111111" else "000000")
        screen.click(R.id.btn_submit)
        waitUntil("wrong-code toast") { lastToast() == "验证码错误或已过期" }
        assertNull(user.phone)

        screen.type(R.id.et_verification, sms)
        screen.click(R.id.btn_submit)
        waitUntil("bound") { lastToast() == "绑定成功" }
        assertEquals("13566660006", user.phone)
        assertEquals(Activity.RESULT_OK, shadowOf(screen).resultCode)
        assertTrue(screen.isFinishing)
    }

    @Test
    fun forcedBindWithoutEntryIsNotOpenYet() {
        freshApp()
        // Without any entry extra the page has no bind mode; the toast is checked right after the
        // click with no wait, so the refusal must happen during the click itself.
        val screen = Robolectric.buildActivity(BindPhoneActivity::class.java).setup().get()
        screen.type(R.id.et_phone, "13566660007")
        screen.type(R.id.et_verification, "123456")
        screen.click(R.id.btn_submit)
        assertEquals("该功能暂未开放", lastToast())
        assertTrue(screen.isFinishing)
    }
}
