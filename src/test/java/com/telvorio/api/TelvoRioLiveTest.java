/*
 * Runs the interviewer-side client made by TelvoRio.create against the test server's evaluator
 * data and checks each read endpoint, then that each write, a rating or a decision, shows in the
 * next read. setUp resets the server and installs the shared network context before the client is
 * built, so every test starts from the same data and reaches the same host. A second test pins how
 * a position's rating-mode string becomes a Position.RatingMode value.
 */
package com.telvorio.api;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.telvorio.api.model.evaluator.Answer;
import com.telvorio.api.model.evaluator.Comment;
import com.telvorio.api.model.evaluator.Interview;
import com.telvorio.api.model.evaluator.Position;
import com.telvorio.api.model.evaluator.Session;
import com.telvorio.api.model.evaluator.posts.Decision;
import com.telvorio.api.model.evaluator.posts.Rating;
import com.telvorio.api.network.HttpConnectionNetworkContext;
import com.telvorio.api.network.NetworkContext;
import com.telvorio.api.utils.KnownServers;
import com.telvorio.testing.TestServer;

import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * A1: the interviewer-side Retrofit client made by TelvoRio.create, against the stand-in's
 * evaluator data (stubs/server/data/evaluator).
 */
@RunWith(RobolectricTestRunner.class)
public class TelvoRioLiveTest {
    /**
     * The position and interview ids that most endpoint methods take as their first two arguments,
     * in that order.
     */
    private static final String P = "pos-101", I = "iv-201";

    private TelvoRio.Live live;

    @Before
    public void setUp() throws Exception {
        // Resets the server's data so that ratings and decisions written by one test never show in
        // another test's reads.
        TestServer.fresh();
        // The caller's part: the shared client, which sends the app's hosts to the stand-in.
        NetworkContext.setInstance(new HttpConnectionNetworkContext(RuntimeEnvironment.getApplication()));
        live = TelvoRio.create(TelvoRio.Live.class, RuntimeEnvironment.getApplication(), KnownServers.PROD);
    }

    @Test
    public void readsEachEndpointAndItsRatingAndDecisionShowInWhatComesNext() throws Exception {
        Position position = live.getPosition(P).execute().body();
        assertEquals(Position.RatingMode.PER_QUESTION, position.ratingMode);
        assertEquals("acct-7", position.account.id);
        assertTrue(live.getMyAccount().execute().body().isTagAdmin());

        List<Session> mine = live.getMySessions("ivy.interviewer", "[interview.code:iexact:plivepanel0001]").execute().body();
        assertEquals(2, mine.size());
        assertEquals(I, mine.get(1).interview.id);
        assertEquals(P, mine.get(1).interview.position.id);
        // getSchedule returns all three sessions of the interview, and the first is already
        // finished.
        List<Session> schedule = live.getSchedule(P, I).execute().body();
        assertEquals(3, schedule.size());
        assertTrue(schedule.get(0).isFinished());
        assertEquals("Samuel Jordan Lee", schedule.get(1).participants.get(1).fullName);
        assertEquals("Sell us this pen.", schedule.get(1).questions.get(1).text);

        // tags is an array on the first returned interview, so tags[1] is its second tag.
        assertEquals("Spanish speaker", live.getTags("[id:eq:" + I + "]").execute().body().get(0).tags[1].name);
        List<Comment> comments = live.getComments(P, I).execute().body();
        assertEquals(2, comments.size());
        assertEquals("Samuel Jordan Lee", comments.get(1).author.fullName);
        // With an answer id as third argument, getComments narrows the comments to that one
        // answer.
        assertEquals("Knew the numbers cold.", live.getComments(P, I, "ans-401").execute().body().get(0).text);

        // Before any write the first answer, for question q-1, reads 0; this is the value that the
        // later rating of 2 replaces.
        List<Answer> answers = live.getRating(P, I, "ses-301").execute().body();
        assertEquals("q-1", answers.get(0).question.id);
        assertEquals(0., answers.get(0).getRating(), 0);
        // The four-argument setRating rates one answer; both getRating and getAnswers then read 2,
        // so the two endpoints see the same stored rating.
        assertTrue(live.setRating(P, I, "ans-401", new Rating(2)).execute().isSuccessful());
        assertEquals(2., live.getRating(P, I, "ses-301").execute().body().get(0).getRating(), 0);
        assertEquals(2., live.getAnswers(P, I, "ses-301").execute().body().get(0).getRating(), 0);

        assertTrue(live.setRecommendation(P, I, new Decision("no")).execute().isSuccessful());
        Interview evaluated = live.getMyEvaluation("[id:eq:" + I + "]").execute().body().get(0);
        assertEquals("no", evaluated.myEvaluation.decision);
        // Per question: the average of the own answer ratings (4 from the earlier session, 2 now).
        assertEquals(3., evaluated.myEvaluation.averageRating, 0);

        // The three-argument setRating rates a whole interview, not an answer; pos-102 is the
        // per-interview position, so the one rating of 5 is also the average.
        assertTrue(live.setRating("pos-102", "iv-202", new Rating(5)).execute().isSuccessful());
        Interview rated = live.getMyEvaluation("[id:eq:iv-202]").execute().body().get(0);
        assertEquals(5., rated.myEvaluation.rating, 0);
        assertEquals(5., rated.myEvaluation.averageRating, 0);
    }

    @Test
    public void ratingModeTakesEnumNamesAndHyphenatedSpellingsAndElseUnknown() throws Exception {
        // pos-105 and pos-102 spell their modes as enum names; pos-103 uses the hyphenated
        // spelling in another case.
        assertEquals(Position.RatingMode.PER_QUESTION, live.getPosition("pos-105").execute().body().ratingMode);
        assertEquals(Position.RatingMode.PER_INTERVIEW, live.getPosition("pos-102").execute().body().ratingMode);
        // The hyphenated fallback ignores case; the enum name does not.
        assertEquals(Position.RatingMode.PER_INTERVIEW, live.getPosition("pos-103").execute().body().ratingMode);
        // pos-104's value fits neither spelling, so the parse yields UNKNOWN instead of failing.
        assertEquals(Position.RatingMode.UNKNOWN, live.getPosition("pos-104").execute().body().ratingMode);
    }
}
