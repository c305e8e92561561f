/*
 * Starts the app from a saved state through Relaunch at a question screen, answers through Phone
 * taps, and checks the result two ways. shows checks the next screen and stored checks what the
 * stub server kept. Each test gets a fresh server in setUp, and Relaunch sets up the app's own
 * state. shows and stored are static and package-visible, so SectionJobsTest uses them too.
 */
package com.telvorio.candidate;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;

import com.telvorio.api.R;
import com.telvorio.candidate.baseactivities.StateMachineActivity.State;
import com.telvorio.phone.Phone;
import com.telvorio.stubserver.StubServer;
import com.telvorio.testing.TestServer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

import java.util.Map;

/**
 * Jobs C14, C18-C21: the question pre-screen and the non-recorded questions, driven through the
 * phone from the screen the app shows on a relaunch, against the REST stand-in.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = Phone.PostingResultReceiver.class)
public class QuestionJobsTest {
    private StubServer server;

    @Before
    public void setUp() throws Exception {
        server = TestServer.fresh();
    }

    /** What the server stored for a question: the answer and the request that carried it. */
    static Map<?, ?> stored(StubServer server, String code, String questionId) {
        // The outer get expects the server to have an "answers" map. An unanswered question yields
        // null, which c20 checks.
        return (Map<?, ?>) ((Map<?, ?>) server.state(code).get("answers")).get(questionId);
    }

    static void shows(Phone phone, Class<?> screen, String... texts) {
        String shown = phone.screen();
        // The screen text is the failure message, so a wrong screen prints what was shown.
        assertSame(shown, screen, phone.current().getClass());
        for (String text : texts) {
            // These are plain substring matches, so "Question 1" would also match "Question 10".
            assertTrue(text + " not in\n" + shown, shown.contains(text));
        }
    }

    @Test
    public void c14ReadyShowsTheQuestionAndAsksForCameraAndMicrophone() throws Exception {
        // Begin on the interview-ready screen opens the pre-screen of the first question.
        Phone phone = Relaunch.at(server, Relaunch.FLAT, State.INTERVIEW_READY).tap("btnBegin");
        shows(phone, ReadyActivity.class, "Question 1 of 7", "Video Response",
                "You will have 30 seconds to prepare and 2 minutes to answer. You have 3 attempts.");

        phone.tap("btnBegin");
        ShadowActivity.PermissionsRequest asked = shadowOf(phone.current()).getLastRequestedPermission();
        // Both permissions are asked for in one request, camera first; assertArrayEquals depends
        // on that order.
        assertArrayEquals(new String[] {Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO}, asked.requestedPermissions);
        phone.permissions(false); // denied: the app gives its reasons; granted in the settings, Retry goes on
        shows(phone, ReadyActivity.class, "Permission Needed", "The app needs the camera and microphone");
        // After the grant, positive is the dialog's Retry, which goes on to the recording screen.
        phone.permissions(true).tap("positive");
        shows(phone, VideoQuestionActivity.class, "Look at the chart.");
    }

    @Test
    public void c18EssayRefusedEmptyThenPostedAndStored() throws Exception {
        // flatAt marks the questions before 303 as answered and uploaded, so the relaunch reopens
        // question 3.
        Phone phone = Relaunch.flatAt(server, "303", State.ESSAY);
        shows(phone, EssayActivity.class, "Question 3 of 7", "Write the reply you would email");

        // An empty essay that is submitted and confirmed leaves the app on the same screen with a
        // toast.
        phone.tap("btnSubmit").tap("positive");
        assertEquals(phone.current().getString(R.string.essayActivityNoText), ShadowToast.getTextOfLatestToast());
        assertSame(EssayActivity.class, phone.current().getClass());

        phone.type("txtAnswer", "Sorry for the delay & thank you").tap("btnSubmit").tap("positive");
        shows(phone, ReadyActivity.class, "Question 4 of 7");
        // The server stores the text with the ampersand escaped: "&" arrives as "&amp;".
        assertEquals("Sorry for the delay &amp; thank you", stored(server, Relaunch.FLAT, "303").get("answer"));
        assertTrue(Relaunch.state().getInterview().getQuestionById("303").isUploaded);
    }

    @Test
    public void c19MultipleChoicePostsTheChosenOption() throws Exception {
        // Section 0, question index 2, is the third of five; inSection has already tapped Continue
        // on the section screen.
        Phone phone = Relaunch.inSection(server, 0, 2);
        shows(phone, MultipleChoiceActivity.class, "Question 3 of 5", "A. North", "D. West");

        // No confirmation dialog follows Submit here. The stored answer is the option text without
        // its letter.
        phone.tap("C. East").tap("btnSubmit");
        shows(phone, MultipleSelectionActivity.class, "Question 4 of 5");
        assertEquals("East", stored(server, Relaunch.SECTIONS, "103").get("answer"));
    }

    @Test
    public void c20MultipleSelectionRefusesTooFewThenPostsTheCheckedOptions() throws Exception {
        Phone phone = Relaunch.flatAt(server, "305", State.MULTIPLE_SELECT);
        shows(phone, MultipleSelectionActivity.class, "Question 5 of 7", "A. Phone", "D. Social media");

        phone.tap("btnSubmit").tap("positive");
        assertEquals(phone.current().getString(R.string.multipleSelectionActivityNoText), ShadowToast.getTextOfLatestToast());
        // The refused submit posts nothing, so the server has no entry for the question.
        assertNull(stored(server, Relaunch.FLAT, "305"));

        phone.tap("A. Phone").tap("C. Live chat").tap("btnSubmit").tap("positive");
        shows(phone, ReadyActivity.class, "Question 6 of 7");
        // The request carries zero-based option indexes: A. Phone is 0 and C. Live chat is 2.
        assertEquals("{answers=[0, 2], type=multiple-selection}", String.valueOf(stored(server, Relaunch.FLAT, "305").get("request")));
    }

    @Test
    public void c21RankingPostsEachSlotsOption() throws Exception {
        Phone phone = Relaunch.inSection(server, 0, 4);
        shows(phone, RankingActivity.class, "Question 5 of 5", "1st", "4th");

        String[] order = {"Stock checks", "Customer calls", "Team meetings", "Weekly reports"};
        for (int slot = 0; slot < order.length; slot++) {
            // Rank buttons are numbered from 1, so slot 0 taps rank_button:1 before picking the
            // option for it.
            phone.tap("rank_button:" + (slot + 1)).tap(order[slot]);
        }
        phone.tap("btnSubmit");
        // The ranking question is the section's last, so the section end screen follows it.
        shows(phone, SectionEndActivity.class);
        // optionTarget is the zero-based slot and option is the chosen option's index in the
        // question, so Stock checks in slot 0 gives option 1.
        assertEquals("{answers=[{optionTarget=0, option=1}, {optionTarget=1, option=0}, {optionTarget=2, option=3}, {optionTarget=3, option=2}], type=ranking}",
                String.valueOf(stored(server, Relaunch.SECTIONS, "105").get("request")));
    }
}
