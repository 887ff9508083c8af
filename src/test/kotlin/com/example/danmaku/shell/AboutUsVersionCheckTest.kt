/*
 * Runs the About us version check and AppUpdateHandler's splash check against the version map that
 * BackendStub serves, changing the version_code between steps. Results arrive asynchronously, so
 * each step waits with waitUntil for a custom toast, the version dot or the latest dialog. The map
 * is reset both before and after each test, so a test or class that runs later sees version 16 as
 * current.
 */
package com.example.danmaku.shell

import android.provider.Settings
import android.view.View
import android.widget.CheckBox
import android.widget.TextView
import com.example.danmaku.R
import com.example.danmaku.app.ui.main.AboutUsActivity
import com.example.danmaku.app.utils.AppUpdateHandler
import com.example.danmaku.login.waitUntil
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotSame
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.After
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import stubs.backend.BackendStub

/** Job 4: check for a new version from About us against the server stand-in. */
@RunWith(RobolectricTestRunner::class)
class AboutUsVersionCheckTest {

    /**
     * The version reported as current is code "16", name "3.9.7", with no intro and no forced
     * update. Tests build newer ones with `current + mapOf(...)`, which replaces only the keys
     * given.
     */
    private val current = mapOf(
        "version_code" to "16", "version_name" to "3.9.7", "update_intro" to "",
        "download_url" to "/media/app_update.apk", "is_force_update" to false
    )

    @Before
    fun server() {
        BackendStub.start()
        BackendStub.latestVersion = current
    }

    /** The next test class (e.g. the splash check) must see the app's own version again. */
    @After
    fun restore() {
        BackendStub.latestVersion = current
    }

    /**
     * The app's toasts use a custom layout, so the text is matched in the view with id toast_text
     * rather than as a plain toast message.
     */
    private fun customToastShown(text: String) = ShadowToast.showedCustomToast(text, R.id.toast_text)

    @Test
    fun sameVersionIsAlreadyLatestAndNewerOneStartsTheDownloadAndShowsItsDot() {
        val about = Robolectric.buildActivity(AboutUsActivity::class.java).setup().get()
        val row = about.findViewById<View>(R.id.ll_row_version_update)

        row.performClick()
        // The server reports code 16, so nothing is newer, the already-latest toast is shown and
        // the version dot stays GONE.
        waitUntil("already-latest toast") { customToastShown("当前已是最新版\n暂无新版本") }
        assertEquals(View.GONE, about.findViewById<View>(R.id.iv_badge_version).visibility)

        BackendStub.latestVersion = current + mapOf("version_code" to "17", "version_name" to "v3.9.8")
        row.performClick()
        waitUntil("download toast") { customToastShown("开始下载，可在通知栏查看进度") }
        waitUntil("version dot") { about.findViewById<View>(R.id.iv_badge_version).visibility == View.VISIBLE }
        assertEquals("发现新版本 3.9.8", about.findViewById<TextView>(R.id.tv_version_update_promo).text.toString())
        // Installing needs the unknown-sources permission first: its dialog leads to the settings page.
        ShadowDialog.getLatestDialog().findViewById<View>(R.id.btnGoSettings).performClick()
        // The go-to-settings button in the permission dialog must start the system page for
        // allowing installs from unknown sources.
        assertEquals(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, shadowOf(about).nextStartedActivity.action)
    }

    @Test
    fun updateDialogKeepsSkipForSevenDaysAndForcedUpdateCannotBePutOff() {
        val activity = Robolectric.buildActivity(AboutUsActivity::class.java).setup().get()
        // Counts calls of the splash check's completion callback; each finished check should add
        // exactly one.
        var done = 0
        BackendStub.latestVersion = current + mapOf("version_code" to "17", "version_name" to "3.9.8", "update_intro" to "修复问题")

        AppUpdateHandler.checkUpdateOnSplash(activity) { done++ }
        waitUntil("update dialog") { ShadowDialog.getLatestDialog()?.isShowing == true }
        val dialog = ShadowDialog.getLatestDialog()
        assertEquals("3.9.8", dialog.findViewById<TextView>(R.id.tvNewVersion).text.toString())
        assertEquals("修复问题", dialog.findViewById<TextView>(R.id.tvUpdateLog).text.toString())
        dialog.findViewById<CheckBox>(R.id.cbSkip7Days).isChecked = true
        dialog.findViewById<View>(R.id.btnLater).performClick()
        // Pressing later with the seven-day skip ticked closes the dialog and completes the check
        // once.
        assertEquals(1, done)

        AppUpdateHandler.checkUpdateOnSplash(activity) { done++ }
        waitUntil("skipped check") { done == 2 }
        // While the skip is in force, the second check for the same version 17 completes without
        // showing a dialog, so the latest dialog is still the old one.
        assertSame(dialog, ShadowDialog.getLatestDialog())

        // Code 18 is newer still and is marked forced. The skip does not hold it back, so a new
        // dialog appears.
        BackendStub.latestVersion = current + mapOf("version_code" to "18", "version_name" to "3.9.9", "is_force_update" to true)
        AppUpdateHandler.checkUpdateOnSplash(activity) { done++ }
        waitUntil("forced update dialog") { ShadowDialog.getLatestDialog() !== dialog }
        val forced = ShadowDialog.getLatestDialog()
        assertNotSame(dialog, forced)
        assertEquals(View.GONE, forced.findViewById<View>(R.id.btnLater).visibility)
        assertEquals(View.GONE, forced.findViewById<View>(R.id.cbSkip7Days).visibility)
        assertEquals(View.VISIBLE, forced.findViewById<View>(R.id.tvForceUpdateBadge).visibility)
        // The forced dialog has no later button and does not complete the check while it is
        // showing, so the count stays at 2.
        assertTrue(done == 2)
    }
}
