// Stand-in for WebRTC's org.webrtc.PeerConnectionFactory (see README): makes the plain peer
// connections of PeerConnection.java; no native library is loaded.
package org.webrtc;

import android.content.Context;
import org.webrtc.audio.JavaAudioDeviceModule;

public class PeerConnectionFactory {
    public static class InitializationOptions {
        private InitializationOptions() {
        }

        public static Builder builder(Context context) {
            return new Builder();
        }

        public static class Builder {
            public Builder setEnableInternalTracer(boolean enable) {
                return this;
            }

            public InitializationOptions createInitializationOptions() {
                return new InitializationOptions();
            }
        }
    }

    public static class Builder {
        private Builder() {
        }

        public Builder setAudioDeviceModule(JavaAudioDeviceModule module) {
            return this;
        }

        public PeerConnectionFactory createPeerConnectionFactory() {
            return new PeerConnectionFactory();
        }
    }

    /**
     * Does nothing, where WebRTC loads its native library here and needs this before a factory is
     * built.
     */
    public static void initialize(InitializationOptions options) {
    }

    public static Builder builder() {
        return new Builder();
    }

    public AudioSource createAudioSource(MediaConstraints constraints) {
        return new AudioSource();
    }

    public AudioTrack createAudioTrack(String id, AudioSource source) {
        return new AudioTrack(id);
    }

    /**
     * The configuration is dropped; only the observer reaches the connection.
     */
    public PeerConnection createPeerConnection(PeerConnection.RTCConfiguration config, PeerConnection.Observer observer) {
        return new PeerConnection(observer);
    }

    public void dispose() {
    }
}
