// Stand-in for WebRTC's org.webrtc.DataChannel (see README): only named as a type by the app.
package org.webrtc;

public class DataChannel {
}
