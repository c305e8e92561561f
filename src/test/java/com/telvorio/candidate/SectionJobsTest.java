/*
 * Checks the section screens of the two-section interview through Phone, from states that Relaunch
 * saves and then restores on launch. Some tests use Relaunch's helpers. Others set up a Section by
 * hand (its start time, its furthest or accessed question, its answers) before markInterviewDirty
 * and Relaunch.launch. Results are read from the screen, the section clock's ProgressBar and the
 * document fragment, and from the stub server's request log, stored answers and event list.
 */
package com.telvorio.candidate;

import static com.telvorio.candidate.QuestionJobsTest.shows;
import static com.telvorio.candidate.QuestionJobsTest.stored;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.support.v4.app.FragmentActivity;
import android.widget.ProgressBar;

import com.telvorio.accelerate.R;
import com.telvorio.api.model.Section;
import com.telvorio.candidate.baseactivities.StateMachineActivity.State;
import com.telvorio.candidate.fragments.DocumentViewerFragment;
import com.telvorio.candidate.persist.AppState;
import com.telvorio.phone.Phone;
import com.telvorio.stubserver.StubServer;
import com.telvorio.testing.TestServer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.List;
import java.util.Map;

/**
 * Jobs C13, C22 and C26 on ESECTIONS00001 (a free, timed written section, then a restricted one):
 * the section start, moving within a section, its timer, and the section end.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = Phone.PostingResultReceiver.class)
public class SectionJobsTest {
    private StubServer server;

    @Before
    public void setUp() throws Exception {
        server = TestServer.fresh();
    }

    /** The section and question events the server got, as "event section-or-question". */
    private String events() {
        StringBuilder sb = new StringBuilder();
        // The server's "events" list is in arrival order, so tests can match the start or the end
        // of the string.
        for (Object o : (List<?>) server.state(Relaunch.SECTIONS).get("events")) {
            Map<?, ?> e = (Map<?, ?>) o;
            // Question events carry a "question" key and section events carry "interviewSection"
            // instead, so each entry reads like "question started 101;".
            sb.append(e.get("event")).append(' ').append(e.containsKey("question") ? e.get("question") : e.get("interviewSection")).append(';');
        }
        return sb.toString();
    }

    @Test
    public void c13SectionStartShowsTheSectionOpensItsDocumentAndStartsIt() throws Exception {
        Phone phone = Relaunch.at(server, Relaunch.SECTIONS, State.INTERVIEW_READY).tap("btnBegin");
        shows(phone, SectionStartActivity.class, "Section 1 of 2", "Written questions", "5 questions",
                "Time limit: 30 minutes", "Answer each question in writing.");

        // The section's document lives in a DocumentViewerFragment on the start screen and stays
        // hidden until its link is tapped.
        DocumentViewerFragment document = DocumentViewerFragment.findInstance((FragmentActivity) phone.current());
        assertFalse(document.isDocumentVisible());
        phone.tap("lblSectionDocumentLink");
        assertTrue(document.isDocumentVisible());
        // Opening the document fetches the section's image from the server, which answered 200.
        assertTrue(server.requests().contains("GET /api/v1/interview-sections/201/image/ 200"));
        // Back hides the document; the check waits one second after it.
        phone.back().waitSeconds(1);
        assertFalse(document.isDocumentVisible());

        phone.tap("btnBegin");
        shows(phone, EssayActivity.class, "Question 1 of 5", "Which region would you focus on");
        assertTrue(Relaunch.state().getSection().isStarted());
        // Begin sends the section start before the first question's start.
        assertTrue(events(), events().startsWith("interview section started 201;question started 101;"));
    }

    @Test
    public void c22SkippedQuestionsAndPreviousReachTheirQuestionUnderTheSectionClock() throws Exception {
        Phone phone = Relaunch.inSection(server, 0, 2);
        // The two questions before index 2 have no answers in the saved interview, so both count
        // as skipped.
        shows(phone, MultipleChoiceActivity.class, "Question 3 of 5", "2 Skipped Questions");
        ProgressBar clock = (ProgressBar) phone.current().findViewById(R.id.elapsedTimeBar);
        // The bar's maximum is the section's 30-minute limit in seconds: 30 × 60 = 1800.
        assertEquals(1800, clock.getMax());
        int left = clock.getProgress();
        phone.waitSeconds(2);
        // Progress counts the time left, so two seconds lower it by 2.
        assertEquals(left - 2, clock.getProgress());

        phone.tap("unansweredQuestionsButton");
        // The skipped list offers each skipped question and a Skip to End choice.
        shows(phone, MultipleChoiceActivity.class, "Skipped Questions", "Question 1", "Question 2", "Skip to End");
        phone.tap("Question 2");
        shows(phone, EssayActivity.class, "Question 2 of 5", "what does a regional coordinator do?");
        // Previous within the free section goes to the question before, index 0.
        phone.tap("btnPrev");
        shows(phone, EssayActivity.class, "Question 1 of 5", "Which region would you focus on");
    }

    @Test
    public void c22TheSectionRunningOutSubmitsTheAnswerAndTheSection() throws Exception {
        AppState state = Relaunch.saved(server, Relaunch.SECTIONS, State.SECTION_START);
        Section written = state.getInterview().sections[0];
        long timeUp = System.currentTimeMillis() + 6000;
        // Backdates the start so that the limit ends 6000 ms from now. With maxDuration 1800,
        // startTime is now + 6000 − 1,800,000 ms. 1000L keeps the product in long.
        written.startTime = timeUp - written.maxDuration * 1000L;
        // No start() call here: startTime alone marks when the clock began, and accessQuestion
        // makes question 2 the current one.
        written.accessQuestion(written.questions[1]);
        state.setSection(written);
        state.setQuestion(written.questions[1]);
        state.markInterviewDirty();
        Phone phone = Relaunch.launch().tap("btnBegin");
        phone.type("txtAnswer", "Keeps the stores stocked");
        shows(phone, EssayActivity.class, "Question 2 of 5");

        // The section clock runs on the real system time, so the test sleeps until the limit has
        // passed before it lets the app's timers run.
        Thread.sleep(Math.max(0, timeUp - System.currentTimeMillis()));
        // Eight seconds of app time let the timeout fire, the typed answer upload and the
        // section-finished event post.
        phone.waitSeconds(8);
        shows(phone, SectionStartActivity.class, "Section 2 of 2");
        assertEquals("Keeps the stores stocked", stored(server, Relaunch.SECTIONS, "102").get("answer"));
        assertTrue(events(), events().endsWith("interview section finished 201;"));
    }

    @Test
    public void c26SectionEndListsTheUnansweredAndSubmitMovesOn() throws Exception {
        AppState state = Relaunch.saved(server, Relaunch.SECTIONS, State.SECTION_END);
        Section written = state.getInterview().sections[0];
        written.start();
        // Index 4 is the last of five questions, so every question counts as reached. With indexes
        // 0 and 2 answered, indexes 1, 3 and 4 (Questions 2, 4 and 5) are skipped.
        written.setFurthestQuestionIndex(4);
        for (int i : new int[] {0, 2}) {
            written.questions[i].answer = "answered";
            written.questions[i].isUploaded = true;
        }
        state.setSection(written);
        state.markInterviewDirty();
        Phone phone = Relaunch.launch();
        shows(phone, SectionEndActivity.class, "End of Section", "Written questions", "Time remaining: ", "3 Skipped Questions");

        phone.tap("unansweredQuestionsButton");
        String list = phone.screen();
        assertTrue(list, list.contains("Question 2") && list.contains("Question 4") && list.contains("Question 5") && !list.contains("Question 1"));
        // Unlike the question screens, the section end's list has no Skip to End entry.
        assertFalse(list, list.contains("skip_to_end_button"));

        // positive confirms the submit. Every answer is marked uploaded, so the submit goes on to
        // the next section.
        phone.tap("btnSubmit").tap("positive");
        shows(phone, SectionStartActivity.class, "Section 2 of 2", "Recorded questions", "3 questions");
        assertTrue(events(), events().endsWith("interview section finished 201;"));
        assertTrue(Relaunch.state().getInterview().sections[0].isFinished());
    }
}
