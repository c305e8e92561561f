/*
 * Stand-in for the native WebRTC library's org.webrtc.SurfaceViewRenderer (not served by any
 * registry here): the SurfaceView that shows a video track. This stand-in carries no decoded
 * frames, so the surface stays blank; init, mirroring and release are kept as state.
 */
package org.webrtc;

import android.content.Context;
import android.util.AttributeSet;
import android.view.SurfaceView;

public class SurfaceViewRenderer extends SurfaceView implements VideoRenderer.Callbacks {

    private EglBase.Context sharedContext;
    private boolean mirror;

    public SurfaceViewRenderer(Context context) {
        super(context);
    }

    public SurfaceViewRenderer(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void init(EglBase.Context sharedContext, RendererCommon.RendererEvents rendererEvents) {
        this.sharedContext = sharedContext;
    }

    public void setMirror(boolean mirror) {
        this.mirror = mirror;
    }

    public void release() {
        sharedContext = null;
    }

    @Override
    public void renderFrame(VideoRenderer.I420Frame frame) {
    }
}
