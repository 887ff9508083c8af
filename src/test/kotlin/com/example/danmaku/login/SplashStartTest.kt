/*
 * Launches SplashActivity and returns the class of the first activity it starts. Without a saved
 * token it goes to login, a valid token for a completed profile goes to the main activity, a token
 * for a fresh account goes to onboarding, and an unknown token goes to login.
 */
package com.example.danmaku.login

import com.example.danmaku.app.ui.login.LoginActivity
import com.example.danmaku.app.ui.login.OnboardingActivity
import com.example.danmaku.app.ui.splash.SplashActivity
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import stubs.backend.BackendStub

/** The launcher screen and the silent auto-login. */
@RunWith(RobolectricTestRunner::class)
class SplashStartTest {

    /** The server reports the app's own version (16 / 3.9.7), so the splash's update check lets it through. */
    private fun launch(): String? {
        BackendStub.latestVersion = mapOf(
            "version_code" to "16", "version_name" to "3.9.7", "update_intro" to "",
            "download_url" to "/media/app_update.apk", "is_force_update" to false
        )
        // awaitStarted advances the looper clock, so delayed navigation from the splash still
        // runs.
        return Robolectric.buildActivity(SplashActivity::class.java).setup().get().awaitStarted().component?.className
    }

    @Test
    fun withoutSavedLoginGoesToLogin() {
        freshApp()
        assertEquals(LoginActivity::class.java.name, launch())
    }

    @Test
    fun savedLoginSignsInSilently() {
        freshApp()
        val done = BackendStub.register("13299990009").apply { gender = "2"; birthday = "1998-08-08"; basicReq = false }
        saveLogin(BackendStub.issueToken(done))
        assertEquals(MAIN_ACTIVITY, launch())

        freshApp()
        // freshApp runs again first so the repository singleton from the first launch is dropped
        // before the second account signs in.
        saveLogin(BackendStub.issueToken(BackendStub.register("13299990010")))
        assertEquals(OnboardingActivity::class.java.name, launch())
    }

    @Test
    fun expiredTokenGoesToLogin() {
        freshApp()
        // The stub never issued this token, so the silent login must fail and fall back to the
        // login page.
        saveLogin("no-such-token")
        assertEquals(LoginActivity::class.java.name, launch())
    }
}
