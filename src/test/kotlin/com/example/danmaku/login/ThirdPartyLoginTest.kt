package com.example.danmaku.login

import android.app.Activity
import com.example.danmaku.R
import com.example.danmaku.app.ui.login.BindPhoneActivity
import com.example.danmaku.app.ui.login.LoginActivity
import com.example.danmaku.app.ui.login.OnboardingActivity
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import stubs.backend.BackendStub

/** WeChat and QQ login, and the phone bind step after a third-party login. */
@RunWith(RobolectricTestRunner::class)
class ThirdPartyLoginTest {

    @Before
    fun setUp() = freshApp()

    /** LoginActivity opened BindPhoneActivity for a result: the user binds [phone] there and comes back. */
    private fun bindPhoneOn(login: LoginActivity, phone: String) {
        val request = login.awaitStartedForResult()
        assertEquals(BindPhoneActivity::class.java.name, request.component?.className)
        val bind = Robolectric.buildActivity(BindPhoneActivity::class.java, request).setup().get()
        bind.type(R.id.et_phone, phone)
        bind.click(R.id.tv_get_verification)
        waitUntil("SMS code") { BackendStub.smsCodes[phone] != null }
        bind.type(R.id.et_verification, BackendStub.smsCodes[phone]!!)
        bind.click(R.id.btn_submit)
        assertEquals(Activity.RESULT_OK, shadowOf(bind).resultCode)
        shadowOf(login).receiveResult(request, shadowOf(bind).resultCode, shadowOf(bind).resultIntent)
    }

    /** A signed-out user on a fresh login page (the previous page closed, saved login cleared). */
    private fun loginPage(previous: ActivityController<LoginActivity>? = null): ActivityController<LoginActivity> {
        previous?.pause()?.stop()?.destroy()
        RuntimeEnvironment.getApplication().getSharedPreferences("user_prefs", 0).edit().clear().commit()
        return Robolectric.buildActivity(LoginActivity::class.java).setup()
    }

    @Test
    fun weChatNewUserBindsPhoneThenBoundUserLandsHome() {
        // The phone already belongs to an account with a complete profile; the WeChat user joins it.
        val owner = BackendStub.register("13733330003").apply { gender = "1"; birthday = "2000-01-01"; basicReq = false }
        val first = loginPage()
        first.get().click(R.id.btn_wechat_login) // WeChat is not installed here; its answer comes back below
        weChatReturnsCode("wx_user_3", first.get())
        bindPhoneOn(first.get(), "13733330003")
        assertEquals(MAIN_ACTIVITY, first.get().awaitStarted().component?.className)
        assertEquals("wx_user_3", owner.wechatId)

        val again = loginPage(first)
        again.get().click(R.id.btn_wechat_login)
        weChatReturnsCode("wx_user_3", again.get())
        assertEquals(MAIN_ACTIVITY, again.get().awaitStarted().component?.className)
    }

    @Test
    fun qqNewUserBindsPhoneThenBoundUserLandsHome() {
        val first = loginPage()
        first.get().click(R.id.btn_qq_login)
        bindPhoneOn(first.get(), "13644440004")
        // A brand-new account: the post-login check sends it to the profile onboarding first.
        assertEquals(OnboardingActivity::class.java.name, first.get().awaitStarted().component?.className)
        val n = BackendStub.userByPhone("13644440004")!!.qqOpenid!!.removePrefix("qq_openid_").toInt()

        // The QQ stand-in numbers its users: the next sign-in is QQ user n+1, already bound here.
        BackendStub.register("13644440005").apply { qqOpenid = "qq_openid_${n + 1}"; gender = "2"; birthday = "1999-09-09"; basicReq = false }
        val again = loginPage(first)
        again.get().click(R.id.btn_qq_login)
        assertEquals(MAIN_ACTIVITY, again.get().awaitStarted().component?.className)
    }
}
