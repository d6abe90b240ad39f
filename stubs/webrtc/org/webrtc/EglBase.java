// Stand-in for WebRTC's org.webrtc.EglBase (see README): the app only releases it.
package org.webrtc;

public interface EglBase {
    void release();
}
