// Stand-in for WebRTC's org.webrtc.RtpSender (see README): what addTrack returns.
package org.webrtc;

public class RtpSender {
}
