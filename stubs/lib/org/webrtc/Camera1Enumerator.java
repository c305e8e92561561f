/*
 * Stand-in for the native WebRTC library's org.webrtc.Camera1Enumerator (not served by any
 * registry here): the cameras android.hardware.Camera reports, named as the library names them.
 */
package org.webrtc;

import android.hardware.Camera;

@SuppressWarnings("deprecation")
public class Camera1Enumerator implements CameraEnumerator {

    /**
     * captureToTexture is ignored here, unlike the library.
     */
    public Camera1Enumerator(boolean captureToTexture) {
    }

    @Override
    public String[] getDeviceNames() {
        String[] names = new String[Camera.getNumberOfCameras()];
        for (int i = 0; i < names.length; i++) {
            Camera.CameraInfo info = new Camera.CameraInfo();
            Camera.getCameraInfo(i, info);
            names[i] = "Camera " + i + ", Facing "
                + (info.facing == Camera.CameraInfo.CAMERA_FACING_FRONT ? "front" : "back")
                + ", Orientation " + info.orientation;
        }
        return names;
    }

    @Override
    public boolean isFrontFacing(String deviceName) {
        String[] names = getDeviceNames();
        for (int i = 0; i < names.length; i++) {
            if (names[i].equals(deviceName)) {
                Camera.CameraInfo info = new Camera.CameraInfo();
                Camera.getCameraInfo(i, info);
                return info.facing == Camera.CameraInfo.CAMERA_FACING_FRONT;
            }
        }
        return false;
    }

    @Override
    public CameraVideoCapturer createCapturer(String deviceName, CameraVideoCapturer.CameraEventsHandler eventsHandler) {
        // The events handler is ignored here, whereas the library's capturer opens the camera and
        // reports its events.
        return new CameraCapturer(deviceName);
    }
}
