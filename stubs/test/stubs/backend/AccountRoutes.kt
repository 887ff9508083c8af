// Stand-in backend routes for accounts (AuthApi / AuthApiImpl paths): logins, SMS codes, binding, profile, check-in,
// hobbies, AI clones, point and logout logs. See BackendStub.kt.
package stubs.backend

import java.time.LocalDate
import java.time.YearMonth
import java.time.format.DateTimeFormatter
import java.util.UUID
import kotlin.random.Random

object AccountRoutes {
    private val stub = BackendStub

    private fun authed(c: Call, block: (Account) -> Reply): Reply =
        stub.userOf(c.token)?.let(block) ?: fail("登录已过期，请重新登录", 401)

    private fun phoneOf(s: String?) = s?.trim()?.removePrefix("+86")?.trim().orEmpty()

    /** True when [code] is the last code sent to [phone]; a code works once. */
    private fun takeCode(phone: String, code: String?) =
        code != null && stub.smsCodes[phone] == code.trim() && stub.smsCodes.remove(phone) != null

    private fun loggedIn(a: Account) = ok("登录成功", "token" to stub.issueToken(a))

    /** WeChat / QQ: a user seen for the first time, or one without a phone, must bind a phone (code 201). */
    private fun thirdParty(find: (Account) -> Boolean, make: (Account) -> Unit): Reply {
        val a = stub.accounts.values.find(find) ?: stub.register(null).also(make)
        return if (a.phone == null) answer(201, "请绑定手机号", "token" to stub.issueToken(a)) else loggedIn(a)
    }

