/*
 * Stand-in for the native WebRTC library's org.webrtc.VideoRenderer (not served by any registry
 * here): ties a video track to the view (Callbacks) that shows its frames. This stand-in carries no
 * decoded frames, so nothing is handed to the callbacks.
 */
package org.webrtc;

public class VideoRenderer {

    public static class I420Frame {
        private I420Frame() {
        }
    }

    public interface Callbacks {
        void renderFrame(I420Frame frame);
    }

    final Callbacks callbacks;

    public VideoRenderer(Callbacks callbacks) {
        this.callbacks = callbacks;
    }
}
