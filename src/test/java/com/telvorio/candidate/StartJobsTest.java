/*
 * Starts the app the ways a phone does and checks where the download ends. The ways are the
 * launcher with or without a code, a link, a server-held deep link, an install referrer and the
 * sample. Each test checks the screen the download ends on, the saved AppState and the stub
 * server's records. newProcess clears the app's static singletons before and after each test, and
 * in c1's relaunch test also between the kill and the new launch, so only what the app saved
 * survives. state, assertOn and newProcess are package-visible helpers that the other job tests
 * import.
 */
package com.telvorio.candidate;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.support.v4.content.LocalBroadcastManager;

import com.telvorio.api.inject.ApiProvider;
import com.telvorio.api.model.Interview;
import com.telvorio.api.model.Question;
import com.telvorio.candidate.persist.AppState;
import com.telvorio.candidate.services.UploadService;
import com.telvorio.phone.Phone;
import com.telvorio.stubserver.StubServer;
import com.telvorio.testing.TestServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileOutputStream;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * C1-C5: the app started as the phone starts it (launcher, link, referrer), against the stand-in.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = Phone.PostingResultReceiver.class)
public class StartJobsTest {
    private static final String FLAT = "PFLATVIDEO0001"; // has a document: download ends on the warning
    private static final String AUDIO = "UAUDIOONLY0001"; // no document: download ends on the welcome

    private final Application app = RuntimeEnvironment.getApplication();
    private StubServer server;

    @Before
    public void setUp() throws Exception {
        server = TestServer.fresh();
        newProcess();
    }

    @After
    public void tearDown() {
        newProcess();
    }

    /**
     * What a new process of the app starts with: only what it saved. Robolectric keeps static
     * fields from test to test, so the app's singletons (state, login sessions) are dropped here,
     * before and after each test.
     */
    /** What a new process starts without: the app's singletons, sessions and upload count. */
    static void newProcess() {
        // Clearing the AppState singleton makes the next getInstance build a new one from what was
        // saved. The relaunch and unreadable-interview tests rely on this.
        ReflectionHelpers.setStaticField(AppState.class, "mInstance", null);
        // Dropping the ApiProvider instance discards login sessions, so each test logs in again;
        // c1 counts exactly one login.
        ReflectionHelpers.setStaticField(ApiProvider.class, "instance", null);
        // A fresh LocalBroadcastManager carries no receivers registered by earlier activities.
        ReflectionHelpers.setStaticField(LocalBroadcastManager.class, "mInstance", null);
        // The upload queue count starts at zero, as in a new process.
        ReflectionHelpers.setStaticField(UploadService.class, "queueSize", 0);
    }

    static AppState state() {
        return AppState.getInstance(RuntimeEnvironment.getApplication());
    }

    static void assertOn(Class<? extends Activity> screen, Phone phone) {
        // The shown screen text is the failure message.
        assertSame(phone.screen(), screen, phone.current().getClass());
    }

    @Test
    public void c1_aLinkStartsTheDownload() {
        // A link carrying the code downloads the interview as a launcher code would, and the
        // download ends on the document warning.
        Phone phone = Phone.launch(Phone.linkIntent("https://app.interviews.example/interview/" + FLAT + "/"));

        assertOn(DocumentWarningActivity.class, phone);
        assertEquals(FLAT, state().getInterview().code);
        // The server saw exactly one login for the code.
        assertEquals(1, server.loginCount(FLAT));
    }

