/*
 * Stand-in for the native WebRTC library's org.webrtc.AudioTrack (not served by any registry
 * here): a local track fed by an AudioSource (the microphone), or a remote track (no source).
 */
package org.webrtc;

public class AudioTrack extends MediaStreamTrack {

    final AudioSource source;

    AudioTrack(String id, AudioSource source) {
        super(id);
        this.source = source;
    }
}
