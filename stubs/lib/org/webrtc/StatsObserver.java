/*
 * Stand-in for the native WebRTC library's org.webrtc.StatsObserver (not served by any registry
 * here): receives PeerConnection.getStats reports, on the library's signalling thread.
 */
package org.webrtc;

public interface StatsObserver {

    void onComplete(StatsReport[] reports);
}
