/*
 * Checks the privacy consent dialog LoginActivity shows when consent is missing. setUp clears
 * consent through freshApp(privacyAgreed = false), empties PushReports and lists the test process
 * as the app's main process. Agreeing stores consent, ends the first launch, leads to a push
 * registration report and keeps the dialog from showing on the next LoginActivity. Disagreeing
 * finishes the page and stores and reports nothing.
 */
package com.example.danmaku.login

import android.app.ActivityManager
import android.os.Looper
import android.os.Process
import android.widget.CheckBox
import com.example.danmaku.R
import com.example.danmaku.app.ui.login.LoginActivity
import com.example.danmaku.app.utils.PrivacyPolicyManager
import org.junit.Assert.assertFalse
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import stubs.backend.PushReports

/** The first-launch privacy consent on the login page. */
@RunWith(RobolectricTestRunner::class)
class PrivacyConsentTest {

    @Before
    fun setUp() {
        freshApp(privacyAgreed = false)
        // PushReports is a shared collection, so clearing it leaves each test only the reports
        // made during that test.
        PushReports.received.clear()
        // The registrars only run in the app's main process.
        val app = RuntimeEnvironment.getApplication()
        shadowOf(app.getSystemService(ActivityManager::class.java))
            .setProcesses(listOf(ActivityManager.RunningAppProcessInfo(app.packageName, Process.myPid(), null)))
    }

    @Test
    fun agreeIsStoredAndNotAskedAgain() {
        Robolectric.buildActivity(LoginActivity::class.java).setup()
        val dialog = ShadowDialog.getLatestDialog()
        assertTrue(dialog.isShowing)
        dialog.findViewById<CheckBox>(R.id.cb_privacy_confirm).isChecked = true
        dialog.findViewById<android.view.View>(R.id.btn_privacy_agree).performClick()
        waitUntil("dialog closed") { !dialog.isShowing }
        val manager = PrivacyPolicyManager(RuntimeEnvironment.getApplication())
        assertTrue(manager.hasAgreedToPrivacyPolicy())
        assertFalse(manager.isFirstLaunch())
        waitUntil("push registration reported") { PushReports.received.isNotEmpty() }

        Robolectric.buildActivity(LoginActivity::class.java).setup()
        // No dialog is created for the second LoginActivity, so the latest dialog is still the one
        // from the first.
        assertSame(dialog, ShadowDialog.getLatestDialog())
    }

    @Test
    fun disagreeClosesTheLoginPage() {
        val login = Robolectric.buildActivity(LoginActivity::class.java).setup().get()
        ShadowDialog.getLatestDialog().findViewById<android.view.View>(R.id.btn_privacy_disagree).performClick()
        assertTrue(login.isFinishing)
        assertFalse(PrivacyPolicyManager(RuntimeEnvironment.getApplication()).hasAgreedToPrivacyPolicy())
        // The pause and idle give any registration a chance to report, so an empty PushReports
        // means none happened, not merely none yet.
        Thread.sleep(200)
        shadowOf(Looper.getMainLooper()).idle()
        assertTrue(PushReports.received.isEmpty())
    }
}
