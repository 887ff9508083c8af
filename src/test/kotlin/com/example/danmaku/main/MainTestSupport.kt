/*
 * Shared steps for the main-screen and personal-page tests. signIn registers a fresh account on
 * the backend stub and logs a newly built repository into it. The view helpers read text, click,
 * or reach into the latest dialog, and they idle the main looper after actions so the work those
 * actions post has already run.
 */
package com.example.danmaku.main

import android.app.Dialog
import android.view.View
import android.widget.TextView
import com.example.danmaku.app.data.Repository.UserInfoRepository
import com.example.danmaku.app.data.Repository.UserInfoRepositorySingleton
import com.example.danmaku.app.data.model.Result
import com.example.danmaku.characters.CharTestSupport.idle
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertTrue
import org.robolectric.RuntimeEnvironment
import org.robolectric.shadows.ShadowDialog
import stubs.backend.Account
import stubs.backend.BackendStub
import kotlin.random.Random

/** 主界面与个人页测试的公共步骤 */
object MainTestSupport {
    const val PASSWORD = "secret123"

    fun repo(): UserInfoRepository = UserInfoRepositorySingleton.getInstance(RuntimeEnvironment.getApplication())

    /** 在后端注册一个账号并用手机号密码登录（仓库按新应用进程重建） */
    fun signIn(nickname: String): Account {
        BackendStub.start()
        // Clearing the singleton field makes getInstance build a new repository, as a new app
        // process would.
        UserInfoRepositorySingleton.userInfoRepository = null
        // "139" plus a random eight-digit number gives an 11-digit phone, and a random suffix of
        // up to three digits is added to the nickname. This keeps accounts apart when one test
        // signs in more than once.
        val account = BackendStub.register("139" + Random.nextInt(10_000_000, 99_999_999), PASSWORD, nickname + Random.nextInt(1000))
        // runBlocking waits for the login to finish. idle() then runs the main-thread work the
        // login posted.
        assertTrue(runBlocking { repo().login(account.phone!!, PASSWORD, true) } is Result.Success)
        idle()
        return account
    }

    fun View.text(id: Int): String = findViewById<TextView>(id).text.toString()

    /**
     * Idles after the click so the handler's posted work is done before the next assertion.
     */
    fun View.click(id: Int) = findViewById<View>(id).performClick().also { idle() }

    /** 最近弹出的对话框里的视图 */
    fun dialogView(id: Int): View = (ShadowDialog.getLatestDialog() as Dialog).findViewById(id)
}
