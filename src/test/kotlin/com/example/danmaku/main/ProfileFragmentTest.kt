/*
 * Tests the profile card, daily check-in, and the contact and share rows of ProfileFragment. The
 * card test keeps the backend's single request thread busy with a blocking route, so the fragment
 * can only show the Room cache, then releases it and waits for backend data to replace the cached
 * values. The check-in test writes a cached nickname that differs from the backend one, so it can
 * wait for the backend load to finish before tapping. Contact rows are checked through the system
 * clipboard and sharing through the chooser intent.
 */
package com.example.danmaku.main

import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.content.pm.ActivityInfo
import android.content.pm.ResolveInfo
import android.view.View
import com.example.danmaku.R
import com.example.danmaku.app.data.database.AppDatabase
import com.example.danmaku.app.ui.profile.ProfileFragment
import com.example.danmaku.characters.CharTestSupport.host
import com.example.danmaku.characters.CharTestSupport.idle
import com.example.danmaku.characters.CharTestSupport.lastToast
import com.example.danmaku.login.waitUntil
import com.example.danmaku.main.MainTestSupport.click
import com.example.danmaku.main.MainTestSupport.signIn
import com.example.danmaku.main.MainTestSupport.repo
import com.example.danmaku.main.MainTestSupport.text
import java.net.URL
import java.time.Duration
import java.time.LocalDate
import java.util.concurrent.CountDownLatch
import kotlin.concurrent.thread
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import android.os.Looper
import stubs.backend.BackendStub
import stubs.backend.ok

@RunWith(RobolectricTestRunner::class)
class ProfileFragmentTest {

    @Test
    fun profileCardShowsRoomCacheFirstThenBackend() {
        val account = signIn("卡片")
        // Yesterday's check-in gives the backend a total of 1, which differs from the cached 7, so
        // the two sources can be told apart.
        account.checkins += LocalDate.now().minusDays(1)
        val dao = AppDatabase.getDatabase(RuntimeEnvironment.getApplication()).userInfoDao()
        // Replaces the cached row with a nickname and count the backend never has, so anything
        // seen first must come from Room.
        runBlocking { dao.insertUserInfo(dao.getUserInfo(account.uuid)!!.copy(nickname = "缓存昵称", checkinNumber = 7)) }
        // 后端暂时无响应（单线程服务器被占住），卡片只能来自本地缓存
        val busy = CountDownLatch(1)
        val release = CountDownLatch(1)
        // The handler signals that it is running, then blocks until release, and only then answers
        // with ok().
        BackendStub.route("/test/hold/") { busy.countDown(); release.await(); ok() }
        // The request runs on its own thread so the test can continue. busy.await() returns only
        // once the handler is running and the server is taken.
        thread { URL(BackendStub.baseUrl + "/test/hold/").readBytes() }
        busy.await()

        val view = host(ProfileFragment()).requireView()
        waitUntil { view.text(R.id.tv_nickname) == "缓存昵称" }
        assertEquals("7", view.text(R.id.tv_total_checkin))

        // Releasing lets the held request finish, after which the fragment's own request is
        // served.
        release.countDown()
        waitUntil { view.text(R.id.tv_nickname) == account.nickname }
        assertEquals("1", view.text(R.id.tv_total_checkin))
        // Yesterday's check-in does not count for today, so the button keeps its normal label.
        assertEquals(RuntimeEnvironment.getApplication().getString(R.string.profile_check_in), view.text(R.id.btn_checkin))
    }

