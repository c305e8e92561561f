package com.telvorio.api;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;

import com.telvorio.api.model.evaluator.Evaluation;
import com.telvorio.api.utils.KnownServers;
import com.telvorio.interviewer.InterviewerLiveActivity;
import com.telvorio.phone.Phone;
import com.telvorio.stubserver.StubServer;
import com.telvorio.testing.TestServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * L8: the interviewer panels, hosted by the example interviewer's app (stubs/phone/com/telvorio/
 * interviewer), load their data from the stand-in through TelvoRio.Live; a rating and a decision
 * given there reach it.
 */
@RunWith(RobolectricTestRunner.class)
public class InterviewerPanelsTest {

    @Test
    public void eachPanelLoadsAndShowsAndRatingAndDecisionReachTheStandIn() throws Exception {
        StubServer server = TestServer.fresh();
        String settle = System.setProperty("phone.settle", "2000"); // in the room, the socket.io poll is always in flight
        Phone phone = new Phone();
        if (settle == null) System.clearProperty("phone.settle"); else System.setProperty("phone.settle", settle);
        phone.open(new Intent(RuntimeEnvironment.getApplication(), InterviewerLiveActivity.class)).waitSeconds(1);
        // In the lobby the schedule must be picked from: the sessions with their people.
        assertShows(phone, "Phone screen", "Sales role-play", "3:30 PM", "Samuel L.");

        phone.tap("enter_button").tap("begin_interview");
        assertShows(phone, "The candidate has not connected yet.");
        phone.tap("positive");
        startedByTheRoom(phone);

        phone.tap("live_btn_info");
        assertShows(phone, "(rating 8/10)", "<no> No", "<tags> Tags", "<notes disabled> Notes"); // own average 4 of 5; tag admin; per question
        phone.tap("no").tap("questions");
        assertShows(phone, "01", "Walk us through your last quarter's pipeline.", "Sell us this pen.");
        phone.rate("rating", 2).tap("notes");
        assertShows(phone, "Knew the numbers cold.", "Ivy Interviewer");

        // Every panel call was answered (the info panel asks for the answers by session id).
        for (String request : server.requests()) {
            assertTrue(request, !request.matches("\\w+ /api/(v1/positions|beta|v1/accounts|v1/users)/.*") || request.endsWith(" 200"));
        }
        TelvoRio.Live live = TelvoRio.create(TelvoRio.Live.class, RuntimeEnvironment.getApplication(), KnownServers.PROD);
        assertEquals(2., live.getRating("pos-101", "iv-201", "ses-301").execute().body().get(0).getRating(), 0);
        Evaluation mine = live.getMyEvaluation("[id:eq:iv-201]").execute().body().get(0).myEvaluation;
        assertEquals("no", mine.decision);
        assertEquals(3., mine.averageRating, 0);
    }

    private static void assertShows(Phone phone, String... texts) {
        String screen = phone.screen();
        for (String t : texts) {
            assertTrue("\"" + t + "\" not on\n" + screen, screen.contains(t));
        }
    }

    /**
     * The room's part, played through the stand-in (POST /stub/live/ROOM/broadcast, the room the
     * example joined): the broadcast that the interview has started, which enables the ratings,
     * decision and notes.
     */
    private static void startedByTheRoom(Phone phone) throws Exception {
        TestServer.interviewer(InterviewerLiveActivity.CODE + "-tech", "broadcast?msg=interview-started");
        phone.step();
    }
}
