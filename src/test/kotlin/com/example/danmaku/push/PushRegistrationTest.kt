/*
 * Checks that push registrars report vendor ids to the backend stub only after privacy consent. It
 * also checks that an id the backend failed to take stays pending and is sent once on the next app
 * start, and that each vendor service or receiver reports new tokens and tolerates messages.
 * PushReports counts every attempt, keeps accepted reports, and can be set down to refuse them.
 * setUp resets it and lists the app's main process. reported() links each action to the report it
 * caused and waits until the app has cleared the pending id.
 */
package com.example.danmaku.push

import android.app.ActivityManager
import android.content.Context
import android.os.Looper
import android.os.Process
import com.example.danmaku.app.push.HonorMessageServiceImpl
import com.example.danmaku.app.push.HuaweiMessagingService
import com.example.danmaku.app.push.MiPushMessageReceiver
import com.example.danmaku.app.push.OppoDataMessageService
import com.example.danmaku.app.push.VivoPushMessageReceiver
import com.example.danmaku.app.utils.HonorPushRegistrar
import com.example.danmaku.app.utils.HuaweiPushRegistrar
import com.example.danmaku.app.utils.MiPushRegistrar
import com.example.danmaku.app.utils.OppoPushRegistrar
import com.example.danmaku.app.utils.PrivacyPolicyManager
import com.example.danmaku.login.waitUntil
import com.heytap.msp.push.mode.DataMessage
import com.hihonor.push.sdk.HonorPushDataMsg
import com.huawei.hms.push.RemoteMessage
import com.vivo.push.model.UPSNotificationMessage
import com.xiaomi.mipush.sdk.MiPushCommandMessage
import com.xiaomi.mipush.sdk.MiPushMessage
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import stubs.backend.BackendStub
import stubs.backend.PushReport
import stubs.backend.PushReports

@RunWith(RobolectricTestRunner::class)
class PushRegistrationTest {

    private val app get() = RuntimeEnvironment.getApplication()

    @Before
    fun setUp() {
        BackendStub.start()
        PushReports.received.clear()
        PushReports.attempts.set(0)
        PushReports.down = false
        // 设备上主进程总在列表中
        val am = app.getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager
        // Lists the app's package as a running process under the current pid, so the app sees
        // itself in its main process.
        shadowOf(am).setProcesses(listOf(ActivityManager.RunningAppProcessInfo(app.packageName, Process.myPid(), null)))
    }

    /** Runs [action] and waits until the backend has the id of [vendor] and the app has settled it. */
    private fun reported(vendor: String, action: () -> Unit): PushReport {
        // Counting from the earlier size keeps only the reports this action caused. single() fails
        // if the vendor reported more than once.
        val before = PushReports.received.size
        action()
        waitUntil("$vendor reported") { PushReports.received.drop(before).any { it.vendor == vendor } }
        // 上报成功后应用才清除待上报 ID；等它结束，免得下一个 ID 被这次清除覆盖
        val pending = app.getSharedPreferences("push_register_report", Context.MODE_PRIVATE)
        // The next registration waits for this clear, so it cannot wipe out the next id that is
        // saved.
        waitUntil("$vendor no longer pending") { pending.getString("pending_register_id", null) == null }
        return PushReports.received.drop(before).single { it.vendor == vendor }
    }

    /**
     * Idles the main looper 15 times with 20 ms sleeps, about 300 ms of real time, so background
     * work can post and run. It is used where the test asserts that nothing happened.
     */
    private fun settle() = repeat(15) { shadowOf(Looper.getMainLooper()).idle(); Thread.sleep(20) }

