package com.telvorio.candidate;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.media.MediaRecorder;
import android.os.Looper;
import android.view.View;

import com.telvorio.accelerate.R;
import com.telvorio.api.model.Question;
import com.telvorio.api.network.TelvoRioApi;
import com.telvorio.candidate.baseactivities.StateMachineActivity.State;
import com.telvorio.candidate.persist.AppState;
import com.telvorio.candidate.persist.ErrorStore;
import com.telvorio.candidate.services.StatusCodes;
import com.telvorio.candidate.services.UploadService;
import com.telvorio.candidate.utils.AppInfoProvider;
import com.telvorio.phone.MediaDevice;
import com.telvorio.phone.Phone;
import com.telvorio.stubserver.StubServer;
import com.telvorio.testing.TestServer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;

/**
 * C27 and C28: recorded answers going up (temp-upload, file post with progress, notify), a failed
 * post retried, "Retry now", the error screens, help and the support mail; then UploadService's own
 * retry rules for the file post.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = Phone.PostingResultReceiver.class)
public class UploadJobsTest {
    private static final String FLAT = "PFLATVIDEO0001";
    private static final String ANSWER = "/api/v1/candidates/interviews/" + FLAT + "/questions/301/answer/video";
    private StubServer server;
    private Application app;
    private byte[] clip;

    @Before
    public void setUp() throws Exception {
        server = TestServer.fresh();
        StartJobsTest.newProcess();
        // A new process: no errors kept, no uploads counted (static state outlives a Robolectric test).
        ReflectionHelpers.setStaticField(ErrorStore.class, "mInstance", null);
        app = RuntimeEnvironment.getApplication();
    }

    private static void assertScreen(Phone phone, Class<? extends Activity> screen, String... texts) {
        String shown = phone.screen();
        assertTrue(shown, screen.isInstance(phone.current()));
        for (String text : texts) {
            assertTrue("\"" + text + "\" not in\n" + shown, shown.contains(text));
        }
    }

    /** PFLATVIDEO0001 saved with every answer sent but question 301's recording, at the given page. */
    private AppState savedWith301Pending(State page) throws Exception {
        AppState state = Relaunch.saved(server, FLAT, page);
        for (Question q : state.getInterview().questions) {
            q.answer = "answered before";
            q.isUploaded = true;
            q.localAttemptsUsed = 1;
        }
        Question q = state.getInterview().getQuestionById("301");
        q.answer = "301.mp4";
        q.isUploaded = false;
        clip = Files.readAllBytes(new File("stubs/server/data/media/intro.mp4").toPath());
        Files.write(new File(app.getFilesDir(), "301.mp4").toPath(), clip);
        state.markInterviewDirty();
        return state;
    }

    private int count(String request) {
        return Collections.frequency(server.requests(), request);
    }

    private Map<String, Object> storedAnswer() {
        return (Map<String, Object>) ((Map<String, Object>) server.state(FLAT).get("answers")).get("301");
    }

    @Test
    public void recordedAnswerGoesUpAndAFailedPostIsRetriedNow() throws Exception {
        server.refuseNext("POST /upload/answers", 3, 403, "AccessDenied");
        savedWith301Pending(State.UPLOAD_STATUS);

        // Relaunched at the upload screen, the app sends the answer again; the post fails three
        // times, and the third wait (25 s) shows a countdown with "Retry now".
        Phone phone = Relaunch.launch();
        assertScreen(phone, UploadStatusActivity.class, "Retrying in", "Waiting to retry later");
        assertEquals(View.VISIBLE, phone.current().findViewById(R.id.uploadStatusBtnRetryNow).getVisibility());
        assertEquals(3, count("POST /upload/answers/ 403"));

        phone.tap("uploadStatusBtnRetryNow");

        assertScreen(phone, CompleteActivity.class);
        assertEquals(4, count("GET " + ANSWER + "/tempupload/ 200"));
        assertEquals(1, count("POST /upload/answers/ 204"));
        assertEquals(1, count("POST " + ANSWER + "/ 201"));
        assertArrayEquals(clip, Files.readAllBytes(server.uploadedFile((String) storedAnswer().get("key")).toPath()));
    }

    @Test
    public void uploadErrorShowsItsDetailsHelpAndSupportMailAndRetrySendsTheAnswer() throws Exception {
        // The upload URL is refused once (tried again 1 s later), then the server will not take the notice.
        server.refuseNext("GET " + ANSWER + "/tempupload", 1, 503, "ServiceUnavailable");
        server.refuseNext("POST " + ANSWER, 1, 400, "UploadNotFound");
        savedWith301Pending(State.UPLOAD_STATUS);

        Phone phone = Relaunch.launch();
        assertScreen(phone, UploadStatusActivity.class, "View Details", "Upload Failed");

        phone.tap("uploadStatusBtnViewDetails");
        assertScreen(phone, UploadErrorActivity.class, "Upload Error (503)", "ServiceUnavailable", "Upload Error (400)", "UploadNotFound");

        phone.tap("uploadErrorButtonEmailSupport");
        assertScreen(phone, UploadHelpActivity.class);
        phone.current().findViewById(R.id.uploadHelpContactSupport).performClick();
        Intent chooser = shadowOf(app).peekNextStartedActivity();
        Intent mail = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SENDTO, mail.getAction());
        assertTrue(mail.getDataString(), mail.getDataString().startsWith("mailto:support@helpdesk.example?subject=Error%20Report&body="));
        assertTrue(mail.getDataString().contains(FLAT));
        assertTrue(mail.getDataString().contains("UploadNotFound"));

        phone.step().back();
        assertScreen(phone, UploadErrorActivity.class);
        phone.tap("uploadErrorButtonRetry");

        assertScreen(phone, CompleteActivity.class);
        assertEquals(1, count("POST " + ANSWER + "/ 201"));
    }

    @Test
    public void recordingErrorShowsTheErrorTableSupportMailAndRetryReturnsToTheQuestion() throws Exception {
        Phone phone = Relaunch.flatAt(server, "301", State.VIDEO_QUESTION).permissions(true);
        phone.tap("btnRecord").waitSeconds(3);

        // The camera's recorder fails while recording.
        MediaRecorder recorder = MediaDevice.Microphone.last;
        shadowOf(recorder).getErrorListener().onError(recorder, MediaRecorder.MEDIA_RECORDER_ERROR_UNKNOWN, 0);
        phone.step();
        assertScreen(phone, VideoQuestionActivity.class, "The recording failed");

        phone.tap("positive");
        assertScreen(phone, ErrorActivity.class, "CAMERA_ERROR");
        phone.current().findViewById(R.id.uploadErrorButtonEmailSupport).performClick();
        Intent mail = shadowOf(app).peekNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertTrue(mail.getDataString(), mail.getDataString().startsWith("mailto:support@vendor.example?subject=Error%20Report&body="));
        assertTrue(mail.getDataString().contains("CAMERA_ERROR"));

        phone.step().tap("uploadErrorButtonRetry");
        assertScreen(phone, VideoQuestionActivity.class);
    }

    /** One service for all uploads of a test, as while the upload screen is bound to it. */
    private ServiceController<UploadService> service;
    private int startId;

    /** Runs one upload of a question as the app starts it; each back-off wait is cut short as "Retry now" does. */
    private List<Long> upload(AppState state, String questionId) throws Exception {
        TelvoRioApi.setAppInfo(AppInfoProvider.getAppInfo());
        AppInfoProvider.init(app);
        Question q = state.getInterview().getQuestionById(questionId);
        q.answer = questionId + ".mp4";
        q.isUploaded = false;
        Files.write(new File(app.getFilesDir(), q.answer).toPath(), clip);
        q.upload(app, UploadService.class);
        // Started as the system does: the upload runs on the service's own worker thread.
        Intent start = shadowOf(app).getNextStartedService();
        if (service == null) {
            service = Robolectric.buildService(UploadService.class, start).create();
        }
        service.withIntent(start).startCommand(0, ++startId);
        List<Long> waits = new ArrayList<>();
        long seen = 0;
        long deadline = System.currentTimeMillis() + 30000;
        while (shadowOf(service.get()).getStopSelfId() != startId && System.currentTimeMillis() < deadline) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread worker = UploadService.getRequestThread();
            StackTraceElement[] stack = worker == null ? new StackTraceElement[0] : worker.getStackTrace();
            long retryAt = state.getNextUploadRetry();
            if (retryAt != seen && stack.length > 0 && stack[0].getMethodName().startsWith("sleep")) {
                seen = retryAt;
                waits.add((retryAt - System.currentTimeMillis() + 500) / 1000);
                worker.interrupt();
            }
            Thread.sleep(5);
        }
        shadowOf(Looper.getMainLooper()).idle();
        return waits;
    }

    @Test
    public void filePostRetriesCountAllButTimeoutsAndBackOffByFives() throws Exception {
        AppState state = savedWith301Pending(State.UPLOAD_STATUS);

        // A timed-out post is tried again at once, without counting; a busy store counts and waits.
        server.refuseNext("POST /upload/answers", 1, 400, "RequestTimeout");
        server.refuseNext("POST /upload/answers", 1, 503, "SlowDown");
        assertEquals(Arrays.asList(1L), upload(state, "301"));
        assertTrue(state.getInterview().getQuestionById("301").isUploaded);
        assertEquals(3, count("GET " + ANSWER + "/tempupload/ 200"));

        // A post the store will never take ends the upload at once.
        server.refuseNext("POST /upload/answers", 1, 403, "SignatureDoesNotMatch");
        assertEquals(Collections.emptyList(), upload(state, "302"));
        assertEquals(StatusCodes.UploadStatus.ERROR, state.getUploadStatus());

        // Enqueued again on the same service, the failed question is tried again. A refused policy
        // fetches a new URL and counts: five tries, waiting 1, 5, 25 and 125 s.
        server.refuseNext("POST /upload/answers", 5, 403, "AccessDenied");
        assertEquals(Arrays.asList(1L, 5L, 25L, 125L), upload(state, "302"));
        assertFalse(state.getInterview().getQuestionById("302").isUploaded);
        assertEquals(StatusCodes.UploadStatus.ERROR, state.getUploadStatus());
        assertTrue(state.getHadErrorUploading());
        assertEquals(6, count("GET /api/v1/candidates/interviews/" + FLAT + "/questions/302/answer/video/tempupload/ 200"));
        service.destroy();
    }
}
