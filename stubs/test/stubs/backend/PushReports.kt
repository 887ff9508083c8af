// Part of the backend stand-in (see BackendStub.kt): every push registration id the tasker/*_add_regid
// routes accepted, with the caller's token; the number of requests they got; a switch that makes them
// fail (HTTP 503).
package stubs.backend

data class PushReport(val vendor: String, val regId: String, val token: String?)

object PushReports {
    val received: MutableList<PushReport> = java.util.Collections.synchronizedList(mutableListOf())
    val attempts = java.util.concurrent.atomic.AtomicInteger()
    @Volatile var down = false
}
