/*
 * Implements AuthApi by delegating to a Retrofit proxy, and overrides the calls that need extra
 * handling using a second proxy, Routes, built from the same Retrofit. Login-style overrides fetch
 * a LoginResponse, check the business code with ok, take the token and then call auth/info/ to
 * build a LoggedInUser, so each successful login makes two requests. WeChat and QQ logins test for
 * code 201 first and return a NeedBindPhone result carrying the temporary token instead of
 * failing. Other calls return responses unchanged or reduce them to a code == 200 boolean.
 */
package com.example.danmaku.app.data.api

import com.example.danmaku.app.data.model.BindPhoneNumberRequest
import com.example.danmaku.app.data.model.BindQQRequest
import com.example.danmaku.app.data.model.BindWechatRequest
import com.example.danmaku.app.data.model.CheckinMonthRequest
import com.example.danmaku.app.data.model.CheckinMonthResponse
import com.example.danmaku.app.data.model.DiscordAuthUrlResponse
import com.example.danmaku.app.data.model.DiscordLoginRequest
import com.example.danmaku.app.data.model.DiscordLoginResponse
import com.example.danmaku.app.data.model.EmailChangePasswordByEmailRequest
import com.example.danmaku.app.data.model.EmailCheckVerifyCodeRequest
import com.example.danmaku.app.data.model.EmailRegisterAutoResponse
import com.example.danmaku.app.data.model.EmailRegisterRequest
import com.example.danmaku.app.data.model.EmailResetPasswordRequest
import com.example.danmaku.app.data.model.GetAiCloneByShareCodeRequest
import com.example.danmaku.app.data.model.GetAiCloneByShareCodeResponse
import com.example.danmaku.app.data.model.GetUserAiCloneResponse
import com.example.danmaku.app.data.model.GoogleLoginRequest
import com.example.danmaku.app.data.model.InfoResponse
import com.example.danmaku.app.data.model.LoggedInUser
import com.example.danmaku.app.data.model.LoginRequest
import com.example.danmaku.app.data.model.LoginResponse
import com.example.danmaku.app.data.model.LoginVerificationRequest
import com.example.danmaku.app.data.model.QQLoginApiResult
import com.example.danmaku.app.data.model.QQLoginRequest
import com.example.danmaku.app.data.model.ResetPasswordRequest
import com.example.danmaku.app.data.model.ResetPasswordResponse
import com.example.danmaku.app.data.model.TwitchAuthUrlResponse
import com.example.danmaku.app.data.model.UpdateUserInfoResponse
import com.example.danmaku.app.data.model.UploadResult
import com.example.danmaku.app.data.model.UpsertAiCloneRequest
import com.example.danmaku.app.data.model.UpsertAiCloneResponse
import com.example.danmaku.app.data.model.UserInfoApi
import com.example.danmaku.app.data.model.WeChatLoginApiResult
import com.example.danmaku.app.data.model.WeChatLoginRequest

import okhttp3.MultipartBody
import okhttp3.OkHttpClient

import org.json.JSONObject

import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory
import retrofit2.http.Body
import retrofit2.http.GET
import retrofit2.http.Header
import retrofit2.http.Multipart
import retrofit2.http.POST
import retrofit2.http.Part

/**
 * 后端账号接口的实现（Retrofit）。
 *
 * 带注解的 [AuthApi] 方法直接交给 Retrofit；登录类接口返回 [LoginResponse]（token），再用 auth/info/
 * 取 uuid 与昵称组成 [LoggedInUser]；业务 code 不为 200 时抛出带服务端 message 的异常。
 * 登录类接口 code 为 201 表示该第三方账号尚未绑定手机号（token 为其临时凭证）。
 */
