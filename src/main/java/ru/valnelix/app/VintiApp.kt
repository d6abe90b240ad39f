package ru.valnelix.app

import android.app.Application
import android.util.Log
import org.webrtc.PeerConnectionFactory

class VintiApp : Application() {
    override fun onCreate() {
        super.onCreate()

        try {
            PeerConnectionFactory.initialize(
                PeerConnectionFactory.InitializationOptions.builder(this)
                    .setEnableInternalTracer(true)
                    .createInitializationOptions()
            )

            Log.d("WEBRTC_APP", "PeerConnectionFactory.initialize OK (Application)")
        } catch (t: Throwable) {
            Log.e("WEBRTC_APP", "PeerConnectionFactory.initialize FAILED (Application)", t)
        }
    }
}

/**
 * The backend's base URL, ending in "/": the JVM property valnelix.server where a run sets one (runs and
 * tests point it at the server replacement), else the production address.
 */
val serverBaseUrl: String
    get() = (System.getProperty("valnelix.server") ?: "https://chat-api.example/").trimEnd('/') + "/"

/** The backend's socket, derived from serverBaseUrl (http→ws, https→wss). */
val serverWsUrl: String
    get() = serverBaseUrl.replaceFirst("http", "ws") + "ws"
