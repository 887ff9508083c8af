package com.example.danmaku.login

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.os.Looper
import android.view.View
import android.widget.EditText
import android.widget.TextView
import com.example.danmaku.R
import com.example.danmaku.app.data.Repository.UserInfoRepositorySingleton
import com.example.danmaku.app.ui.main.AccountSecurityActivity
import com.example.danmaku.app.utils.PrivacyPolicyManager
import com.example.danmaku.wxapi.WXEntryActivity
import com.tencent.mm.opensdk.channel.MMessageActV2
import com.tencent.mm.opensdk.modelbase.BaseResp
import com.tencent.mm.opensdk.modelmsg.SendAuth
import com.tencent.mm.opensdk.openapi.IWXAPI
import java.lang.reflect.Proxy
import java.time.Duration
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast
import stubs.backend.BackendStub

/** Starts the backend stand-in and forgets the shared repository of an earlier test's app. */
fun freshApp(privacyAgreed: Boolean = true) {
    BackendStub.start()
    UserInfoRepositorySingleton.userInfoRepository = null
    if (privacyAgreed) PrivacyPolicyManager(RuntimeEnvironment.getApplication()).run {
        markPrivacyPolicyAgreed()
        markFirstLaunch()
    }
}

/** Runs the main looper until [cond] holds; coroutines on Dispatchers.IO run on real threads. */
fun waitUntil(what: String = "condition", timeoutMs: Long = 15000, stepMs: Long = 50, cond: () -> Boolean) {
    val end = System.currentTimeMillis() + timeoutMs
    while (true) {
        // Advances the main looper's clock too, so postDelayed navigation (splash, login pages) runs.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(stepMs))
        if (cond()) return
        check(System.currentTimeMillis() < end) { "timed out waiting for $what (last toast: ${lastToast()})" }
        Thread.sleep(20)
    }
}

/** Text of the latest FixedToast (layout custom_toast). */
fun lastToast(): String? =
    ShadowToast.getLatestToast()?.view?.findViewById<TextView>(R.id.toast_text)?.text?.toString()

fun Activity.type(id: Int, text: String) = findViewById<EditText>(id).setText(text)

fun Activity.click(id: Int) = check(findViewById<View>(id).performClick()) { "no click listener" }

/** Waits for the next activity this one starts. */
fun Activity.awaitStarted(): Intent {
    var next: Intent? = null
    waitUntil("an activity started by ${javaClass.simpleName}") { next = shadowOf(this).nextStartedActivity; next != null }
    return next!!
}

const val MAIN_ACTIVITY = "com.example.danmaku.app.ui.main.MainActivity"

/** Waits for the next activity this one starts for a result (also taking it off the plain list). */
fun Activity.awaitStartedForResult(): Intent {
    var next: Intent? = null
    waitUntil("an activity started for result by ${javaClass.simpleName}") {
        next = shadowOf(this).nextStartedActivityForResult?.intent
        next != null
    }
    shadowOf(this).nextStartedActivity
    return next!!
}

/** Signs in as the given saved token, as a user with auto-login switched on. */
fun saveLogin(token: String) {
    RuntimeEnvironment.getApplication().getSharedPreferences("user_prefs", 0).edit()
        .putString("TOKEN", token).putBoolean("AUTO_LOGIN", true).commit()
}

/** 微信开放 SDK 在这里找不到已签名的微信：[page] 换上一台装了微信的设备的 API */
fun weChatInstalledOn(page: AccountSecurityActivity) {
    val weChat = Proxy.newProxyInstance(IWXAPI::class.java.classLoader, arrayOf(IWXAPI::class.java)) { _, m, _ ->
        if (m.returnType == Boolean::class.javaPrimitiveType) true else null
    }
    AccountSecurityActivity::class.java.getDeclaredField("wxApi").apply { isAccessible = true }.set(page, weChat)
}

/** WeChat hands the authorization code back to the app's WXEntryActivity through the SDK channel. */
fun weChatReturnsCode(code: String, waiting: Activity) {
    val app = RuntimeEnvironment.getApplication()
    val resp = SendAuth.Resp().apply {
        this.code = code
        errCode = BaseResp.ErrCode.ERR_OK
        state = "danmaku_wechat_login"
    }
    val extras = Bundle().also { resp.toBundle(it) }
    extras.putString("wx_token_key", "com.tencent.mm.openapi.token")
    MMessageActV2.send(app, MMessageActV2.Args().apply {
        targetPkgName = app.packageName
        targetClassName = WXEntryActivity::class.java.name
        bundle = extras
        content = "weixin://sendresp"
    })
    // Every start goes on the one list the activity shadows read (plain and for-result).
    val intent = checkNotNull(shadowOf(waiting).nextStartedActivity) { "WeChat did not open WXEntryActivity" }
    shadowOf(waiting).nextStartedActivityForResult
    Robolectric.buildActivity(WXEntryActivity::class.java, intent).setup()
}
