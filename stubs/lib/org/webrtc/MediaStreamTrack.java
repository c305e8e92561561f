/*
 * Stand-in for the native WebRTC library's org.webrtc.MediaStreamTrack (not served by any registry
 * here): a track's id and enabled flag (a disabled track sends silence or black and is counted so
 * in the stats).
 */
package org.webrtc;

public class MediaStreamTrack {

    private final String id;
    private volatile boolean enabled = true;

    MediaStreamTrack(String id) {
        this.id = id;
    }

    public String id() {
        return id;
    }

    public boolean enabled() {
        return enabled;
    }

    public boolean setEnabled(boolean enable) {
        enabled = enable;
        return true;
    }
}
