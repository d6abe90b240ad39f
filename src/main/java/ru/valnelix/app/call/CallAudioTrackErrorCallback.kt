/*
 * Logs each AudioTrack playback failure that the WebRTC Java audio device module reports (init,
 * start or runtime) at error level under CALL_AUDIO. It takes no recovery action.
 */
package ru.valnelix.app.call

import android.util.Log
import org.webrtc.audio.JavaAudioDeviceModule

class CallAudioTrackErrorCallback : JavaAudioDeviceModule.AudioTrackErrorCallback {
    override fun onWebRtcAudioTrackInitError(errorMessage: String) {
        Log.e("CALL_AUDIO", "AudioTrack init error: $errorMessage")
    }

    override fun onWebRtcAudioTrackStartError(
        errorCode: JavaAudioDeviceModule.AudioTrackStartErrorCode,
        errorMessage: String
    ) {
        Log.e("CALL_AUDIO", "AudioTrack start error: $errorCode $errorMessage")
    }

    override fun onWebRtcAudioTrackError(errorMessage: String) {
        Log.e("CALL_AUDIO", "AudioTrack error: $errorMessage")
    }
}
