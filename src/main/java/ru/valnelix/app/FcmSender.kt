/*
 * Posts a user's push token as JSON to the backend's /auth/fcm-token endpoint on a background
 * thread, then logs the HTTP status or the failure.
 */
package ru.valnelix.app

import android.util.Log
import java.net.HttpURLConnection
import java.net.URL

object FcmSender {

    fun sendTokenToServer(
        baseUrl: String,
        token: String,
        userId: Long
    ) {
        // A new thread runs each call, so the caller never blocks on the network and gets no
        // result back.
        kotlin.concurrent.thread {
            try {
                val url = URL("$baseUrl/auth/fcm-token")
                val connection = url.openConnection() as HttpURLConnection

                connection.requestMethod = "POST"
                connection.setRequestProperty("Content-Type", "application/json")
                connection.setRequestProperty("X-User-Id", userId.toString())
                connection.doOutput = true

                val json = "{\"token\":\"$token\"}"

                connection.outputStream.use { stream ->
                    stream.write(json.toByteArray(Charsets.UTF_8))
                }

                // Reading responseCode sends the request and waits for the status, and an HTTP
                // error code is returned here rather than thrown.
                val responseCode = connection.responseCode

                // an error status throws from inputStream: the connection is let go all the same
                try {
                    connection.inputStream?.close()
                } finally {
                    connection.errorStream?.close()
                    connection.disconnect()
                }

                Log.d("FCM_TOKEN", "Token sent. userId=$userId http=$responseCode")

            } catch (error: Exception) {
                // Any failure, such as a malformed URL or a network error, is only logged, and
                // nothing retries the send.
                Log.e("FCM_TOKEN", "Error sending token. userId=$userId", error)
            }
        }
    }
}