    private fun info(a: Account): Map<String, Any?> {
        val month = YearMonth.now()
        return mapOf(
            "uuid" to a.uuid, "username" to a.username, "nickname" to a.nickname,
            "checkin_number" to a.checkins.size,
            "checkin_month" to a.checkins.count { YearMonth.from(it) == month },
            "checkin_last_month" to a.checkins.count { YearMonth.from(it) == month.minusMonths(1) },
            "checkin_today" to (LocalDate.now() in a.checkins),
            "registration_time" to a.registeredAt.format(DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss")),
            "birthday" to a.birthday, "volume" to 50, "mouse_sensitivity" to 50, "icon" to a.icon,
            "cumulative_duration" to 0, "introduce" to a.introduce, "integral" to a.integral, "cota" to a.integral.toString(),
            "is_setpwd" to if (a.password != null) 1 else 0, "phone_number" to a.phone.orEmpty(),
            "wechat_bound" to (a.wechatId != null), "is_bind_wx" to if (a.wechatId != null) 1 else 0,
            "qq_bound" to (a.qqOpenid != null), "is_bind_qq" to if (a.qqOpenid != null) 1 else 0,
            "gender" to a.gender, "is_basic_req" to if (a.basicReq) 1 else 0,
            // Fields the app's model gives defaults that Gson would otherwise leave null.
            "lang" to "zh", "contellation" to "", "animal" to "", "prefix" to "", "invitation_code" to "",
            "inviter" to "", "she_invitation_code" to "", "tanmu_env" to emptyList<Any>()
        )
    }

    init {
        stub.route("/api/auth/login/") { c ->
            val name = c.str("username")?.trim()
            val a = stub.accounts.values.find { it.username == name || (name != null && it.phone == phoneOf(name)) }
            if (a != null && a.password != null && a.password == c.str("password")) loggedIn(a) else fail("账号或密码错误")
        }
        // Leading slash in AuthApi: served from the host root. Body: the phone as a JSON string; answer: true/false.
        stub.route("/auth/send_verification_code/") { c ->
            val phone = phoneOf(runCatching { com.google.gson.JsonParser.parseString(c.text).asString }.getOrDefault(c.text))
            val valid = Regex("1[3-9]\\d{9}").matches(phone)
            // The six-digit code is only stored in smsCodes, where tests read it as the user would
            // read the text. No message is sent to the phone, unlike a real SMS verification
            // service.
            if (valid) stub.smsCodes[phone] = "%06d".format(Random.nextInt(1_000_000))
            json(valid)
        }
        stub.route("/api/auth/login_reg_by_phone/") { c ->
            val phone = phoneOf(c.str("phone"))
            if (!takeCode(phone, c.str("verification"))) fail("验证码错误或已过期")
            else loggedIn(stub.userByPhone(phone) ?: stub.register(phone))
        }
        // The stand-in has no WeChat server: the SDK's code stands for the WeChat user it was issued to.
        stub.route("/api/wxchat/wechat_login/") { c ->
            val id = c.str("code")?.trim().orEmpty()
            if (id.isEmpty()) fail("微信授权失败") else thirdParty({ it.wechatId == id }) { it.wechatId = id }
        }
        stub.route("/api/qqchat/app_qq_login/") { c ->
            val openid = c.str("openid")?.trim().orEmpty()
            if (openid.isEmpty() || c.str("access_token").isNullOrBlank()) fail("QQ授权失败")
            else thirdParty({ it.qqOpenid == openid }) { it.qqOpenid = openid }
        }
        stub.route("/api/auth/bind_phone_number/") { c ->
            authed(c) { a ->
                val phone = phoneOf(c.str("phone_number"))
                val other = stub.userByPhone(phone)
                when {
                    !takeCode(phone, c.str("code")) -> fail("验证码错误或已过期")
                    other == null || other === a -> { a.phone = phone; ok("绑定成功") }
                    a.phone != null -> fail("该手机号已绑定其他账号")
                    else -> {
                        // A third-party account without a phone joins the account that owns the phone.
                        a.wechatId?.let { other.wechatId = it }
                        a.qqOpenid?.let { other.qqOpenid = it }
                        stub.tokens.replaceAll { _, uuid -> if (uuid == a.uuid) other.uuid else uuid }
                        stub.accounts.remove(a.uuid)
                        ok("绑定成功")
                    }
                }
            }
        }
        stub.route("/api/qqchat/app_bind_qq/") { c ->
            authed(c) { a ->
                val openid = c.str("openid")?.trim().orEmpty()
                when {
                    openid.isEmpty() -> fail("QQ授权失败")
                    stub.accounts.values.any { it !== a && it.qqOpenid == openid } -> fail("该QQ已绑定其他账号")
                    else -> { a.qqOpenid = openid; ok("绑定成功") }
                }
            }
        }
        stub.route("/api/wxchat/app_bind_wechat/") { c ->
            authed(c) { a ->
                val id = c.str("code")?.trim().orEmpty()
                when {
                    id.isEmpty() -> fail("微信授权失败")
                    stub.accounts.values.any { it !== a && it.wechatId == id } -> fail("该微信已绑定其他账号")
                    else -> { a.wechatId = id; ok("绑定成功") }
                }
            }
        }
        stub.route("/api/auth/set_password/") { c ->
            authed(c) { a ->
                val pw = c.str("password").orEmpty()
                if (pw.length < 6) fail("密码至少6位") else { a.password = pw; ok("设置成功") }
            }
        }
        stub.route("/api/auth/reset_password/") { c ->
            val phone = phoneOf(c.str("phone"))
            val a = stub.userByPhone(phone)
            val pw = c.str("new_password").orEmpty()
            when {
                a == null -> fail("该手机号未注册")
                pw.length < 6 -> fail("密码至少6位")
                !takeCode(phone, c.str("code")) -> fail("验证码错误或已过期")
                else -> { a.password = pw; ok("密码重置成功") }
            }
        }
        stub.route("/api/auth/info/") { c -> authed(c) { a -> ok("成功", "info" to info(a)) } }
        stub.route("/api/auth/update_user_info/") { c ->
            authed(c) { a ->
                val nick = c.str("nickname")?.trim().orEmpty()
                when {
                    nick.isEmpty() -> fail("昵称不能为空")
                    stub.accounts.values.any { it !== a && it.nickname == nick } -> fail("昵称已被占用")
                    else -> {
                        a.nickname = nick
                        c.str("icon")?.let { a.icon = it }
                        c.str("introduce")?.let { a.introduce = it }
                        c.str("gender")?.let { a.gender = it }
                        c.str("birthday")?.let { a.birthday = it }
                        if (a.gender != null && a.birthday.isNotEmpty()) a.basicReq = false
                        ok("修改成功")
                    }
                }
            }
        }
        // Multipart "photo" part; no token. Keeps the file and answers its URL, served under /media/.
        stub.route("/api/auth/upload_avatar/") { c ->
            val part = multipartFile(c)
            if (part == null) fail("未收到文件") else {
                val path = "/media/avatar/" + UUID.randomUUID().toString().take(8) + "_" + part.first
                stub.files[path] = part.second
                ok("上传成功", "data" to stub.baseUrl + path)
            }
        }
        stub.route("/api/auth/add_user_hobby/") { c ->
            authed(c) { a ->
                val hobby = c.str("hobby")?.trim().orEmpty()
                if (hobby.isEmpty()) fail("爱好不能为空") else { if (hobby !in a.hobbies) a.hobbies += hobby; ok("添加成功") }
            }
        }
        stub.route("/api/trans/daily_check_in/") { c ->
            authed(c) { a ->
                if (!a.checkins.add(LocalDate.now())) fail("今日已签到，请明天再来") else { a.integral += 10000; ok("签到成功") }
            }
        }
        stub.route("/api/trans/checkins_month/") { c ->
            authed(c) { a ->
                val y = c.str("year")?.toIntOrNull()
                val m = c.str("month")?.toIntOrNull()
                ok("成功", "days" to a.checkins.filter { it.year == y && it.monthValue == m }.map { it.dayOfMonth })
            }
        }
        stub.route("/api/auth/add_point_log/") { c ->
            authed(c) { a -> stub.pointLogs += PointLog(a.uuid, c.str("type").orEmpty(), c.str("content").orEmpty()); ok("记录成功") }
        }
        stub.route("/api/auth/add_logout_log/") { c ->
            authed(c) { a ->
                stub.logoutLog += a.uuid
                stub.tokens.remove(c.token)
                json(mapOf("message" to "退出成功"))
            }
        }
        stub.route("/api/auth/del_user/") { c -> authed(c) { a -> stub.removeAccount(a); ok("注销成功") } }
        stub.route("/api/auth/upsert_ai_clone/") { c ->
            authed(c) { a ->
                val name = c.str("clone_name")?.trim().orEmpty()
                if (name.isEmpty()) fail("分身名称不能为空") else {
                    val code = a.clone?.get("share_code") ?: List(6) { "ABCDEFGHJKLMNPQRSTUVWXYZ23456789".random() }.joinToString("")
                    a.clone = mapOf(
                        "clone_name" to name, "username" to a.nickname, "intro" to c.str("intro").orEmpty(),
                        "share_code" to code, "sex" to c.str("sex"), "clone_avatar" to (c.str("clone_avatar") ?: a.icon.ifEmpty { null })
                    )
                    ok("保存成功", "data" to a.clone)
                }
            }
        }
        stub.route("/api/auth/user_ai_clone/") { c -> authed(c) { a -> ok("成功", "data" to a.clone) } }
        stub.route("/api/auth/ai_clone_by_share_code/") { c ->
            val code = c.str("share_code")?.trim()?.uppercase()
            stub.accounts.values.mapNotNull { it.clone }.find { it["share_code"] == code }
                ?.let { ok("成功", "data" to it) } ?: fail("分享码无效", 404)
        }
    }

    /** The first file part of a multipart body: (file name, bytes). */
    private fun multipartFile(c: Call): Pair<String, ByteArray>? {
        val boundary = c.headers.getFirst("Content-Type")?.substringAfter("boundary=", "")?.trim('"')
        if (boundary.isNullOrEmpty()) return null
        val part = String(c.body, Charsets.ISO_8859_1).split("--$boundary").find { it.contains("filename=") } ?: return null
        val name = Regex("filename=\"([^\"]*)\"").find(part)?.groupValues?.get(1)?.substringAfterLast('/').orEmpty()
        val bytes = part.substringAfter("\r\n\r\n").removeSuffix("\r\n").toByteArray(Charsets.ISO_8859_1)
        return name.replace(Regex("[^A-Za-z0-9._-]"), "").ifEmpty { "file" } to bytes
    }
}
