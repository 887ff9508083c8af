// Stand-in backend routes for uploaded danmaku (bullet/), vendor push registration ids (tasker/) and the latest app
// version. See BackendStub.kt.
package stubs.backend

object ServiceRoutes {
    init {
        BackendStub.route("/api/bullet/add_bullet") { c ->
            if (c.str("message").isNullOrBlank()) fail("弹幕内容为空") else { BackendStub.danmaku += c.json; ok("上传成功") }
        }
        BackendStub.route("/api/bullet/get_bullets") { json(BackendStub.danmaku.toList()) }
        for (vendor in listOf("mipush", "oppopush", "honorpush", "vivopush", "huaweipush")) {
            BackendStub.route("/api/tasker/${vendor}_add_regid/") { c ->
                val regId = c.str("reg_id")?.trim().orEmpty()
                PushReports.attempts.incrementAndGet()
                when {
                    PushReports.down -> json(mapOf("code" to 503, "message" to "服务维护中"), 503)
                    regId.isEmpty() -> fail("reg_id 为空")
                    else -> { BackendStub.pushRegIds[vendor] = regId; PushReports.received += PushReport(vendor, regId, c.token); ok("上报成功") }
                }
            }
        }
        BackendStub.route("/api/app/latest_version/") {
            val v = BackendStub.latestVersion
            val url = v["download_url"] as? String
            json(if (url != null && url.startsWith("/")) v + ("download_url" to BackendStub.baseUrl + url) else v)
        }
    }
}
