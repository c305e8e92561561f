/*
 * Stand-in for the native WebRTC library's org.webrtc.EglBase (not served by any registry here):
 * the shared rendering context handed to renderers and the factory. This stand-in draws no frames,
 * so the context is only a token.
 */
package org.webrtc;

public class EglBase {

    public interface Context {
    }

    private final Context context = new Context() {
    };

    private EglBase() {
    }

    public static EglBase create() {
        return new EglBase();
    }

    public Context getEglBaseContext() {
        return context;
    }

    public void release() {
    }
}
