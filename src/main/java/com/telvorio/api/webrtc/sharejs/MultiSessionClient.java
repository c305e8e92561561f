/*
 * Tracks which room the candidate is in during a multi session interview, through the shared
 * ShareJS document "logistics:" plus the interview code. When the document opens, the code seeds
 * it, reports the full document as ?doc= and subscribes to remote ops as ?ops=. handleMessage
 * sends these to onGetDocument or handleOperation, which update a local MultiSessionState. A
 * candidate instance writes its room and a cycling heartbeat every 5 s. An interviewer instance
 * checks every 5 s and clears the candidate's room after more than 10 s without a heartbeat op.
 * Room changes and setActiveRoom are sorted into in-my-room, busy, gone or invitable and sent to
 * one listener on the handler thread.
 */
package com.telvorio.api.webrtc.sharejs;

import android.content.Context;
import android.net.Uri;

import com.telvorio.api.logging.Log;
import com.telvorio.api.utils.Utils;

import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * A ShareJS client for the logistics document used in multi session interviews.
 * This document drives the interviewer candidate logistics for a multi session interview.
 * The document is <code>logistics:$INTERVIEW_CODE</code>.
 */
public class MultiSessionClient extends ShareJsClient {
    public static final String TAG = "MultiSessionClient";

    public static final String LOBBY = "lobby";
    public static final String EXIT = "exit";

    /**
     * The timer period for both roles: the candidate beats and the interviewer checks at this
     * interval.
     */
    private static final int POLLING_HEARTBEAT_MILLIS = 5000;
    /**
     * The heartbeat cycles 1..12, so each beat writes a value different from the previous one.
     */
    private static final int MAX_HEARTBEAT_VALUE = 12;
    // Max amount of time to wait before considering the candidate as disconnected
    private static final int CANDIDATE_DISCONNECT_MILLIS = POLLING_HEARTBEAT_MILLIS * 2;

    public interface MultiSessionListener {
        void onRequestedToJoinRoom(MultiSessionClient session, String room);
        void onCandidateGone(MultiSessionClient session);
        void onCandidateBusy(MultiSessionClient session, String room);
        void onCandidateCanBeInvited(MultiSessionClient session);
        void onCandidateInRoom(MultiSessionClient session);
        void onDisconnect(MultiSessionClient session);
    }

    /**
     * Local copy of the document's fields, updated both by this client's own writes and by
     * incoming ops.
     */
    private static final class MultiSessionState {
        String requestedCandidateRoom;
        String currentCandidateRoom;
        // Set true if the candidate abandoned the interview
        boolean isCandidateAbandoned;
        // Last heartbeat value received from the candidate
        long candidateHeartBeat;
    }

    private final String interviewCode;
    private final boolean isCandidate;

    /**
     * Candidate-side counter. activeRoom is this client's own room; it stays null until
     * setActiveRoom is called or the document opens, and then becomes LOBBY.
     */
    private int heartbeat;
    private String activeRoom;

    private MultiSessionListener listener;

    private MultiSessionState state = new MultiSessionState();

    /**
     * A single daemon timer is shared by both roles. Its tasks run on the timer's own thread, not
     * the handler thread.
     */
    private Timer heartbeatTimer = new Timer("MultiSessionHeartbeat", true /* is daemon thread */);
    /**
     * Wall-clock time of the last heartbeat op received. The interviewer's check measures elapsed
     * time from this.
     */
    private long lastHeartbeatAt = 0;

    public MultiSessionClient(Context context, String interviewCode, boolean isCandidate) {
        super(context);
        this.interviewCode = interviewCode;
        this.isCandidate = isCandidate;
    }

    @Override
    protected String getLogTag() {
        return TAG;
    }

    @Override
    public void disconnect() {
        // The timer is cancelled first so no more beats or checks run. notifyDisconnect only
        // posts, so the listener runs after super.disconnect has destroyed the WebView.
        heartbeatTimer.cancel();
        notifyDisconnect();
        super.disconnect();
    }

    public boolean isCandidateInMyRoom() {
        return Utils.equalsWithNullsAsEmpty(state.currentCandidateRoom, activeRoom);
    }

    /**
     * A valid room is one that is present, not exit, not lobby, and not in an abandoned interview.
     */
    public boolean isCandidateInValidRoom() {
        return state.currentCandidateRoom != null &&
               !EXIT.equals(state.currentCandidateRoom) &&
                !LOBBY.equals(state.currentCandidateRoom) &&
               !state.isCandidateAbandoned;
    }
    /**
     * Present means any room, including lobby and exit.
     */
    public boolean isCandidatePresent() {
        return state.currentCandidateRoom != null;
    }

