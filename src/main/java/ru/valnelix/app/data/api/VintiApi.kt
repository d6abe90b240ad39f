/*
 * Declares the app's HTTP calls as Retrofit suspend functions covering auth, dialogs, messages,
 * profile, uploads and event sync, plus a factory that builds a working instance. The create
 * function chains a header interceptor and a logger into OkHttp, then hands that client and a
 * Moshi converter to Retrofit, which turns each declared path and body into a request and parses
 * the JSON reply into the return type. Suspend functions can only be called from a coroutine or
 * another suspend function.
 */
package ru.valnelix.app.data.api

import com.squareup.moshi.Moshi
import com.squareup.moshi.kotlin.reflect.KotlinJsonAdapterFactory
import java.util.concurrent.TimeUnit
import okhttp3.Interceptor
import okhttp3.MultipartBody
import okhttp3.OkHttpClient
import okhttp3.RequestBody
import okhttp3.logging.HttpLoggingInterceptor
import retrofit2.Retrofit
import retrofit2.converter.moshi.MoshiConverterFactory
import retrofit2.http.Body
import retrofit2.http.GET
import retrofit2.http.Multipart
import retrofit2.http.PATCH
import retrofit2.http.POST
import retrofit2.http.PUT
import retrofit2.http.Part
import retrofit2.http.Path
import retrofit2.http.Query

interface VintiApi {
    @POST("auth/lookup")
    suspend fun lookup(@Body req: LookupRequest): LookupResponse

    @POST("auth/login2")
    suspend fun login2(@Body req: Login2Request): LoginResponse

    @POST("auth/otp/request")
    suspend fun otpRequest(@Body req: OtpRequest): OtpResponse

    @POST("auth/otp/verify")
    suspend fun otpVerify(@Body req: OtpVerifyRequest): OtpVerifyResponse

    @POST("auth/login")
    suspend fun login(@Body req: LoginRequest): LoginResponse

    @GET("dialogs")
    suspend fun listDialogs(): ListDialogsResponse

    @POST("dialogs/get-or-create")
    suspend fun getOrCreateDialog(@Body req: GetOrCreateDialogRequest): GetOrCreateDialogResponse

    @GET("dialogs/{dialogId}/messages")
    suspend fun listMessages(@Path("dialogId") dialogId: Long, @Query("before") before: Long? = null, @Query("limit") limit: Int = 50): ListMessagesResponse

    @POST("messages")
    suspend fun sendMessage(@Body body: SendMessageRequest): SendMessageResponse

    @POST("messages/media")
    suspend fun sendMediaMessage(@Body body: SendMediaMessageRequest): SendMessageResponse

    /**
     * Every value goes in the query string and there is no body; a null reason is omitted, and the
     * reply is parsed into a loose map rather than a typed class.
     */
    @POST("messages/call_event")
    suspend fun sendCallEvent(
        @Query("peer_id") peerId: Long,
        @Query("duration_sec") durationSec: Int,
        @Query("call_id") callId: String,
        @Query("caller_id") callerId: Long,
        @Query("result") result: String = "completed",
        @Query("reason") reason: String? = null
    ): Map<String, Any>

    @PATCH("messages/{messageId}/seen")
    suspend fun markSeen(@Path("messageId") messageId: Long, @Body body: MarkSeenRequest = MarkSeenRequest()): Map<String, Any>

    @GET("profile/{userId}")
    suspend fun getProfile(@Path("userId") userId: Long): ProfileMeResponse

    @PUT("profile/me")
    suspend fun updateProfileMe(@Body req: ProfileUpdateRequest): ProfileMeResponse

    @POST("profile/me/avatar")
    @Multipart
    suspend fun uploadAvatar(
        @Part file: MultipartBody.Part
    ): ProfileMeResponse

    @GET("profile/me")
    suspend fun getProfileMe(): ProfileMeResponse


    @POST("uploads")
    @Multipart
    suspend fun uploadFile(
        @Part("dialog_id") dialogId: RequestBody,
        @Part file: MultipartBody.Part
    ): UploadResponse

    @GET("sync/events")
    suspend fun syncEvents(
        @Query("after_event_id") after: Long? = null,
        @Query("limit") limit: Int = 500
    ): SyncEventsResponse

    companion object {
        fun create(baseUrl: String, userId: Long? = null): VintiApi {
            // userId is captured when create runs, so a different user needs a new instance; with
            // a null userId no X-User-Id header is added.
            val auth = Interceptor { chain ->
                val b = chain.request().newBuilder()
                if (userId != null) b.addHeader("X-User-Id", userId.toString())
                chain.proceed(b.build())
            }

            val log = HttpLoggingInterceptor()
            // можно поставить BASIC для дебага
            log.level = HttpLoggingInterceptor.Level.NONE

            // Application interceptors run in the order added, so the logger sees the request
            // after X-User-Id is set; a lost connection is retried, with 10 s to connect and 20 s
            // per read.
            val ok = OkHttpClient.Builder()
                .addInterceptor(auth)
                .addInterceptor(log)
                .retryOnConnectionFailure(true)
                .connectTimeout(10, TimeUnit.SECONDS)
                .readTimeout(20, TimeUnit.SECONDS)
                .build()

            // KotlinJsonAdapterFactory builds adapters by reflection, so Kotlin nullability and
            // default parameter values are honoured.
            val moshi = Moshi.Builder().add(KotlinJsonAdapterFactory()).build()
            // Relative paths such as auth/lookup resolve against baseUrl, and Retrofit rejects a
            // baseUrl without a trailing slash.
            return Retrofit.Builder()
                .baseUrl(baseUrl)
                .addConverterFactory(MoshiConverterFactory.create(moshi))
                .client(ok)
                .build().create(VintiApi::class.java)
        }
    }
}
