// Stand-in for WebRTC's org.webrtc.MediaConstraints (see README): the app passes it empty.
package org.webrtc;

public class MediaConstraints {
}
