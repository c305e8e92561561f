/*
 * Stand-in for the native WebRTC library's org.webrtc.CameraVideoCapturer (not served by any
 * registry here): a camera capturer and its camera events.
 */
package org.webrtc;

public interface CameraVideoCapturer extends VideoCapturer {

    interface CameraEventsHandler {
        void onCameraError(String errorDescription);

        void onCameraFreezed(String errorDescription);

        void onCameraOpening(int cameraId);

        void onFirstFrameAvailable();

        void onCameraClosed();
    }
}