    @Test
    fun eachVendorRegistersAfterConsentOnly() {
        val registrars = listOf(MiPushRegistrar::registerIfReady, OppoPushRegistrar::registerIfReady,
            HonorPushRegistrar::registerIfReady, HuaweiPushRegistrar::registerIfReady)
        // Before consent, calling every registrar must make no backend attempt at all.
        registrars.forEach { it(app) }
        settle()
        assertEquals(0, PushReports.attempts.get())

        PrivacyPolicyManager(app).markPrivacyPolicyAgreed()
        val mi = reported("mipush") { MiPushRegistrar.registerIfReady(app) }
        // No login token is saved yet, so the mipush report carries a null token.
        assertEquals(null, mi.token)
        val token = BackendStub.issueToken(BackendStub.register("13800000001"))
        // Saving TOKEN in user_prefs before the other registrations makes each of their reports
        // carry this token.
        app.getSharedPreferences("user_prefs", Context.MODE_PRIVATE).edit().putString("TOKEN", token).commit()
        val others = listOf("oppopush" to OppoPushRegistrar::registerIfReady,
            "honorpush" to HonorPushRegistrar::registerIfReady, "huaweipush" to HuaweiPushRegistrar::registerIfReady)
            .map { (vendor, register) -> reported(vendor) { register(app) } }
        others.forEach { assertEquals(token, it.token) }
        // The four vendors must produce four different registration ids.
        assertEquals(4, (others + mi).map { it.regId }.distinct().size)
    }

    @Test
    fun unsentIdStaysPendingAndIsSentOnce() {
        PrivacyPolicyManager(app).markPrivacyPolicyAgreed()
        // While down, the backend counts the attempt but accepts nothing, so the id stays pending.
        PushReports.down = true
        OppoPushRegistrar.registerIfReady(app)
        waitUntil("first attempt") { PushReports.attempts.get() == 1 }
        settle()
        assertTrue(PushReports.received.isEmpty())

        PushReports.down = false
        // 这台设备只有 OPPO 推送下发 ID（其余厂商的替身给空 ID，应用忽略）
        app.getSharedPreferences("push_standin_tokens", Context.MODE_PRIVATE).edit()
            .putString("xiaomi", "").putString("honor", "").putString("huawei", "").commit()
        // 应用下次启动时发出待上报的 ID，再启动不重复上报
        val sent = reported("oppopush") { app.onCreate() }
        // The first onCreate sends the pending OPPO id. The second must send nothing more, so the
        // attempts are the failed one plus the successful one.
        settle()
        app.onCreate()
        settle()
        assertEquals(2, PushReports.attempts.get())
        // The received list must hold exactly the one report from the restart.
        assertEquals(listOf(sent), PushReports.received.toList())
    }

    @Test
    fun pushServicesReportNewTokensAndHandleMessages() {
        val huawei = Robolectric.buildService(HuaweiMessagingService::class.java).create().get()
        // onNewToken alone must report the new id as the Huawei registration id.
        assertEquals("hw-1", reported("huaweipush") { huawei.onNewToken("hw-1") }.regId)
        huawei.onMessageReceived(RemoteMessage("sender", mapOf("k" to "v")))
        // A null message must be handled without throwing.
        huawei.onMessageReceived(null)

        val honor = Robolectric.buildService(HonorMessageServiceImpl::class.java).create().get()
        assertEquals("honor-1", reported("honorpush") { honor.onNewToken("honor-1") }.regId)
        honor.onMessageReceived(HonorPushDataMsg(0, 7L, null))

        val mi = MiPushMessageReceiver()
        // A register result with a non-zero code and a reason is a failure, so "mi-bad" must never
        // be reported. The last line checks this.
        mi.onReceiveRegisterResult(app, MiPushCommandMessage("register", listOf("mi-bad"), 70000001L, "失败"))
        assertEquals("mi-1", reported("mipush") {
            mi.onReceiveRegisterResult(app, MiPushCommandMessage("register", listOf("mi-1"), 0L, null))
        }.regId)
        mi.onNotificationMessageArrived(app, MiPushMessage(null))
        mi.onCommandResult(app, MiPushCommandMessage("subscribe-topic", emptyList(), 0L, null))

        val vivo = VivoPushMessageReceiver()
        assertEquals("vivo-1", reported("vivopush") { vivo.onReceiveRegId(app, "vivo-1") }.regId)
        vivo.onNotificationMessageClicked(app, UPSNotificationMessage("标题", null, null))

        Robolectric.buildService(OppoDataMessageService::class.java).create().get()
            .processMessage(app, DataMessage("标题", "内容", "m1", null, null))
        // Checked after every service has run, so a late report of the failed id would also be
        // caught.
        assertTrue(PushReports.received.none { it.regId == "mi-bad" })
    }
}
