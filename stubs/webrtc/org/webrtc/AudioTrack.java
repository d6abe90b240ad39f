// Stand-in for WebRTC's org.webrtc.AudioTrack (see README).
package org.webrtc;

public class AudioTrack extends MediaStreamTrack {
    AudioTrack(String id) {
        super(id, "audio");
    }
}
