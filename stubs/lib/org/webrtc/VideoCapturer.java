/*
 * Stand-in for the native WebRTC library's org.webrtc.VideoCapturer (not served by any registry
 * here): a video capturer started at a format and stopped.
 */
package org.webrtc;

public interface VideoCapturer {

    void startCapture(int width, int height, int framerate);

    void stopCapture() throws InterruptedException;

    void dispose();
}
