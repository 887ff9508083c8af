/*
 * Drives the two ways of starting and stopping a live session, the settings switch and the home
 * button, through the overlay-permission request and the start and stop of DanmakuService. It also
 * checks that style settings reach a running overlay. Robolectric only records started services,
 * so each test builds the service itself from the recorded intent and checks its foreground
 * notification and overlay container. setUp gives each test fresh singletons, the default style
 * and a login. tearDown turns the overlay permission off so that no test depends on a grant left
 * by another.
 */
package com.example.danmaku.danmaku

import android.app.Activity
import android.content.Intent
import android.provider.Settings
import android.util.TypedValue
import android.widget.SeekBar
import android.widget.TextView
import androidx.lifecycle.Lifecycle
import com.example.danmaku.R
import com.example.danmaku.app.data.model.DanmakuItem
import com.example.danmaku.app.service.DanmakuService
import com.example.danmaku.app.ui.danmaku.DanmakuSettingsFragment
import com.example.danmaku.app.ui.home.HomeFragment
import com.example.danmaku.app.utils.DanmakuStyleManager
import com.example.danmaku.characters.CharTestSupport.host
import com.example.danmaku.danmaku.DanmakuTestSupport.app
import com.example.danmaku.danmaku.DanmakuTestSupport.drag
import java.time.Duration
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowSettings
import org.robolectric.shadows.ShadowToast

/** Start/stop from the settings switch and the home button with its timer, and style settings that reach the running overlay. */
@RunWith(RobolectricTestRunner::class)
class LiveSessionTest {
    @Before
    fun setUp() = DanmakuTestSupport.startSignedInWithDefaultStyle()

    @After
    fun tearDown() = ShadowSettings.setCanDrawOverlays(false)

    /** The screen has shown [toast] and opened the system's overlay page, starting nothing; the user grants it there. */
    private fun grantOverlayAfterAsking(activity: Activity, toast: Int) {
        // The toast must come first. It shows that the screen noticed the missing permission
        // before it opened the settings page.
        assertEquals(app.getString(toast), ShadowToast.getTextOfLatestToast())
        // Reading nextStartedActivityForResult removes the request from the queue, so later checks
        // see only what follows it.
        val ask = shadowOf(activity).nextStartedActivityForResult
        assertEquals(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, ask.intent.action)
        // No service may start before the grant.
        assertNull(shadowOf(app as android.app.Application).nextStartedService)
        // The flag is set before the result is delivered, because the screen decides from the
        // permission itself and not from the result code.
        ShadowSettings.setCanDrawOverlays(true)
        // Android's overlay settings page always answers RESULT_CANCELED, granted or not.
        shadowOf(activity).receiveResult(ask.intent, Activity.RESULT_CANCELED, null)
    }

    @Test
    fun settingsSwitchAsksForOverlayThenStartsAndStopsTheForegroundService() {
        // The capture grant is present from the start, so the overlay permission is the only thing
        // missing and the click takes the asking path.
        ShadowSettings.setCanDrawOverlays(false)
        DanmakuTestSupport.grantScreenCapture()
        val fragment = host(DanmakuSettingsFragment())
        val switch = fragment.requireView().findViewById<android.view.View>(R.id.iv_danmaku_enabled)

        switch.performClick()
        grantOverlayAfterAsking(fragment.requireActivity(), R.string.home_overlay_required)
        // Half a second of clock lets any start that was posted after the permission result run
        // before the recorded intents are read.
        shadowOf(android.os.Looper.getMainLooper()).idleFor(Duration.ofMillis(500))
        val start = shadowOf(app as android.app.Application).nextStartedService
        assertEquals(DanmakuService::class.java.name, start.component?.className)
        // The extra tells the service to reuse the projection grant that is already held.
        assertTrue(start.getBooleanExtra("use_existing_permission", false))
        assertEquals(app.getString(R.string.home_live_started), ShadowToast.getTextOfLatestToast())
        // The switch state is persisted under danmaku_enabled, so the next check after the stop
        // finds it false.
        assertTrue(app.getSharedPreferences("danmaku_settings", 0).getBoolean("danmaku_enabled", false))

        // The service is built from the exact intent the fragment sent, extras included.
        val controller = DanmakuTestSupport.startService(start)
        val service = controller.get()
        assertNotNull(shadowOf(service).lastForegroundNotification)
        // The service called startForeground and has not stopped being a foreground service.
        assertFalse(shadowOf(service).isForegroundStopped)
        assertNotNull(service.activeContainer())

        // A second click on the same switch stops the session.
        switch.performClick()
        val stop = shadowOf(app as android.app.Application).nextStoppedService
        assertEquals(DanmakuService::class.java.name, stop.component?.className)
        assertEquals(app.getString(R.string.home_live_ended), ShadowToast.getTextOfLatestToast())
        assertFalse(app.getSharedPreferences("danmaku_settings", 0).getBoolean("danmaku_enabled", true))
        // destroy runs onDestroy. The null container afterwards shows that the overlay window was
        // removed.
        controller.destroy()
        assertNull(service.activeContainer())
    }

