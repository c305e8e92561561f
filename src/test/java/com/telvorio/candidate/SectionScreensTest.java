/*
 * Opens the two section screens directly with Robolectric, without Phone or a relaunch, and checks
 * which activity each one starts next and how it changes AppState. setUp builds the interview from
 * the stub server's JSON and saves it into AppState with the first section current and no
 * question. Each test then edits that shared state between screen openings. next asserts that the
 * activity finished, so every transition checked here also ends its screen.
 */
package com.telvorio.candidate;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;

import com.telvorio.accelerate.R;
import com.telvorio.api.model.Interview;
import com.telvorio.api.model.InterviewCode;
import com.telvorio.api.model.Section;
import com.telvorio.api.network.TelvoRioApi;
import com.telvorio.candidate.baseactivities.StateMachineActivity;
import com.telvorio.candidate.persist.AppState;
import com.telvorio.candidate.utils.AppInfoProvider;
import com.telvorio.stubserver.StubServer;
import com.telvorio.testing.TestServer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Where the section screens lead: SectionStartActivity's Begin and SectionEndActivity's submit,
 * Previous and skipped-question choice, on the two sections of ESECTIONS00001 (a free timed one, then
 * a restricted one).
 */
@RunWith(RobolectricTestRunner.class)
public class SectionScreensTest {
    private static final String CODE = "ESECTIONS00001";

    private AppState state;
    private Interview interview;
    private Section written;

    @Before
    public void setUp() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        StubServer server = TestServer.fresh();
        TelvoRioApi.setAppInfo(AppInfoProvider.getAppInfo());
        AppInfoProvider.init(app);
        state = AppState.getInstance(app);
        interview = new Interview(app, server.interviewJson(CODE));
        interview.code = CODE;
        interview.host = InterviewCode.getHostByInterviewCode(CODE);
        state.setCode(CODE);
        state.setHost(interview.host);
        state.setInterview(interview);
        written = interview.sections[0];
        state.setSection(written);
        // With no current question, Begin picks the section's furthest question.
        state.setQuestion(null);
    }

    private <T extends StateMachineActivity> T open(Class<T> screen) {
        // setup() runs the activity through create, start and resume, so its views exist before a
        // click.
        return Robolectric.buildActivity(screen).setup().get();
    }

    /** The screen the activity went on to. */
    private static Class<?> next(Activity activity) throws ClassNotFoundException {
        Intent intent = shadowOf(activity).getNextStartedActivity();
        // A screen that moves on finishes itself, so a screen still open fails here.
        assertTrue(activity.isFinishing());
        // The class named in the intent's component is loaded so tests can compare it with
        // assertSame.
        return Class.forName(intent.getComponent().getClassName());
    }

    private Class<?> begin() throws Exception {
        SectionStartActivity screen = open(SectionStartActivity.class);
        screen.findViewById(R.id.btnBegin).performClick();
        return next(screen);
    }

    @Test
    public void beginStartsAtTheFurthestQuestionReopensTheCurrentOneAndEndsASectionOutOfTime() throws Exception {
        assertSame(EssayActivity.class, begin());
        assertTrue(written.isStarted());
        // No question has been reached yet, so Begin opens the first question, 101, and starts the
        // section.
        assertEquals("101", state.getQuestion().id);

        // With a current question set, Begin reopens that question rather than the furthest one.
        state.setQuestion(interview.getQuestionById("103"));
        assertSame(MultipleChoiceActivity.class, begin());
        assertEquals("103", state.getQuestion().id);

        // One second past the limit: the start is moved back by (maxDuration + 1) × 1000 ms, so
        // Begin goes to the section end.
        written.startTime = System.currentTimeMillis() - (written.maxDuration + 1) * 1000L;
        assertSame(SectionEndActivity.class, begin());
    }

    @Test
    public void submitUploadsFirstThenFinishesTheSectionAndPreviousOrSkipGoBackToAQuestion() throws Exception {
        written.start();
        interview.getQuestionById("101").answer = "An answer not yet uploaded";

        SectionEndActivity end = open(SectionEndActivity.class);
        // An answer not yet uploaded sends the submit to the upload screen and leaves the section
        // open.
        end.confirmSubmitAnswer();
        assertSame(UploadStatusActivity.class, next(end));
        assertFalse(written.isFinished());

        interview.getQuestionById("101").isUploaded = true;
        end = open(SectionEndActivity.class);
        end.confirmSubmitAnswer();
        // Once 101 is uploaded, the submit finishes the section and makes sections[1] current.
        assertSame(SectionStartActivity.class, next(end));
        assertTrue(written.isFinished());
        assertSame(interview.sections[1], state.getSection());

        // In the free section, Previous opens its last question and a skipped question opens itself.
        state.setSection(written);
        end = open(SectionEndActivity.class);
        end.findViewById(R.id.btnPrev).performClick();
        // Previous opens question 105, the free section's last, on its ranking screen.
        assertSame(RankingActivity.class, next(end));
        assertEquals("105", state.getQuestion().id);

        end = open(SectionEndActivity.class);
        // The question is set after the screen is opened, because the skip reads it when the
        // transition runs.
        state.setQuestion(interview.getQuestionById("102"));
        end.transitionToNextState(StateMachineActivity.ACTION_SKIP);
        assertSame(EssayActivity.class, next(end));
        end = open(SectionEndActivity.class);
        state.setQuestion(null);
        // With no question chosen, skip stays on the section end and leaves the question null.
        end.transitionToNextState(StateMachineActivity.ACTION_SKIP);
        assertSame(SectionEndActivity.class, next(end));
        assertNull(state.getQuestion());
    }
}
