/*
 * Handles the result of createAnswer on the answering side. The created answer is first installed
 * as the local description. Only after that succeeds is its SDP sent to the peer through
 * CallSignaling and the activity's webrtcStarted flag raised. A failure at either step is logged
 * and ends the chain.
 */
package ru.valnelix.app.call

import android.util.Log
import org.webrtc.PeerConnection
import org.webrtc.SdpObserver
import org.webrtc.SessionDescription

class CreateAnswerObserver(
    private val pc: PeerConnection,
    private val activity: CallActivity,
    private val cid: String
) : SdpObserver {
    override fun onCreateSuccess(desc: SessionDescription) {
        Log.d("CALL_WEBRTC", "SDP ANSWER CREATED")
        pc.setLocalDescription(object : SdpObserver {
            override fun onSetSuccess() {
                Log.d("CALL_WEBRTC", "LocalDescription set (answer)")
                // Sending happens only inside this success callback, so an answer this side failed
                // to apply is never signaled. cid is the call id given at construction.
                CallSignaling.sendWebrtcAnswer(
                    activity.meId,
                    activity.peerId,
                    cid,
                    desc.description
                )

                activity.webrtcStarted = true
                Log.d("CALL_WEBRTC", "webrtc_answer sent (sdp=${desc.description.length} chars)")
            }
            override fun onSetFailure(err: String) { Log.e("CALL_WEBRTC", "setLocalDescription(answer) failed: $err") }
            override fun onCreateSuccess(desc: SessionDescription?) {}
            override fun onCreateFailure(err: String?) {}
        }, desc)
    }

    override fun onCreateFailure(err: String) { Log.e("CALL_WEBRTC", "createAnswer failed: $err") }
    override fun onSetSuccess() {}
    override fun onSetFailure(err: String) {}
}
