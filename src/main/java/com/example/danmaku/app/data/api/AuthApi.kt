/*
 * Declares account, login, binding, check-in and upload endpoints as suspend functions that
 * Retrofit turns into HTTP calls. Each annotated method names a path relative to the base URL
 * (unless it starts with "/"), takes its JSON body from the @Body argument and its token from an
 * Authorization header parameter. The reply is converted into the declared model type, and a
 * non-2xx status surfaces as an HttpException. Members with no HTTP annotation, from discordLogin
 * to the end, carry no route here and are implemented by whichever class implements this
 * interface.
 */
package com.example.danmaku.app.data.api

import com.example.danmaku.app.data.model.AddPointLogResponse
import com.example.danmaku.app.data.model.AddUserHobbyRequest
import com.example.danmaku.app.data.model.BindPhoneNumberRequest
import com.example.danmaku.app.data.model.BindPhoneNumberResponse
import com.example.danmaku.app.data.model.BindQQRequest
import com.example.danmaku.app.data.model.BindQQResponse
import com.example.danmaku.app.data.model.BindWechatRequest
import com.example.danmaku.app.data.model.BindWechatResponse
import com.example.danmaku.app.data.model.CheckinMonthRequest
import com.example.danmaku.app.data.model.CheckinMonthResponse
import com.example.danmaku.app.data.model.CheckinResponse
import com.example.danmaku.app.data.model.DeleteUserResponse
import com.example.danmaku.app.data.model.DiscordAuthUrlResponse
import com.example.danmaku.app.data.model.DiscordLoginRequest
import com.example.danmaku.app.data.model.EmailChangePasswordByEmailRequest
import com.example.danmaku.app.data.model.EmailCheckVerifyCodeRequest
import com.example.danmaku.app.data.model.EmailRegisterAutoResponse
import com.example.danmaku.app.data.model.EmailRegisterRequest
import com.example.danmaku.app.data.model.EmailResetPasswordRequest
import com.example.danmaku.app.data.model.GetAiCloneByShareCodeRequest
import com.example.danmaku.app.data.model.GetAiCloneByShareCodeResponse
import com.example.danmaku.app.data.model.GetUserAiCloneResponse
import com.example.danmaku.app.data.model.GoogleLoginRequest
import com.example.danmaku.app.data.model.LoggedInUser
import com.example.danmaku.app.data.model.LoginRequest
import com.example.danmaku.app.data.model.LoginVerificationRequest
import com.example.danmaku.app.data.model.LogoutResponse
import com.example.danmaku.app.data.model.PointLogRequest
import com.example.danmaku.app.data.model.QQLoginApiResult
import com.example.danmaku.app.data.model.QQLoginRequest
import com.example.danmaku.app.data.model.RegisterRequest
import com.example.danmaku.app.data.model.RegisterResponse
import com.example.danmaku.app.data.model.ResetPasswordRequest
import com.example.danmaku.app.data.model.ResetPasswordResponse
import com.example.danmaku.app.data.model.SetPasswordRequest
import com.example.danmaku.app.data.model.SetPasswordResponse
import com.example.danmaku.app.data.model.TwitchAuthUrlResponse
import com.example.danmaku.app.data.model.UpdateUserInfoResponse
import com.example.danmaku.app.data.model.UploadResult
import com.example.danmaku.app.data.model.UpsertAiCloneRequest
import com.example.danmaku.app.data.model.UpsertAiCloneResponse
import com.example.danmaku.app.data.model.UserInfoApi
import com.example.danmaku.app.data.model.WeChatLoginApiResult
import com.example.danmaku.app.data.model.WeChatLoginRequest

import java.io.IOException
import java.security.NoSuchAlgorithmException

import okhttp3.MultipartBody
import okhttp3.RequestBody

import retrofit2.http.Body
import retrofit2.http.GET
import retrofit2.http.Header
import retrofit2.http.Multipart
import retrofit2.http.POST
import retrofit2.http.Part

interface AuthApi {
    @Throws(NoSuchAlgorithmException::class)
    @POST("auth/login/")
    suspend fun login(
        @Body loginRequest: LoginRequest
    ): LoggedInUser

    /**
     * The leading slash makes the path absolute from the host root, so any path segment in the
     * base URL is dropped. The body is the bare phone string rather than a request object, and the
     * reply must convert to a Boolean.
     */
    @POST("/auth/send_verification_code/")
    suspend fun sendVerification( @Body phone: String): Boolean

    /**
     * Returns the same LoggedInUser model as password login, so callers can handle both results
     * the same way.
     */
    @POST("auth/login_reg_by_phone/")
    suspend fun loginRegister(
        @Body loginVerificationRequest: LoginVerificationRequest
    ): LoggedInUser

    @Throws(NoSuchAlgorithmException::class)
    @POST("auth/register/")
    suspend fun register(@Body request: RegisterRequest): RegisterResponse

    /**
     * Sent without an Authorization header, as is qqLogin, unlike bindWechat and bindQQ, which
     * carry the account token.
     */
    @POST("wxchat/wechat_login/")
    suspend fun wechatLogin(@Body wechatLoginRequest: WeChatLoginRequest): WeChatLoginApiResult



