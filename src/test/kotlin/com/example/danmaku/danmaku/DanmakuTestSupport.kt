package com.example.danmaku.danmaku

import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Color
import android.media.projection.MediaProjection
import com.example.danmaku.app.data.model.DanmakuItem
import com.example.danmaku.app.data.model.DanmakuStyleConfig
import com.example.danmaku.app.service.DanmakuService
import com.example.danmaku.app.utils.DanmakuStyleManager
import com.example.danmaku.app.utils.MediaProjectionSingleton
import com.example.danmaku.app.utils.RolePromptManager
import java.lang.reflect.Proxy
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.android.controller.ServiceController
import org.robolectric.shadows.ShadowSettings
import org.robolectric.util.ReflectionHelpers
import org.robolectric.util.ReflectionHelpers.ClassParameter
import stubs.backend.BackendStub

/** Shared steps of the danmaku tests: a logged-in user, enabled characters, the screen-capture grant, the service. */
object DanmakuTestSupport {
    val app: Context get() = RuntimeEnvironment.getApplication()

    fun login(): String {
        BackendStub.start()
        val token = BackendStub.issueToken(BackendStub.register("139" + (10000000..99999999).random()))
        app.getSharedPreferences("user_prefs", Context.MODE_PRIVATE).edit().putString("TOKEN", token).commit()
        return token
    }

    /** Characters the user has added and switched on, as name to label. */
    fun enableCharacters(vararg characters: Pair<String, String>) {
        RolePromptManager.getEnabledCharactersList(app).forEach { RolePromptManager.setSquareCharacterEnabled(app, it, false) }
        val json = org.json.JSONArray(characters.map { (n, l) -> org.json.JSONObject().put("name", n).put("label", l) }).toString()
        RolePromptManager.saveCustom(app, json)
        characters.forEach { RolePromptManager.setCharacterEnabled(app, it.first, true) }
    }

    fun solidFrame(color: Int = Color.RED): Bitmap =
        Bitmap.createBitmap(64, 64, Bitmap.Config.ARGB_8888).apply { eraseColor(color) }

    /** The system's screen-capture grant: a MediaProjection the system would hand out after consent. */
    fun grantScreenCapture() {
        val iface = Class.forName("android.media.projection.IMediaProjection")
        val impl = Proxy.newProxyInstance(iface.classLoader, arrayOf(iface)) { _, m, _ ->
            when (m.returnType) { java.lang.Boolean.TYPE -> false; Integer.TYPE -> 0; else -> null }
        }
        MediaProjectionSingleton.getInstance().mediaProjection = ReflectionHelpers.callConstructor(
            MediaProjection::class.java, ClassParameter.from(Context::class.java, app), ClassParameter(iface, impl)
        )
    }

    /** App-wide singletons keep the first test's Application; each test starts from fresh ones. */
    fun resetSingletons() {
        listOf(
            com.example.danmaku.app.data.api.BackendDanmakuVisionApi::class.java to "instance",
            com.example.danmaku.app.data.api.BackendDanmakuLlmApiImpl::class.java to "instance",
            com.example.danmaku.app.data.api.SiliconFlowApiProvider::class.java to "instance",
            com.example.danmaku.app.data.Repository.DanmakuRepository::class.java to "INSTANCE",
        ).forEach { (cls, field) -> ReflectionHelpers.setStaticField(cls, field, null) }
        com.example.danmaku.app.data.Repository.UserInfoRepositorySingleton.userInfoRepository = null
        MediaProjectionSingleton.getInstance().mediaProjection = null
    }

    /** Where the live-overlay tests begin: fresh singletons, the default danmaku style and a logged-in user. */
    fun startSignedInWithDefaultStyle() {
        resetSingletons()
        DanmakuStyleManager.init(app)
        DanmakuStyleManager.updateStyleConfig(DanmakuStyleConfig.createDefault())
        login()
    }

    /** Starts the service as startForegroundService would, with overlay permission and a capture grant. */
    fun startService(intent: Intent = Intent(app, DanmakuService::class.java).putExtra("use_existing_permission", true)): ServiceController<DanmakuService> {
        // Frame callbacks would otherwise advance the clock until the danmaku have scrolled off the screen.
        org.robolectric.shadows.ShadowChoreographer.setPaused(true)
        ShadowSettings.setCanDrawOverlays(true)
        if (!MediaProjectionSingleton.getInstance().hasValidPermission()) grantScreenCapture()
        return Robolectric.buildService(DanmakuService::class.java, intent).create().startCommand(0, 1)
    }

    fun shown(service: DanmakuService): List<DanmakuItem> = service.activeContainer()?.visibleItems().orEmpty()

    /** A user's drag: progress set with fromUser = true, as the SeekBar's touch handling does. */
    fun drag(bar: android.widget.SeekBar, progress: Int) {
        ReflectionHelpers.callInstanceMethod<Any>(
            bar, "setProgressInternal",
            ClassParameter.from(Int::class.javaPrimitiveType, progress),
            ClassParameter.from(Boolean::class.javaPrimitiveType, true),
            ClassParameter.from(Boolean::class.javaPrimitiveType, false)
        )
    }

    /** Runs the main looper frame by frame (20 ms) while background calls finish, until [done] holds. */
    fun waitUntil(done: () -> Boolean) = com.example.danmaku.login.waitUntil(stepMs = 20, cond = done)
}
