/*
 * Robolectric tests for what AppState keeps across a new process and for the next state chosen by
 * the dispatcher, welcome, terms and interview-ready screens. Each test starts from a fresh stub
 * server and a new process. The helper downloaded puts an interview into AppState the way a
 * finished download leaves it. Screens are built with Robolectric but never created, and their
 * getNextState is called directly with an action string. Calls to newProcess between writing and
 * reading make the later assertions test what AppState keeps across a new process.
 */
package com.telvorio.candidate;

import static com.telvorio.candidate.StartJobsTest.newProcess;
import static com.telvorio.candidate.StartJobsTest.state;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import com.telvorio.api.model.Interview;
import com.telvorio.api.model.InterviewCode;
import com.telvorio.api.model.Question;
import com.telvorio.api.network.TelvoRioApi;
import com.telvorio.candidate.baseactivities.StateMachineActivity.State;
import com.telvorio.candidate.persist.AppState;
import com.telvorio.candidate.utils.AppInfoProvider;
import com.telvorio.phone.Phone;
import com.telvorio.stubserver.StubServer;
import com.telvorio.testing.TestServer;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The rules the start jobs rest on: what AppState keeps across a new process, and where
 * the dispatcher, the welcome, the terms and the ready screen lead.
 */
@RunWith(RobolectricTestRunner.class)
public class StartRulesTest {
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Replaced in every setUp, so interview JSON and recorded requests never carry over between
     * tests.
     */
    private StubServer server;

    @Before
    public void setUp() throws Exception {
        server = TestServer.fresh();
        // The new process comes before the app info is set, so nothing set up below is wiped by
        // the process change.
        newProcess();
        TelvoRioApi.setAppInfo(AppInfoProvider.getAppInfo());
        AppInfoProvider.init(app);
        new Phone().freeStorage(8192);
    }

    @After
    public void tearDown() {
        // A second new process at the end means state written in one test is not met by the next
        // test.
        StartJobsTest.newProcess();
    }

    /** The interview as the download leaves it in AppState. */
    private Interview downloaded(String code) throws Exception {
        // Builds the interview from the stub server's JSON for this code, then fills in the code
        // and the host that InterviewCode derives from it.
        Interview interview = new Interview(app, server.interviewJson(code));
        interview.code = code;
        interview.host = InterviewCode.getHostByInterviewCode(code);
        // With every answer marked uploaded nothing is pending, which the restore test checks
        // through hasCompleteQuestionsNotUploaded. The dispatcher test depends on this when it
        // leaves exactly one answer unsent.
        interview.markAnswersAsUploaded();
        state().setCode(code);
        state().setHost(interview.host);
        state().setInterview(interview);
        return interview;
    }

    private static State dispatch() {
        // Only builds the dispatcher without creating it, then asks where "continue" leads from
        // the current AppState.
        return Robolectric.buildActivity(ActivityDispatcher.class).get().getNextState("continue");
    }

    @Test
    public void appStateComesBackInANewProcessAndResetClearsIt() throws Exception {
        Interview interview = downloaded("ESECTIONS00001");
        state().setSection(interview.sections[1]);
        state().setQuestion(interview.sections[1].questions[2]);
        state().setCurrentPage(State.ESSAY);
        state().setQuestionHasStarted(true);
        state().setHadErrorUploading(true);

        // From here every value must come back from what AppState kept, not from the objects set
        // above.
        newProcess();
        AppState restored = state();

        assertEquals("ESECTIONS00001", restored.getCode());
        assertEquals(interview.host, restored.getHost());
        assertEquals(State.ESSAY, restored.getCurrentPage());
        assertTrue(restored.getQuestionHasStarted());
        assertTrue(restored.getHadErrorUploading());
        Interview again = restored.getInterview();
        // The restored interview is compared by its JSON, because it is a new object after the new
        // process.
        assertEquals(interview.toJsonString(), again.toJsonString());
        // Section and question are assertSame against members of the restored interview, so
        // AppState resolves them inside that interview and does not return separate copies.
        assertSame(again.sections[1], restored.getSection());
        assertSame(again.sections[1].questions[2], restored.getQuestion());
        assertFalse(again.hasCompleteQuestionsNotUploaded());

        // reset is followed by a new process, so the nulls below show the cleared values stay
        // cleared in what AppState keeps.
        restored.reset();
        newProcess();
        assertNull(state().getCurrentPage());
        assertNull(state().getInterview());
        assertNull(state().getSection());
        assertNull(state().getQuestion());
        assertNull(state().getCode());
    }

    @Test
    public void anInterviewWithoutPracticeQuestionsLoadsWithNone() throws Exception {
        JSONObject json = new JSONObject(server.interviewJson("PFLATVIDEO0001"));
        // Removes the key entirely, so the interview must load with an empty practice array rather
        // than null. The stub still gives seven main questions.
        json.remove("practiceQuestions");
        state().setInterview(new Interview(app, json.toString()));
        newProcess();
        assertEquals(0, state().getInterview().practiceQuestions.length);
        assertEquals(7, state().getInterview().questions.length);
    }

