/*
 * Checks UploadService as Question.upload starts it, with answers reaching a stub server that is
 * reset before each test. The downloaded helper sets up an interview from the server's own JSON
 * and stores it in AppState. The answer helper sets a question's answer, catches the service
 * intent that upload queues, and runs it to completion. The tests then compare the client's flags
 * and upload status with what the server stored and the order of the requests it logged. The cases
 * cover a recording, a text answer, answers the server refuses as duplicate or already submitted,
 * and a refused answer whose status and reason go to ErrorStore.
 */
package com.telvorio.candidate.services;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;

import com.telvorio.api.model.Interview;
import com.telvorio.api.model.InterviewCode;
import com.telvorio.api.model.Question;
import com.telvorio.api.network.TelvoRioApi;
import com.telvorio.api.persist.ApiState;
import com.telvorio.candidate.persist.AppState;
import com.telvorio.candidate.persist.ErrorStore;
import com.telvorio.candidate.persist.GenericError;
import com.telvorio.candidate.utils.AppInfoProvider;
import com.telvorio.stubserver.StubServer;
import com.telvorio.testing.IntentServices;
import com.telvorio.testing.TestServer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.file.Files;
import java.util.Collections;
import java.util.List;
import java.util.Map;

/**
 * C27 and C18: answers handed to UploadService by Question.upload, as the question screens do,
 * reaching the REST stand-in.
 */