    public String getCandidateRoom() {
        return state.currentCandidateRoom;
    }

    public String getActiveRoom() {
        return activeRoom;
    }

    /**
     * Only the interviewer side classifies, and the order decides the outcome. With activeRoom
     * "A": a candidate in "A" gives in-room, "B" gives busy, "lobby" gives can-be-invited, and
     * null gives gone. If both are in the lobby, the first check matches and in-room is reported.
     */
    public void setActiveRoom(String room) {
        this.activeRoom = room;

        if (!isCandidate) {
            if (isCandidateInMyRoom()) {
                notifyCandidateInRoom();
            } else if (isCandidateInValidRoom()) {
                notifyCandidateBusy();
            } else if (!isCandidatePresent()) {
                notifyCandidateGone();
            } else {
                notifyCandidateCanBeInvited();
            }
        }
    }

    /**
     * A room is valid when it is non-null, non-empty and not the lobby.
     */
    public boolean isMyRoomValid() {
        return activeRoom != null && (!activeRoom.isEmpty()) && !LOBBY.equals(activeRoom);
    }

    /**
     * Send a request for the candidate to join the active room.
     */
    public void inviteCandidateToRoom() {
        // Writes the active room into the shared document, then sets the local state directly
        // instead of waiting for an op to come back.
        jsWrapper
                .add(getDoc())
                .add(".at('requestedCandidateRoom')")
                .add(".set(%1$s)", activeRoom)
                .execute();
        state.requestedCandidateRoom = activeRoom;
    }

    /**
     * Set the candidate's current room to the active room.
     */
    public void setCurrentCandidateRoom() {
        // Used by the candidate when the document opens, and by heartbeat to restore a room that
        // was cleared.
        jsWrapper
                .add(getDoc())
                .add(".at('currentCandidateRoom')")
                .add(".set(%1$s)", activeRoom)
                .execute();
        state.currentCandidateRoom = activeRoom;
    }

    public void setCandidateAbandoned(boolean abandoned) {
        // Written as a bare JavaScript true or false literal.
        jsWrapper
                .add(getDoc())
                .add(".at('isCandidateAbandoned')")
                .add(".set(%1$s)", abandoned ? "true" : "false")
                .execute();
        state.isCandidateAbandoned = abandoned;
    }

    /**
     * Runs on the timer thread. Starting from 0 the first beat is 1, and after 12 it wraps to (12
     * % 12) + 1 = 1. addRaw writes the number unquoted.
     */
    private void heartbeat() {
        heartbeat = (heartbeat % MAX_HEARTBEAT_VALUE) + 1;
        jsWrapper
                .add(getDoc())
                .add(".at('candidateHeartBeat')")
                .addRaw(".set(%1$s)", String.valueOf(heartbeat))
                .execute();

        // Restore the room if it was cleared.
        if (state.currentCandidateRoom == null && activeRoom != null) {
            // An interviewer timeout writes null. That op reaches the candidate as the string
            // "null", which is mapped to null, so the next beat puts the room back.
            setCurrentCandidateRoom();
        }
    }

    /**
     * There is no listener for client disconnect; the candidate sends a heartbeat periodically,
     * so if heartbeats stop arriving, it is taken as a disconnection.
     */
    public void candidateTimeOut() {
        // The guard skips both a missing room and the literal string "null". After the first
        // timeout state is null, so later timer ticks neither write nor notify again.
        if (state.currentCandidateRoom != null && !"null".equals(state.currentCandidateRoom)) {
            Log.i(TAG, "Candidate has timed out (from our perspective), setting currentCandidateRoom to null");

            // addRaw writes a JavaScript null rather than the string "null".
            jsWrapper
                    .add(getDoc())
                    .add(".at('currentCandidateRoom')")
                    .addRaw(".set(%1$s)", "null")
                    .execute();
            state.currentCandidateRoom = null;
            notifyCandidateGone();
        }
    }

    // provide a listener for MSC events
    public void setListener(MultiSessionListener listener) {
        // Only one listener is kept; each call replaces the previous one.
        this.listener = listener;
    }

    private void notifyRequestedCandidateRoomChanged(final String room) {
        // Every notify method posts to the handler, so the listener runs on the handler's thread.
        // It reads listener at run time, and the event is dropped if none is set.
        this.handler.post(new Runnable() {
            @Override public void run() {
                if (listener != null) {
                    listener.onRequestedToJoinRoom(MultiSessionClient.this, room);
                }
            }
        });
    }

