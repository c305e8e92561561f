/*
 * Uses Phone to drive candidate screens. Relaunch opens them at a given question against a fresh
 * stub server. The tests check which submissions are refused with a toast and which answers reach
 * the server. Without sections, an incomplete multiple choice, an unfinished ranking and an
 * over-long essay are refused, and nothing is stored for them. An essay with maxCharacters 0 takes
 * any text. A section that restricts navigation and forces a response hides the previous and
 * unanswered controls and refuses an empty essay. A free section stores a partial selection and
 * asks only before skipping.
 */
package com.telvorio.candidate;

import static com.telvorio.candidate.QuestionJobsTest.shows;
import static com.telvorio.candidate.QuestionJobsTest.stored;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.telvorio.api.R;
import com.telvorio.api.model.Section;
import com.telvorio.candidate.baseactivities.StateMachineActivity.State;
import com.telvorio.candidate.persist.AppState;
import com.telvorio.phone.Phone;
import com.telvorio.stubserver.StubServer;
import com.telvorio.testing.TestServer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

/**
 * When an answer must be complete (no sections, or a section forcing a response) and when any
 * answer goes (a free section), and the controls a restricted section takes away.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = Phone.PostingResultReceiver.class)
public class AnswerRulesTest {
    /**
     * Replaced before each test; stored() reads the answers submitted to it.
     */
    private StubServer server;

    @Before
    public void setUp() throws Exception {
        server = TestServer.fresh();
    }

    /**
     * Submits and confirms, then expects the toast for the given string resource and the same
     * screen still showing, and kills the phone before the next case starts.
     */
    private void refused(Phone phone, Class<?> screen, int message) {
        phone.tap("btnSubmit").tap("positive");
        assertEquals(phone.current().getString(message), ShadowToast.getTextOfLatestToast());
        shows(phone, screen);
        phone.kill();
    }

    @Test
    public void withoutSectionsAnIncompleteAnswerIsRefused() throws Exception {
        refused(Relaunch.flatAt(server, "304", State.MULTIPLE_CHOICE), MultipleChoiceActivity.class, R.string.multipleChoiceActivityNoText);
        // Only slot 1 is ranked with Speed, leaving the ranking unfinished.
        refused(Relaunch.flatAt(server, "306", State.RANKING).tap("rank_button:1").tap("Speed"), RankingActivity.class, R.string.rank_selection_error);
        // This answer is longer than the essay's character limit, so it is refused with
        // essayAnswerTooLong.
        refused(Relaunch.flatAt(server, "307", State.ESSAY).type("txtAnswer", "Eleven years, first in retail and then in a call centre"),
                EssayActivity.class, R.string.essayAnswerTooLong);
        for (String id : new String[] {"304", "306", "307"}) {
            // None of the three refused answers reached the server.
            assertNull(stored(server, Relaunch.FLAT, id));
        }
    }

    @Test
    public void anEssayWithoutACharacterLimitTakesAnyAnswer() throws Exception {
        Relaunch.flatAt(server, "303", State.ESSAY).kill();
        // With maxCharacters set to 0, the saved question has no length limit; the state is marked
        // dirty so that the relaunch below starts from the edited interview.
        Relaunch.state().getQuestion().maxCharacters = 0;
        Relaunch.state().markInterviewDirty();
        Phone phone = Relaunch.launch().type("txtAnswer", "Four years").tap("btnSubmit").tap("positive");
        // Acceptance moves on to question 4 of 7, and the text is stored as given.
        shows(phone, ReadyActivity.class, "Question 4 of 7");
        assertEquals("Four years", stored(server, Relaunch.FLAT, "303").get("answer"));
    }

    @Test
    public void aRankingSlotClosedByBackOpensAgain() throws Exception {
        // Back after opening slot 1 closes it without choosing; tapping the slot again must show
        // the options, Speed among them.
        Phone phone = Relaunch.flatAt(server, "306", State.RANKING).tap("rank_button:1").back().tap("rank_button:1");
        assertTrue(phone.screen(), phone.screen().contains("Speed"));
    }

    @Test
    public void aRestrictedForcedSectionHidesPreviousAndSkippedAndWantsTheMinimum() throws Exception {
        AppState state = Relaunch.saved(server, Relaunch.SECTIONS, State.SECTION_START);
        Section written = state.getInterview().sections[0];
        written.restrictNavigation = true;
        written.forceQuestionResponse = true;
        written.start();
        // An empty but uploaded answer to the first question lets the section start at question 2
        // after Begin.
        written.questions[0].answer = "";
        written.questions[0].isUploaded = true;
        state.setSection(written);
        state.setQuestion(written.questions[0]);
        state.markInterviewDirty();
        Phone phone = Relaunch.launch().tap("btnBegin");
        String shown = phone.screen();
        // In the restricted section neither the previous button nor the unanswered-questions
        // button is on screen.
        assertTrue(shown, shown.contains("Question 2 of 5") && !shown.contains("btnPrev") && !shown.contains("unansweredQuestionsButton"));

        phone.type("txtAnswer", "").tap("btnSubmit").tap("positive");
        // Because the section forces a response, an empty essay is refused with the no-text toast
        // and the screen stays.
        assertEquals(phone.current().getString(R.string.essayActivityNoText), ShadowToast.getTextOfLatestToast());
        phone.type("txtAnswer", "Keeps the stores stocked").tap("btnSubmit").tap("positive");
        // Any non-empty text is accepted here, and the next question opens.
        shows(phone, MultipleChoiceActivity.class, "Question 3 of 5");
    }

    @Test
    public void aFreeSectionTakesTooFewAndAsksOnlyBeforeSkipping() throws Exception {
        // Starts section 0 at question index 3 and picks only one option; the free section takes
        // it without asking.
        Phone phone = Relaunch.inSection(server, 0, 3).tap("A. Spreadsheets").tap("btnSubmit");
        shows(phone, RankingActivity.class, "Question 5 of 5");
        // The single pick is stored as index 0 of a multiple-selection answer.
        assertEquals("{answers=[0], type=multiple-selection}", String.valueOf(stored(server, Relaunch.SECTIONS, "104").get("request")));

        phone.tap("btnSubmit");
        // Submitting with no ranking at all asks whether to skip instead of refusing.
        shows(phone, RankingActivity.class, "Skip this question?");
        phone.tap("positive");
        shows(phone, SectionEndActivity.class);
        // Confirming the skip ends the section and stores no answer for that question.
        assertNull(stored(server, Relaunch.SECTIONS, "105").get("answer"));
    }
}
