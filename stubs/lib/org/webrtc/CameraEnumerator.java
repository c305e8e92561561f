/*
 * Stand-in for the native WebRTC library's org.webrtc.CameraEnumerator (not served by any registry
 * here): the device's cameras by name, and a capturer for one of them.
 */
package org.webrtc;

public interface CameraEnumerator {

    String[] getDeviceNames();

    boolean isFrontFacing(String deviceName);

    CameraVideoCapturer createCapturer(String deviceName, CameraVideoCapturer.CameraEventsHandler eventsHandler);
}