    @Test
    public void c1_aRelaunchRestoresTheScreenAndUploadsWhatWasNotUploaded() throws Exception {
        Phone phone = Phone.launch(Phone.launcherIntent(FLAT)).tap("btnContinue").tap("btnAgree");
        assertOn(TermsAgreementActivity.class, phone);
        Question recorded = null;
        // The loop keeps the first video question, and the null check skips the later ones.
        for (Question q : state().getInterview().questions) {
            if (q.type == Question.Type.VIDEO && recorded == null) recorded = q;
        }
        // The answer names a file in the app's files directory, written with 2048 bytes so there
        // is a recording to upload.
        recorded.answer = recorded.id + ".mp4";
        try (FileOutputStream out = new FileOutputStream(new File(app.getFilesDir(), recorded.answer))) {
            out.write(new byte[2048]);
        }
        // markInterviewDirty gets the changed answer saved, so the relaunch sees it.
        state().markInterviewDirty();

        phone.kill();
        newProcess();
        // The relaunch carries no code, so the app restores the saved screen and uploads the
        // answer it finds unsent: one upload on the server.
        phone.open(Phone.launcherIntent(null));

        assertOn(TermsAgreementActivity.class, phone);
        assertEquals(server.state(FLAT).toString(), 1, ((List<?>) server.state(FLAT).get("uploads")).size());
    }

    @Test
    public void c1_anotherCodeMidInterviewAsksWhetherToContinueTheFirst() {
        Phone phone = Phone.launch(Phone.launcherIntent(FLAT)).tap("btnContinue");
        assertOn(WelcomeActivity.class, phone);

        // A second code while the first interview is on screen raises a dialog, and positive keeps
        // the first.
        phone.open(Phone.launcherIntent(AUDIO));
        String asked = phone.screen();
        assertTrue(asked, asked.contains(app.getString(com.telvorio.api.R.string.interviewInProgress)) && asked.contains("Continue it?"));
        phone.tap("positive");
        assertOn(WelcomeActivity.class, phone);
        assertEquals(FLAT, state().getInterview().code);

        // negative switches to the new code. It has no document, so the welcome shows again, now
        // with the other interview.
        phone.open(Phone.launcherIntent(AUDIO)).tap("negative");
        assertOn(WelcomeActivity.class, phone);
        assertEquals(AUDIO, state().getInterview().code);
    }

    @Test
    public void c1_backOnTheInProgressQuestionGoesOnWithTheFirst() {
        Phone phone = Phone.launch(Phone.launcherIntent(FLAT)).tap("btnContinue");
        // Back dismisses the question dialog the same way positive does.
        phone.open(Phone.launcherIntent(AUDIO)).back();
        assertOn(WelcomeActivity.class, phone);
        assertEquals(FLAT, state().getInterview().code);
    }

    @Test
    public void c1_anUnreadableSavedInterviewStartsOver() throws Exception {
        Relaunch.inSection(server, 0, 0).kill();
        // With the phone killed, the saved interview in AppState's preferences is replaced by text
        // that is not JSON.
        app.getSharedPreferences(AppState.PREFS_FILE, Context.MODE_PRIVATE).edit().putString("interview", "{not json").commit();
        Phone phone = Relaunch.launch();
        assertOn(GettingStartedActivity.class, phone);
        // The unreadable interview is dropped, along with the question the saved state was at.
        assertNull(state().getQuestion());
    }

    @Test
    public void c2_aTypedCodeIsCheckedThenDownloaded() {
        Phone phone = Phone.launch(Phone.launcherIntent(null));
        assertOn(GettingStartedActivity.class, phone);

        // "12345" fails the code check and raises the invalid-code dialog.
        phone.type("txtInterviewCode", "12345").tap("btnBeginInterview");
        assertTrue(phone.screen().contains(app.getString(com.telvorio.api.R.string.dlgInvalideCodeMsg)));
        phone.tap("positive").type("txtInterviewCode", AUDIO).tap("btnBeginInterview");

        assertOn(WelcomeActivity.class, phone);
        assertEquals(AppState.LoginMethod.MANUAL, state().getLoginMethod());
    }

    @Test
    public void c3_aDeepLinkHeldForThisDeviceStartsTheDownload() {
        Map<String, Object> link = new HashMap<>();
        link.put("interviewCode", AUDIO);
        link.put("os.name", "Android");
        // The server keeps a deep link for this code and OS, and a launch with no code picks it up
        // and downloads it.
        server.addDeepLink(link);

        Phone phone = Phone.launch(Phone.launcherIntent(null));

        assertOn(WelcomeActivity.class, phone);
        assertEquals(AppState.LoginMethod.DEEP_LINK, state().getLoginMethod());
    }

