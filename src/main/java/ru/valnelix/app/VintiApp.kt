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
