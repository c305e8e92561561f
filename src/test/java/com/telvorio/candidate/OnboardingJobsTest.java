/*
 * Drives the app through Phone from a launch with an interview code to the first question, and
 * checks what each screen shows and what the stub server recorded. The taps pass through the
 * document warning, the welcome, the terms, the tips and the ready screens. Three interview codes
 * decide which of these screens appear: the code with a document starts on the warning, and the
 * others start on the welcome. Each test runs StartJobsTest.newProcess before and after, and reads
 * the app's state through StartJobsTest.state after its taps.
 */
package com.telvorio.candidate;

import static com.telvorio.candidate.StartJobsTest.assertOn;
import static com.telvorio.candidate.StartJobsTest.state;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import com.telvorio.api.R;
import com.telvorio.api.model.Interview;
import com.telvorio.phone.Phone;
import com.telvorio.stubserver.StubServer;
import com.telvorio.testing.TestServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.util.Map;

/**
 * C6-C12: from the downloaded interview to the first question, as the app leads there.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = Phone.PostingResultReceiver.class)
public class OnboardingJobsTest {
    private static final String FLAT = "PFLATVIDEO0001"; // document, plain terms, opening video, video questions
    private static final String SECTIONS = "ESECTIONS00001"; // document, custom term + GDPR, accommodations
    private static final String AUDIO = "UAUDIOONLY0001"; // no document, plain terms, no videos, unlimited retries

    private final Application app = RuntimeEnvironment.getApplication();
    private StubServer server;

    @Before
    public void setUp() throws Exception {
        // A fresh stub server for each test, so flags such as allTermsAccepted start unset.
        server = TestServer.fresh();
        StartJobsTest.newProcess();
    }

    @After
    public void tearDown() {
        // Reset again after the test so the next test does not see this test's singletons.
        StartJobsTest.newProcess();
    }

    @SuppressWarnings("unchecked")
    private Map<String, Object> serverInterview(String code) {
        // The server keeps state per code, and its "interview" entry holds the fields the app
        // posted, such as candidateRequestedMoreTime. The cast is unchecked because state()
        // returns untyped values.
        return (Map<String, Object>) server.state(code).get("interview");
    }

    @Test
    public void c6_exitFromTheDocumentWarningDropsTheInterview() {
        // With a document, the download ends on the warning screen rather than the welcome.
        Phone phone = Phone.launch(Phone.launcherIntent(FLAT));
        assertOn(DocumentWarningActivity.class, phone);

        phone.tap("btnExitInterview");

        assertOn(GettingStartedActivity.class, phone);
        // Exiting drops the downloaded interview from the app state, not just the screen.
        assertNull(state().getInterview());
    }

    @Test
    public void c7_theWelcomeShowsTheInterviewAndSendsTheAccommodationsRequest() {
        Phone phone = Phone.launch(Phone.launcherIntent(SECTIONS)).tap("btnContinue");
        assertOn(WelcomeActivity.class, phone);
        // Read after Continue so the texts below are compared with the downloaded values; the same
        // object is checked again after Begin.
        Interview interview = state().getInterview();
        String screen = phone.screen();
        assertTrue(screen, screen.contains("Welcome, " + interview.candidate + "!"));
        assertTrue(screen, screen.contains(interview.position));
        assertTrue(screen, screen.contains(app.getString(R.string.multiQuestions, interview.questionCount())));
        assertTrue(screen, screen.contains(app.getString(R.string.about_, interview.getFormattedDuration(app))));
        assertTrue(screen, screen.contains("MB upload"));

        // The accommodations link is tapped before Begin. The request then shows up both on the
        // server and on the in-memory interview fetched above.
        phone.tap("lblSpecialAccommodations").tap("btnBegin");

        assertEquals(true, serverInterview(SECTIONS).get("candidateRequestedMoreTime"));
        assertTrue(interview.candidateRequestedMoreTime);
        assertTrue(phone.screen().contains(app.getString(R.string.special_accommodations_requested)));
    }

    @Test
    public void c8_tooLittleFreeSpaceShowsOutOfStorage() {
        // freeStorage is set before open so that the storage check on leaving the welcome fails.
        // This code has no document, so btnAgree is tapped on the welcome.
        Phone phone = new Phone().freeStorage(1).open(Phone.launcherIntent(AUDIO)).tap("btnAgree");
        assertOn(OutOfStorageActivity.class, phone);

        phone.tap("btnExitInterview");

        assertOn(GettingStartedActivity.class, phone);
        assertNull(state().getInterview());
    }

    @Test
    public void c9_acceptedTermsAndTheGdprChoiceReachTheServer() {
        Phone phone = Phone.launch(Phone.launcherIntent(SECTIONS)).tap("btnContinue").tap("btnAgree");
        assertOn(TermsAgreementActivity.class, phone);

        // Ticking the checkbox and choosing rdBtnAccept is what the server records as terms
        // accepted and a GDPR opt-out of false.
        phone.tap("checkbox").tap("rdBtnAccept").tap("btnAgree");

        assertOn(IntroClosingVideoActivity.class, phone);
        assertEquals(true, serverInterview(SECTIONS).get("allTermsAccepted"));
        assertEquals(false, serverInterview(SECTIONS).get("assessmentsGdprOptOut"));
    }

    @Test
    public void c9_declinedTermsReachTheServerAndDropTheInterview() {
        Phone phone = Phone.launch(Phone.launcherIntent(AUDIO)).tap("btnAgree");
        assertOn(TermsAgreementActivity.class, phone);

        // positive confirms the decline in the dialog that follows btnDisagree.
        phone.tap("btnDisagree").tap("positive");

        assertOn(GettingStartedActivity.class, phone);
        assertEquals(false, serverInterview(AUDIO).get("allTermsAccepted"));
        assertNull(state().getInterview());
    }

    @Test
    public void c11_beginOnTheTipsMovesOnToReady() {
        // In order, the taps pass the document warning, the welcome, the terms and the opening
        // video.
        Phone phone = Phone.launch(Phone.launcherIntent(FLAT)).tap("btnContinue").tap("btnAgree").tap("btnAgree").tap("btnBegin");
        assertOn(InterviewTipsActivity.class, phone);

        phone.tap("btnBegin");

        assertOn(InterviewReadyActivity.class, phone);
    }

    @Test
    public void c12_readyShowsCountsAndRetriesThenBeginsTheFirstQuestion() {
        // Without a document or videos, two agrees lead from the welcome past the terms straight
        // to the ready screen.
        Phone phone = Phone.launch(Phone.launcherIntent(AUDIO)).tap("btnAgree").tap("btnAgree");
        assertOn(InterviewReadyActivity.class, phone);
        int count = state().getInterview().questionCount();
        String screen = phone.screen();
        assertTrue(screen, screen.contains(app.getString(R.string.this_interview_contains_x_questions, app.getString(R.string.interview), count)));
        assertTrue(screen, screen.contains(app.getString(R.string.vue_retry_notice_unlimited)));

        phone.tap("btnBegin");

        assertOn(ReadyActivity.class, phone);
        // The first question is numbered 1 of the same count the ready screen announced.
        assertTrue(phone.screen().contains(app.getString(R.string.question_x_of_y, app.getString(R.string.question), 1, count)));
    }

    @Test
    public void c12_practiceOpensAPracticeQuestion() {
        Phone phone = Phone.launch(Phone.launcherIntent(AUDIO)).tap("btnAgree").tap("btnAgree").tap("btnPracticeQuestion");

        assertOn(ReadyActivity.class, phone);
        // The practice question is what the state holds as current, not the interview's first
        // question.
        assertTrue(state().getQuestion().isPractice);
        assertTrue(phone.screen().contains(app.getString(R.string.practice_question)));
    }
}
