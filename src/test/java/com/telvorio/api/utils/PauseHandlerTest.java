/*
 * Checks PauseHandler on the main looper: while paused it holds each message that storeMessage
 * accepts and drops the others, and on resume it replays the held messages in send order before
 * anything sent later.
 */
package com.telvorio.api.utils;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.os.Message;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class PauseHandlerTest {

    @Test
    public void keepsTheChosenMessagesWhilePausedAndReplaysThemInOrderOnResume() {
        final List<String> handled = new ArrayList<>();
        PauseHandler handler = new PauseHandler() {
            @Override
            protected boolean storeMessage(Message message) {
                // Only what == 0 is refused storage, so the "dropped" message is lost while
                // paused.
                return message.what != 0;
            }

            @Override
            protected void processMessage(Message message) {
                handled.add(message.what + ":" + message.obj);
            }
        };

        handler.sendMessage(handler.obtainMessage(1, "before"));
        // Main-looper messages run only when the looper is idled, so each idle here delivers what
        // was queued before it.
        shadowOf(Looper.getMainLooper()).idle();
        handler.pause();
        handler.sendMessage(handler.obtainMessage(2, "a"));
        handler.sendMessage(handler.obtainMessage(0, "dropped"));
        handler.sendMessage(handler.obtainMessage(3, "b"));
        shadowOf(Looper.getMainLooper()).idle();
        // While paused nothing reached processMessage; 2 and 3 are held and 0 is gone.
        assertEquals(Arrays.asList("1:before"), handled);

        handler.resume();
        handler.sendMessage(handler.obtainMessage(4, "after"));
        shadowOf(Looper.getMainLooper()).idle();
        // The held 2 and 3 come back in the order they were sent, and before 4, which was sent
        // after resume.
        assertEquals(Arrays.asList("1:before", "2:a", "3:b", "4:after"), handled);
    }
}
