/*
 * Drives TelvoRioApi.executeRequest against a stub server and checks what a Recorder callback
 * gets. Each test uses the api instance from ApiProvider. The stub server counts logins per code
 * and keeps a log of requests with their statuses. That lets the tests assert four things: one
 * login serves later requests; a 401 from a server that forgot the session leads to one new login
 * and the same request again; failed tries wait 1000 then 5000 ms, and an interrupt ends the wait
 * at once; and a refusal's status, reason header and message reach onError.
 */
package com.telvorio.api.network;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.Context;

import com.telvorio.api.inject.ApiProvider;
import com.telvorio.api.model.InterviewCode;
import com.telvorio.api.network.requests.GetRequest;
import com.telvorio.api.network.requests.Request;
import com.telvorio.api.utils.Endpoints;
import com.telvorio.candidate.utils.AppInfoProvider;
import com.telvorio.stubserver.StubServer;
import com.telvorio.testing.TestServer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/**
 * The rules the services rest on: the login and its session, retries and their back-off, and what
 * a failure hands to the callback.
 */
@RunWith(RobolectricTestRunner.class)
public class TelvoRioApiTest {
    /**
     * Passed both to build the URL and as the code to log in with; the first test expects the
     * interview JSON to echo it back.
     */
    private static final String CODE = "PFLATVIDEO0001";

