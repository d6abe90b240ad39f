// Stand-in for WebRTC's org.webrtc.MediaStreamTrack (see README): an id, a kind and an on/off flag;
// no media flows (the phone's audio device is the host's).
package org.webrtc;

public class MediaStreamTrack {
    final String id;
    private final String kind;
    private boolean enabled = true;

    MediaStreamTrack(String id, String kind) {
        this.id = id;
        this.kind = kind;
    }

    public String kind() {
        return kind;
    }

    public boolean enabled() {
        return enabled;
    }

    public boolean setEnabled(boolean enable) {
        enabled = enable;
        return true;
    }

    public void dispose() {
        enabled = false;
    }
}
