/*
 * Stand-in for the native WebRTC library's org.webrtc.RendererCommon (not served by any registry
 * here): only the RendererEvents type that SurfaceViewRenderer.init takes (the app passes null).
 */
package org.webrtc;

public class RendererCommon {

    public interface RendererEvents {
    }

    private RendererCommon() {
    }
}
