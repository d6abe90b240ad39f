// Stand-in for WebRTC's org.webrtc.AudioSource (see README): captures nothing.
package org.webrtc;

public class AudioSource {
    public void dispose() {
    }
}