    @Test
    fun homeButtonAsksForOverlayThenRunsServiceAndTimerUntilStopped() {
        ShadowSettings.setCanDrawOverlays(false)
        DanmakuTestSupport.grantScreenCapture()
        val fragment = host(HomeFragment())
        val view = fragment.requireView()
        val timer = view.findViewById<TextView>(R.id.tv_countdown_time)

        view.findViewById<android.view.View>(R.id.launch_barrage_button_fragment).performClick()
        grantOverlayAfterAsking(fragment.requireActivity(), R.string.overlay_permission_required_start)
        val start = shadowOf(app as android.app.Application).nextStartedService
        assertEquals(DanmakuService::class.java.name, start.component?.className)
        assertEquals(android.view.View.VISIBLE, view.findViewById<android.view.View>(R.id.countdown_container).visibility)
        // The timer starts at zero when the start is recorded.
        assertEquals("00:00:00", timer.text.toString())
        shadowOf(android.os.Looper.getMainLooper()).idleFor(Duration.ofMillis(3500))
        // After 3.5 s the display shows 00:00:03, so it counts whole seconds and drops the
        // fraction.
        assertEquals("00:00:03", timer.text.toString())

        val controller = DanmakuTestSupport.startService(start)
        val service = controller.get()
        assertNotNull(shadowOf(service).lastForegroundNotification)
        assertNotNull(service.activeContainer())

        // Tapping the countdown area is the stop action.
        view.findViewById<android.view.View>(R.id.countdown_container).performClick()
        // The text read at the stop is compared after two more seconds of clock; if it is
        // unchanged, the timer has halted.
        val shownAtStop = timer.text.toString()
        assertEquals(DanmakuService::class.java.name, shadowOf(app as android.app.Application).nextStoppedService.component?.className)
        // After the stop, the start button is visible again.
        assertEquals(android.view.View.VISIBLE, view.findViewById<android.view.View>(R.id.launch_barrage_button_fragment).visibility)
        shadowOf(android.os.Looper.getMainLooper()).idleFor(Duration.ofMillis(2000))
        assertEquals(shownAtStop, timer.text.toString())
        controller.destroy()
        assertNull(service.activeContainer())
    }

    @Test
    fun styleSettingsAreSavedAndSentToTheRunningService() {
        // The service is started first so that the settings page's broadcasts have a receiver.
        val service = DanmakuTestSupport.startService().get()
        val container = service.activeContainer()!!
        val fragment = host(DanmakuSettingsFragment())
        val view = fragment.requireView()

        // Each bar is dragged to an end. Font size at 100 maps to 24, track count at 0 maps to one
        // track, and position at 100 puts the window at the bottom.
        drag(view.findViewById(R.id.seekbar_font_size), 100)
        drag(view.findViewById(R.id.seekbar_track_count), 0)
        drag(view.findViewById(R.id.seekbar_position), 100)
        // The overlay's first layout pass holds the main queue (a sync barrier) until a frame comes, which the paused
        // Choreographer gives only as the clock moves; then the broadcasts reach the service and the move animates.
        shadowOf(android.os.Looper.getMainLooper()).idleFor(Duration.ofMillis(500))
        assertEquals(24f, DanmakuStyleManager.currentStyleConfig.fontSize, 0.01f)
        assertEquals(1, DanmakuStyleManager.currentStyleConfig.trackCount)
        // The style is stored as JSON in danmaku_style, so a field check is enough.
        assertTrue(app.getSharedPreferences("danmaku_style", 0).getString("style_config", "")!!.contains("\"fontSize\":24"))
        // Besides being saved, the track count is applied to the live container.
        assertEquals(1, container.trackCount)
        val params = service.windowParams!!
        // Position 100 puts the window's top at screen height minus window height, so the window
        // sits flush with the bottom.
        assertEquals(app.resources.displayMetrics.heightPixels - params.height, params.y)

        // The overlay's style dialog stores position and track count while the page is paused; resuming shows them
        // and the next pause keeps them.
        val page = fragment.parentFragmentManager
        // Capping the lifecycle at STARTED pauses the fragment while it stays visible.
        page.beginTransaction().setMaxLifecycle(fragment, Lifecycle.State.STARTED).commitNow()
        app.getSharedPreferences("danmaku_settings", 0).edit().putInt("danmaku_position", 85).apply()
        DanmakuStyleManager.updateStyleConfig(DanmakuStyleManager.currentStyleConfig.copy(trackCount = 2))
        page.beginTransaction().setMaxLifecycle(fragment, Lifecycle.State.RESUMED).commitNow()
        // On resume the page reads the stored values: position 85, and track progress 1 for two
        // tracks (progress is track count minus one).
        assertEquals(85, view.findViewById<SeekBar>(R.id.seekbar_position).progress)
        assertEquals(1, view.findViewById<SeekBar>(R.id.seekbar_track_count).progress)
        // Pausing again must not write the page's older values back. Both stored values stay as
        // the dialog left them.
        page.beginTransaction().setMaxLifecycle(fragment, Lifecycle.State.STARTED).commitNow()
        assertEquals(85, app.getSharedPreferences("danmaku_settings", 0).getInt("danmaku_position", 0))
        assertEquals(2, DanmakuStyleManager.currentStyleConfig.trackCount)
        page.beginTransaction().setMaxLifecycle(fragment, Lifecycle.State.RESUMED).commitNow()

        // The furious preset sets four tracks, 35 danmaku per spawn and a 200 ms interval at once.
        view.findViewById<android.view.View>(R.id.btn_mode_furious).performClick()
        shadowOf(android.os.Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
        assertEquals(4, DanmakuStyleManager.currentStyleConfig.trackCount)
        assertEquals(35, DanmakuStyleManager.currentStyleConfig.spawnCount)
        assertEquals(200L, DanmakuStyleManager.currentStyleConfig.spawnIntervalMs)
        // The container follows the preset through the same broadcast path as the dragged bars.
        assertEquals(4, container.trackCount)
    }
}
