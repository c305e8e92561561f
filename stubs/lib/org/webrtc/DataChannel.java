/*
 * Stand-in for the native WebRTC library's org.webrtc.DataChannel (not served by any registry
 * here): only a PeerConnection.Observer parameter type; this stand-in opens no data channels.
 */
package org.webrtc;

public class DataChannel {

    private DataChannel() {
    }
}
