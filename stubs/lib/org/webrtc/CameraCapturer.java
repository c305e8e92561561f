/*
 * Stand-in for the native WebRTC library's camera capturers (Camera1Capturer/Camera2Capturer;
 * not served by any registry here): keeps the camera named by an enumerator and the capture format
 * while capturing. This stand-in reads no frames; the format is what the stats count as video sent.
 */
package org.webrtc;

class CameraCapturer implements CameraVideoCapturer {

    final String deviceName;
    private volatile boolean capturing;
    private volatile int width;
    private volatile int height;
    private volatile int framerate;

    CameraCapturer(String deviceName) {
        this.deviceName = deviceName;
    }

    @Override
    public void startCapture(int width, int height, int framerate) {
        this.width = width;
        this.height = height;
        this.framerate = framerate;
        capturing = true;
    }

    @Override
    public void stopCapture() throws InterruptedException {
        capturing = false;
    }

    @Override
    public void dispose() {
        capturing = false;
    }

    boolean isCapturing() {
        return capturing;
    }

    /** Pixels per second of the capture format; 0 while not capturing. */
    long pixelRate() {
        return capturing ? (long) width * height * framerate : 0;
    }
}
