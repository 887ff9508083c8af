// Stand-in backend route for text moderation (backend.example moderation/text/, which AliyunTextModerationService
// calls): a text containing one of BackendStub.sensitiveWords is refused with risk level high; words in
// BackendStub.moderationRisks get their level. See BackendStub.kt.
package stubs.backend

object ModerationRoutes {
    init {
        BackendStub.route("/api/moderation/text/") { c ->
            val text = c.str("text").orEmpty()
            val hits = BackendStub.sensitiveIn(text)
            val risky = BackendStub.moderationRisks.filterKeys { text.contains(it) }
            val level = if (hits.isNotEmpty() || "high" in risky.values) "high" else if (risky.isNotEmpty()) "medium" else "none"
            ok("成功", "data" to mapOf("pass" to (level != "high"), "riskLevel" to level, "labels" to (hits + risky.keys).joinToString(",")))
        }
    }
}
