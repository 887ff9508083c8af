package com.example.danmaku.danmaku

import android.app.usage.UsageEvents
import android.app.usage.UsageStatsManager
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import com.example.danmaku.app.service.DanmakuService
import com.example.danmaku.danmaku.DanmakuTestSupport.app
import com.example.danmaku.danmaku.DanmakuTestSupport.shown
import com.example.danmaku.danmaku.DanmakuTestSupport.startService
import com.example.danmaku.danmaku.DanmakuTestSupport.waitUntil
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowSystem
import org.robolectric.shadows.ShadowUsageStatsManager

/**
 * The non-game OCR round, and game detection, anchors and the quick-click story. The frame is text drawn by Robolectric's
 * native graphics; the vision stand-in reads it with tesseract. (An OCR failure: AutomaticRoundTest.aBackendErrorIsShownAsDanmaku,
 * whose first failing call is the round's game-detection OCR.)
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(
    qualifiers = "w360dp-h640dp-xhdpi", shadows = [ShadowFrameImageReader::class, ShadowFrameSurfaceImage::class],
    // Their System.currentTimeMillis() follows Robolectric's clock (click gaps, the foreground app's recent events).
    instrumentedPackages = ["com.example.danmaku.app.ui.danmaku.DanmakuDataManager", "com.example.danmaku.app.utils.ForegroundAppMonitor"]
)
class OcrRoundTest {
    private val seen = mutableSetOf<String>()

    @Before
    fun setUp() {
        DanmakuTestSupport.resetSingletons()
        DanmakuTestSupport.login()
        DanmakuTestSupport.enableCharacters("阿杰" to "热血")
    }

    @After
    fun tearDown() {
        ScreenFrame.bitmap = null
    }

    /** A screen of black text on white: [title] large at the top, [story] lines in the lower 40 % (a game's dialogue box). */
    private fun textFrame(title: String, vararg story: String): Bitmap {
        val dm = app.resources.displayMetrics
        val frame = Bitmap.createBitmap(dm.widthPixels, dm.heightPixels, Bitmap.Config.ARGB_8888).apply { eraseColor(Color.WHITE) }
        val canvas = Canvas(frame)
        val paint = Paint(Paint.ANTI_ALIAS_FLAG).apply { color = Color.BLACK; textSize = 66f }
        canvas.drawText(title, 20f, dm.heightPixels * 0.15f, paint)
        paint.textSize = 44f
        story.forEachIndexed { i, line -> canvas.drawText(line, 20f, dm.heightPixels * 0.7f + i * 70f, paint) }
        return frame
    }

    private fun waitToSee(service: DanmakuService, vararg messages: String) =
        waitUntil { shown(service).forEach { seen += it.message }; messages.all { it in seen } }

    @Test
    fun textOnAnotherAppsScreenLeadsToDanmaku() {
        val usage = shadowOf(app.getSystemService(UsageStatsManager::class.java))
        usage.addEvent(
            ShadowUsageStatsManager.EventBuilder.buildEvent().setPackage("com.example.reader")
                .setTimeStamp(ShadowSystem.currentTimeMillis() - 1000).setEventType(UsageEvents.Event.ACTIVITY_RESUMED).build()
        )
        ScreenFrame.bitmap = textFrame("今天天气很好", "我们去公园散步")
        val service = startService().get()
        waitUntil { shown(service).isNotEmpty() }
        val line = shown(service).first()
        assertEquals("阿杰", line.username)
        assertTrue(line.message, line.message.startsWith("【阿杰｜热血】") && "公园散步" in line.message)
    }

    @Test
    fun textNamingAGameSwitchesToItsAnchorsAndQuickClicksPlayTheStory() {
        // Robolectric's clock starts near 0, which a first click would take as a quick click after "the last one" at 0.
        shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(5))
        // A single sighting of another game first: it must not keep the game that follows from being taken.
        ScreenFrame.bitmap = textFrame("星穹铁道", "开拓者")
        val service = startService().get()
        waitUntil { shown(service).isNotEmpty() }
        val dm = service.dataManager!!
        ScreenFrame.bitmap = textFrame("原神", "我们一起去城里的冒险家", "协会看看新的委托吧")
        service.requestRoundNow()
        service.requestRoundNow()
        // first sighting of 原神: not yet trusted, automatic rounds run
        waitUntil { dm.currentGameNameDetection == DanmakuService.GameName.yuanshen }
        assertEquals(DanmakuService.GameName.none, dm.currentGameName)

        service.requestRoundNow()
        // Second sighting: the game is taken, its hints shown, and the story line's preset danmaku follow.
        waitUntil { dm.currentGameName == DanmakuService.GameName.yuanshen }
        waitToSee(service, "点一下悬浮按钮可以发送弹幕", "终于等到这一段了")

        // The next line clicked through within 2 s: quick-click mode collects it and plays it once the clicks settle.
        ScreenFrame.bitmap = textFrame("原神", "风起的时候远方的", "钟声又响了起来")
        service.requestRoundNow()
        waitUntil { dm.getQuickClickDanmakuQueue().isNotEmpty() }
        assertFalse("前方高能" in shown(service).map { it.message })
        shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(2200))
        waitToSee(service, "这里的音乐好好听", "前方高能", "截图留念")
        assertFalse(dm.isInQuickClickMode())
    }
}
