/*
 * Drives MainActivity under Robolectric for a signed-in user whose profile needs no more input.
 * One test checks that each bottom tab puts its fragment in the container and lights only its own
 * icon, and that the search page hides the tab bar until back is pressed. The other runs the
 * first-run sequence by moving the paused main looper's clock forward to reach each permission
 * dialog in turn. It then steps the guide to its end and checks that a second launch shows neither
 * the guide nor new dialogs.
 */
package com.example.danmaku.main

import android.Manifest
import android.app.Activity
import android.app.AppOpsManager
import android.app.Dialog
import android.content.Context
import android.os.Process
import android.provider.Settings
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import com.example.danmaku.R
import com.example.danmaku.app.ui.danmaku.DanmakuSettingsFragment
import com.example.danmaku.app.ui.guide.GuideOverlay
import com.example.danmaku.app.ui.home.HomeFragment
import com.example.danmaku.app.ui.main.MainActivity
import com.example.danmaku.app.ui.profile.ProfileFragment
import com.example.danmaku.app.ui.search.SearchFragment
import com.example.danmaku.app.ui.square.CharacterSquareFragment
import com.example.danmaku.app.utils.GuideManager
import com.example.danmaku.app.utils.MediaProjectionSingleton
import com.example.danmaku.characters.CharTestSupport.idle
import com.example.danmaku.main.MainTestSupport.click
import com.example.danmaku.main.MainTestSupport.signIn
import java.time.Duration
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowSettings
import android.os.Looper

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    /**
     * A getter, so each access reads the application of the running test instead of one captured
     * when the class was built.
     */
    private val app get() = RuntimeEnvironment.getApplication()

    /** 已登录且资料完整的用户打开主界面 */
    private fun openMain(): MainActivity {
        // basicReq is cleared on the signed-in account so the profile counts as complete. signIn
        // also rebuilds the repository, so it has to run before the activity is built.
        signIn("主页").basicReq = false
        return Robolectric.buildActivity(MainActivity::class.java).setup().get().also { idle() }
    }

    /**
     * Moves the main looper's clock forward by ms and runs every task due within that window.
     * Calls add up, so each later wait counts from where the previous one stopped.
     */
    private fun later(ms: Long) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms))

    @Test
    fun bottomTabsSwitchPagesAndTabBarHidesUnderSearch() {
        // Saves the guide step as STEP_COUNT - 1 before the activity opens, so this test starts
        // from a stored guide position rather than a first run.
        GuideManager.saveCurrentStep(app, GuideOverlay.STEP_COUNT - 1)
        val main = openMain()
        val root = main.window.decorView
        fun top() = main.supportFragmentManager.findFragmentById(R.id.fragment_container)
        val icons = listOf(R.id.iv_home, R.id.iv_square, R.id.iv_setting, R.id.iv_mine)
        // A tab counts as selected when its icon is fully opaque. Comparing the result with a
        // one-element list checks that exactly one icon is lit.
        fun selectedIcons() = icons.filter { root.findViewById<ImageView>(it).alpha == 1.0f }
        assertTrue(top() is HomeFragment)
        assertEquals(listOf(R.id.iv_home), selectedIcons())

        // The list ends on the home tab, so the loop also covers coming back to the first page
        // after visiting every other tab.
        for ((tab, page) in listOf(
            R.id.tab_square to CharacterSquareFragment::class.java,
            R.id.tab_setting to DanmakuSettingsFragment::class.java,
            R.id.tab_mine to ProfileFragment::class.java,
            R.id.tab_home to HomeFragment::class.java
        )) {
            root.click(tab)
            assertEquals(page, top()!!.javaClass)
            // The tab ids are listed in the same order as the icons, so the tab's index picks its
            // icon. For example, tab_setting is index 2, so iv_setting must be the only opaque
            // icon.
            assertEquals(listOf(icons[listOf(R.id.tab_home, R.id.tab_square, R.id.tab_setting, R.id.tab_mine).indexOf(tab)]), selectedIcons())
        }

        // 首页搜索：搜索页盖住时隐藏底部Tab，返回后恢复
        top()!!.requireView().click(R.id.iv_search)
        assertTrue(top() is SearchFragment)
        assertEquals(View.GONE, root.findViewById<View>(R.id.bottom_tab_bar).visibility)
        // idle() afterwards lets the back stack pop before the container is read again.
        @Suppress("DEPRECATION") main.onBackPressed()
        idle()
        assertTrue(top() is HomeFragment)
        assertEquals(View.VISIBLE, root.findViewById<View>(R.id.bottom_tab_bar).visibility)
    }

    /**
     * Usage-stats access is set to ignored and no screen projection is held, so every permission
     * prompt is due. Each later() call adds to the time already passed since launch.
     */
    @Test
    fun firstRunPromptsPermissionsAndGuideAdvancesUntilDone() {
        (app.getSystemService(Context.APP_OPS_SERVICE) as AppOpsManager)
            .setMode(AppOpsManager.OPSTR_GET_USAGE_STATS, Process.myUid(), app.packageName, AppOpsManager.MODE_IGNORED)
        // With no projection, the activity holds no screen-capture grant, so the screen-capture
        // dialog follows the overlay step.
        MediaProjectionSingleton.getInstance().mediaProjection = null // 首次运行：还没有屏幕捕获授权
        val main = openMain()
        val shadow = shadowOf(main)
        fun dialogTitle() = (ShadowDialog.getLatestDialog() as Dialog).findViewById<TextView>(R.id.tv_permission_notice_title).text.toString()
        fun agree() = (ShadowDialog.getLatestDialog() as Dialog).findViewById<View>(R.id.btn_permission_notice_positive).performClick()
        fun guideButton() = main.findViewById<View>(R.id.btn_guide_action)

        // After 600 ms the guide button is on screen, and one click leaves the saved step at 0.
        later(600)
        guideButton().performClick()
        assertEquals(0, GuideManager.getCurrentStep(main))

        later(1500) // 2 s：使用情况访问
        assertEquals(main.getString(R.string.main_usage_stats_permission_title), dialogTitle())
        agree()
        // Agreeing opens the usage-access settings screen as a plain start, not a start for a
        // result.
        assertEquals(Settings.ACTION_USAGE_ACCESS_SETTINGS, shadow.nextStartedActivity.action)

        later(1000) // 3 s：悬浮窗
        assertEquals(main.getString(R.string.main_overlay_permission_title), dialogTitle())
        agree()
        // The overlay settings screen is started for a result, so the test can hand a result back
        // to the activity.
        val overlay = shadow.nextStartedActivityForResult.intent
        assertEquals(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, overlay.action)
        // 授权悬浮窗后回到应用：接着申请屏幕捕获
        ShadowSettings.setCanDrawOverlays(true)
        // The result code is RESULT_CANCELED, yet canDrawOverlays is already true. The
        // screen-capture dialog is then expected at once, with no more time passing, so the
        // activity must check the permission itself and not trust the code.
        shadow.receiveResult(overlay, Activity.RESULT_CANCELED, null)
        assertEquals(main.getString(R.string.main_screen_capture_permission_title), dialogTitle())

        later(2300) // 5.2 s：通知推送引导
        assertEquals(main.getString(R.string.push_notification_guide_title), dialogTitle())
        agree()
        // single() fails if the request holds anything other than POST_NOTIFICATIONS.
        assertEquals(Manifest.permission.POST_NOTIFICATIONS, shadow.lastRequestedPermission.requestedPermissions.single())

        // From step 0, STEP_COUNT - 1 more clicks pass through the rest of the steps. After them
        // the button is gone and shouldShowGuide is false.
        repeat(GuideOverlay.STEP_COUNT - 1) { guideButton().performClick() }
        assertNull(guideButton())
        assertTrue(!GuideManager.shouldShowGuide(main))

        // 再次打开：引导与权限说明都不再出现
        val dialogs = ShadowDialog.getShownDialogs().size
        // A second activity in the same process. Notifications are granted, then 6000 ms runs past
        // every timed prompt, so the count of shown dialogs must stay the same.
        val again = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
        later(6000)
        assertNull(again.findViewById(R.id.btn_guide_action))
        assertEquals(dialogs, ShadowDialog.getShownDialogs().size)
    }
}
