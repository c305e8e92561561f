package com.telvorio.api.webrtc;

import android.content.Context;

import com.telvorio.api.TelvoRio;
import com.telvorio.api.logging.Log;
import com.telvorio.api.model.evaluator.Account;
import com.telvorio.api.model.evaluator.Answer;
import com.telvorio.api.model.evaluator.Comment;
import com.telvorio.api.model.evaluator.Interview;
import com.telvorio.api.model.evaluator.Position;
import com.telvorio.api.model.evaluator.Session;
import com.telvorio.api.utils.Utils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * LiveInfo holds a number of interview related fields that can be read by live
 * components of the app.
 */
public class LiveInfo {
    public List<Comment> comments = new ArrayList<>();
    public String host;
    public String interview;
    public String position;
    public String recommendation;
    public float rating;
    public Account account;
    /** Interview and position used for tags */
    public Interview interviewForTags = null;
    public Position positionOnSync = null;
    /** Answers per session id */
    public HashMap<String, List<Answer>> sessionAnswers = new HashMap<>();
    public HashMap<String, List<Comment>> perAnswerComments = new HashMap<>();
    /** All the sessions in the interview */
    public List<Session> sessions;
    /**
     * Ids of the sessions that the user is a part of.
     */
    public final Set<String> mySessions = new HashSet<>();
    private TelvoRio.Live liveApi;
    private Context appContext;

    private static final String TAG = LiveInfo.class.getSimpleName();

    /**
     * Only the application context is kept, so holding LiveInfo does not keep an activity alive.
     */
    public LiveInfo(Context applicationContext) {
        appContext = applicationContext.getApplicationContext();
    }

    public String lobbyName;
    public boolean isPerQuestion() {
        return positionOnSync != null && positionOnSync.ratingMode == Position.RatingMode.PER_QUESTION;
    }

    /**
     * Never returns null. An unknown code gets a new empty list that is not stored in
     * sessionAnswers.
     */
    public List<Answer> getAnswers(String code) {
        if (sessionAnswers.containsKey(code)) {
            return sessionAnswers.get(code);
        } else {
            return new ArrayList<>();
        }
    }

    /**
     * Creates placeholder {@link Session}s holding only the codes of the given sessions.
     */
    public void setInitialSessions(com.telvorio.api.model.Session[] initialSessions) {
        // Replaces any sessions already held. Placeholders have a code but no id or name.
        this.sessions = new ArrayList<>();
        for (com.telvorio.api.model.Session s : initialSessions) {
            Session session = new Session(null, null);
            session.code = s.code;
            sessions.add(session);
        }
    }

    public void setLobbyName(String lobbyName) {
        this.lobbyName = lobbyName;
    }

    /**
     * sessions is null until setInitialSessions or setSessions runs, so this must not be called
     * before then.
     */
    public boolean isMultiSession() {
        return sessions.size() > 1;
    }

    /** Query the list of available sessions */
    public List<Session> getAllSessions() {
        return sessions;
    }
    /**
     * Set the sessions, replacing those created in
     * {@link #setInitialSessions(com.telvorio.api.model.Session[])}.
     */
    public void setSessions(List<Session> sessions) {
        // Copied, so later changes to the caller's list do not affect LiveInfo.
        this.sessions = new ArrayList<>(sessions);
    }
    /** Lookup a session by code. Returns null for lobby or could not find the session. */
    public Session getSessionFromCode(String code) {
        // "lobby" is reserved and never matches a session.
        if ("lobby".equals(code))
            return null;

        for (Session s : sessions) {
            // Null entries count as having a null code.
            if (Utils.equalsWithNulls((s != null) ? s.code : null, code)) {
                return s;
            }
        }
        return null;
    }

    /** Lookup a session ID by code */
    public String getIdForSessionCode(String code) {
        Session ss = getSessionFromCode(code);
        return (ss != null) ? ss.id : null;
    }
    /** Lookup a session name by code */
    public String getNameForSessionCode(String code){
        if ("lobby".equals(code)) {
            return lobbyName;
        }

        for (Session s : sessions) {
            if (Utils.equalsWithNulls((s != null) ? s.code : null, code)) {
                return s.name;
            }
        }
        // Unknown codes give "????" rather than null.
        return "????";
    }

