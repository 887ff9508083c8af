/*
 * Drives the running service's overlay windows directly: the floating button, the menu's typed and
 * spoken danmaku, and the style dialog with its AI character generation. Each overlay is a
 * separate window, found through Robolectric's window-manager shadow by a view id it contains.
 * Touches are built by hand, and the main looper is stepped in 20 ms frames so that window layout
 * lets queued messages through. Results are checked both on screen, through the container's
 * visible items, and at the backend stub, through the danmaku it received. The stub's moderation
 * map is shared state and is cleared after each test.
 */
package com.example.danmaku.danmaku

import android.Manifest
import android.app.Application
import android.content.Intent
import android.graphics.drawable.BitmapDrawable
import android.os.Bundle
import android.os.Looper
import android.speech.SpeechRecognizer
import android.view.MotionEvent
import android.view.View
import android.view.WindowManager
import android.widget.EditText
import android.widget.ImageView
import android.widget.SeekBar
import com.example.danmaku.R
import com.example.danmaku.app.data.api.DanmakuPromptConfig
import com.example.danmaku.app.data.api.LlmUserFacingErrors
import com.example.danmaku.app.data.model.DanmakuItem
import com.example.danmaku.app.service.DanmakuService
import com.example.danmaku.app.ui.danmaku.CharacterCreatedActivity
import com.example.danmaku.app.ui.danmaku.ConfirmAiCharacterActivity
import com.example.danmaku.app.ui.main.MainActivity
import com.example.danmaku.app.utils.RolePromptManager
import com.example.danmaku.danmaku.DanmakuTestSupport.app
import com.example.danmaku.danmaku.DanmakuTestSupport.drag
import com.example.danmaku.danmaku.DanmakuTestSupport.shown
import com.example.danmaku.danmaku.DanmakuTestSupport.waitUntil
import java.time.Duration
import org.json.JSONArray
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowSettings
import org.robolectric.shadows.ShadowSpeechRecognizer
import org.robolectric.shadows.ShadowToast
import org.robolectric.shadows.ShadowWindowManagerImpl
import stubs.backend.BackendStub

/** The floating button, typed and spoken danmaku, and the in-overlay style dialog of the running service. */
@RunWith(RobolectricTestRunner::class)
class OverlayControlsTest {
    /**
     * These are the two characters enabled in setUp, whose replies every test expects.
     */
    private val names = setOf("阿杰", "小雨")

    @Before
    fun setUp() {
        DanmakuTestSupport.startSignedInWithDefaultStyle()
        DanmakuTestSupport.enableCharacters("阿杰" to "热血", "小雨" to "冷静")
    }

    @After
    fun tearDown() {
        // The stub's moderation map outlives a test, so a risk level set in one test would
        // otherwise apply to later ones.
        BackendStub.moderationRisks.clear()
        ShadowSettings.setCanDrawOverlays(false)
    }

    /** The running service (automatic rounds off) with its floating button shown, as the app asks 1.5 s after start. */
    private fun running(): DanmakuService {
        val service = DanmakuTestSupport.startService().get()
        // With automatic rounds off, the only danmaku on screen are those the test triggers.
        service.isAutoDanmaku = false
        // The broadcast is addressed to the app's own package so that it reaches the service's
        // receiver.
        app.sendBroadcast(Intent(DanmakuService.ACTION_SHOW_FLOATING_SIDEBAR).setPackage(app.packageName))
        idle()
        return service
    }

