package com.telvorio.api.webrtc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Looper;
import android.view.View;

import com.telvorio.api.R;
import com.telvorio.api.model.Interview;
import com.telvorio.api.model.InterviewCode;
import com.telvorio.api.webrtc.erizo.ErizoClient;
import com.telvorio.candidate.LiveConnectionTestActivity;
import com.telvorio.candidate.persist.AppState;
import com.telvorio.testing.TestServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.webrtc.StatsReport;

import java.lang.reflect.Field;

/**
 * The connection test's verdict from the local stream's stats: a silent microphone or no signal
 * fails, a signal under 25 passes with a warning (and Enter Lobby asks first), 25 and up passes.
 * The room is never joined here (the token is refused), so only the stats given count.
 */
@RunWith(RobolectricTestRunner.class)
public class ConnectionTestVerdictTest {
    private LiveConnectionTestActivity activity;

    @Test
    public void silentMicOrNoSignalFailsWeakSignalWarnsGoodSignalPasses() throws Exception {
        // An interview that is not live: its test room is refused, so no stats but these arrive.
        String code = "PFLATVIDEO0001";
        Application app = RuntimeEnvironment.getApplication();
        AppState state = AppState.getInstance(app);
        state.setCode(code);
        state.setHost(InterviewCode.getHostByInterviewCode(code));
        state.setInterview(new Interview(app, TestServer.fresh().interviewJson(code)));
        activity = Robolectric.buildActivity(LiveConnectionTestActivity.class).setup().get();
        long end = System.currentTimeMillis() + 10000;
        while (!shown(R.id.connection_failure) && System.currentTimeMillis() < end) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue("the refused token fails the test", shown(R.id.connection_failure));

        assertEquals("silent microphone", "failure", verdict(20, 300000, 0));
        assertEquals("no round trip measured", "failure", verdict(0, 300000, 800));
        assertEquals("signal 24", "success warning", verdict(380, 300000, 800));
        activity.findViewById(R.id.button_enter_lobby).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertNotNull(activity.getSupportFragmentManager().findFragmentByTag("frag_live_confirm_enter"));
        assertEquals("no bandwidth estimate: signal 10", "success warning", verdict(20, -1, 800));
        assertEquals("signal 25", "success", verdict(375, 300000, 800));
    }

    /** Feeds one stats report (bandwidth -1: none) to the local stream, then runs the check. */
    private String verdict(int rtt, int bandwidth, int audioLevel) throws Exception {
        Field f = AbstractLiveTestActivity.class.getDeclaredField("erizoClient");
        f.setAccessible(true);
        StatsReport ssrc = new StatsReport("ssrc_1_send", "ssrc", 0, new StatsReport.Value[] {
                new StatsReport.Value("googCodecName", "opus"),
                new StatsReport.Value("audioInputLevel", String.valueOf(audioLevel)),
                new StatsReport.Value("googRtt", String.valueOf(rtt))});
        StatsReport bwe = new StatsReport("bweforvideo", "VideoBwe", 0, new StatsReport.Value[] {
                new StatsReport.Value("googAvailableSendBandwidth", String.valueOf(bandwidth))});
        ((ErizoClient) f.get(activity)).getLocalStream().onComplete(bandwidth < 0
                ? new StatsReport[] {ssrc} : new StatsReport[] {ssrc, bwe});
        shadowOf(Looper.getMainLooper()).idle();
        activity.showTesting();
        activity.checkStats();
        return (shown(R.id.connection_failure) ? "failure" : "success")
                + (shown(R.id.connection_success) && shown(R.id.warning_icon) ? " warning" : "");
    }

    private boolean shown(int id) {
        return activity.findViewById(id).getVisibility() == View.VISIBLE;
    }
}