    /**
     * Two requests are chained. The user's sessions fill mySessions, interview and position, and
     * the full schedule then replaces sessions before the callback runs.
     */
    public void requestSessions(String username, String code, Callback<List<Session>> callback) {
        if (liveApi == null) {
            liveApi = TelvoRio.create(TelvoRio.Live.class, appContext, host);
        }

        // first get the sessions the user is invited to in this interview
        liveApi.getMySessions(username, "[interview.code:iexact:"+code+"]").enqueue(new MySessionCallback(username, code, callback));
    }

    /** get all the sessions */
    private void requestSchedule(Callback<List<Session>> callbackToWrapPassInCallback) {
        // The client is created lazily because host is a public field set after construction.
        if (liveApi == null) {
            liveApi = TelvoRio.create(TelvoRio.Live.class, appContext, host);
        }

        // get the list of all the sessions in this interview
        liveApi.getSchedule(position, interview).enqueue(new AllSessionCallback(callbackToWrapPassInCallback));
    }

    public boolean isMySession(Session session) {
        return (session != null) && mySessions.contains(session.id);
    }

    private class MySessionCallback implements Callback<List<Session>> {

        final Callback<List<Session>> chainedCallback;
        final String code;
        final String username;

        public MySessionCallback(String username, String code, Callback<List<Session>> chainedCallback) {
            this.chainedCallback = chainedCallback;
            this.username = username;
            this.code = code;
        }

        @Override
        public void onResponse(Call<List<Session>> call, Response<List<Session>> response) {
            if (!response.isSuccessful()) {
                Log.e(TAG, "Error while retrieving my sessions");
                if (chainedCallback != null) {
                    chainedCallback.onFailure(call, null);
                }
                return;
            }

            if (Log.isV) {
                Log.v(TAG, "Num my sessions found: " + response.body().size());
            }

            final List<Session> body = response.body();
            if (body.size() == 0) {
                // An empty list is reported to the caller as a failure.
                if (chainedCallback != null) {
                    chainedCallback.onFailure(call, new RuntimeException("How are we in an interview without being invited to a session?"));
                }
                return;
            }

            Session firstSession = body.get(0);
            // requestSchedule needs interview and position, so they are set before it is called.
            interview = firstSession.interview.id;
            position = firstSession.interview.position.id;

            // iterate through the returned list of sessions that this user is scheduled for
            // and add them to the set so we know what sessions the user is a part of
            for(Session s : body) {
                // mySessions only grows, so ids from earlier calls remain.
                mySessions.add(s.id);
            }

            requestSchedule(chainedCallback);
        }

        @Override
        public void onFailure(Call<List<Session>> call, Throwable e) {
            if (Log.isE) {
                Log.e(TAG, "failure: " + e.getMessage());
            }
            if (chainedCallback != null) {
                chainedCallback.onFailure(call, e);
            }
        }
    }

    private class AllSessionCallback implements Callback<List<Session>> {
        final Callback<List<Session>> chainedCallback;

        public AllSessionCallback(Callback<List<Session>> chainedCallback) {
            this.chainedCallback = chainedCallback;
        }
        @Override
        public void onResponse(Call<List<Session>> call, Response<List<Session>> response) {
            if (!response.isSuccessful()) {
                Log.e(TAG, "Error while retrieving all sessions");
                // The caller is told of the failure once and may request the sessions again.
                if (chainedCallback != null) {
                    chainedCallback.onFailure(call, null);
                }
                return;
            }

            if (Log.isV) {
                Log.v(TAG, "Num sessions found: " + response.body().size());
            }

            setSessions(response.body());

            if (chainedCallback != null) {
                chainedCallback.onResponse(call, response);
            }
        }

        @Override
        public void onFailure(Call<List<Session>> call, Throwable e) {
            // Reports the failure just as on an unsuccessful response.
            if (chainedCallback != null) {
                chainedCallback.onFailure(call, e);
            }
        }
    }
}
