/*
 * Stand-in: an interviewer's app, the other user of the api library's live screens. A short
 * example with no logic of its own: it gives AbstractLiveActivity what an interviewer's app gives
 * it (who is signed in, the host, the live interview and its settings) and the library's live
 * screen then hosts the interviewer panels (LiveScheduleFragment, LiveManagerInfoFragment,
 * LiveQuestionsFragment, LiveNotesFragment, LiveStartWithNoCandidateFragment), which load their
 * data through TelvoRio.Live. Its data is that of stubs/server/data/evaluator/evaluator.json.
 * Not in the manifest: the phone opens it by its class, from `stubs/start.sh interviewer` (actions
 * on stdin) or a test (Phone.open or Robolectric.buildActivity).
 */
package com.telvorio.interviewer;

import android.content.Intent;
import android.os.Bundle;

import com.telvorio.accelerate.R;
import com.telvorio.api.logging.Log;
import com.telvorio.api.model.Interview;
import com.telvorio.api.model.Session;
import com.telvorio.api.network.TelvoRioApi;
import com.telvorio.api.persist.ApiState;
import com.telvorio.api.utils.KnownServers;
import com.telvorio.api.webrtc.AbstractLiveActivity;
import com.telvorio.api.webrtc.LiveServerLogger;
import com.telvorio.candidate.utils.AppInfoProvider;

public class InterviewerLiveActivity extends AbstractLiveActivity implements ApiState.AppStateAdapter {
    public static final String CODE = "PLIVEPANEL0001";
    /** The live interview as the interviewer's app holds it: its sessions and what the interviewer may do. */
    static final String LIVE_INTERVIEW = "{\"code\": \"" + CODE + "\", \"questions\": [], \"practiceQuestions\": [], \"liveAllowMobile\": true,"
            + " \"useWebrtc\": true, \"sessions\": [{\"code\": \"" + CODE + "-screen\"}, {\"code\": \"" + CODE + "-tech\"},"
            + " {\"code\": \"" + CODE + "-team\"}], \"ratings_allowed\": true, \"notes_allowed\": true,"
            + " \"recommendations_allowed\": true, \"maybe_recommendations_allowed\": true, \"grading_scale\": 5}";

    private Interview interview;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        TelvoRioApi.setAppInfo(AppInfoProvider.getAppInfo());
        AppInfoProvider.init(getApplicationContext());
        try {
            interview = new Interview(this, LIVE_INTERVIEW);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
        ApiState.getInstance().setAppStateAdapter(this);
        super.onCreate(savedInstanceState);
    }

    @Override protected boolean isAudioOnly() { return false; }
    @Override protected boolean isCandidate() { return false; }
    @Override protected boolean isChatAllowed() { return interview.allowChat; }

    @Override
    protected LiveServerLogger getServerLogger() {
        return new LiveServerLogger() {
            @Override
            public void log(String logString) {
                Log.i(TAG, logString);
            }
        };
    }

    @Override protected void onWebRTCError(int errorCode) { Log.e(TAG, "WebRTC error " + errorCode); }
    @Override protected void onInterviewComplete() { finish(); }
    @Override public void onRetryConnectionTest() { recreate(); }
    @Override public void onExitWithoutSurvey() { finish(); }
    @Override public void onBootedOut() { finish(); }
    @Override protected boolean isInterviewValid() { return interview != null; }
    @Override protected Session[] getInitialSessions() { return interview.sessions; }

    @Override public boolean isMaybeAllowed() { return interview.maybe_recommendations_allowed; }
    @Override public int getGradingScale() { return interview.grading_scale; }
    @Override public boolean isRatingsAllowed() { return interview.ratings_allowed; }
    @Override public boolean isNotesAllowed() { return interview.notes_allowed; }
    @Override public boolean isRecommendationsAllowed() { return interview.recommendations_allowed; }

    @Override protected String getUserFullName() { return "Ivy Interviewer"; }
    @Override protected String getUsername() { return "ivy.interviewer"; }
    @Override protected String getCode() { return CODE; }
    @Override protected String getHost() { return KnownServers.PROD; }

    @Override protected int getNotificationIcon() { return R.drawable.notification_icon; }
    @Override protected Intent getNotificationIntent() { return new Intent(this, InterviewerLiveActivity.class); }

    // ApiState.AppStateAdapter: the interviewer's app state the panels read.
    @Override public boolean isDebug() { return false; }
    @Override public boolean isLiveInterviewActive() { return true; }
    @Override public Interview getLiveInterview() { return interview; }
    @Override public Interview getInterview() { return interview; }
}
