/*
 * Logs in by phone and SMS code on PhoneLoginActivity for a number the stub has never seen.
 * Sending the code disables the button and shows a 60-second countdown, a wrong code leaves no
 * account behind, and the right code creates the account and opens onboarding.
 */
package com.example.danmaku.login

import android.widget.TextView
import com.example.danmaku.R
import com.example.danmaku.app.ui.login.OnboardingActivity
import com.example.danmaku.app.ui.login.PhoneLoginActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import stubs.backend.BackendStub

/** Phone + SMS code login, a new phone gets a new account. */
@RunWith(RobolectricTestRunner::class)
class PhoneLoginTest {

    @Test
    fun codeSentWrongCodeRejectedRightCodeRegisters() {
        freshApp()
        val phone = "13922220002"
        val screen = Robolectric.buildActivity(PhoneLoginActivity::class.java).setup().get()
        val getCode = screen.findViewById<TextView>(R.id.tv_get_verification)

        screen.type(R.id.et_phone, phone)
        screen.click(R.id.tv_get_verification)
        waitUntil("code sent") { lastToast() == "验证码已发送~" }
        assertEquals("重新获取 60s", getCode.text.toString())
        assertFalse(getCode.isEnabled)
        val sms = checkNotNull(BackendStub.smsCodes[phone]) { "no SMS code sent" }

        // Six digits that differ from the real code: 111111 if the stub sent 000000, otherwise
        // 000000.
        screen.type(R.id.et_verification, if (sms == "000000") "111111" else "000000")
        screen.click(R.id.btn_login)
        waitUntil("wrong-code toast") { lastToast() == "验证码错误或已过期" }
        // A rejected code must not register the phone on the stub.
        assertNull(BackendStub.userByPhone(phone))

        screen.type(R.id.et_verification, sms)
        screen.click(R.id.btn_login)
        // A brand-new account still lacks its basic profile, so login must lead to onboarding.
        assertEquals(OnboardingActivity::class.java.name, screen.awaitStarted().component?.className)
        assertNotNull(BackendStub.userByPhone(phone))
    }
}