    @Test
    public void theDispatcherWithoutAnInterview() {
        // With nothing saved the dispatcher starts over. A saved code and host, as a launch leaves
        // them, lead to DOWNLOAD.
        assertEquals(State.GETTING_STARTED, dispatch());
        state().setCode("PFLATVIDEO0001");
        state().setHost(InterviewCode.getHostByInterviewCode("PFLATVIDEO0001"));
        assertEquals("a code from the launch", State.DOWNLOAD, dispatch());

        state().setCurrentPage(State.DOWNLOAD);
        assertEquals("a download this process never ran", State.GETTING_STARTED, dispatch());
        // Recording any last send status in the download state is enough for the same DOWNLOAD
        // page to be resumed instead of restarted.
        state().getDownloadState().setLastSendStatus(2001, null);
        assertEquals("a download still running", State.DOWNLOAD, dispatch());

        state().setCurrentPage(State.QR_CODE_READER);
        assertEquals(State.GETTING_STARTED, dispatch());

        state().setCurrentPage(State.WELCOME);
        // WELCOME needs an interview. Without one the dispatcher starts over and also clears the
        // saved code, as the last assertion shows.
        assertEquals("a screen that needs the interview", State.GETTING_STARTED, dispatch());
        assertNull(state().getCode());
    }

    @Test
    public void theDispatcherWithAnInterview() throws Exception {
        Interview flat = downloaded("PFLATVIDEO0001");
        state().setCurrentPage(State.ERROR_DETAILS);
        // ERROR_DETAILS leads to no state at all, which is why null is expected.
        assertNull(dispatch());

        state().setCurrentPage(State.UPLOAD_STATUS);
        flat.questions[0].answer = "text";
        // One answered but unsent question keeps the flow on UPLOAD_STATUS. Marking it sent moves
        // the same page on to COMPLETE.
        flat.questions[0].isUploaded = false;
        assertEquals("answers still to upload", State.UPLOAD_STATUS, dispatch());
        flat.questions[0].isUploaded = true;
        assertEquals("everything uploaded", State.COMPLETE, dispatch());

        state().setCurrentPage(State.COMPLETE);
        // Going on from COMPLETE starts over and drops the finished interview from AppState.
        assertEquals("a finished interview is dropped", State.GETTING_STARTED, dispatch());
        assertNull(state().getInterview());

        Interview sections = downloaded("ESECTIONS00001");
        state().setSection(sections.sections[0]);
        state().setQuestion(sections.sections[0].questions[0]);
        state().setCurrentPage(State.ESSAY);
        // With a section and question set, an ESSAY page resumes at SECTION_START. A SECTION_END
        // page stays where it is.
        assertEquals("inside a section", State.SECTION_START, dispatch());
        state().setCurrentPage(State.SECTION_END);
        assertEquals(State.SECTION_END, dispatch());
    }

    @Test
    public void welcomeAndTermsLeadOnByWhatTheInterviewHas() throws Exception {
        WelcomeActivity welcome = Robolectric.buildActivity(WelcomeActivity.class).get();
        TermsAgreementActivity terms = Robolectric.buildActivity(TermsAgreementActivity.class).get();
        String accept = TermsAgreementActivity.ACTION_ACCEPT_TERMS;

        Interview flat = downloaded("PFLATVIDEO0001");
        // Until terms are accepted, welcome leads to the terms screen, and accepting there goes on
        // to the opening video.
        assertEquals(State.TERMS_AGREEMENT, welcome.getNextState(accept));
        assertEquals(State.OPENING_VIDEO, terms.getNextState(accept));
        flat.allTermsAccepted = true;
        assertEquals("terms accepted before", State.OPENING_VIDEO, welcome.getNextState(accept));
        flat.hasOpeningVideo = false;
        // Without an opening video, welcome goes to the interview tips for this interview with
        // video questions. The audio-only interview below goes straight to INTERVIEW_READY.
        assertEquals("video questions", State.INTERVIEW_TIPS, welcome.getNextState(accept));

        downloaded("UAUDIOONLY0001").allTermsAccepted = true;
        assertEquals("no video questions", State.INTERVIEW_READY, welcome.getNextState(accept));

        state().setInterview(Interview.getSampleInterview(app));
        // The sample interview skips terms and goes to tips, and "back" from welcome drops
        // whatever interview is held.
        assertEquals("a sample has no terms", State.INTERVIEW_TIPS, welcome.getNextState(accept));
        assertEquals("leaving drops the interview", State.GETTING_STARTED, welcome.getNextState("back"));
        assertNull(state().getInterview());
    }

    @Test
    public void readyBeginsTheFirstUnfinishedSectionOrTheNextPracticeQuestion() throws Exception {
        InterviewReadyActivity ready = Robolectric.buildActivity(InterviewReadyActivity.class).get();
        Interview interview = downloaded("ESECTIONS00001");
        // Marking section 0 as finally submitted makes "continue" start section 1 and store it in
        // AppState.
        interview.sections[0].isFinalSubmission = true;

        assertEquals(State.SECTION_START, ready.getNextState("continue"));
        assertSame(interview.sections[1], state().getSection());

        // With the section cleared, each practice action picks a practice question. A new practice
        // action leads to the next practice question, and once the second is answered, practice
        // wraps round to the first again.
        state().setSection(null);
        assertEquals(State.READY, ready.getNextState(InterviewReadyActivity.ACTION_BEGIN_PRACTICE));
        Question first = state().getQuestion();
        assertSame(interview.practiceQuestions[0], first);
        first.answer = "practised";
        assertEquals(State.READY, ready.getNextState(InterviewReadyActivity.ACTION_BEGIN_PRACTICE));
        assertSame(interview.practiceQuestions[1], state().getQuestion());
        state().getQuestion().answer = "practised";
        assertEquals(State.READY, ready.getNextState(InterviewReadyActivity.ACTION_BEGIN_PRACTICE));
        assertSame("practice starts over", first, state().getQuestion());
    }
}
