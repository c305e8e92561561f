/*
 * Checks the screens that play, record or show media. These include the opening, closing and
 * scenario videos, video and audio answers with their time limits and attempts, practice playback,
 * documents, and Question's attempt counting. Tests reach a screen either by tapping through from
 * a launcher intent or by Relaunch at a saved state. Every test gets a fresh stub server and
 * StartJobsTest.newProcess. MediaDevice supplies the recorded clip bytes, the list of shadow media
 * players and the last PDF page rendered. assertScreen, assertPlays and record wrap the checks and
 * gestures the tests repeat.
 */
package com.telvorio.candidate;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.telvorio.accelerate.R;
import com.telvorio.api.model.Question;
import com.telvorio.candidate.baseactivities.StateMachineActivity.State;
import com.telvorio.phone.MediaDevice;
import com.telvorio.phone.Phone;
import com.telvorio.stubserver.StubServer;
import com.telvorio.testing.TestServer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.nio.file.Files;

/**
 * C10, C15-C17, C23-C25: the jobs that record, play or show media, run from the launcher (or from
 * a relaunch at the screen) against the REST stand-in, the device's camera, microphone, player and
 * PDF engine being MediaDevice's.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {Phone.PostingResultReceiver.class, Phone.Video.class})
public class MediaJobsTest {
    private static final String FLAT = "PFLATVIDEO0001";
    private static final String AUDIO = "UAUDIOONLY0001";
    private StubServer server;

    @Before
    public void setUp() throws Exception {
        server = TestServer.fresh();
        StartJobsTest.newProcess();
    }

    // Fails unless the current activity is an instance of screen and the dump contains every given
    // text. The failure message shows the whole dump.
    private static void assertScreen(Phone phone, Class<? extends Activity> screen, String... texts) {
        String shown = phone.screen();
        assertTrue(shown, screen.isInstance(phone.current()));
        for (String text : texts) {
            assertTrue("\"" + text + "\" not in\n" + shown, shown.contains(text));
        }
    }

    private ShadowMediaPlayer lastPlayer() {
        // The player created most recently; this needs at least one player to exist.
        return MediaDevice.players.get(MediaDevice.players.size() - 1);
    }

    private void assertPlays(String source) {
        // A media source counts as playing only if the last player has that exact data source and
        // is in the STARTED state.
        assertEquals(DataSource.toDataSource(source), lastPlayer().getDataSource());
        assertEquals(ShadowMediaPlayer.State.STARTED, lastPlayer().getState());
    }

    private String hls(int video) {
        // For example, 9001 gives the server's /media/videos/9001/index.m3u8.
        return server.getBaseUrl() + "/media/videos/" + video + "/index.m3u8";
    }

    /** PFLATVIDEO0001 from the launcher: document warning, welcome, terms, then the opening video. */
    private Phone toOpeningVideo() {
        return Phone.launch(Phone.launcherIntent(FLAT)).tap("btnContinue").tap("btnAgree").tap("btnAgree");
    }

    /** On through tips and "I'm ready" to question 301, the camera allowed and its preview up. */
    private Phone toFirstVideoQuestion() {
        // Allowing the camera brings the question screen (ReadyActivity checks again on resume).
        return toOpeningVideo().tap("btnBegin").tap("btnBegin").tap("btnBegin").tap("btnBegin").permissions(true);
    }

    /** Record button, 3-2-1, the device writes the clip, then stop after the seconds given. */
    private byte[] record(Phone phone, int seconds) throws Exception {
        // Three seconds of countdown come before recording, so 11 seconds of answer means waiting
        // 14 s before the second tap stops it.
        phone.tap("btnRecord").waitSeconds(3 + seconds).tap("btnRecord");
        return MediaDevice.clip();
    }

    private static Question question(String id) {
        // Reads the question from the persisted state, not from the screen.
        return Relaunch.state().getInterview().getQuestionById(id);
    }

    @Test
    public void openingVideoIsFetchedAndPlayedThenNextMovesOn() {
        Phone phone = toOpeningVideo();

        assertScreen(phone, IntroClosingVideoActivity.class, "Opening Video");
        // The video list is fetched with download URLs, then video 9001, whose HLS stream is what
        // plays.
        assertTrue(server.requests().contains("GET /api/v1/candidates/interviews/" + FLAT + "/videos/?include=downloadUrls 200"));
        assertTrue(server.requests().contains("GET /api/v1/videos/9001 200"));
        assertPlays(hls(9001));
        phone.tap("btnBegin");
        assertScreen(phone, InterviewTipsActivity.class);
    }

    @Test
    public void closingVideoPlaysThenTheInterviewIsComplete() throws Exception {
        Phone phone = Relaunch.at(server, Relaunch.SECTIONS, State.CLOSING_VIDEO);

        assertScreen(phone, IntroClosingVideoActivity.class, "Closing Video");
        // The sections interview at its closing video plays 9002, and Begin completes the
        // interview.
        assertPlays(hls(9002));
        phone.tap("btnBegin");
        assertScreen(phone, CompleteActivity.class);
    }

    @Test
    public void scenarioVideoIsIntroducedPlayedToTheEndThenTheQuestionOpens() throws Exception {
        // Question 302 at READY opens the scenario intro once the camera is allowed.
        Phone phone = Relaunch.flatAt(server, "302", State.READY).tap("btnBegin").permissions(true);
        assertScreen(phone, VideoScenarioIntroActivity.class);

        phone.tap("btnBegin");
        assertScreen(phone, VideoScenarioActivity.class, "Video Scenario");
        assertTrue(server.requests().contains("GET /api/v1/videos/9003/ 200"));
        assertPlays(hls(9003));

        // The scenario video ends within 5 s and the video question for 302 opens by itself.
        phone.waitSeconds(5);
        assertScreen(phone, VideoQuestionActivity.class, "Watch the customer's call");
        assertEquals("302", Relaunch.state().getQuestion().id);
    }

    @Test
    public void videoAnswerIsPreparedRecordedStoppedAndKept() throws Exception {
        Phone phone = toFirstVideoQuestion();
        // Question 301 starts with 30 seconds of preparation.
        assertScreen(phone, VideoQuestionActivity.class, "PREPARE", "0:30");

        // The preparation runs out, 3-2-1, and the recording starts by itself.
        phone.waitSeconds(30);
        // After those 30 s the 3-2-1 countdown shows 3, and 3 s later recording is under way with
        // the device's clip written.
        assertEquals("3", ((TextView) phone.current().findViewById(R.id.lblCountdownText)).getText().toString());
        phone.waitSeconds(3);
        assertScreen(phone, VideoQuestionActivity.class, "RECORDING");
        byte[] clip = MediaDevice.clip();

        // Before the interview's minimum (10 s) the stop button is refused.
        phone.waitSeconds(5).tap("btnRecord");
        assertEquals(phone.current().getString(com.telvorio.api.R.string.videoQuestionCannotStopRecording), ShadowToast.getTextOfLatestToast());
        assertScreen(phone, VideoQuestionActivity.class, "RECORDING");

        // Six more seconds makes 11, past the 10 s minimum, so the stop is accepted. The clip is
        // kept as 301.mp4 with one attempt used, and nothing is sent.
        phone.waitSeconds(6).tap("btnRecord");
        assertScreen(phone, VideoRetryActivity.class);
        Question q = question("301");
        assertEquals("301.mp4", q.answer);
        assertEquals(1, (int) q.localAttemptsUsed);
        assertArrayEquals(clip, Files.readAllBytes(new File(phone.current().getFilesDir(), "301.mp4").toPath()));
        assertFalse(q.isUploaded);
        assertFalse(server.requests().toString().contains("tempupload"));
    }

    @Test
    public void recordingStopsByItselfAtTheQuestionsMaximum() throws Exception {
        Phone phone = toFirstVideoQuestion().tap("btnRecord").waitSeconds(3);

        // After the 3 s countdown, 119 s of recording leave 0:01 on the clock. One more second
        // stops it by itself, so the maximum is 120 s.
        phone.waitSeconds(119);
        assertScreen(phone, VideoQuestionActivity.class, "RECORDING", "0:01");
        phone.waitSeconds(1);
        assertScreen(phone, VideoRetryActivity.class);
        assertEquals("301.mp4", question("301").answer);
    }

    @Test
    public void audioAnswerIsRecordedWithItsWaveformAndReplayed() throws Exception {
        // The audio interview starts at question 401 with 20 seconds of preparation.
        Phone phone = Phone.launch(Phone.launcherIntent(AUDIO)).tap("btnAgree").tap("btnAgree").tap("btnBegin").tap("btnBegin").permissions(true);
        assertScreen(phone, AudioQuestionActivity.class, "PREPARE", "0:20");

        byte[] clip = record(phone, 11);

        assertScreen(phone, AudioRetryActivity.class, "Review Your Response");
        assertEquals("401.m4a", question("401").answer);
        assertArrayEquals(clip, Files.readAllBytes(new File(phone.current().getFilesDir(), "401.m4a").toPath()));
        // The waveform's levels were kept while recording, and are replayed with the answer.
        try (DataInputStream samples = new DataInputStream(new FileInputStream(new File(phone.current().getFilesDir(), "capture.log")))) {
            // capture.log is read as an int count, a long, then float levels. After 11 s the count
            // is over 100 and the first level is above zero.
            int count = samples.readInt();
            assertTrue(count > 100);
            samples.readLong();
            assertTrue(samples.readFloat() > 0f);
        }
        // The review screen plays the saved m4a file.
        assertPlays(new File(phone.current().getFilesDir(), "401.m4a").getAbsolutePath());
    }

    @Test
    public void practiceAnswerPlaysBackAndContinueReturnsToTheStart() throws Exception {
        Phone phone = toOpeningVideo().tap("btnBegin").tap("btnBegin").tap("btnPracticeQuestion").tap("btnBegin").permissions(true);
        // A practice question is recorded like a real one but played back from practice-0.mp4.
        assertScreen(phone, VideoQuestionActivity.class, "This is only a practice question");

        record(phone, 11);

        assertScreen(phone, PracticeVideoPlaybackActivity.class);
        assertPlays(new File(phone.current().getFilesDir(), "practice-0.mp4").getAbsolutePath());
        // The player is measured to the size its aspect-ratio frame gives it.
        View player = phone.current().findViewById(R.id.practicePlaybackVideo);
        // Width and measured size must both be non-zero.
        assertTrue(player.getWidth() > 0 && player.getMeasuredWidth() > 0 && player.getMeasuredHeight() > 0);
        phone.tap("btnContinueSetup");
        assertScreen(phone, InterviewReadyActivity.class);
        // Continuing returns to the ready screen, and the practice clip is never uploaded.
        assertFalse(server.requests().toString().contains("tempupload"));
    }

    @Test
    public void answerIsReviewedAndReRecordedWhileAttemptsRemainThenSentWithTheLast() throws Exception {
        Phone phone = toFirstVideoQuestion();
        record(phone, 11);
        // Three attempts are available, so one recording leaves 2.
        assertScreen(phone, VideoRetryActivity.class, "2 responses remaining");

        // Re-recording clears the stored answer and goes back to the ready screen of the same
        // question.
        phone.tap("btnReRecord");
        assertScreen(phone, ReadyActivity.class, "Question 1 of 7");
        assertNull(question("301").answer);
        record(phone.tap("btnBegin"), 11);
        assertScreen(phone, VideoRetryActivity.class, "1 response remaining");

        record(phone.tap("btnReRecord").tap("btnBegin"), 11);

        // The third attempt was the last: no review, the answer goes up and the next question comes.
        assertScreen(phone, ReadyActivity.class, "Question 2 of 7");
        assertEquals(3, (int) question("301").localAttemptsUsed);
        assertTrue(question("301").isUploaded);
        assertTrue(server.requests().contains("POST /upload/answers/ 204"));
    }

    @Test
    public void documentsShowAnImageAndAPdfWhosePagesTurn() throws Exception {
        // An image document loads as a bitmap, and the next-page button stays hidden.
        Phone phone = Relaunch.flatAt(server, "301", State.VIDEO_QUESTION).permissions(true).tap("lblDocumentLink");
        assertTrue(server.requests().contains("GET /api/v1/documents/sales-chart.png 200"));
        ImageView image = (ImageView) phone.current().findViewById(R.id.imageView);
        assertTrue(image.getDrawable() instanceof BitmapDrawable);
        assertEquals(View.GONE, phone.current().findViewById(R.id.nextPage).getVisibility());
        phone.kill();

        // Section 1's first question has a two-page PDF. lastRendered is the 0-based page index,
        // and next on the last page leaves it at 2/2.
        phone = Relaunch.inSection(server, 1, 0).tap("lblDocumentLink");
        assertTrue(server.requests().contains("GET /api/v1/documents/case-study.pdf 200"));
        assertScreen(phone, VideoQuestionActivity.class, "1/2");
        assertEquals(0, MediaDevice.PdfEngine.lastRendered);
        phone.tap("nextPage");
        assertScreen(phone, VideoQuestionActivity.class, "2/2");
        assertEquals(1, MediaDevice.PdfEngine.lastRendered);
        phone.tap("nextPage");
        assertScreen(phone, VideoQuestionActivity.class, "2/2");
        phone.tap("prevPage");
        assertScreen(phone, VideoQuestionActivity.class, "1/2");
        assertEquals(0, MediaDevice.PdfEngine.lastRendered);
    }

    @Test
    public void attemptsAndRetriesLeftCountDownToZeroOrStayUnlimited() throws Exception {
        Question limited = new Question("{\"id\":\"1\",\"text\":\"t\",\"type\":\"video\",\"attemptsAvailable\":3}");
        // The row index is attempts used; the columns are attempts left and retries left. For
        // example, 1 used gives 2 and 1, and 3 or more used gives 0 and 0.
        int[][] expected = {{3, 2}, {2, 1}, {1, 0}, {0, 0}, {0, 0}};
        for (int used = 0; used < expected.length; used++) {
            limited.localAttemptsUsed = used;
            assertEquals(expected[used][0], limited.getNumberOfAttemptsRemaining());
            assertEquals(expected[used][1], limited.getNumberOfRetriesRemaining());
            // Attempts remain only while fewer than 3 are used.
            assertEquals(used < 3, limited.hasAttemptsRemaining());
        }
        // attemptsAvailable -1 is unlimited: both counts stay -1 even with 40 used, and attempts
        // always remain.
        Question unlimited = new Question("{\"id\":\"2\",\"text\":\"t\",\"type\":\"verbal\",\"attemptsAvailable\":-1}");
        unlimited.localAttemptsUsed = 40;
        assertEquals(-1, unlimited.getNumberOfAttemptsRemaining());
        assertEquals(-1, unlimited.getNumberOfRetriesRemaining());
        assertTrue(unlimited.hasAttemptsRemaining());
    }
}
