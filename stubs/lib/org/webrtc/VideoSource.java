/*
 * Stand-in for the native WebRTC library's org.webrtc.VideoSource (not served by any registry
 * here): the video a capturer gives to a track.
 */
package org.webrtc;

public class VideoSource {

    final VideoCapturer capturer;

    VideoSource(VideoCapturer capturer) {
        this.capturer = capturer;
    }
}
