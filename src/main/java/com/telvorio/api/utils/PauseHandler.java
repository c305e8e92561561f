package com.telvorio.api.utils;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import java.util.ArrayList;
import java.util.List;

/**
 * A Handler on the main thread that can be paused. While paused, each message that arrives is
 * kept (as a copy) if storeMessage says so, and dropped otherwise; resume sends the kept messages
 * on again in the order they came. Posted Runnables are not held back. It starts un-paused.
 */
public abstract class PauseHandler extends Handler {

    private final List<Message> messageQueueBuffer = new ArrayList<>();

    private boolean paused;

    public PauseHandler() {
        super(Looper.getMainLooper());
    }

    /**
     * Sends every message kept while paused on again, then handles new messages as they come.
     */
    public void resume() {
        paused = false;

        while (!messageQueueBuffer.isEmpty()) {
            sendMessage(messageQueueBuffer.remove(0));
        }
    }

    public void pause() {
        paused = true;
    }

    /**
     * Whether a message that arrives while paused is kept for resume.
     */
    protected abstract boolean storeMessage(Message message);

    /**
     * Handles a message while not paused.
     */
    protected abstract void processMessage(Message message);

    @Override
    public final void handleMessage(Message msg) {
        if (paused) {
            if (storeMessage(msg)) {
                // The original is recycled once handleMessage returns, so a copy is kept.
                messageQueueBuffer.add(Message.obtain(msg));
            }
        } else {
            processMessage(msg);
        }
    }
}
