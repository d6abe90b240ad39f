/*
 * Only logs whether a remote answer description was applied; its create callbacks do nothing.
 */
package ru.valnelix.app.call

import android.util.Log
import org.webrtc.SdpObserver
import org.webrtc.SessionDescription

class RemoteAnswerObserver : SdpObserver {
    override fun onSetSuccess() { Log.d("CALL_WEBRTC", "RemoteDescription set (answer)") }
    override fun onSetFailure(err: String) { Log.e("CALL_WEBRTC", "setRemoteDescription(answer) failed: $err") }
    override fun onCreateSuccess(desc: SessionDescription?) {}
    override fun onCreateFailure(err: String?) {}
}
