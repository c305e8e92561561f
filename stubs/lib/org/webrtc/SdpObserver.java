/*
 * Stand-in for the native WebRTC library's org.webrtc.SdpObserver (not served by any registry
 * here): told the outcome of PeerConnection's createOffer and set*Description calls, on the
 * library's signalling thread.
 */
package org.webrtc;

public interface SdpObserver {

    void onCreateSuccess(SessionDescription sdp);

    void onSetSuccess();

    void onCreateFailure(String error);

    void onSetFailure(String error);
}
