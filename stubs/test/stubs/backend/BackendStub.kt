// Stand-in for the app's backend servers (https://api.danmaku.example/api/..., https://backend.example/api/...,
// not reachable here): one small in-memory HTTP server on a free localhost port. BackendStub.start() sets the
// system property danmaku.server.url, which OkHttpClientProvider sends every request to. Routes live in files
// named *Routes.kt in this package: an `object XxxRoutes { init { BackendStub.route("/path/") { call -> ... } } }`
// is found and loaded by start(), so adding a file adds its routes.
package stubs.backend

import com.google.gson.Gson
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import com.sun.net.httpserver.Headers
import com.sun.net.httpserver.HttpServer
import java.io.File
import java.net.InetSocketAddress
import java.net.URLConnection
import java.time.LocalDate
import java.time.LocalDateTime
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap

/** One request as a route sees it. */
class Call(val method: String, val path: String, val headers: Headers, val body: ByteArray) {
    val text: String get() = String(body, Charsets.UTF_8)
    val json: JsonObject by lazy { runCatching { JsonParser.parseString(text).asJsonObject }.getOrElse { JsonObject() } }
    fun str(key: String): String? = json.get(key)?.takeIf { it.isJsonPrimitive }?.asString

    /** The Authorization header without a "Bearer " prefix (the app sends both forms). */
    val token: String? get() = headers.getFirst("Authorization")?.trim()?.removePrefix("Bearer ")?.trim()?.ifEmpty { null }
}

class Reply(val status: Int, val type: String, val body: ByteArray)

private val gson = Gson()

fun json(value: Any?, status: Int = 200) =
    Reply(status, "application/json; charset=utf-8", gson.toJson(value).toByteArray())

/** Business answer {code, message, ...}: HTTP 200, the outcome is in code, as the app's parsers read it. */
fun answer(code: Int, message: String, vararg extra: Pair<String, Any?>) =
    json(mapOf("code" to code, "message" to message) + extra)

fun ok(message: String = "成功", vararg extra: Pair<String, Any?>) = answer(200, message, *extra)

fun fail(message: String, code: Int = 400) = answer(code, message)

/** An account of the stand-in backend. */
class Account(val uuid: String, var username: String) {
    var password: String? = null
    var phone: String? = null
    var wechatId: String? = null
    var qqOpenid: String? = null
    var nickname = "用户" + uuid.take(6)
    var icon = ""
    var introduce = ""
    var gender: String? = null
    var birthday = ""
    var integral = 0
    /** 1 in is_basic_req until the user has sent gender and birthday (the app then shows onboarding). */
    var basicReq = true
    val registeredAt: LocalDateTime = LocalDateTime.now()
    val checkins = sortedSetOf<LocalDate>()
    val hobbies = mutableListOf<String>()
    /** The AI clone: clone_name, username, intro, share_code, sex, clone_avatar. */
    var clone: Map<String, String?>? = null
}

data class PointLog(val uuid: String, val type: String, val content: String)

object BackendStub {
    private val routes = ConcurrentHashMap<String, (Call) -> Reply>()
    private var server: HttpServer? = null

    /** Base URL of the running server, e.g. http://127.0.0.1:40123. */
    lateinit var baseUrl: String
        private set

