/*
 * Asks StateMachineActivity which state comes next, using the activity that Relaunch leaves
 * current at INTERVIEW_READY for the sectioned or the flat stub interview. open fills the three
 * fields from that relaunch. Each test then edits the interview and AppState directly before
 * calling getInterviewStartState, getNextSectionState, getNextQuestionState or
 * getPrevQuestionState. Those calls return a state and also move AppState's current section or
 * question, so the tests assert both.
 */
package com.telvorio.candidate.baseactivities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.telvorio.api.model.Interview;
import com.telvorio.api.model.Question;
import com.telvorio.api.model.Section;
import com.telvorio.candidate.Relaunch;
import com.telvorio.candidate.baseactivities.StateMachineActivity.State;
import com.telvorio.candidate.persist.AppState;
import com.telvorio.phone.Phone;
import com.telvorio.stubserver.StubServer;
import com.telvorio.testing.TestServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/**
 * The state machine's choices (StateMachineActivity): which screen a question type opens, and
 * where the flow goes at question and section boundaries, asked of the interview-ready screen of
 * a relaunched interview.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = Phone.PostingResultReceiver.class)
public class NavigationRulesTest {
    /**
     * The relaunched screen at INTERVIEW_READY, used only to ask for states and never driven
     * through its views.
     */
    private StateMachineActivity screen;
    private AppState state;
    private Interview interview;

    /**
     * Each call starts a fresh stub server, so a test always begins from the saved interview as
     * Relaunch leaves it.
     */
    private void open(String code) throws Exception {
        StubServer server = TestServer.fresh();
        screen = (StateMachineActivity) Relaunch.at(server, code, State.INTERVIEW_READY).current();
        state = Relaunch.state();
        interview = state.getInterview();
    }

    /**
     * Sets the question first, because the start state is chosen from AppState's current question.
     * The flag decides whether a scenario question opens its intro.
     */
    private State opens(String questionId, boolean skipScenarioIntro) {
        state.setQuestion(interview.getQuestionById(questionId));
        return screen.getInterviewStartState(StateMachineActivity.ACTION_CONTINUE, skipScenarioIntro);
    }

    @Test
    public void eachQuestionTypeOpensItsScreenAndAScenarioItsIntroFirst() throws Exception {
        open(Relaunch.SECTIONS);
        assertEquals(State.ESSAY, opens("101", false));
        assertEquals(State.ESSAY, opens("102", false));
        assertEquals(State.MULTIPLE_CHOICE, opens("103", false));
        assertEquals(State.MULTIPLE_SELECT, opens("104", false));
        assertEquals(State.RANKING, opens("105", false));
        assertEquals(State.VIDEO_QUESTION, opens("106", false));
        // Question 107 opens its scenario intro first, and opens the video question directly only
        // when the intro is skipped.
        assertEquals(State.VIDEO_SCENARIO_INTRO, opens("107", false));
        assertEquals(State.VIDEO_QUESTION, opens("107", true));
        assertEquals(State.AUDIO_QUESTION, opens("108", false));
    }

    @Test
    public void sectionsRunInOrderFreeOnesByPositionRestrictedOnesByWhatIsUnanswered() throws Exception {
        open(Relaunch.SECTIONS);
        Section written = interview.sections[0];
        Section recorded = interview.sections[1];
        // The first section call picks the written section. Asking for a question before that
        // section has started still leads to SECTION_START.
        assertEquals(State.SECTION_START, screen.getNextSectionState(false));
        assertSame(written, state.getSection());
        assertEquals(State.SECTION_START, screen.getNextQuestionState(false));

        written.start();
        written.accessQuestion(written.questions[2]);
        state.setQuestion(null);
        // After questions[2] is accessed and the question cleared, the next question is 103, which
        // is questions[2]. From there next is 104 and previous is 102.
        assertEquals(State.MULTIPLE_CHOICE, screen.getNextQuestionState(false));
        assertEquals("103", state.getQuestion().id);
        assertEquals(State.MULTIPLE_SELECT, screen.getNextQuestionState(false));
        state.setQuestion(written.questions[2]);
        assertEquals(State.ESSAY, screen.getPrevQuestionState());
        assertEquals("102", state.getQuestion().id);
        state.setQuestion(written.questions[0]);
        // Going back from the first question leaves the section at SECTION_START with no question.
        // Going on from questions[4] ends it at SECTION_END.
        assertEquals(State.SECTION_START, screen.getPrevQuestionState());
        assertNull(state.getQuestion());
        state.setQuestion(written.questions[4]);
        assertEquals(State.SECTION_END, screen.getNextQuestionState(false));
        assertNull(state.getQuestion());

        written.isFinalSubmission = true;
        assertEquals(State.SECTION_START, screen.getNextSectionState(false));
        assertSame(recorded, state.getSection());
        recorded.start();
        recorded.questions[0].answer = "recorded";
        // In the recorded section, 106 is already answered, so next goes to 107. That question
        // opens with its scenario intro until maxDuration is set to 0, which gives READY for the
        // same question.
        assertEquals(State.VIDEO_SCENARIO_INTRO, screen.getNextQuestionState(false));
        assertEquals("107", state.getQuestion().id);
        recorded.maxDuration = 0;
        assertEquals(State.READY, screen.getNextQuestionState(false));
        assertEquals("107", state.getQuestion().id);

        recorded.isFinalSubmission = true;
        // With both sections finally submitted, the next section state is the closing video and no
        // section is kept.
        assertEquals(State.CLOSING_VIDEO, screen.getNextSectionState(false));
        assertNull(state.getSection());
    }

    @Test
    public void backFromAQuestionOutsideTheFreeSectionOpensItsLastQuestion() throws Exception {
        open(Relaunch.SECTIONS);
        Section written = interview.sections[0];
        written.start();
        state.setSection(written);
        // The current question belongs to section 1 while the started written section is current.
        // Going back opens that section's last question, 105.
        state.setQuestion(interview.sections[1].questions[0]);
        assertEquals(State.RANKING, screen.getPrevQuestionState());
        assertEquals("105", state.getQuestion().id);
    }

    @Test
    public void withoutSectionsTheNextUnansweredThenTheUploadThenTheEnd() throws Exception {
        open(Relaunch.FLAT);
        // Without sections, the section call opens the first unanswered question, 301, at READY,
        // while passing true picks a practice question instead.
        assertEquals(State.READY, screen.getNextSectionState(false));
        assertEquals("301", state.getQuestion().id);
        assertEquals(State.READY, screen.getNextSectionState(true));
        assertTrue(state.getQuestion().isPractice);

        for (Question q : interview.questions) {
            q.answer = "answered";
        }
        // Once all questions are answered the flow goes to the upload with no question set. After
        // every answer is marked uploaded it goes to COMPLETE.
        assertEquals(State.UPLOAD_STATUS, screen.getNextQuestionState(false));
        assertNull(state.getQuestion());
        for (Question q : interview.questions) {
            q.isUploaded = true;
        }
        assertEquals(State.COMPLETE, screen.getNextQuestionState(false));
    }
}