    @Test
    fun dailyCheckInAddsPointsOnceAndShowsBackendRefusal() {
        val account = signIn("签到").apply { integral = 2500 }
        // 缓存昵称与后端不同：等到后端加载完成再点签到（加载中时签到后的刷新会被跳过）
        val dao = AppDatabase.getDatabase(RuntimeEnvironment.getApplication()).userInfoDao()
        runBlocking { dao.insertUserInfo(dao.getUserInfo(account.uuid)!!.copy(nickname = "缓存昵称")) }
        val view = host(ProfileFragment()).requireView()
        waitUntil { view.text(R.id.tv_nickname) == account.nickname }
        // Waiting for the backend nickname guarantees the points shown are the 2500 set on the
        // account.
        assertEquals("2500", view.text(R.id.tv_points))

        view.click(R.id.btn_checkin)
        waitUntil { view.text(R.id.btn_checkin) == "已签到" && view.text(R.id.tv_total_checkin) == "1" }
        // 2500 + 10000 = 12500, so one check-in adds 10000 points here.
        assertEquals("12500", view.text(R.id.tv_points))
        // 500 ms of looper time lets the top and points toasts be attached under the content view
        // before they are read.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500))
        val content = view.rootView.findViewById<View>(android.R.id.content)
        assertEquals("签到成功", content.findViewById<View>(R.id.top_toast_container).text(R.id.tv_toast_message))
        assertEquals("积分 +10000", content.findViewById<View>(R.id.points_toast_container).text(R.id.tv_toast_message))
        // A second tap on the checked-in button must not reach the backend, so the account keeps
        // one check-in.
        view.click(R.id.btn_checkin) // 已签到：不再请求
        assertEquals(1, account.checkins.size)

        // 另一台设备今天已签到，本页仍显示「签到」：后端拒绝并提示其消息，按钮恢复可点
        val other = signIn("另一台")
        val page = host(ProfileFragment()).requireView()
        waitUntil { page.text(R.id.tv_nickname) == other.nickname }
        // Checking in directly through the repository makes the backend record today for this
        // account while the page still shows the unchecked label.
        runBlocking { repo().dailyCheckIn(repo().currentUser.value!!.token) }
        page.click(R.id.btn_checkin)
        waitUntil { lastToast() == "今日已签到，请明天再来" }
        // Only the direct check-in added points, so the total is 10000, not 20000.
        assertEquals(10000, other.integral)
        // After the refusal the button must be clickable again.
        assertTrue(page.findViewById<View>(R.id.btn_checkin).isClickable)
    }

    @Test
    fun contactFeedbackAndShareReachClipboardOrShareIntent() {
        val account = signIn("分享")
        val fragment = host(ProfileFragment())
        val view = fragment.requireView()
        val app = RuntimeEnvironment.getApplication()
        val clipboard = app.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
        // Reads the first item of the primary clip as text, and throws if nothing has been copied.
        fun clip() = clipboard.primaryClip!!.getItemAt(0).text.toString()

        view.click(R.id.btn_copy_contact)
        assertEquals("100000001", clip())
        view.click(R.id.ll_business)
        assertEquals("feedback@app.example", clip())
        // 没有邮箱应用：复制反馈邮箱并提示
        clipboard.setPrimaryClip(android.content.ClipData.newPlainText("", ""))
        // No email app resolves here, so the row falls back to copying the address and showing the
        // not-found toast.
        view.click(R.id.ll_submit_feedback)
        assertEquals("feedback@app.example", clip())
        assertEquals(app.getString(R.string.profile_email_not_found), lastToast())

        // 有可分享的应用：弹出分享面板，文本带用户 ID
        shadowOf(app.packageManager).addResolveInfoForIntent(
            Intent(Intent.ACTION_SEND).setType("text/plain"),
            ResolveInfo().apply { activityInfo = ActivityInfo().apply { packageName = "chat.app"; name = "Share" } }
        )
        // With a text/plain ACTION_SEND handler registered, the row starts a chooser that wraps
        // the send intent in EXTRA_INTENT.
        view.click(R.id.ll_share)
        val chooser = shadowOf(fragment.requireActivity()).nextStartedActivity
        assertEquals(Intent.ACTION_CHOOSER, chooser.action)
        val share = chooser.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
        assertTrue(share.getStringExtra(Intent.EXTRA_TEXT)!!.contains(account.uuid))
    }
}
