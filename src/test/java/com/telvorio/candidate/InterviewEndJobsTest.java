/*
 * Drives the candidate app end to end under Robolectric against a new stub server for each test,
 * covering the last answer's upload, the completion screen and the resume notification. Each test
 * starts the app through Relaunch, either at a saved screen of the flat interview or from an
 * AppState edited in the test. It then steps the simulated Phone and checks the rendered screen
 * dump, what the server stored and the persisted app state. The tests that edit a saved state call
 * markInterviewDirty on it before Relaunch.launch.
 */
package com.telvorio.candidate;

import static com.telvorio.candidate.QuestionJobsTest.shows;
import static com.telvorio.candidate.QuestionJobsTest.stored;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;

import com.telvorio.accelerate.R;
import com.telvorio.api.model.Question;
import com.telvorio.candidate.baseactivities.StateMachineActivity.State;
import com.telvorio.candidate.persist.AppState;
import com.telvorio.candidate.services.StatusCodes;
import com.telvorio.phone.Phone;
import com.telvorio.stubserver.StubServer;
import com.telvorio.testing.TestServer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.util.concurrent.CountDownLatch;

/**
 * Jobs C27 (upload of a non-recorded answer), C29 (complete) and C30 (the resume notification) on
 * PFLATVIDEO0001, an interview without sections.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = Phone.PostingResultReceiver.class)
public class InterviewEndJobsTest {
    private StubServer server;

    @Before
    public void setUp() throws Exception {
        // A new server before every test, so the request log and stored answers asserted on start
        // without earlier tests' traffic.
        server = TestServer.fresh();
    }

    @Test
    public void c27TheLastAnswerGoesThroughTheUploadScreenToTheServer() throws Exception {
        // The app starts at the essay screen for question 307, and submitting opens a confirmation
        // dialog that the later tap on "positive" accepts.
        Phone phone = Relaunch.flatAt(server, "307", State.ESSAY);
        phone.type("txtAnswer", "Four years").tap("btnSubmit");
        // The app's upload screen registers with the service only after its first check (a known
        // race): the server holds the answer until the main looper has run dry on that screen.
        CountDownLatch answer = server.holdNext("POST /api/v1/candidates/interviews/" + Relaunch.FLAT + "/questions/307/answer");
        // The handler returns true to stay registered while some other screen is current, and
        // false to remove itself right after releasing the answer, so the latch is counted down
        // once and only on the upload screen.
        Looper.myQueue().addIdleHandler(() -> {
            if (!(phone.current() instanceof UploadStatusActivity)) return true;
            answer.countDown();
            return false;
        });
        phone.tap("positive");
        String shown = phone.screen();
        // The screen log must show both the upload service and the status screen being started,
        // not just the final complete screen.
        assertTrue(shown, shown.contains("starts service UploadService") && shown.contains("starts UploadStatusActivity"));
        assertEquals(CompleteActivity.class, phone.current().getClass());

        // stored reads back what the server saved for question 307, proving the typed text reached
        // it.
        assertEquals("Four years", stored(server, Relaunch.FLAT, "307").get("answer"));
        assertEquals(StatusCodes.UploadStatus.COMPLETE, Relaunch.state().getUploadStatus());
        assertEquals(100, Relaunch.state().getUploadPercent());
    }

    /** PFLATVIDEO0001 saved at the upload status with every answer sent. */
    private AppState savedAllUploaded() throws Exception {
        // Every question is marked answered and uploaded, so the relaunched app at the upload
        // status has nothing left to send and shows the complete screen.
        AppState state = Relaunch.saved(server, Relaunch.FLAT, State.UPLOAD_STATUS);
        for (Question q : state.getInterview().questions) {
            q.answer = "answered";
            q.isUploaded = true;
        }
        return state;
    }

    @Test
    public void c29CompleteShowsTheEndResetsTheStateAndOpensTheExitPage() throws Exception {
        AppState state = savedAllUploaded();
        state.markInterviewDirty();
        Phone phone = Relaunch.launch();
        shows(phone, CompleteActivity.class, "Interview Uploaded!", "Your interview has been sent to Northwind Talent.");
        // By the time the complete screen is showing, both the interview and its code are gone
        // from the persisted state.
        assertNull(Relaunch.state().getInterview());
        assertNull(Relaunch.state().getCode());

        // What the app asks the system to open (which app takes it is the phone's choice).
        phone.current().findViewById(R.id.completeButtonGoToTelvorio).performClick();
        // peekNextStartedActivity returns the intent the button asked the system to start without
        // consuming it.
        Intent exit = shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, exit.getAction());
        assertEquals("https://prod.interviews.example/interviews/PFLATVIDEO0001/exit/", exit.getDataString());
        // After handing off the exit link the complete screen finishes itself.
        assertTrue(phone.current().isFinishing());
        assertTrue(phone.step().screen().contains("opens outside the app: " + exit.toUri(0))); // the browser, not the link filter
    }

    @Test
    public void c29AnInterviewWithoutBrandOrSurveyCompletesAndSavesItsScreen() throws Exception {
        AppState state = savedAllUploaded();
        // With brand and survey URL both null, the test passes if showing the screen and saving
        // its instance state throw nothing.
        state.getInterview().brand = null;
        state.getInterview().npsSurveyUrl = null;
        state.markInterviewDirty();
        Phone phone = Relaunch.launch();
        shows(phone, CompleteActivity.class, "Interview Uploaded!");
        ((CompleteActivity) phone.current()).onSaveInstanceState(new Bundle());
    }

    @Test
    public void c30LeavingMidInterviewPostsANotificationThatReopensIt() throws Exception {
        // Two seconds after going home no notification is posted yet. Two seconds later it is, so
        // it appears between 2 and 4 seconds after leaving.
        Phone phone = Relaunch.flatAt(server, "303", State.ESSAY).home().waitSeconds(2);
        assertFalse(phone.screen().contains("notification 1"));
        phone.waitSeconds(2);
        String shown = phone.screen();
        assertTrue(shown, shown.contains("notification 1: Interview in Progress - Tap to continue your interview."));

        // Tapping the notification reopens the essay screen at question 303, shown as 3 of 7, and
        // removes the notification.
        phone.notification(1);
        shows(phone, EssayActivity.class, "Question 3 of 7");
        assertFalse(phone.screen().contains("notification 1"));
    }
}