@RunWith(RobolectricTestRunner.class)
public class UploadServiceTest {
    private Application app;
    private StubServer server;
    private AppState state;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        server = TestServer.fresh();
        TelvoRioApi.setAppInfo(AppInfoProvider.getAppInfo());
        AppInfoProvider.init(app);
        // AppState is taken from the application, so the values downloaded() stores are the ones
        // the app reads.
        state = AppState.getInstance(app);
    }

    /** The interview as downloaded and kept by DownloadActivity. */
    private Interview downloaded(String code) throws Exception {
        // Builds the interview straight from the server's JSON instead of running DownloadService,
        // then records code, host and interview as DownloadActivity keeps them.
        Interview interview = new Interview(app, server.interviewJson(code));
        interview.code = code;
        interview.host = InterviewCode.getHostByInterviewCode(code);
        state.setCode(code);
        state.setHost(interview.host);
        state.setInterview(interview);
        return interview;
    }

    /** Answers as QuestionActivity.answerQuestion does, then runs the upload it starts. */
    private Question answer(Interview interview, String questionId, String answer) throws Exception {
        Question question = interview.getQuestionById(questionId);
        question.answer = answer;
        question.isAnswerInternal = true;
        // Counts the attempt before uploading, as one press of the answer button would.
        question.localAttemptsUsed++;
        question.upload(app, UploadService.class);
        // getNextStartedService takes the intent that upload queued on the shadow application; a
        // call that started no service leaves it null and fails on getComponent.
        Intent started = shadowOf(app).getNextStartedService();
        assertEquals(UploadService.class.getName(), started.getComponent().getClassName());
        IntentServices.run(UploadService.class, started);
        // The service must have cleared its running flag by the time it stops itself, or a later
        // upload in the same test would see it as busy.
        assertFalse(UploadService.isRunning());
        return question;
    }

    /**
     * The server's state for a code holds an "answers" map keyed by question id; the cast is
     * unchecked.
     */
    private Map<String, Object> answers(String code) {
        return (Map<String, Object>) server.state(code).get("answers");
    }

    private byte[] recording(String name, int size) throws Exception {
        byte[] bytes = new byte[size];
        for (int i = 0; i < size; i++) {
            // Fills the file with the pattern i * 31 truncated to a byte (for example i = 9 gives
            // 279, stored as 23), so a reordered or cut-short upload does not compare equal.
            bytes[i] = (byte) (i * 31);
        }
        // The file is named as the answer text names it, so the service finds the recording by
        // that name in getFilesDir.
        Files.write(new File(app.getFilesDir(), name).toPath(), bytes);
        return bytes;
    }

    @Test
    public void sendsARecordedAnswerThroughTempUploadFilePostAndNotify() throws Exception {
        Interview interview = downloaded("PFLATVIDEO0001");
        byte[] video = recording("301.mp4", 4096);

        Question question = answer(interview, "301", "301.mp4");

        assertTrue(question.isUploaded);
        assertEquals(StatusCodes.UploadStatus.COMPLETE, state.getUploadStatus());
        Map<String, Object> stored = (Map<String, Object>) answers("PFLATVIDEO0001").get("301");
        assertEquals(4096L, ((Number) stored.get("bytes")).longValue());
        assertEquals("mp4", stored.get("mediaExtension"));
        // The stub server stores retryCount as the string "0", not as a number.
        assertEquals("0", stored.get("retryCount"));
        assertArrayEquals(video, Files.readAllBytes(server.uploadedFile((String) stored.get("key")).toPath()));
        List<String> requests = server.requests();
        String answerPath = "/api/v1/candidates/interviews/PFLATVIDEO0001/questions/301/answer/video/";
        // Requires this order: the temp-upload target is fetched, the file is posted to it (204),
        // and only then is the answer recorded (201).
        assertTrue(requests.indexOf("GET " + answerPath + "tempupload/ 200") < requests.indexOf("POST /upload/answers/ 204"));
        assertTrue(requests.indexOf("POST /upload/answers/ 204") < requests.indexOf("POST " + answerPath + " 201"));
    }

    @Test
    public void postsATextAnswer() throws Exception {
        Interview interview = downloaded("PFLATVIDEO0001");

        Question question = answer(interview, "303", "I would plan the week first.");

        assertTrue(question.isUploaded);
        assertEquals("I would plan the week first.", ((Map<String, Object>) answers("PFLATVIDEO0001").get("303")).get("answer"));
        assertTrue(server.requests().contains("POST /api/v1/candidates/interviews/PFLATVIDEO0001/questions/303/answer/ 201"));
    }

    @Test
    public void takesAnAnswerTheServerAlreadyHasOrASubmittedSectionAsUploaded() throws Exception {
        Interview interview = downloaded("ESECTIONS00001");
        recording("106.mp4", 2048);
        Question video = answer(interview, "106", "106.mp4");
        assertTrue(video.isUploaded);

        // Sent again (as after a relaunch): the temp-upload answers 409 and no file is sent again.
        video.isUploaded = false;
        answer(interview, "106", "106.mp4");
        assertTrue(video.isUploaded);
        assertTrue(server.requests().contains("GET /api/v1/candidates/interviews/ESECTIONS00001/questions/106/answer/video/tempupload/ 409"));
        // Across both sends the file itself was posted only once.
        assertEquals(1, Collections.frequency(server.requests(), "POST /upload/answers/ 204"));

        // Both sections submitted: a text answer and a recording each get 403 AlreadySubmittedSection.
        ApiState.getInstance().new SectionFinishedEventLog(app, "201").run();
        ApiState.getInstance().new SectionFinishedEventLog(app, "202").run();
        assertTrue(answer(interview, "101", "Late essay").isUploaded);
        recording("107.mp4", 2048);
        assertTrue(answer(interview, "107", "107.mp4").isUploaded);
        // The server kept neither late answer, yet the client marks both as uploaded, so they are
        // not retried.
        assertNull(answers("ESECTIONS00001").get("101"));
        assertNull(answers("ESECTIONS00001").get("107"));
        assertTrue(server.requests().contains("POST /api/v1/candidates/interviews/ESECTIONS00001/questions/101/answer/ 403"));
    }

    @Test
    public void keepsTheStatusAndReasonOfARefusedAnswerForTheErrorScreen() throws Exception {
        Interview interview = downloaded("PFLATVIDEO0001");
        // 1501 characters, which the server refuses with 400 and the reason AnswerTooLong.
        char[] tooLong = new char[1501];
        java.util.Arrays.fill(tooLong, 'x');

        Question question = answer(interview, "303", new String(tooLong));

        assertFalse(question.isUploaded);
        assertEquals(StatusCodes.UploadStatus.ERROR, state.getUploadStatus());
        List<GenericError> errors = ErrorStore.getInstance(app).getErrors();
        // The newest error is the last in the store, since earlier tests may have left others.
        GenericError error = errors.get(errors.size() - 1);
        assertEquals("Upload Error (400)", error.errorType);
        assertTrue(error.errorDetails, error.errorDetails.endsWith("Reason: AnswerTooLong"));
    }
}