    private Application app;
    /**
     * Taken from TestServer.fresh() before each test, so the login counts asserted here come from
     * that test's requests.
     */
    private StubServer server;
    private TelvoRioApi api;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        // A later TestServer.fresh() inside a test sends the api's requests to the new server,
        // which the restart case in the first test depends on.
        server = TestServer.fresh();
        TelvoRioApi.setAppInfo(AppInfoProvider.getAppInfo());
        AppInfoProvider.init(app);
        // The one instance the services share.
        api = new ApiProvider().getInstance();
    }

    /**
     * Resolves the host from the code itself and builds the interview endpoint on it; the first
     * test shows the path this gives,
     * /api/v1/candidates/interviews/<code>/?include=answers,sections.
     */
    private static String interviewUrl(String code) {
        return Endpoints.interviewUrl(InterviewCode.getHostByInterviewCode(code), code);
    }

    /** Notes each call as text. */
    static class Recorder extends ArrayList<String> implements TelvoRioApi.Callback {
        public void onWaitingForNetwork() {
            add("waiting");
        }

        /**
         * tryNumber counts from 1, so a request with three allowed tries records "begin 1/3",
         * "begin 2/3", "begin 3/3".
         */
        public void onBegin(int tryNumber, int maxTries) {
            add("begin " + tryNumber + "/" + maxTries);
        }

        public void onRetry(long delayMillis) {
            add("retry " + delayMillis);
        }

        public void onSuccess(TelvoRioApi.Response response) {
            add("success");
        }

        public void onError(int code, String message, String reason) {
            // Written as code, reason, then trimmed message; a null reason or message prints as
            // "null", which is how an I/O failure reads "error -1 null no route to host".
            add("error " + code + " " + reason + " " + (message == null ? null : message.trim()));
        }

        public void onLogout() {
            add("logout");
        }
    }

    @Test
    public void logsInOnceKeepsTheSessionAndLogsInAgainWhenTheServerForgetsIt() throws Exception {
        Recorder calls = new Recorder();
        // The first request logs in with the code; the second must reuse that session, checked by
        // the single login counted below.
        assertNotNull(api.executeRequest(app, new GetRequest(interviewUrl(CODE)), CODE, calls));
        TelvoRioApi.Response second = api.executeRequest(app, new GetRequest(interviewUrl(CODE)), CODE, calls);
        assertTrue(second.text.contains("\"code\":\"PFLATVIDEO0001\""));
        // Two requests and one login: the session from the first call carried over to the second.
        assertEquals(1, server.loginCount(CODE));

        // A new server knows no session: the 401 leads to one new login and the same try again.
        StubServer restarted = TestServer.fresh();
        calls.clear();
        // Only the last recorded call is checked, since a 401 followed by a new login may add
        // begin entries before the final success.
        assertNotNull(api.executeRequest(app, new GetRequest(interviewUrl(CODE)), CODE, calls));
        assertEquals("success", calls.get(calls.size() - 1));
        assertFalse(calls.contains("logout"));
        // The restarted server saw exactly one login, so the retry after the 401 did not repeat
        // the login.
        assertEquals(1, restarted.loginCount(CODE));
        List<String> requests = new ArrayList<>();
        for (String request : restarted.requests()) {
            // Requests under /logs/ are left out so that the interview GET and the login can be
            // compared by position.
            if (!request.contains("/logs/")) {
                requests.add(request);
            }
        }
        // The first GET is refused with 401 because the new server has no session; the login POST
        // follows it directly.
        assertEquals("GET /api/v1/candidates/interviews/PFLATVIDEO0001/?include=answers,sections 401", requests.get(0));
        assertEquals("POST /api/v1/login/ 200", requests.get(1));

        // Without a code to log in with, the 401 ends in onLogout.
        TestServer.fresh();
        calls.clear();
        // This overload has no code to log in with, so the 401 gets a single try and then
        // onLogout, with no onError and a null result.
        assertNull(api.executeRequest(app, new GetRequest(interviewUrl(CODE)), calls));
        assertEquals(Arrays.asList("begin 1/1", "logout"), calls);
    }

    @Test
    public void retriesFailuresAfterGrowingDelaysAndAnInterruptRetriesAtOnce() throws Exception {
        final GetRequest real = new GetRequest(interviewUrl(CODE));
        // A connection failure, then a 503, then the real request.
        final Request flaky = new Request() {
            // Counts doRequest calls across all tries of this one object: call 1 throws, call 2
            // returns 503, call 3 delegates to the real request.
            int calls;

            @Override
            public String getUrl() {
                return real.getUrl();
            }

            @Override
            public RestClient.Response doRequest(Context ctx, RestClient client) throws IOException {
                calls++;
                if (calls == 1) {
                    throw new IOException("connection reset");
                }
                return calls == 2 ? new RestClient.Response(503, "busy") : real.doRequest(ctx, client);
            }
        };
        // Without this the request gets one try, as the "down" request below shows with "begin
        // 1/1".
        flaky.setMaxTries(3);
        // Released by the first retry delay over 1000 ms. That is the 5000 ms wait, so the
        // interrupt below lands inside the second wait and not the first.
        final CountDownLatch longWait = new CountDownLatch(1);
        final Recorder calls = new Recorder() {
            @Override
            public void onRetry(long delayMillis) {
                super.onRetry(delayMillis);
                if (delayMillis > 1000) {
                    longWait.countDown();
                }
            }
        };
        // A one-slot array lets the request thread hand its result back to the test thread.
        final TelvoRioApi.Response[] response = new TelvoRioApi.Response[1];
        Thread requestThread = new Thread() {
            @Override
            public void run() {
                response[0] = api.executeRequest(app, flaky, CODE, calls);
            }
        };
        long start = System.currentTimeMillis();
        requestThread.start();
        // Blocks until the second retry has been announced, or fails after 10 s.
        assertTrue(longWait.await(10, TimeUnit.SECONDS));
        // "Retry now" on the upload screen interrupts the waiting thread.
        long interrupted = System.currentTimeMillis();
        // Interrupting the thread that sleeps in the retry wait makes the next try start at once.
        requestThread.interrupt();
        requestThread.join(10000);
        long end = System.currentTimeMillis();

        // Traced: try 1 throws, giving retry 1000; try 2 gets 503, giving retry 5000; try 3 goes
        // through and succeeds.
        assertEquals(Arrays.asList("begin 1/3", "retry 1000", "begin 2/3", "retry 5000", "begin 3/3", "success"), calls);
        assertNotNull(response[0]);
        // The first wait was kept, the second (5 s) cut short.
        assertTrue(interrupted - start >= 1000);
        // Had the 5000 ms wait been served in full, more than 4000 ms would pass after the
        // interrupt; the bound shows it was cut short.
        assertTrue("took " + (end - interrupted), end - interrupted < 4000);

        // Failing on every try: -1 and the failure's message, nothing returned.
        Request down = new Request() {
            @Override
            public String getUrl() {
                return real.getUrl();
            }

            @Override
            public RestClient.Response doRequest(Context ctx, RestClient client) throws IOException {
                throw new IOException("no route to host");
            }
        };
        Recorder failed = new Recorder();
        // With the default single try, the IOException becomes code -1 with its message and no
        // reason, and null is returned without a retry.
        assertNull(api.executeRequest(app, down, CODE, failed));
        assertEquals(Arrays.asList("begin 1/1", "error -1 null no route to host"), failed);
    }

    @Test
    public void handsTheStatusMessageAndReasonHeaderOfARefusalToOnError() throws Exception {
        Recorder calls = new Recorder();
        assertNull(api.executeRequest(app, new GetRequest(interviewUrl("PNOSUCHCODE001")), "PNOSUCHCODE001", calls));
        // A refused code is not logged in with; the 400 comes straight from the interview request.
        assertEquals(0, server.loginCount("PNOSUCHCODE001"));
        assertNull(api.executeRequest(app, new GetRequest(interviewUrl("PGONE410000001")), "PGONE410000001", calls));
        // Each refusal arrives as status, reason header, then the status message, after one try
        // and with a null result.
        assertEquals(Arrays.asList("begin 1/1", "error 400 BadCredentials Invalid interview code.", "begin 1/1",
                "error 410 AccountMaintenance This interview is unavailable while the employer's account is being updated. Please try again later."),
                calls);
    }
}