    // ---- state, readable by tests as a user would see it ----
    val accounts = ConcurrentHashMap<String, Account>()
    val tokens = ConcurrentHashMap<String, String>()
    /** Last SMS code "sent" to each phone (the text message the user reads). */
    val smsCodes = ConcurrentHashMap<String, String>()
    /** Push registration id reported per vendor path (e.g. "mipush" -> regId). */
    val pushRegIds = ConcurrentHashMap<String, String>()
    val logoutLog: MutableList<String> = java.util.Collections.synchronizedList(mutableListOf())
    val pointLogs: MutableList<PointLog> = java.util.Collections.synchronizedList(mutableListOf())
    val danmaku: MutableList<JsonObject> = java.util.Collections.synchronizedList(mutableListOf())
    /** Uploaded files by path under /media/. */
    val files = ConcurrentHashMap<String, ByteArray>()
    /** Latest app version served to VersionUpdateManager (default: the app's own 16 / 3.9.7). */
    @Volatile var latestVersion: Map<String, Any?> = mapOf(
        "version_code" to "16", "version_name" to "3.9.7", "update_intro" to "",
        "download_url" to "/media/app_update.apk", "is_force_update" to false
    )
    /** Words that sensitive-name detection, text moderation and the LLM stand-in refuse. */
    val sensitiveWords = listOf("暴力", "色情", "赌博", "毒品", "枪支", "恐怖袭击", "诈骗")

    fun sensitiveIn(text: String) = sensitiveWords.filter { text.contains(it) }
    /** Words a test gives a text-moderation risk level ("high" refuses, "medium" passes); the LLM stand-in does not refuse them. */
    val moderationRisks = ConcurrentHashMap<String, String>()
    /** Person names a test marks for sensitive-name detection only; role generation and text moderation do not refuse them. */
    val sensitivePersons: MutableSet<String> = ConcurrentHashMap.newKeySet()

    fun route(path: String, handler: (Call) -> Reply) {
        routes[norm(path)] = handler
    }

    private fun norm(path: String) = path.replace(Regex("/+"), "/").trimEnd('/')

    /** Starts the server once, points the app at it and returns its base URL. */
    @Synchronized
    fun start(): String {
        if (server == null) {
            val loader = BackendStub::class.java.classLoader
            loader.getResource("stubs/backend")?.let { File(it.toURI()) }
                ?.list()?.filter { it.endsWith("Routes.class") }
                ?.forEach { Class.forName("stubs.backend." + it.removeSuffix(".class"), true, loader) }
            val s = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
            s.createContext("/") { ex ->
                val call = Call(ex.requestMethod, norm(ex.requestURI.path), ex.requestHeaders, ex.requestBody.readBytes())
                val reply = try {
                    routes[call.path]?.invoke(call)
                        ?: files[call.path]?.let { Reply(200, URLConnection.guessContentTypeFromName(call.path) ?: "application/octet-stream", it) }
                        ?: json(mapOf("code" to 404, "message" to "Not Found"), 404)
                } catch (e: Exception) {
                    json(mapOf("code" to 500, "message" to "服务器错误: ${e.message}"), 500)
                }
                ex.responseHeaders.add("Content-Type", reply.type)
                ex.sendResponseHeaders(reply.status, if (reply.body.isEmpty()) -1 else reply.body.size.toLong())
                ex.responseBody.use { it.write(reply.body) }
            }
            s.start()
            server = s
            baseUrl = "http://127.0.0.1:${s.address.port}"
        }
        System.setProperty("danmaku.server.url", baseUrl)
        return baseUrl
    }

    // ---- accounts and tokens ----
    fun userByPhone(phone: String) = accounts.values.find { it.phone == phone }

    /** The account a token belongs to, or null for an unknown token. */
    fun userOf(token: String?) = token?.let { tokens[it] }?.let { accounts[it] }

    /** Makes an account, as if the user had registered earlier. */
    fun register(phone: String?, password: String? = null, nickname: String? = null): Account =
        Account(UUID.randomUUID().toString(), phone ?: "u" + UUID.randomUUID().toString().take(8)).also { a ->
            a.phone = phone
            a.password = password
            nickname?.let { a.nickname = it }
            accounts[a.uuid] = a
        }

    /** Issues a new login token for the account. */
    fun issueToken(account: Account): String =
        UUID.randomUUID().toString().replace("-", "").also { tokens[it] = account.uuid }

    fun removeAccount(account: Account) {
        accounts.remove(account.uuid)
        tokens.values.removeIf { it == account.uuid }
    }
}
