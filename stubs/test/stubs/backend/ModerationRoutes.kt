// Stand-in backend route for text moderation (backend.example moderation/text/, which AliyunTextModerationService
// calls): a text containing one of BackendStub.sensitiveWords is refused with risk level high. See BackendStub.kt.
package stubs.backend

object ModerationRoutes {
    init {
        BackendStub.route("/api/moderation/text/") { c ->
            val hits = BackendStub.sensitiveIn(c.str("text").orEmpty())
            ok("成功", "data" to mapOf("pass" to hits.isEmpty(), "riskLevel" to if (hits.isEmpty()) "none" else "high", "labels" to hits.joinToString(",")))
        }
    }
}
