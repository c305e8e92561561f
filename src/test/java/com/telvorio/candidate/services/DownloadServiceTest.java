/*
 * Checks DownloadService end to end against a stub server that setUp resets before each test. The
 * download helper starts the service with the intent DownloadActivity builds and collects each
 * ResultReceiver callback as a Bundle tagged with its result code. The tests then read that list.
 * A good code gives exactly RUNNING then FINISHED, with the interview JSON and a saved logo. A bad
 * code, an outdated app, a gone interview or a stopped server ends in STATUS_ERROR with a specific
 * error_code and message.
 */
package com.telvorio.candidate.services;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import com.telvorio.api.model.Interview;
import com.telvorio.api.model.InterviewCode;
import com.telvorio.api.network.TelvoRioApi;
import com.telvorio.api.network.TelvoRioResultReceiver;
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
import java.util.ArrayList;
import java.util.List;

/**
 * C5: DownloadService started with the intent DownloadActivity.beginDownload sends, its results
 * coming back through a TelvoRioResultReceiver, against the REST stand-in.
 */
@RunWith(RobolectricTestRunner.class)
public class DownloadServiceTest {
    private Application app;
    private StubServer server;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        // TestServer.fresh stops any earlier server and starts a new one on the same port, so no
        // answers, logins or request log carry over between tests.
        server = TestServer.fresh();
        // As ActivityDispatcher.onCreate does.
        TelvoRioApi.setAppInfo(AppInfoProvider.getAppInfo());
        AppInfoProvider.init(app);
    }

    /** Downloads code as DownloadActivity asks for it; returns each result as "status" and its bundle. */
    private List<Bundle> download(String code) throws InterruptedException {
        final List<Bundle> results = new ArrayList<>();
        // The receiver posts to the main looper, which IntentServices.run keeps idling while it
        // waits, so every result has reached the list by the time run returns.
        TelvoRioResultReceiver receiver = new TelvoRioResultReceiver(new Handler(Looper.getMainLooper()));
        receiver.setReceiver(new TelvoRioResultReceiver.Receiver() {
            @Override
            public void onReceiveResult(int resultCode, Bundle resultData) {
                // Copies the delivered bundle before adding "status", so the receiver's own bundle
                // is left unchanged; a "status" key already in resultData would be overwritten.
                Bundle result = new Bundle(resultData);
                result.putInt("status", resultCode);
                results.add(result);
            }
        });
        Intent intent = new Intent(Intent.ACTION_SYNC, null, app, DownloadService.class);
        intent.putExtra("code", code);
        // The host is derived from the code, so each stub code selects its host the same way the
        // app does.
        intent.putExtra("host", InterviewCode.getHostByInterviewCode(code));
        intent.putExtra("receiver", receiver);
        IntentServices.run(DownloadService.class, intent);
        return results;
    }

    @Test
    public void fetchesTheInterviewByCodeAndStoresItsLogo() throws Exception {
        List<Bundle> results = download("PFLATVIDEO0001");

        // Exactly two callbacks: one STATUS_RUNNING when the work starts and one STATUS_FINISHED;
        // a retry or an extra progress report would change this count.
        assertEquals(2, results.size());
        assertEquals(DownloadService.STATUS_RUNNING, results.get(0).getInt("status"));
        Bundle finished = results.get(1);
        assertEquals(DownloadService.STATUS_FINISHED, finished.getInt("status"));
        assertEquals("https://prod.interviews.example", finished.getString("host"));
        // The finished bundle carries the interview as a JSON string, parsed here the same way the
        // app parses it.
        Interview interview = new Interview(app, finished.getString("interview"));
        assertEquals(7, interview.questions.length);
        assertEquals("custom_logo.png", interview.brand.localLogo);
        // The logo must have been written into getFilesDir under the name the interview records as
        // brand.localLogo, and must not be empty.
        assertTrue(new File(app.getFilesDir(), "custom_logo.png").length() > 0);
        assertEquals(1, server.loginCount("PFLATVIDEO0001"));
        assertTrue(server.requests().contains("GET /api/v1/candidates/interviews/PFLATVIDEO0001/?include=answers,sections 200"));
    }

    @Test
    public void reportsABadCodeAnOldAppAGoneInterviewAndNoConnectionEachWithItsError() throws Exception {
        // Each call runs a full download against the same server; assertError checks only the last
        // callback, so the RUNNING result before an error is ignored.
        assertError(download("PNOSUCHCODE001"), 400, app.getString(com.telvorio.api.R.string.dlgInvalidCodeTitle));
        // 403 and 410 pass the server's own message on, read line by line.
        assertError(download("POLDAPP4030001"), DownloadService.ERROR_OUT_OF_DATE,
                "This version of the app is no longer supported. Please update the app to take your interview.\n");
        assertError(download("PGONE410000001"), DownloadService.ERROR_ACCOUNT_MAINTENANCE,
                "This interview is unavailable while the employer's account is being updated. Please try again later.\n");

        // With the server stopped the request cannot connect, which must map to error_code -1 and
        // the no-connection string rather than to an HTTP status.
        server.stop();
        assertError(download("PFLATVIDEO0001"), -1, app.getString(com.telvorio.accelerate.R.string.no_internet_connection));
    }

    private static Bundle last(List<Bundle> results) {
        // Fails with an index exception if the service sent no result at all.
        Bundle last = results.get(results.size() - 1);
        assertEquals(DownloadService.STATUS_ERROR, last.getInt("status"));
        return last;
    }

    private static void assertError(List<Bundle> results, int code, String message) {
        Bundle error = last(results);
        // Bundle.getInt gives 0 for a missing key, so an error without error_code fails here
        // unless the expected code is 0.
        assertEquals(code, error.getInt("error_code"));
        assertEquals(message, error.getString("message"));
    }
}
