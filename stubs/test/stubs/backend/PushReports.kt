// Part of the backend stand-in (see BackendStub.kt): every push registration id the tasker/*_add_regid
// routes accepted, with the caller's token, and a switch that makes those routes fail (HTTP 503).
package stubs.backend

data class PushReport(val vendor: String, val regId: String, val token: String?)

object PushReports {
    val received: MutableList<PushReport> = java.util.Collections.synchronizedList(mutableListOf())
    @Volatile var down = false
}
