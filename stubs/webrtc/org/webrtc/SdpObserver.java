// Stand-in for WebRTC's org.webrtc.SdpObserver (the native engine cannot load on this JVM; see README).
package org.webrtc;

public interface SdpObserver {
    void onCreateSuccess(SessionDescription sdp);

    void onSetSuccess();

    void onCreateFailure(String error);

    void onSetFailure(String error);
}
