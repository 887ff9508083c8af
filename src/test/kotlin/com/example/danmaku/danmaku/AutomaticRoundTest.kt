/*
 * Runs the service's automatic round against a fixed captured frame and checks what reaches the
 * overlay: one comment per enabled character, or a backend error shown as a danmaku. Both tests
 * share the static ScreenFrame.bitmap, so each sets it before starting the service and tearDown
 * clears it.
 */
package com.example.danmaku.danmaku

import com.example.danmaku.danmaku.DanmakuTestSupport.shown
import com.example.danmaku.danmaku.DanmakuTestSupport.startService
import com.example.danmaku.danmaku.DanmakuTestSupport.waitUntil
import org.junit.After
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/** The automatic round of the running service (frames come from ScreenFrame, see there). */
@RunWith(RobolectricTestRunner::class)
@Config(shadows = [ShadowFrameImageReader::class, ShadowFrameSurfaceImage::class])
class AutomaticRoundTest {
    @org.junit.Before
    fun setUp() = DanmakuTestSupport.resetSingletons()

    @After
    fun tearDown() {
        // The frame is static, so clearing it keeps one test's frame from feeding the next test's
        // rounds.
        ScreenFrame.bitmap = null
    }

    @Test
    fun charactersCommentOnTheRecognisedScreen() {
        DanmakuTestSupport.login()
        DanmakuTestSupport.enableCharacters("阿杰" to "热血", "小雨" to "冷静")
        ScreenFrame.bitmap = DanmakuTestSupport.solidFrame()
        val service = startService().get()
        // Two items is one reply per enabled character; the round runs on background calls, hence
        // the wait.
        waitUntil { shown(service).size >= 2 }
        val items = shown(service)
        assertTrue(items.map { it.username }.toSet() == setOf("阿杰", "小雨"))
        // Every reply starts with the speaker tag and must describe the frame, whose text contains
        // 画面为.
        assertTrue(items.all { it.message.startsWith("【${it.username}｜") && "画面为" in it.message })
    }

    /** Without a login the round's first call, the game-detection OCR, fails, and the error reaches the overlay as a danmaku. */
    @Test
    fun aBackendErrorIsShownAsDanmaku() {
        BackendStub_logout()
        ScreenFrame.bitmap = DanmakuTestSupport.solidFrame()
        val service = startService().get()
        waitUntil { shown(service).isNotEmpty() }
        assertTrue(shown(service).first().message.contains("请先登录"))
    }

    private fun BackendStub_logout() {
        // The backend stub still answers, but with no stored TOKEN every call goes out without a
        // login.
        stubs.backend.BackendStub.start()
        DanmakuTestSupport.app.getSharedPreferences("user_prefs", 0).edit().remove("TOKEN").commit()
    }
}
