/*
 * Logs each AudioRecord failure that the WebRTC Java audio device module reports (init, start or
 * runtime) at error level under CALL_AUDIO. It does not stop or retry the call.
 */
package ru.valnelix.app.call

import android.util.Log
import org.webrtc.audio.JavaAudioDeviceModule

class CallAudioRecordErrorCallback : JavaAudioDeviceModule.AudioRecordErrorCallback {
    override fun onWebRtcAudioRecordInitError(errorMessage: String) {
        Log.e("CALL_AUDIO", "AudioRecord init error: $errorMessage")
    }

    override fun onWebRtcAudioRecordStartError(
        errorCode: JavaAudioDeviceModule.AudioRecordStartErrorCode,
        errorMessage: String
    ) {
        Log.e("CALL_AUDIO", "AudioRecord start error: $errorCode $errorMessage")
    }

    override fun onWebRtcAudioRecordError(errorMessage: String) {
        Log.e("CALL_AUDIO", "AudioRecord error: $errorMessage")
    }
}
