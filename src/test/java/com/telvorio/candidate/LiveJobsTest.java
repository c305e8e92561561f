/*
 * Exercises the live video interview from the tips page: connection test, lobby, the interviewer
 * joining, counting down, starting and stopping, muting, backgrounding, the chat and logistics
 * documents, the info dialogs, room errors and the quality survey. The interviewer's actions go to
 * the stub server through TestServer.interviewer. Each room's member list and event log are read
 * back over HTTP from its /stub/live path. The WebView side of each ShareJS client is played by
 * feeding it messages with phone.page and reading the script the app evaluated. Most tests start
 * with lobby(). await and awaitLog poll for up to 30 seconds in 0.25 s steps, and every screen
 * await sees is appended to seen for later searches.
 */
package com.telvorio.candidate;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.telvorio.api.logging.Log;
import com.telvorio.api.webrtc.AbstractLiveActivity;
import com.telvorio.api.webrtc.sharejs.ShareJsClient;
import com.telvorio.candidate.baseactivities.StateMachineActivity.State;
import com.telvorio.phone.Phone;
import com.telvorio.stubserver.Json;
import com.telvorio.stubserver.StubServer;
import com.telvorio.testing.TestServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.lang.reflect.Field;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;

/**
 * The live interview jobs (L1-L7) from the saved tips page, against the REST and room stand-in
 * (stubs/server). The interviewer is played through the stand-in's /stub/live calls; the ShareJS
 * page (a WebView, which runs no script here) is played by handing its messages to the clients.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {Phone.PostingResultReceiver.class, Phone.Page.class})
public class LiveJobsTest {
    // ROOM is the live room, named as the code plus "-1". The connection test runs in a separate
    // room, the code plus "-test".
    private static final String CODE = "PLIVEINTERVW01";
    private static final String ROOM = "PLIVEINTERVW01-1";

    private StubServer server;
    private Phone phone;
    // Collects every screen dump that await sees, plus dumps appended by tests, so asserts can
    // find text that appeared and has since gone.
    private final StringBuilder seen = new StringBuilder();
    // The previous value of phone.settle, or null if it was unset, kept so tearDown can put it
    // back.
    private String settle;

    @Before
    public void setUp() throws Exception {
        server = TestServer.fresh();
        // The socket.io poll is always in flight, so the phone never sees the app idle.
        settle = System.setProperty("phone.settle", "300");
        // Camera and microphone are granted before every test, so the media screens find both
        // permissions already held.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO);
    }

    @After
    public void tearDown() {
        try {
            // phone stays null in a test that fails before anything is launched.
            if (phone != null) {
                phone.kill();
            }
        } finally { // a failed kill must not leave the 300 ms settle to the next test classes
            // An unset property is cleared rather than restored, since System.setProperty throws
            // on a null value.
            if (settle == null) {
                System.clearProperty("phone.settle");
            } else {
                System.setProperty("phone.settle", settle);
            }
        }
    }

    @Test
    public void connectionTestPublishesItsStreamAndEntersTheLobbyOnce() throws Exception {
        // Begin on the tips page runs the connection test, which publishes in the "-test" room
        // after a media auth request for that room.
        phone = Relaunch.at(server, CODE, State.INTERVIEW_TIPS).tap("btnBegin");
        await("Your connection is good.");
        assertTrue(server.requests().contains("GET /api/v1/media/auth/?room=" + CODE + "-test 200"));
        assertTrue(log(CODE + "-test").contains("Jordan Avery published stream"));

        phone.tap("button_enter_lobby");
        // Entering the lobby publishes the candidate's stream in the real room.
        awaitLog(ROOM, "Jordan Avery published stream");
        phone.waitSeconds(1);
        await("==== LiveInterviewActivity");
        // split with limit -1 keeps trailing empty pieces, so N occurrences give N + 1 pieces. For
        // example, one "starts LiveInterviewActivity" gives 2 pieces and a count of 1, so the live
        // screen was started exactly once.
        assertEquals(1, seen.toString().split("starts LiveInterviewActivity", -1).length - 1);
        // The test room has no members left after the move to the lobby, and the real room logs no
        // duplicate-connection event.
        assertTrue(((List<?>) room(CODE + "-test").get("members")).isEmpty());
        assertFalse(log(ROOM).contains("connected elsewhere"));
    }

    @Test
    public void joinWaitsCountsDownStartsAndEndsInTheSurvey() throws Exception {
        lobby();
        await("Waiting for the interviewer");
        // Each interviewer broadcast is followed by a wait for its visible effect: the joined
        // message, then the countdown, then the interviewer's name once the interview starts.
        interviewer("join");
        await("The interviewer has joined.");
        interviewer("broadcast?msg=interview-starting-soon");
        // The newlines make the countdown's 5 match only as a line of its own in the screen dump.
        await("\n  5\n");
        interviewer("broadcast?msg=interview-started");
        phone.waitSeconds(5);
        await("Dana Reyes");
        // Once the interview has started, the room log shows the candidate subscribed to the
        // interviewer's stream.
        assertTrue(log(ROOM).contains("Jordan Avery subscribed to stream"));

        interviewer("broadcast?msg=interview-stopped");
        await("How was the video quality of your interview?");
        // The stop broadcast also moves the persisted page to the video quality survey.
        assertEquals(State.VIDEO_QUALITY_SURVEY, Relaunch.state().getCurrentPage());
    }

    @Test
    public void muteVideoMutedByTheInterviewerBackgroundAndLeave() throws Exception {
        lobby();
        interviewer("join");
        interviewer("broadcast?msg=interview-started");
        await("Dana Reyes");
        phone.tap("webrtc_frame").tap("live_btn_mute");
        // The mute reaches the room as audioMuted true in the log. The interviewer then turns off
        // the candidate's video, which shows an audio-only note.
        awaitLog(ROOM, "\"audioMuted\":true");
        interviewer("broadcast?msg=video-mute&enable=true");
        await("Audio Only\n  Video turned off by Dana Reyes");

        Activity live = phone.current();
        // After 1.5 s in the background the live notification is posted. Reopening from the
        // launcher returns the same activity instance and clears the notification.
        phone.home().waitSeconds(1.5);
        await("notification 1: Live Interview");
        phone.open(Phone.launcherIntent(null));
        assertSame(live, phone.current());
        assertFalse(phone.screen().contains("notification 1"));

        // Ending the call asks for confirmation. Accepting leads to the survey, and the room logs
        // the candidate's client as disconnected.
        phone.tap("live_btn_end_call");
        await("Leave the interview?");
        phone.tap("positive");
        await("How was the video quality of your interview?");
        awaitLog(ROOM, "Jordan Avery left (client disconnected)");
    }

    @Test
    public void chatAndLogisticsRunThroughTheirClients() throws Exception {
        lobby();
        AbstractLiveActivity live = (AbstractLiveActivity) phone.current();
        // webView reads the chat client's private WebView by reflection, since the tests drive the
        // page through it.
        WebView chat = webView(live.getChatClient());
        String page = shadowOf(chat).getLastLoadedUrl();
        // The chat page is loaded from the server's iframe path with an authentication query, and
        // the app opens the "chat:" document for the code as json.
        assertTrue(page, page.startsWith(server.getBaseUrl() + "/iframe/?authentication="));
        assertTrue(shadowOf(chat).getLastEvaluatedJavascript().contains("sharejs.open(\"chat:" + CODE + "\", \"json\""));
        // The page answers with an opened document and an empty message list, then a list insert
        // (li) at messages index 0. That insert is one unread message, shown as 1 on the chat
        // button.
        phone.page("chat", "openDocument=true").page("chat", "msgs=[]");
        phone.page("chat", "ops=[{\"p\":[\"messages\",0],\"li\":{\"message\":\"Welcome Jordan\",\"localTimeStamp\":1,"
                + "\"timestamp\":2,\"username\":\"dreyes\",\"name\":\"Dana Reyes\"}}]");
        await("<live_btn_chat> (Chat)\n  1\n");

        phone.tap("live_btn_chat").type("chat_input", "Hello Dana").tap("chat_send");
        // Sending evaluates a push onto messages. The echoed insert at index 1 then makes the
        // transcript two long, with the second entry flagged as the candidate's own.
        assertTrue(shadowOf(chat).getLastEvaluatedJavascript().contains(".at('messages').push({message: \"Hello Dana\""));
        phone.page("chat", "ops=[{\"p\":[\"messages\",1],\"li\":{\"message\":\"Hello Dana\",\"localTimeStamp\":3}}]");
        await("Welcome Jordan");
        assertEquals(2, live.getChatClient().getTranscript().size());
        assertTrue(live.getChatClient().getTranscript().get(1).isMessageFromMe);
        phone.back();

        interviewer("join");
        await("The interviewer has joined.");
        // The logistics document opens at version 1. An op setting requestedCandidateRoom to lobby
        // sends the app back to waiting, and the app answers by setting currentCandidateRoom the
        // same way.
        phone.page("logistics", "openDocument=true").page("logistics", "doc={\"version\":1}");
        phone.page("logistics", "ops=[{\"p\":[\"requestedCandidateRoom\"],\"oi\":\"lobby\"}]");
        await("Waiting for the interviewer");
        WebView logistics = webView(live.getMultiSessionClient());
        assertEquals("shareJsDoc.at('currentCandidateRoom').set(\"lobby\")", shadowOf(logistics).getLastEvaluatedJavascript());

        // A page that fails to load disconnects its client, with error logging off too.
        Log.enableE(false);
        try {
            shadowOf(chat).getWebViewClient().onReceivedError(chat, WebViewClient.ERROR_CONNECT, "refused", page);
        } finally {
            Log.enableE(true);
        }
        // After the load error the chat client no longer holds a WebView.
        assertNull(webView(live.getChatClient()));
    }

    @Test
    public void liveInfoOpensTheDialerAndMail() throws Exception {
        // Registers a dialer before launching, so the tel: intent from the call dialog resolves to
        // an app outside this one.
        dialer();
        lobby();
        phone.tap("live_btn_info");
        String info = phone.screen();
        // The info dialog lists the interviewer, position and duration. Call and email each ask
        // for confirmation before leaving the app.
        assertTrue(info, info.contains("Dana Reyes\n  Position\n  Customer Success Manager\n  Duration\n  30 minutes"));

        phone.tap("call");
        await("Call our support team");
        phone.tap("positive");
        assertTrue(seen.append(phone.screen()).toString().contains("opens outside the app: tel:18005550199"));
        phone.tap("email");
        await("Email our support team");
        phone.tap("positive");
        // Email is sent through a chooser intent rather than straight to one mail app.
        assertTrue(seen.append(phone.screen()).toString().contains("action=android.intent.action.CHOOSER"));
        phone.tap("close");
        assertFalse(phone.screen().contains("Customer Success Manager"));
    }

    @Test
    public void takenInterviewAndForcedOut() throws Exception {
        // A taken interview shows its dialog at Begin. Accepting returns to getting started with
        // the interview cleared from the persisted state.
        phone = Relaunch.at(server, "PLIVETAKEN0001", State.INTERVIEW_TIPS).tap("btnBegin");
        await("This interview has already been taken.");
        phone.tap("positive");
        await("==== GettingStartedActivity");
        assertEquals(null, Relaunch.state().getInterview());
        // The first phone is killed so the second scenario in this test launches a new one.
        phone.kill();

        lobby(); // put out while the live screen is in the background: the dialog waits for its return
        interviewer("join");
        interviewer("broadcast?msg=interview-started");
        await("Dana Reyes");
        AbstractLiveActivity live = (AbstractLiveActivity) phone.current();
        phone.home();
        // Shutdown code 6 arrives while the app is in the background. The loop waits up to 120 ×
        // 0.25 s = 30 s for the forced-out fragment to be added.
        interviewer("shutdown?code=6");
        for (int i = 0; i < 120 && live.getSupportFragmentManager().findFragmentByTag("frag_live_forced_out") == null; i++) {
            phone.waitSeconds(0.25);
        }
        phone.open(Phone.launcherIntent(null));
        await("You joined this interview from another place.");
        phone.tap("positive");
        await("==== GettingStartedActivity");
        assertEquals(State.GETTING_STARTED, Relaunch.state().getCurrentPage());
    }

    @Test
    public void roomErrorOffersLeaveAndLogisticsDropOffersTheTestAgain() throws Exception {
        lobby();
        // Room shutdown code 1 shows the connection error dialog. Its negative button leaves to
        // getting started.
        interviewer("shutdown?code=1");
        await("Unable to connect to Erizo");
        phone.tap("negative");
        await("==== GettingStartedActivity");
        phone.kill();

        lobby();
        WebView logistics = webView(((AbstractLiveActivity) phone.current()).getMultiSessionClient());
        // -2 is WebViewClient.ERROR_HOST_LOOKUP. A logistics page that fails this way shows the
        // disconnected dialog, whose positive button runs the connection test again.
        shadowOf(logistics).getWebViewClient().onReceivedError(logistics, -2, "net::ERR_NAME_NOT_RESOLVED",
                shadowOf(logistics).getLastLoadedUrl());
        await("You were disconnected.");
        phone.tap("positive");
        await("Your connection is good.");
    }

    @Test
    public void roomErrorCallsSupportThroughTheCallDialog() throws Exception {
        dialer();
        lobby();
        interviewer("shutdown?code=1");
        await("Unable to connect to Erizo");
        // Here the error dialog's positive button opens the call dialog instead of leaving.
        phone.tap("positive");
        await("Call our support team");
        phone.tap("positive");
        assertTrue(seen.append(phone.screen()).toString().contains("opens outside the app: tel:18005550100"));
    }

    @Test
    public void theDisconnectedDialogOutlastsBack() throws Exception {
        lobby();
        WebView logistics = webView(((AbstractLiveActivity) phone.current()).getMultiSessionClient());
        shadowOf(logistics).getWebViewClient().onReceivedError(logistics, -2, "net::ERR_NAME_NOT_RESOLVED",
                shadowOf(logistics).getLastLoadedUrl());
        await("You were disconnected.");
        // Back followed by half a second must leave the disconnected dialog on screen.
        phone.back().waitSeconds(0.5);
        assertTrue(phone.screen(), phone.screen().contains("You were disconnected."));
    }

    @Test
    public void aPinnedInterviewerWhoLeavesAndReturnsCanBePinnedAgain() throws Exception {
        lobby();
        interviewer("join");
        interviewer("broadcast?msg=interview-started");
        await("Dana Reyes");
        // The interviewer is pinned by tapping their name, then leaves and rejoins. Pinning again
        // must keep the live screen current.
        phone.tap("Dana Reyes");
        interviewer("leave");
        awaitLog(ROOM, "left");
        interviewer("join");
        await("Dana Reyes");
        phone.tap("Dana Reyes").waitSeconds(1);
        assertTrue(phone.screen(), phone.current() instanceof AbstractLiveActivity);
    }

    @Test
    public void surveyPostsTheScoreThenTheClosingVideo() throws Exception {
        phone = Relaunch.at(server, CODE, State.VIDEO_QUALITY_SURVEY);
        await("How was the video quality of your interview?");
        phone.tap("score_4").type("comments", "Clear picture").tap("submit");
        await("==== IntroClosingVideoActivity");
        // The server records two events: the survey being shown, then the score with its comments.
        List<?> events = (List<?>) server.state(CODE).get("events");
        assertEquals("mean opinion score survey shown", ((Map<?, ?>) events.get(0)).get("event"));
        // The score is compared as 4L because the parsed JSON number is a Long, and assertEquals
        // on objects needs matching boxed types.
        assertEquals(4L, ((Map<?, ?>) events.get(1)).get("score"));
        assertEquals("Clear picture", ((Map<?, ?>) events.get(1)).get("comments"));
    }

    // ---------------------------------------------------------------- helpers

    /** The connection test passed and the lobby (the live room, not yet started) shown. */
    private void lobby() throws Exception {
        phone = Relaunch.at(server, CODE, State.INTERVIEW_TIPS).tap("btnBegin");
        await("Your connection is good.");
        phone.tap("button_enter_lobby");
        awaitLog(ROOM, "Jordan Avery published stream");
    }

    // Polls the screen dump every 0.25 s for up to 30 s and appends each dump to seen, including
    // the one that matches. On timeout it fails with the last dump.
    private void await(String text) {
        long end = System.currentTimeMillis() + 30000;
        for (String screen = phone.screen(); ; screen = phone.waitSeconds(0.25).screen()) {
            seen.append(screen);
            if (screen.contains(text)) {
                return;
            }
            assertTrue("no \"" + text + "\" in\n" + screen, System.currentTimeMillis() < end);
        }
    }

    // Same 30 s deadline and 0.25 s step as await, but it fetches the room's log over HTTP on
    // every pass.
    private void awaitLog(String room, String text) throws Exception {
        long end = System.currentTimeMillis() + 30000;
        while (!log(room).contains(text)) {
            assertTrue("no \"" + text + "\" in " + log(room), System.currentTimeMillis() < end);
            phone.waitSeconds(0.25);
        }
    }

    /** A dialer app on the phone, taking tel: links. */
    private static void dialer() {
        // Registers a dial activity with an intent filter for ACTION_DIAL, the default category
        // and the tel scheme, so such intents resolve to it.
        ComponentName dialer = new ComponentName("com.example.dialer", "com.example.dialer.Dial");
        IntentFilter dial = new IntentFilter(Intent.ACTION_DIAL);
        dial.addCategory(Intent.CATEGORY_DEFAULT);
        dial.addDataScheme("tel");
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addActivityIfNotPresent(dialer);
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addIntentFilterForActivity(dialer, dial);
    }

    /** What the interviewer does in the live room (POST /stub/live/ROOM/...). */
    private void interviewer(String action) throws Exception {
        TestServer.interviewer(ROOM, action);
        // step lets the app handle what the server just pushed before the caller checks the
        // screen.
        phone.step();
    }

    private Map<String, Object> room(String room) throws Exception {
        // The /stub/live response maps room names to rooms. Only the named one is returned, or
        // null if that room does not exist.
        HttpURLConnection c = (HttpURLConnection) new URL(server.getBaseUrl() + "/stub/live/" + room).openConnection();
        Map<String, Object> rooms = Json.parseObject(new String(c.getInputStream().readAllBytes(), StandardCharsets.UTF_8));
        return Json.asObject(rooms.get(room));
    }

    private String log(String room) throws Exception {
        Map<String, Object> r = room(room);
        // A missing room reads as an empty log, so awaitLog keeps waiting instead of failing on
        // null.
        return r == null ? "" : String.valueOf(r.get("log"));
    }

    private static WebView webView(ShareJsClient client) throws Exception {
        // Reads the client's private webView field, which is null once the client has
        // disconnected.
        Field f = ShareJsClient.class.getDeclaredField("webView");
        f.setAccessible(true);
        return (WebView) f.get(client);
    }
}