    private void notifyCandidateGone() {
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (listener != null) {
                    listener.onCandidateGone(MultiSessionClient.this);
                }
            }
        });
    }

    private void notifyCandidateBusy() {
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (listener != null) {
                    // The room is read when the runnable runs, not when it is posted, so it may
                    // already differ from the room that triggered the call.
                    listener.onCandidateBusy(MultiSessionClient.this, state.currentCandidateRoom);
                }
            }
        });
    }

    private void notifyCandidateCanBeInvited() {
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (listener != null) {
                    listener.onCandidateCanBeInvited(MultiSessionClient.this);
                }
            }
        });
    }

    private void notifyCandidateInRoom() {
        this.handler.post(new Runnable() {
            @Override
            public void run() {
                if (listener != null) {
                    listener.onCandidateInRoom(MultiSessionClient.this);
                }
            }
        });
    }

    private void notifyDisconnect() {
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (listener != null) {
                    listener.onDisconnect(MultiSessionClient.this);
                }
            }
        });
    }


    @Override
    public String getDocumentName() {
        return "logistics:" + interviewCode;
    }

    @Override
    protected void onOpenDocument() {
        if (Log.isV) Log.v(getLogTag(), "onOpenDocument:" + getDocumentName());
        // An exception while building the seed or running the script is rethrown as a
        // RuntimeException.
        try {
            JSONObject js = new JSONObject();
            js.put("version", 1);
            js.put("currentCandidateRoom", null);
            js.put("requestedCandidateRoom", null);

            // The snippets below do these things:
            // 1. Initialize doc object
            // 2. Get the full doc and broadcast it
            // 3. Register for changes.
            jsWrapper.add("if(!" + getDoc() + ".get()) { " + getDoc() + ".set(%1$s); }", js)
                    .add("fullDoc = " + getDoc() + ".get(); var jsonDoc = JSON.stringify(fullDoc); window.location.assign(\"" + JS_SCHEME + "://?doc=\" + jsonDoc);")
                    .add(getDoc() + ".on(\"remoteop\", function(ops) {" +
                            " var jsonOps = JSON.stringify(ops);" +
                            " window.location.assign(\"" + JS_SCHEME + "://?ops=\" + jsonOps); });")
                    .execute();

            // If the active room hasn't been set yet.
            if (activeRoom == null) {
                // A room set through setActiveRoom before the document opened is kept. Otherwise
                // the client starts in the lobby, so the candidate's first room write is LOBBY.
                activeRoom = LOBBY;
            }

            if (isCandidate) {
                // The candidate announces its room, then starts beating with zero delay, so the
                // first beat is sent at once.
                setCurrentCandidateRoom();
                heartbeatTimer.scheduleAtFixedRate(new TimerTask() {
                    @Override
                    public void run() {
                        heartbeat();
                    }
                }, 0, POLLING_HEARTBEAT_MILLIS);
            } else
            {
                // Starts the timeout clock when the document opens, so a candidate already listed
                // gets a full window to send its first beat.
                lastHeartbeatAt = System.currentTimeMillis();

                // create a timer task to check for the current candidate disconnection
                heartbeatTimer.scheduleAtFixedRate(new TimerTask() {
                    @Override
                    public void run() {
                        if (!isCandidatePresent()) {
                            // nothing to do
                            return;
                        }
                        // If more than two-heartbeats worth of time elapsed without a candidate heartbeat update
                        long now = System.currentTimeMillis();
                        // Example: the last beat is at t=0. At ticks 5000 and 10000 the gap is not
                        // greater than 10000, so the timeout fires at 15000. Detection therefore
                        // comes 10 to 15 s after the last beat.
                        if (now - lastHeartbeatAt > CANDIDATE_DISCONNECT_MILLIS) {
                            candidateTimeOut();
                        }
                    }
                }, 0, POLLING_HEARTBEAT_MILLIS);
            }
        } catch (Exception e) {
            // required for compilation as JSONException is a checked exception
            throw new RuntimeException("Json creation exception (MSC1)");
        }
    }

    @Override
    protected void handleMessage(Uri uri)
    {
        // The base class handles openDocument first. If a URL carries both ops and doc, ops wins.
        super.handleMessage(uri);
        String doc = uri.getQueryParameter("doc");
        String ops = uri.getQueryParameter("ops");
        if (ops != null) { onChange(ops); }
        else if (doc != null) { onGetDocument(doc); }
    }

    /**
     * A missing key falls back to null or false. The heartbeat is not read here, so
     * lastHeartbeatAt is not refreshed. The room goes through onCurrentCandidateRoomChanged so the
     * listener gets a first classification, but the requested room is stored without a
     * notification.
     */
    private void onGetDocument(String doc) {
        if (Log.isV) Log.v(getLogTag(), "onGet: " + doc);
        try {
            JSONObject json = new JSONObject(doc);
            state.requestedCandidateRoom = json.optString("requestedCandidateRoom", null);
            state.isCandidateAbandoned = json.optBoolean("isCandidateAbandoned", false);
            String currentCandidateRoom = json.optString("currentCandidateRoom", null);
            onCurrentCandidateRoomChanged(currentCandidateRoom);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * A malformed element is skipped on its own; the rest of the batch still applies.
     */
    private void onChange(String ops) {
        if (Log.isV) Log.v(getLogTag(), "onChange: " + ops);
        JSONArray jsonOps = null;
        try {
            jsonOps = new JSONArray(ops);
        } catch (JSONException e) {
            e.printStackTrace();
            return;
        }
        for (int i = 0; i < jsonOps.length(); ++i) {
            try {
                JSONObject operation = jsonOps.getJSONObject(i);
                handleOperation(operation);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * p[0] names the top-level field, "oi" holds the new value and "od" the old one; ops on other
     * fields are ignored. A delete-only op on currentCandidateRoom has no oi, so optString yields
     * an empty room string. getBoolean throws when oi is missing, and the catch below handles it.
     */
    private void handleOperation(JSONObject operation) {
        try {
            JSONArray p = operation.getJSONArray("p");
            String fieldName = p.optString(0);
            if (fieldName.equals("currentCandidateRoom")) {
                String currentCandidateRoom = operation.optString("oi");
                onCurrentCandidateRoomChanged(currentCandidateRoom);
            } else if (fieldName.equals("requestedCandidateRoom")) {
                String requestedCandidateRoom = operation.optString("oi");
                onRequestedCandidateRoom(requestedCandidateRoom);
            } else if (fieldName.equals("candidateHeartBeat")) {
                // Terminology: oi means object inserted, od means object deleted
                Long heartBeatOld = operation.optLong("od", Long.MIN_VALUE);
                Long heartBeat = operation.optLong("oi");
                boolean deleteAndInsert = !heartBeat.equals(heartBeatOld);
                onCandidateHeartBeat(heartBeat, deleteAndInsert);
            } else if (fieldName.equals("isCandidateAbandoned")) {
                boolean isAbandoned = operation.getBoolean("oi");
                onIsCandidateAbandoned(isAbandoned);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Maps the string "null" to null, then uses the same order as setActiveRoom: in-my-room first,
     * then busy, gone, and finally can-be-invited. This runs on the role's own side too, unlike
     * setActiveRoom.
     */
    public void onCurrentCandidateRoomChanged(String currentCandidateRoomKey) {
        if (Log.isV) Log.v(getLogTag(), "onCurrentCandidateRoomChanged: " + currentCandidateRoomKey);
        String room = "null".equals(currentCandidateRoomKey) ? null : currentCandidateRoomKey;
        state.currentCandidateRoom = room;

        // Not worrying about whether this was an insert or remove, just checking current state.
        if (isCandidateInMyRoom()) {
            notifyCandidateInRoom();
        } else if (isCandidateInValidRoom()) {
            notifyCandidateBusy();
        } else if (!isCandidatePresent()) {
            notifyCandidateGone();
        } else {
            notifyCandidateCanBeInvited();
        }
    }

    /**
     * Only the candidate instance is told about room requests.
     */
    public void onRequestedCandidateRoom(String requestedCandidateRoomKey) {
        if (Log.isV) Log.v(getLogTag(), "onRequestedCandidateRoom: " + requestedCandidateRoomKey);
        state.requestedCandidateRoom = requestedCandidateRoomKey;

        // Only the candidate is notified of room requests
        if (isCandidate) {
            notifyRequestedCandidateRoomChanged(requestedCandidateRoomKey);
        }
    }

    /**
     * Only the time the op arrived matters for the timeout; the heartbeat value itself is just
     * stored.
     */
    public void onCandidateHeartBeat(long candidateHeartBeat, boolean isDeleteAndInsert) {
        if (Log.isV) Log.v(getLogTag(), "onCandidateHeartBeat: " + candidateHeartBeat);
        state.candidateHeartBeat = candidateHeartBeat;
        lastHeartbeatAt = System.currentTimeMillis();
    }

    /**
     * Only true triggers a notification; false updates the state silently.
     */
    public void onIsCandidateAbandoned(boolean isCandidateAbandoned) {
        if (Log.isV) Log.v(getLogTag(), "onIsCandidateAbandoned: " + isCandidateAbandoned);
        state.isCandidateAbandoned = isCandidateAbandoned;

        // Notify only when the candidate has abandoned
        if (isCandidateAbandoned) {
            notifyCandidateCanBeInvited();
        }
    }
}