    @Test
    public void c3_anInstallReferrerStartsTheDownload() {
        Phone phone = Phone.launch(Phone.launcherIntent(null));
        assertOn(GettingStartedActivity.class, phone);

        // The code follows "interview_code:" in the referrer text.
        phone.referrer("utm_source=link&interview_code:" + AUDIO);

        assertOn(WelcomeActivity.class, phone);
        assertEquals(AUDIO, state().getInterview().code);
        // The referrer code is cleared once its download has run.
        assertNull(state().getReferrerCode());
    }

    @Test
    public void c4_theSampleOpensOnTheWelcomeScreen() {
        Phone phone = Phone.launch(Phone.launcherIntent(null)).tap("btnBeginSample");

        assertOn(WelcomeActivity.class, phone);
        Interview sample = state().getInterview();
        assertTrue(sample.isSample);
        // The sample's welcome title is formatted with its candidate, position and interviewer.
        assertTrue(phone.screen(), phone.screen().contains(app.getString(com.telvorio.api.R.string.sample_welcome_title,
                sample.candidate, sample.position, sample.interviewer)));
    }

    @Test
    public void c5_theDownloadStoresTheInterviewAndItsLogo() {
        Phone phone = Phone.launch(Phone.launcherIntent(FLAT));

        assertOn(DocumentWarningActivity.class, phone);
        Interview interview = state().getInterview();
        assertEquals("custom_logo.png", interview.brand.localLogo);
        // The logo is saved under the name recorded in brand.localLogo, and the file is not empty.
        assertTrue(new File(app.getFilesDir(), "custom_logo.png").length() > 0);
    }

    @Test
    public void c5_eachRefusalShowsItsDialogAndLeadsBackToTheStart() throws Exception {
        // Each row pairs a code the server refuses with the title its dialog must show; the titles
        // come from two R classes.
        Object[][] cases = {
                {"PNOSUCHCODE001", com.telvorio.api.R.string.dlgInvalidCodeTitle},
                {"POLDAPP4030001", com.telvorio.api.R.string.errorDownloadOldVersionTitle},
                {"PGONE410000001", com.telvorio.api.R.string.errorDownloadInterviewUnavailableTitle},
                {"PTAKEN00000001", com.telvorio.accelerate.R.string.errorDownloadInterviewTakenTitle},
                {"PCANCELED00001", com.telvorio.api.R.string.errorDownloadCanceledTitle},
                {"PUNAVAILABLE01", com.telvorio.api.R.string.errorDownloadArchivedTitle},
                {"PPASTDUE000001", com.telvorio.api.R.string.errorInterviewPastDueTitle},
                {"PNOTREADY00001", com.telvorio.api.R.string.interview_not_ready},
                {"PCODECHALLENG1", com.telvorio.api.R.string.errorDownloadCodeVueTitle},
        };
        Phone phone = null;
        for (Object[] c : cases) {
            // The first case launches the app, and later cases send a new launcher intent to the
            // same phone.
            phone = phone == null ? Phone.launch(Phone.launcherIntent((String) c[0])) : phone.open(Phone.launcherIntent((String) c[0]));
            String screen = phone.screen();
            assertTrue(c[0] + ": " + screen, screen.contains(app.getString((Integer) c[1])));
            // Back from each dialog returns to the start screen with no interview kept.
            phone.back();
            assertOn(GettingStartedActivity.class, phone);
            assertNull(state().getInterview());
        }

        // With the server stopped, a launch shows the no-connection message instead of a refusal
        // dialog.
        server.stop();
        phone.open(Phone.launcherIntent(AUDIO));
        assertTrue(phone.screen().contains(app.getString(com.telvorio.accelerate.R.string.no_internet_connection)));
    }
}