    /**
     * The token is passed verbatim as the Authorization header, so any scheme prefix must already
     * be part of the string. This holds for every token header parameter in this interface.
     */
    @POST("auth/bind_phone_number/")
    suspend fun bindPhoneNumber(
        @Header("Authorization") token: String,
        @Body request: BindPhoneNumberRequest
    ): BindPhoneNumberResponse

    @POST("auth/set_password/")
    suspend fun setPassword(
        @Header("Authorization") token: String,
        @Body request: SetPasswordRequest
    ): SetPasswordResponse

    /**
     * Unlike setPassword, this call carries no token, so the request body is its only input.
     */
    @Throws(NoSuchAlgorithmException::class)
    @POST("auth/reset_password/")
    suspend fun resetPassword(
        @Body request: ResetPasswordRequest
    ): ResetPasswordResponse

    @POST("qqchat/app_qq_login/")
    suspend fun qqLogin(
        @Body qqLoginRequest: QQLoginRequest
    ): QQLoginApiResult

    @POST("qqchat/app_bind_qq/")
    suspend fun bindQQ(
        @Header("Authorization") token: String,
        @Body request: BindQQRequest
    ): BindQQResponse

    @POST("wxchat/app_bind_wechat/")
    suspend fun bindWechat(
        @Header("Authorization") token: String,
        @Body request: BindWechatRequest
    ): BindWechatResponse

    /**
     * Header-only POST with no body parameter; logout is built the same way.
     */
    @POST("auth/del_user/")
    suspend fun deleteUser(@Header("Authorization") token: String): DeleteUserResponse

    @POST("auth/add_user_hobby/")
    suspend fun addUserHobby(
        @Header("Authorization") token: String,
        @Body request: AddUserHobbyRequest
    ): UpdateUserInfoResponse

    /**
     * The only GET here, so it sends no body; the token alone selects the user.
     */
    @GET("auth/info/")
    suspend fun getUserInfo(
        @Header("Authorization") token: String
    ): UserInfoApi


    @POST("auth/add_point_log/")
    suspend fun addPointLog(
        @Header("Authorization") token: String,
        @Body request: PointLogRequest
    ): AddPointLogResponse

    @POST("auth/add_logout_log/")
    suspend fun logout(
        @Header("Authorization") token: String
    ): LogoutResponse

    /**
     * Header-only POST under the trans/ prefix. getCheckinsMonth uses the same prefix but adds a
     * CheckinMonthRequest body.
     */
    @POST("trans/daily_check_in/")
    suspend fun dailyCheckIn(
        @Header("Authorization") token: String
    ): CheckinResponse

    @POST("trans/checkins_month/")
    suspend fun getCheckinsMonth(
        @Header("Authorization") token: String,
        @Body request: CheckinMonthRequest
    ): CheckinMonthResponse



    @Multipart
    @POST("/dialogue/app_upload_files/")
    suspend fun uploadUserDanmakuFile(
        @Part file: MultipartBody.Part,
        @Part("up_filename") filename: RequestBody
    ): UploadResult

    // Google OAuth
    @POST("auth/google_login/")
    suspend fun googleLogin(
        @Body request: GoogleLoginRequest,
        @Header("Authorization") authorization: String? = null
    ): LoggedInUser
    
    // Discord OAuth
    @Throws(IOException::class)
    suspend fun discordLogin(
        request: DiscordLoginRequest
    ): LoggedInUser
    
    /**
     * Like discordLogin above and every member below, this has no HTTP annotation or path, so the
     * implementing class must build the request itself.
     */
    suspend fun discordAuthUrl(): DiscordAuthUrlResponse
    
    // Twitch OAuth
    suspend fun twitchAuthUrl(): TwitchAuthUrlResponse
    
    // Email login interface
    @Throws(NoSuchAlgorithmException::class)
    suspend fun loginByEmail(
        email: String,
        password: String
    ): LoggedInUser
    
    /**
     * The email flow returns EmailRegisterAutoResponse, not the RegisterResponse used by phone
     * registration.
     */
    @Throws(NoSuchAlgorithmException::class)
    suspend fun registerWithEmail(
        request: EmailRegisterRequest
    ): EmailRegisterAutoResponse
    
    /**
     * This and sendEmailVerification report their outcome only as a Boolean, with no response
     * model.
     */
    suspend fun checkEmailVerifyCode(
        request: EmailCheckVerifyCodeRequest
    ): Boolean
    
    suspend fun sendEmailVerification(
        email: String
    ): Boolean
    
    /**
     * This and changePasswordByEmail return the same ResetPasswordResponse as resetPassword, so
     * one result handler can serve all three.
     */
    @Throws(NoSuchAlgorithmException::class)
    suspend fun resetPasswordWithEmail(
        request: EmailResetPasswordRequest
    ): ResetPasswordResponse
    
    @Throws(NoSuchAlgorithmException::class)
    suspend fun changePasswordByEmail(
        request: EmailChangePasswordByEmailRequest
    ): ResetPasswordResponse

    // AI克隆相关接口
    suspend fun getAiCloneByShareCode(
        request: GetAiCloneByShareCodeRequest
    ): GetAiCloneByShareCodeResponse

    suspend fun upsertUserAiClone(
        token: String,
        request: UpsertAiCloneRequest
    ): UpsertAiCloneResponse

    suspend fun getUserAiClone(
        token: String
    ): GetUserAiCloneResponse
}
