// Stand-in for WebRTC's org.webrtc.PeerConnection (see README). Plain, but it runs the app's call code
// end to end: an offer or answer is a short SDP text built from the tracks added, the descriptions
// answer their observers (an empty or wrong-typed remote description fails), one host candidate on
// 127.0.0.1 follows the local description, and once both descriptions are set and a remote candidate
// is added the observer hears CHECKING, then CONNECTED. Callbacks come on one signaling thread, as
// the real engine's do. No media flows.
package org.webrtc;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class PeerConnection {
    public enum SdpSemantics { PLAN_B, UNIFIED_PLAN }

    public enum BundlePolicy { BALANCED, MAXBUNDLE, MAXCOMPAT }

    public enum RtcpMuxPolicy { NEGOTIATE, REQUIRE }

    public enum ContinualGatheringPolicy { GATHER_ONCE, GATHER_CONTINUALLY }

    public enum SignalingState { STABLE, HAVE_LOCAL_OFFER, HAVE_REMOTE_OFFER, CLOSED }

    public enum IceGatheringState { NEW, GATHERING, COMPLETE }

    public enum IceConnectionState { NEW, CHECKING, CONNECTED, COMPLETED, FAILED, DISCONNECTED, CLOSED }

    public static class IceServer {
        private IceServer() {
        }

        /**
         * The uri, username and password are all dropped here, while WebRTC's IceServer keeps them
         * for STUN and TURN.
         */
        public static Builder builder(String uri) {
            return new Builder();
        }

        public static class Builder {
            public Builder setUsername(String username) {
                return this;
            }

            public Builder setPassword(String password) {
                return this;
            }

            public IceServer createIceServer() {
                return new IceServer();
            }
        }
    }

    public static class RTCConfiguration {
        public SdpSemantics sdpSemantics = SdpSemantics.UNIFIED_PLAN;
        public BundlePolicy bundlePolicy = BundlePolicy.BALANCED;
        public RtcpMuxPolicy rtcpMuxPolicy = RtcpMuxPolicy.REQUIRE;
        public ContinualGatheringPolicy continualGatheringPolicy = ContinualGatheringPolicy.GATHER_ONCE;

        /**
         * The ICE server list is ignored, so this stub contacts no STUN or TURN server.
         */
        public RTCConfiguration(List<IceServer> iceServers) {
        }
    }

    public interface Observer {
        void onSignalingChange(SignalingState newState);

        void onIceConnectionChange(IceConnectionState newState);

        void onIceConnectionReceivingChange(boolean receiving);

        void onIceGatheringChange(IceGatheringState newState);

        void onIceCandidate(IceCandidate candidate);

        void onIceCandidatesRemoved(IceCandidate[] candidates);

        void onAddStream(MediaStream stream);

        void onRemoveStream(MediaStream stream);

        void onDataChannel(DataChannel dataChannel);

        void onRenegotiationNeeded();

        void onAddTrack(RtpReceiver receiver, MediaStream[] mediaStreams);
    }

    private final Observer observer;
    private final ExecutorService signalingThread = Executors.newSingleThreadExecutor();
    private final List<MediaStreamTrack> tracks = new ArrayList<>();
    private SessionDescription local;
    private SessionDescription remote;
    private boolean remoteCandidateAdded;
    private boolean connected;

    PeerConnection(Observer observer) {
        this.observer = observer;
    }

    public RtpSender addTrack(MediaStreamTrack track, List<String> streamIds) {
        tracks.add(track);
        return new RtpSender();
    }

    public void createOffer(SdpObserver sdpObserver, MediaConstraints constraints) {
        signalingThread.execute(() -> sdpObserver.onCreateSuccess(
                new SessionDescription(SessionDescription.Type.OFFER, sdp("offer"))));
    }

    public void createAnswer(SdpObserver sdpObserver, MediaConstraints constraints) {
        signalingThread.execute(() -> {
            if (remote == null || remote.type != SessionDescription.Type.OFFER) {
                sdpObserver.onCreateFailure("createAnswer needs a remote offer");
            } else {
                sdpObserver.onCreateSuccess(new SessionDescription(SessionDescription.Type.ANSWER, sdp("answer")));
            }
        });
    }

    public void setLocalDescription(SdpObserver sdpObserver, SessionDescription desc) {
        signalingThread.execute(() -> {
            local = desc;
            sdpObserver.onSetSuccess();
            observer.onSignalingChange(desc.type == SessionDescription.Type.OFFER
                    ? SignalingState.HAVE_LOCAL_OFFER : SignalingState.STABLE);
            observer.onIceGatheringChange(IceGatheringState.GATHERING);
            observer.onIceCandidate(new IceCandidate("0", 0,
                    "candidate:1 1 udp 2122260223 127.0.0.1 " + (40000 + (hashCode() & 0x3fff)) + " typ host"));
            observer.onIceGatheringChange(IceGatheringState.COMPLETE);
            connectIfReady();
        });
    }

    public void setRemoteDescription(SdpObserver sdpObserver, SessionDescription desc) {
        signalingThread.execute(() -> {
            SessionDescription.Type expected = local != null && local.type == SessionDescription.Type.OFFER
                    ? SessionDescription.Type.ANSWER : SessionDescription.Type.OFFER;
            // Only the v=0 prefix and the type expected from the local state are checked; the rest
            // of the SDP is not parsed.
            if (desc.description == null || !desc.description.startsWith("v=0") || desc.type != expected) {
                sdpObserver.onSetFailure("bad remote description: " + desc.type + ", expected " + expected);
                return;
            }
            remote = desc;
            sdpObserver.onSetSuccess();
            observer.onSignalingChange(desc.type == SessionDescription.Type.OFFER
                    ? SignalingState.HAVE_REMOTE_OFFER : SignalingState.STABLE);
            if (desc.description.contains("m=audio")) {
                observer.onAddTrack(new RtpReceiver(new AudioTrack("remote-audio")), new MediaStream[0]);
            }
            connectIfReady();
        });
    }

    /**
     * The candidate is never parsed or checked and true is always returned, whereas WebRTC returns
     * false for a candidate it cannot apply.
     */
    public boolean addIceCandidate(IceCandidate candidate) {
        signalingThread.execute(() -> {
            remoteCandidateAdded = true;
            connectIfReady();
        });
        return true;
    }

    public void close() {
        signalingThread.execute(() -> {
            if (connected) observer.onIceConnectionChange(IceConnectionState.CLOSED);
            connected = false;
            observer.onSignalingChange(SignalingState.CLOSED);
        });
    }

    public void dispose() {
        signalingThread.shutdown();
    }

    private void connectIfReady() {
        // CHECKING then CONNECTED come at once, with no connectivity check, as soon as both
        // descriptions and any one remote candidate are in.
        if (connected || local == null || remote == null || !remoteCandidateAdded) return;
        connected = true;
        observer.onIceConnectionChange(IceConnectionState.CHECKING);
        observer.onIceConnectionChange(IceConnectionState.CONNECTED);
    }

    private String sdp(String role) {
        StringBuilder sb = new StringBuilder("v=0\r\no=- ").append(System.identityHashCode(this))
                .append(" 2 IN IP4 127.0.0.1\r\ns=-\r\nt=0 0\r\n");
        int mid = 0;
        for (MediaStreamTrack track : tracks) {
            sb.append("m=").append(track.kind()).append(" 9 UDP/TLS/RTP/SAVPF 111\r\n")
                    .append("a=mid:").append(mid++).append("\r\n")
                    .append("a=msid:ARDAMS ").append(track.id).append("\r\n")
                    .append("a=sendrecv\r\n");
        }
        if (tracks.isEmpty()) sb.append("m=audio 9 UDP/TLS/RTP/SAVPF 111\r\na=mid:0\r\na=recvonly\r\n");
        return sb.append("a=setup:").append(role.equals("offer") ? "actpass" : "active").append("\r\n").toString();
    }
}