    /** Runs the main looper for [ms] frame by frame (window layout holds plain messages back until a frame has run). */
    private fun idle(ms: Long = 100) = repeat((ms / 20).toInt()) { shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20)) }

    /**
     * first throws when no window contains the id, so a lookup also asserts that the window is
     * shown.
     */
    private fun window(service: DanmakuService, id: Int): View =
        Shadow.extract<ShadowWindowManagerImpl>(service.windowManager).views.first { it.findViewById<View>(id) != null }

    /**
     * Down time is fixed at 0. Only the event time t varies, and it spaces out the gestures.
     */
    private fun touch(v: View, action: Int, x: Float, y: Float, t: Long) =
        v.dispatchTouchEvent(MotionEvent.obtain(0L, t, action, x, y, 0))

    private fun tap(v: View) {
        // A down and an up 50 ms apart at the same point, with no movement between them, count as
        // a tap and not a drag.
        touch(v, MotionEvent.ACTION_DOWN, 5f, 5f, 1000L)
        touch(v, MotionEvent.ACTION_UP, 5f, 5f, 1050L)
    }

    /** Opens the floating menu with a tap and returns the floating window. */
    private fun menu(service: DanmakuService): View =
        window(service, R.id.floating_button).also { tap(it.findViewById(R.id.floating_button)) }

    private fun send(menu: View, text: String) {
        menu.findViewById<EditText>(R.id.et_input).setText(text)
        menu.findViewById<View>(R.id.sendDanmakuButton).performClick()
    }

    /**
     * These are the danmaku the backend stub received whose message contains the text.
     */
    private fun uploaded(text: String) = BackendStub.danmaku.toList().filter { text in it.get("message").asString }

    @Test
    fun draggedButtonFollowsTheFingerAndSnapsToTheNearestEdgeWhileATapOpensTheMenu() {
        val service = running()
        val root = window(service, R.id.floating_button)
        val button = root.findViewById<View>(R.id.floating_button)
        // The drag covers three quarters of the screen width, so it ends past the middle and the
        // snap goes to the right edge.
        val dx = service.resources.displayMetrics.widthPixels * 3 / 4
        touch(button, MotionEvent.ACTION_DOWN, 10f, 10f, 0L)
        touch(button, MotionEvent.ACTION_MOVE, 10f + dx / 2, 30f, 50L)
        val params = root.layoutParams as WindowManager.LayoutParams
        // The position is recorded after the first half of the move.
        val (x1, y1) = params.x to params.y
        touch(button, MotionEvent.ACTION_MOVE, 10f + dx, 50f, 100L)
        // The window moves by exactly what the finger moved since the last event. With dx = 240,
        // the second move adds 120 to x and 20 to y.
        assertEquals(x1 + dx - dx / 2 to y1 + 20, params.x to params.y)
        touch(button, MotionEvent.ACTION_UP, 10f + dx, 50f, 200L)
        // The idle lets the snap animation finish.
        idle(500)
        // The button snaps to the right edge, where x is the screen width minus the window width.
        // The vertical position is kept.
        assertEquals(service.resources.displayMetrics.widthPixels - root.width to y1 + 20, params.x to params.y)
        // A drag does not open the menu; only the later tap does.
        assertEquals(View.GONE, root.findViewById<View>(R.id.menuItemsLayout).visibility)
        tap(button)
        assertEquals(View.VISIBLE, root.findViewById<View>(R.id.menuItemsLayout).visibility)
        // The open menu clears FLAG_NOT_FOCUSABLE so that the text field can take keyboard focus.
        assertEquals(0, params.flags and WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE)
    }

    @Test
    fun typedDanmakuShowsWithTheUserAvatarThenTheCharactersRepliesAreShownAndUploaded() {
        val service = running()
        send(menu(service), "这关的boss好难打")
        // The wait covers the user's line plus one reply per character, and both replies uploaded.
        waitUntil { shown(service).size >= 3 && uploaded("这关的boss好难打").size >= 2 }
        // The user's own danmaku carry the avatarUrl "user", which separates them from character
        // replies.
        val (mine, replies) = shown(service).partition { it.avatarUrl == "user" }
        assertEquals(listOf("这关的boss好难打"), mine.map { it.message })
        assertEquals(names, replies.map { it.username }.toSet())
        assertTrue(replies.all { it.message.startsWith("【${it.username}｜") && "这关的boss好难打" in it.message })
        // Every uploaded entry containing the text is a reply, so the user's own line is shown but
        // never uploaded.
        assertEquals(replies.map { it.message }.toSet(), uploaded("这关的boss好难打").map { it.get("message").asString }.toSet())
    }

    @Test
    fun typedDanmakuRejectedByModerationSendsNothingAndAnEmptyReplyShowsItsToast() {
        val service = running()
        val menu = menu(service)
        send(menu, "一起去赌博吧")
        waitUntil { ShadowToast.getTextOfLatestToast() == "输入内容不合规，请调整后再试" }
        // Extra frames give any late danmaku or upload time to appear before the absence is
        // asserted.
        idle(200)
        assertTrue(shown(service).isEmpty() && uploaded("赌博").isEmpty())

        // Moderation lets a medium-risk word through; the model refuses the topic, which holds no character reply.
        BackendStub.moderationRisks["擦边"] = "medium"
        send(menu, "聊聊擦边的话题")
        waitUntil { ShadowToast.getTextOfLatestToast() == LlmUserFacingErrors.emptyResponse() }
        // The user's line still shows, and the empty model answer adds no reply.
        assertEquals(listOf("聊聊擦边的话题"), shown(service).map { it.message })
        assertTrue(uploaded("擦边").isEmpty())
    }

    /** AiCharacterManageActivity saves a new avatar and broadcasts the character's id; the shown danmaku reload it. */
    @Test
    fun aChangedCharacterAvatarIsReloadedOnTheOverlay() {
        val service = running()
        // Replies must be on screen first, so that avatar views exist to be reloaded.
        send(menu(service), "换个头像吧")
        waitUntil { shown(service).size >= 3 }
        val file = java.io.File(app.filesDir, "avatar.png")
        file.outputStream().use { DanmakuTestSupport.solidFrame(android.graphics.Color.BLUE).compress(android.graphics.Bitmap.CompressFormat.PNG, 100, it) }
        RolePromptManager.saveCustomAvatar(app, "阿杰", file.absolutePath)
        // The extra names the character whose avatar changed. Only that character's views are
        // expected to reload.
        app.sendBroadcast(Intent(DanmakuService.ACTION_REFRESH_DANMAKU_AVATARS).setPackage(app.packageName).putExtra("character_id", "阿杰"))
        val container = service.activeContainer()!!
        // Each danmaku view carries its DanmakuItem under R.id.tag_type, which is how a view is
        // matched to a speaker.
        fun avatar(name: String) = (0 until container.childCount).map { container.getChildAt(it) }
            .first { (it.getTag(R.id.tag_type) as DanmakuItem).username == name }.findViewById<ImageView>(R.id.danmakuAvatar)
        waitUntil { avatar("阿杰").drawable is BitmapDrawable }
        assertEquals(View.VISIBLE, avatar("阿杰").visibility)
        // The other character's avatar is left untouched.
        assertTrue(avatar("小雨").drawable !is BitmapDrawable)
    }

    @Test
    fun spokenDanmakuIsAnsweredWithTheWholeReplyInOneDanmaku() {
        // The microphone is granted beforehand, so the button goes straight to recognition.
        shadowOf(app as Application).grantPermissions(Manifest.permission.RECORD_AUDIO)
        val service = running()
        menu(service).findViewById<View>(R.id.voiceDanmakuButton).performClick()
        val recognizer = shadowOf(ShadowSpeechRecognizer.getLatestSpeechRecognizer())
        // The lookup throws unless the voice result window was added.
        window(service, R.id.voiceResultText)
        recognizer.triggerOnResults(Bundle().apply { putStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION, arrayListOf("这个谜题怎么解")) })
        waitUntil { shown(service).size >= 2 }
        // Extra frames make sure no second reply arrives after the first.
        idle(500)
        val (mine, replies) = shown(service).partition { it.avatarUrl == "user" }
        assertEquals(listOf("这个谜题怎么解"), mine.map { it.message })
        // The spoken path answers with a single danmaku that holds every character's line.
        assertEquals(1, replies.size)
        assertTrue(names.all { "【$it｜" in replies[0].message } && "这个谜题怎么解" in replies[0].message)
    }

    @Test
    fun voiceWithoutMicrophoneAsksMainActivityAndARecognitionErrorShowsTheVoiceErrorToast() {
        BackendStub.userOf(app.getSharedPreferences("user_prefs", 0).getString("TOKEN", null))!!.basicReq = false
        // A live MainActivity is present to receive the permission request made on the service's
        // behalf.
        val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        val service = running()
        val voice = menu(service).findViewById<View>(R.id.voiceDanmakuButton)
        voice.performClick()
        idle()
        val ask = shadowOf(main).lastRequestedPermission
        assertTrue(Manifest.permission.RECORD_AUDIO in ask.requestedPermissions)

        // The user allows it; MainActivity asks the service to re-initialise the recogniser.
        shadowOf(app as Application).grantPermissions(*ask.requestedPermissions)
        // A zero-filled array means PERMISSION_GRANTED, which is 0, for every requested
        // permission.
        main.onRequestPermissionsResult(ask.requestCode, ask.requestedPermissions, IntArray(ask.requestedPermissions.size))
        idle()
        voice.performClick()
        // Recognition fails with ERROR_NO_MATCH.
        shadowOf(ShadowSpeechRecognizer.getLatestSpeechRecognizer()).triggerOnError(SpeechRecognizer.ERROR_NO_MATCH)
        idle()
        // The toast text includes the recognizer's error code.
        assertEquals(app.getString(R.string.voice_recognition_failed, SpeechRecognizer.ERROR_NO_MATCH), ShadowToast.getTextOfLatestToast())
        assertTrue(shown(service).isEmpty())
    }

    @Test
    fun styleDialogMovesTheRunningOverlayAndSavesPositionAndTrackCount() {
        val service = running()
        menu(service).findViewById<View>(R.id.settings).performClick()
        val dialog = window(service, R.id.seekbar_position)
        // In this dialog, position 100 means the bottom and track progress 1 gives three tracks.
        drag(dialog.findViewById(R.id.seekbar_position), 100)
        drag(dialog.findViewById<SeekBar>(R.id.seekbar_track_count), 1)
        idle(500)
        val params = service.rootView!!.layoutParams as WindowManager.LayoutParams
        assertEquals(service.resources.displayMetrics.heightPixels - params.height, params.y)
        assertEquals(100, app.getSharedPreferences("danmaku_settings", 0).getInt("danmaku_position", 0))
        // The dialog's mapping differs from the settings page's, where progress 0 gives one track.
        assertEquals(3, service.activeContainer()!!.trackCount)
        assertTrue(app.getSharedPreferences("danmaku_style", 0).getString("style_config", "")!!.contains("\"trackCount\":3"))
    }

    /** Opens the style dialog from the floating menu, types [prompt] and taps generate; returns the result field. */
    private fun generate(prompt: String): EditText {
        val service = running()
        menu(service).findViewById<View>(R.id.settings).performClick()
        val dialog = window(service, R.id.et_ai_prompt)
        dialog.findViewById<EditText>(R.id.et_ai_prompt).setText(prompt)
        dialog.findViewById<View>(R.id.btn_generate_ai).performClick()
        // The result field is returned, and the generated JSON appears in it.
        return dialog.findViewById(R.id.et_ai_result)
    }

    @Test
    fun styleDialogGeneratesCharactersFromAPromptAndKeepsThemThroughTheConfirmPage() {
        val result = generate("仙侠")
        // The text is not valid JSON while generation runs, so runCatching treats a parse failure
        // as not yet done.
        waitUntil { runCatching { JSONArray(result.text.toString()).length() == 3 }.getOrDefault(false) }
        val generated = JSONArray(result.text.toString())
        // Generated names begin with the prompt keyword.
        assertTrue(generated.getJSONObject(0).getString("name").startsWith("仙侠"))

        val dialog = result.rootView
        // Confirming closes the dialog and starts ConfirmAiCharacterActivity with the keywords and
        // the generated JSON.
        dialog.findViewById<View>(R.id.btn_confirm).performClick()
        idle()
        assertFalse(dialog.isAttachedToWindow)
        val confirm = shadowOf(app as Application).nextStartedActivity
        assertEquals(ConfirmAiCharacterActivity::class.java.name, confirm.component?.className)
        assertEquals("仙侠", confirm.getStringExtra("keywords"))
        assertEquals(generated.toString(), JSONArray(confirm.getStringExtra("generated_content")).toString())

        // The page is built from the recorded intent, because Robolectric only records started
        // activities.
        val page = Robolectric.buildActivity(ConfirmAiCharacterActivity::class.java, confirm).setup().get()
        page.findViewById<View>(R.id.btn_confirm).performClick()
        assertEquals(CharacterCreatedActivity::class.java.name, shadowOf(page).nextStartedActivity.component?.className)
        // After confirmation, every generated name is among the saved custom characters.
        val names = RolePromptManager.getCustomNames(app)
        (0 until generated.length()).forEach { assertTrue(generated.getJSONObject(it).getString("name") in names) }
    }

    @Test
    fun aRefusedGenerationClearsTheResultWithTheRefusalMessage() {
        val result = generate("赌博")
        waitUntil { ShadowToast.getTextOfLatestToast() == DanmakuPromptConfig.refusalUserMessage() }
        // A refused prompt leaves the result field empty.
        assertEquals("", result.text.toString())
    }
}
