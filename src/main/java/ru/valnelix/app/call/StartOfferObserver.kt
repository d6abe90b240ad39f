/*
 * Handles the result of createOffer on the calling side. The offer becomes the local description.
 * Once that succeeds, its SDP goes to the peer through CallSignaling and webrtcStarted is set. A
 * failure at either step is only logged and stops the chain.
 */
package ru.valnelix.app.call

import android.util.Log
import org.webrtc.PeerConnection
import org.webrtc.SdpObserver
import org.webrtc.SessionDescription

class StartOfferObserver(
    private val pc: PeerConnection,
    private val activity: CallActivity,
    private val cid: String
) : SdpObserver {
    override fun onCreateSuccess(desc: SessionDescription) {
        Log.d("CALL_WEBRTC", "SDP OFFER CREATED")
        // Logs the whole multi-line offer SDP text.
        Log.d("CALL_WEBRTC", "SDP OFFER:\n${desc.description}")

        pc.setLocalDescription(object : SdpObserver {
            override fun onSetSuccess() {
                Log.d("CALL_WEBRTC", "LocalDescription set (offer)")
                CallSignaling.sendWebrtcOffer(
                    activity.meId,
                    activity.peerId,
                    cid,
                    desc.description
                )
                // Set only after the offer has been applied locally and handed to signaling.
                activity.webrtcStarted = true
                Log.d("CALL_WEBRTC", "WebRTC negotiation started (offer sent)")
            }
            override fun onSetFailure(err: String) { Log.e("CALL_WEBRTC", "setLocalDescription(offer) failed: $err") }
            override fun onCreateSuccess(desc: SessionDescription?) {}
            override fun onCreateFailure(err: String?) {}
        }, desc)
    }

    override fun onCreateFailure(err: String) { Log.e("CALL_WEBRTC", "createOffer failed: $err") }
    override fun onSetSuccess() {}
    override fun onSetFailure(err: String) {}
}