class AuthApiImpl private constructor(
    val client: OkHttpClient,
    retrofit: Retrofit,
    private val api: AuthApi = retrofit.create(AuthApi::class.java)
) : AuthApi by api {

    /**
     * Builds the Retrofit from BASE_URL, the given client and a Gson converter. The private
     * primary constructor then creates the AuthApi proxy from it as a default argument, and routes
     * reuses the same Retrofit.
     */
    constructor(client: OkHttpClient) : this(
        client,
        Retrofit.Builder()
            .baseUrl(BASE_URL)
            .client(client)
            .addConverterFactory(GsonConverterFactory.create())
            .build()
    )

    companion object {
        // Ends in a slash, as Retrofit requires for a base URL with a path; the relative route
        // paths below resolve under /api/.
        const val BASE_URL = "https://api.danmaku.example/api/"
        // Code meaning the third-party account has no phone number bound yet; only wechatLogin and
        // qqLogin check for it.
        private const val CODE_NEED_BIND_PHONE = 201
    }

    /** AuthApi 中没有路径注解的接口，以及仓库额外调用的接口 */
    internal interface Routes {
        /**
         * Routes methods return the raw response models without checking code, so the overrides
         * below either pass the result through ok or compare the code themselves.
         */
        @POST("auth/login/") suspend fun login(@Body request: LoginRequest): LoginResponse
        @POST("auth/login_reg_by_phone/") suspend fun loginRegister(@Body request: LoginVerificationRequest): LoginResponse
        @POST("wxchat/wechat_login/") suspend fun wechatLogin(@Body request: WeChatLoginRequest): LoginResponse
        @POST("qqchat/app_qq_login/") suspend fun qqLogin(@Body request: QQLoginRequest): LoginResponse
        /**
         * The Authorization header is nullable; Retrofit leaves out a header whose value is null.
         */
        @POST("auth/google_login/") suspend fun googleLogin(@Body request: GoogleLoginRequest, @Header("Authorization") authorization: String?): LoginResponse
        /**
         * Discord returns its own response type with the token nested in data, and discordLogin
         * rebuilds a LoginResponse from it.
         */
        @POST("auth/discord_login/") suspend fun discordLogin(@Body request: DiscordLoginRequest): DiscordLoginResponse
        @GET("auth/discord_auth_url/") suspend fun discordAuthUrl(): DiscordAuthUrlResponse
        @GET("auth/twitch_auth_url/") suspend fun twitchAuthUrl(): TwitchAuthUrlResponse
        @POST("auth/twitch_login/") suspend fun twitchLogin(@Body body: Map<String, String>): LoginResponse
        @POST("auth/email_login/") suspend fun emailLogin(@Body body: Map<String, String>): LoginResponse
        @POST("auth/email_register/") suspend fun emailRegister(@Body request: EmailRegisterRequest): EmailRegisterAutoResponse
        @POST("auth/email_check_code/") suspend fun emailCheckCode(@Body request: EmailCheckVerifyCodeRequest): UpdateUserInfoResponse
        @POST("auth/email_send_code/") suspend fun emailSendCode(@Body body: Map<String, String>): UpdateUserInfoResponse
        @POST("auth/email_reset_password/") suspend fun emailResetPassword(@Body request: EmailResetPasswordRequest): ResetPasswordResponse
        @POST("auth/email_change_password/") suspend fun emailChangePassword(@Body request: EmailChangePasswordByEmailRequest): ResetPasswordResponse
        /**
         * The token is sent as the raw Authorization value, with no scheme prefix added here.
         */
        @GET("auth/info/") suspend fun info(@Header("Authorization") token: String): InfoResponse
        @Multipart @POST("auth/upload_avatar/") suspend fun uploadAvatar(@Part photo: MultipartBody.Part): UploadResult
        @POST("auth/update_user_info/") suspend fun updateUserInfo(@Header("Authorization") token: String, @Body body: Map<String, @JvmSuppressWildcards Any?>): UpdateUserInfoResponse
        @POST("auth/ai_clone_by_share_code/") suspend fun aiCloneByShareCode(@Body request: GetAiCloneByShareCodeRequest): GetAiCloneByShareCodeResponse
        @POST("auth/upsert_ai_clone/") suspend fun upsertAiClone(@Header("Authorization") token: String, @Body request: UpsertAiCloneRequest): UpsertAiCloneResponse
        @GET("auth/user_ai_clone/") suspend fun userAiClone(@Header("Authorization") token: String): GetUserAiCloneResponse
    }

    /**
     * Created once per instance from the same Retrofit as api, so both share the client, base URL
     * and converter.
     */
    private val routes = retrofit.create(Routes::class.java)

    /** 业务 code 不为 200 时以服务端 message 抛错 */
    private fun ok(code: Int, message: String?) = check(code == 200) { message ?: "请求失败($code)" }

    /** 由 token 取用户信息，组成已登录用户 */
    private suspend fun userOf(response: LoginResponse): LoggedInUser {
        // Fails before the token is read: ok throws IllegalStateException with the server message,
        // or with a fallback text containing the code when message is null.
        ok(response.code, response.message)
        // A null token also aborts with IllegalStateException, even when code was 200.
        val token = checkNotNull(response.resolvedToken()) { "登录失败：未返回 token" }
        // Second request: the new token fetches auth/info/, and that response's code is checked
        // with ok as well.
        val info = getUserInfo(token)
        // A missing uuid becomes an empty string instead of failing, and the nickname is passed on
        // as returned.
        return LoggedInUser(info.uuid.orEmpty(), info.nickname, token)
    }

    override suspend fun getUserInfo(token: String): UserInfoApi =
        routes.info(token).also { ok(it.code, it.message) }.info

    override suspend fun login(loginRequest: LoginRequest) = userOf(routes.login(loginRequest))

    override suspend fun loginRegister(loginVerificationRequest: LoginVerificationRequest) =
        userOf(routes.loginRegister(loginVerificationRequest))

    override suspend fun wechatLogin(wechatLoginRequest: WeChatLoginRequest): WeChatLoginApiResult {
        val r = routes.wechatLogin(wechatLoginRequest)
        val token = r.resolvedToken()
        // Code 201 alone is not enough. Without a token the response falls through to userOf,
        // whose ok check then throws on 201. For example, code 201 with token T gives
        // NeedBindPhone(code, appid, T), and code 200 logs in normally.
        return if (r.code == CODE_NEED_BIND_PHONE && token != null) {
            // The original WeChat code and appid are carried along with the token.
            WeChatLoginApiResult.NeedBindPhone(wechatLoginRequest.code, wechatLoginRequest.appid, token)
        } else {
            WeChatLoginApiResult.Success(userOf(r))
        }
    }

    override suspend fun qqLogin(qqLoginRequest: QQLoginRequest): QQLoginApiResult {
        val r = routes.qqLogin(qqLoginRequest)
        val token = r.resolvedToken()
        return if (r.code == CODE_NEED_BIND_PHONE && token != null) {
            // Unlike the WeChat case, only the token is carried.
            QQLoginApiResult.NeedBindPhone(token)
        } else {
            QQLoginApiResult.Success(userOf(r))
        }
    }

    // 绑定接口的调用方不看 code，失败须以异常返回
    override suspend fun bindPhoneNumber(token: String, request: BindPhoneNumberRequest) =
        api.bindPhoneNumber(token, request).also { ok(it.code, it.message) }

    override suspend fun bindQQ(token: String, request: BindQQRequest) =
        api.bindQQ(token, request).also { ok(it.code, it.message) }

    override suspend fun bindWechat(token: String, request: BindWechatRequest) =
        api.bindWechat(token, request).also { ok(it.code, it.message) }

    override suspend fun googleLogin(request: GoogleLoginRequest, authorization: String?) =
        userOf(routes.googleLogin(request, authorization))

    override suspend fun discordLogin(request: DiscordLoginRequest): LoggedInUser {
        val r = routes.discordLogin(request)
        // Rebuilds a LoginResponse from the Discord fields so the shared userOf path applies; a
        // null data leaves the token null, and userOf then throws.
        return userOf(LoginResponse(r.message.orEmpty(), r.code, r.data?.token))
    }

    /** Discord 回调：授权码（及 PKCE code_verifier）换取登录 */
    suspend fun discordCallback(code: String, codeVerifier: String?) =
        discordLogin(DiscordLoginRequest(code, codeVerifier))

    /**
     * Auth URL responses are returned as is, with no code check.
     */
    override suspend fun discordAuthUrl() = routes.discordAuthUrl()

    override suspend fun twitchAuthUrl() = routes.twitchAuthUrl()

    /** Twitch：用客户端拿到的 token 换取登录 */
    suspend fun twitchLoginByToken(token: String) = userOf(routes.twitchLogin(mapOf("token" to token)))

    /**
     * Email login posts a plain map of email and password, then follows the same userOf path as
     * the other logins.
     */
    override suspend fun loginByEmail(email: String, password: String) =
        userOf(routes.emailLogin(mapOf("email" to email, "password" to password)))

    /**
     * Registration, password reset and password change responses are returned without a code
     * check; callers must inspect their codes.
     */
    override suspend fun registerWithEmail(request: EmailRegisterRequest) = routes.emailRegister(request)

    /**
     * Any code other than 200 becomes false and the server message is dropped; transport errors
     * still throw.
     */
    override suspend fun checkEmailVerifyCode(request: EmailCheckVerifyCodeRequest) =
        routes.emailCheckCode(request).code == 200

    override suspend fun sendEmailVerification(email: String) =
        routes.emailSendCode(mapOf("email" to email)).code == 200

    override suspend fun resetPasswordWithEmail(request: EmailResetPasswordRequest) = routes.emailResetPassword(request)

    override suspend fun changePasswordByEmail(request: EmailChangePasswordByEmailRequest) = routes.emailChangePassword(request)

    override suspend fun getAiCloneByShareCode(request: GetAiCloneByShareCodeRequest) = routes.aiCloneByShareCode(request)

    override suspend fun upsertUserAiClone(token: String, request: UpsertAiCloneRequest) = routes.upsertAiClone(token, request)

    override suspend fun getUserAiClone(token: String) = routes.userAiClone(token)

    /** 上传头像，成功时 data 为头像 URL */
    suspend fun uploadAvatar(photo: MultipartBody.Part) = routes.uploadAvatar(photo)

    /** 修改资料；gender 1 男 2 女，birthday 为 yyyy-MM-dd，为 null 的字段不提交 */
    suspend fun updateUserInfo(
        token: String,
        nickname: String,
        icon: String?,
        introduce: String?,
        gender: Int?,
        birthday: String?
    ) = routes.updateUserInfo(
        token,
        mapOf("nickname" to nickname, "icon" to icon, "introduce" to introduce, "gender" to gender, "birthday" to birthday)
    )

    /**
     * Wraps year and month in a CheckinMonthRequest and calls the AuthApi overload that is
     * delegated to api.
     */
    suspend fun getCheckinsMonth(token: String, year: Int, month: Int): CheckinMonthResponse =
        getCheckinsMonth(token, CheckinMonthRequest(year, month))

    /** 解析 {code, message}；缺失时 code 为 -1、message 为空串 */
    fun parseBizCodeJson(raw: String): UpdateUserInfoResponse =
        runCatching { JSONObject(raw) }.getOrElse { JSONObject() }
            .let { UpdateUserInfoResponse(it.optInt("code", -1), it.optString("message", "")) }
}
