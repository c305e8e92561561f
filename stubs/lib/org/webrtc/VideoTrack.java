/*
 * Stand-in for the native WebRTC library's org.webrtc.VideoTrack (not served by any registry
 * here): a local track fed by a VideoSource (a camera capturer), or a remote track (no source),
 * and the renderers attached to it.
 */
package org.webrtc;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class VideoTrack extends MediaStreamTrack {

    final VideoSource source;
    final List<VideoRenderer> renderers = new CopyOnWriteArrayList<>();

    VideoTrack(String id, VideoSource source) {
        super(id);
        this.source = source;
    }

    public void addRenderer(VideoRenderer renderer) {
        renderers.add(renderer);
    }

    /** Removing a renderer the track does not hold (or null) does nothing. */
    public void removeRenderer(VideoRenderer renderer) {
        renderers.remove(renderer);
    }
}
