/*
 * Verifies a phone and one-time code through the unauthenticated API and maps the outcome to an
 * AuthCodeSubmitResult. On success it stores the user id in AuthPrefs, sends any previously saved
 * FCM token to the server, and publishes the id to the shared currentUserId state. It then asks
 * Firebase for the current token and sends that asynchronously. HTTP failures go through
 * handleHttpError; any other exception yields ERROR.
 */
package ru.valnelix.app

import android.content.Context
import android.util.Log
import androidx.compose.runtime.MutableState
import com.google.firebase.messaging.FirebaseMessaging
import org.json.JSONObject
import retrofit2.HttpException
import ru.valnelix.app.auth.AuthCodeSubmitResult
import ru.valnelix.app.auth.AuthPrefs
import ru.valnelix.app.data.api.OtpVerifyRequest
import ru.valnelix.app.data.api.VintiApi

internal class MainActivityOnCreateLoginSubmit(
    private val apiNoAuth: VintiApi,
    private val authPrefs: AuthPrefs,
    private val activity: MainActivity,
    private val currentUserId: MutableState<Long>
) {
    suspend operator fun invoke(phone: String, code: String): AuthCodeSubmitResult {

        // A failure here returns at once, so nothing is stored or sent when verification fails.
        val authVerify = try {
            apiNoAuth.otpVerify(
                OtpVerifyRequest(
                    phone,
                    code
                )
            )
        } catch (e: HttpException) {
            return handleHttpError(e)
        } catch (e: Exception) {
            e.printStackTrace()
            return AuthCodeSubmitResult.ERROR
        }

        return try {
            val userId = authVerify.user_id

            authPrefs.setUserId(userId)

            // A null or blank last_token in the private "fcm" preferences skips this early send.
            val prefs = activity.getSharedPreferences("fcm", Context.MODE_PRIVATE)
            val savedToken = prefs.getString("last_token", null)

            if (!savedToken.isNullOrBlank()) {
                Log.d("FCM_TOKEN", "Sending saved token after login")

                FcmSender.sendTokenToServer(
                    serverBaseUrl.trimEnd('/'),
                    savedToken,
                    userId
                )
            }

            currentUserId.value = userId
            // These listeners run later, after SUCCESS has been returned, so their outcome never
            // changes the result; the saved and the fresh token may both be sent.
            FirebaseMessaging.getInstance().token
                .addOnSuccessListener { token ->
                    Log.d("FCM_TOKEN", "Startup token received userId=$userId")

                    FcmSender.sendTokenToServer(
                        serverBaseUrl.trimEnd('/'),
                        token,
                        userId
                    )
                }
                .addOnFailureListener { e ->
                    Log.e("FCM_TOKEN", "Failed to get token on startup", e)
                }

            AuthCodeSubmitResult.SUCCESS
        } catch (e: HttpException) {
            handleHttpError(e)
        } catch (e: Exception) {
            e.printStackTrace()
            AuthCodeSubmitResult.ERROR
        }
    }

    private fun handleHttpError(e: HttpException): AuthCodeSubmitResult {
        val responseBody = try {
            e.response()?.errorBody()?.string()
        } catch (_: Exception) {
            null
        }

        // A missing, blank or non-JSON body gives an empty detail rather than an exception.
        val detail = try {
            if (responseBody.isNullOrBlank()) {
                ""
            } else {
                JSONObject(responseBody).optString("detail", "")
            }
        } catch (_: Exception) {
            ""
        }

        // A 401 is always INVALID_CODE whatever the body. A 403 becomes APPROVAL_REQUIRED only
        // when detail is exactly approval_required, as with the body
        // {"detail":"approval_required"}; any other 403 falls to ERROR.
        return when {
            e.code() == 401 -> AuthCodeSubmitResult.INVALID_CODE
            e.code() == 403 && detail == "approval_required" -> AuthCodeSubmitResult.APPROVAL_REQUIRED
            else -> {
                e.printStackTrace()
                AuthCodeSubmitResult.ERROR
            }
        }
    }
}
