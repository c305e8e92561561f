/*
 * Holds a process-wide singleton that stores the logging host and code, an optional adapter
 * supplied by the host app, and a thread pool that sends logs to the server. The serverLog and
 * log* methods queue a Runnable only when host and code are both set. Each task checks them again
 * when it runs, replays any earlier failed logs, and then posts a JSON payload. Free-text logs go
 * to the logging URL tagged with a per-code random id, while event logs go to the interview-event
 * URL. Failed tasks wait in a static list and are retried inside the next task that runs.
 */
package com.telvorio.api.persist;

import android.content.Context;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentActivity;

import com.telvorio.api.inject.ApiProvider;
import com.telvorio.api.logging.Log;
import com.telvorio.api.model.Question;
import com.telvorio.api.model.Section;
import com.telvorio.api.model.evaluator.Interview;
import com.telvorio.api.network.TelvoRioApi;
import com.telvorio.api.network.requests.JsonPostRequest;
import com.telvorio.api.utils.Endpoints;
import com.telvorio.api.views.PopupHelper;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Persist server info.
 *
 * IE hostname & any other info that needs to be saved.
 */
public class ApiState {

    public static final String TAG = "ApiState";

    /**
     * Both must be non-null before any log is queued or sent. They are set through setHost and
     * setCode.
     */
    String loggingHost;
    String loggingCode;

    private AppStateAdapter appStateAdapter;

    public static final int MIN_NUM_THREADS = 0;
    public static final int MAX_NUM_THREADS = 2;

    /**
     * Time to keep threads around if idle, in minutes.
     */
    public static final int THREAD_TIMEOUT = 1;  // minutes
    public static final TimeUnit THREAD_TIMEOUT_UNITS = TimeUnit.MINUTES;

    /**
     * Unbounded queue, so execute() queues tasks rather than rejecting them while the pool is
     * running.
     */
    final BlockingQueue<Runnable> syncRequests = new LinkedBlockingQueue<Runnable>();

    final ApiProvider apiProvider = new ApiProvider();

    ThreadPoolExecutor loggingThreadPool = null;

    /**
     * Sent as magicId with each free-text log. It stays 0 until setCode first receives a code
     * different from the stored one.
     */
    int loggingUID = 0;

    /**
     * Static list shared by every task and accessed from the pool's worker threads. It is emptied
     * each time a task runs onRetryRequests.
     */
    private static List<AbstractServerLog> failedLogsWaitingForRetries =
            new ArrayList<AbstractServerLog>();

    /**
     * Created eagerly when the class loads, which also builds the thread pool.
     */
    private static ApiState mInstance = new ApiState();

    private ApiState() {
        // With zero core threads, every worker stops after one idle minute, and a new one starts
        // when work is queued again.
        loggingThreadPool = new ThreadPoolExecutor(MIN_NUM_THREADS, MAX_NUM_THREADS,
                THREAD_TIMEOUT, THREAD_TIMEOUT_UNITS,
                syncRequests);
    }

    public static ApiState getInstance() {
        return mInstance;
    }

    public void setHost(String host) {
        loggingHost = host;
    }

    public String getHost() {
        return loggingHost;
    }

    public void setCode(String code) {
        // Null-safe comparison: passing the same code again, or null twice, keeps loggingUID. A
        // change, e.g. "A" then "B", draws a new random id.
        boolean codesEqual = code == null ?
                (loggingCode == null) : code.equals(loggingCode);

        loggingCode = code;
        if (!codesEqual) {
            loggingUID = new Random().nextInt();
        }
    }

    public String getCode() {
        return loggingCode;
    }

    public boolean isDebug() {
        // Without an adapter, debug is off.
        return appStateAdapter != null ? appStateAdapter.isDebug() : false;
    }

    /**
     * App that uses the API should provide the adapter
     * so that we can communicate back.
     */
    public interface AppStateAdapter {
        /**
         * Of these methods, this class itself calls only isDebug.
         */
        boolean isDebug();
        boolean isLiveInterviewActive();

        /**
         * @return The live interview instance, if active.
         */
        com.telvorio.api.model.Interview getLiveInterview();

        com.telvorio.api.model.Interview getInterview();
    }

    public interface PopupProvider {
        DialogFragment getLiveAddNote(String iid, String iqid, String note);
        PopupHelper getTagsPopup(FragmentActivity context, String title, Interview interview);
        void refreshTagsPopup(PopupHelper tagsPopup, Interview interview);
    }

    public void setAppStateAdapter(AppStateAdapter adapter) {
        appStateAdapter = adapter;
    }

    /**
     * @return The current adapter - may be null.
     */
    public AppStateAdapter getAppStateAdapter() {
        return appStateAdapter;
    }

    public void serverLog(Context context, String text) {
        if (Log.isD) Log.v(TAG, "serverLog: " + text);
        // Without host and code, the message is dropped at once. The task re-checks both when it
        // runs because they may change while it waits in the queue.
        if (getHost() != null && getCode() != null) {
            loggingThreadPool.execute(new ServerLog(context, text));
        }
    }

    public void logQuestionStarted(Context context, Question question) {
        if (Log.isD) Log.v(TAG, "logQuestionStarted");
        // Event logs also need a non-null question, and they send only its id.
        if (getHost() != null && getCode() != null && question != null) {
            loggingThreadPool.execute(new QuestionStartedEventLog(context, question.id));
        }
    }

    public void logQuestionFinished(Context context, Question question) {
        if (Log.isD) Log.v(TAG, "logQuestionFinished");
        if (getHost() != null && getCode() != null && question != null) {
            loggingThreadPool.execute(new QuestionFinishedEventLog(context, question.id));
        }
    }

    public void logSectionStarted(Context context, Section section) {
        if (Log.isD) Log.v(TAG, "logSectionStarted");
        if (getHost() != null && getCode() != null && section != null) {
            loggingThreadPool.execute(new SectionStartedEventLog(context, section.id));
        }
    }

    public void logSectionFinished(Context context, Section section) {
        if (Log.isD) Log.v(TAG, "logSectionFinished");
        if (getHost() != null && getCode() != null && section != null) {
            loggingThreadPool.execute(new SectionFinishedEventLog(context, section.id));
        }
    }

    /**
     * The Context is held weakly so a queued task does not keep it alive. If it has been collected
     * by the time run() executes, the log is skipped.
     */
    public abstract class AbstractServerLog implements Runnable {
        WeakReference<Context> weakContext;

        public AbstractServerLog(Context context) {
            weakContext = new WeakReference<Context>(context);
        }

        protected Context getContext() {
            return weakContext.get();
        }

        protected void onRetryRequests() {
            if (failedLogsWaitingForRetries.size() > 0) {
                // The list is copied and cleared before replaying. A log that fails again during
                // replay is therefore re-added for a later round instead of looping here, and the
                // replay runs synchronously on the current worker thread.
                List<AbstractServerLog> list = new ArrayList<AbstractServerLog>(failedLogsWaitingForRetries);
                failedLogsWaitingForRetries.clear();

                for (AbstractServerLog log : list) {
                    log.run();
                }
            }
        }

        /**
         * Queues this log to be retried before the next log is sent.
         */
        protected void onRequestFailed() {
            failedLogsWaitingForRetries.add(this);
        }
    }

    public class ServerLog extends AbstractServerLog {
        final String msg;

        public ServerLog(Context context, String msg) {
            super(context);
            this.msg = msg;
        }

        @Override
        public void run() {
            // Read again at run time because the task may have waited in the queue while the
            // values changed.
            String host = getHost();
            String code = getCode();

            if (host != null && code != null) {
                Context context = getContext();
                if (context != null) {
                    // Earlier failures are replayed first, so they are sent before this message.
                    onRetryRequests();

                    String url = Endpoints.loggingUrl(host, code);

                    JSONObject json = new JSONObject();
                    try {
                        json.put("text", msg);
                        // The id is read when the task runs, so a setCode change made after
                        // queueing applies to this message.
                        json.put("magicId", loggingUID);

                        JsonPostRequest postRequest = new JsonPostRequest(url, json);
                        // With IgnoreCallback the reply is not used. Only an exception thrown
                        // while building or issuing the request reaches the catch and queues this
                        // log for retry.
                        apiProvider.getInstance()
                                .executeRequest(context, postRequest, new TelvoRioApi.IgnoreCallback());


                    } catch (Exception e) {
                        if (Log.isE) Log.e(TAG, "Exception while logging", e);
                        onRequestFailed();
                    }
                } else {
                    if (Log.isD) Log.v(TAG, "No valid context, ignoring server log.");
                }
            } else {
                if (Log.isD) Log.v(TAG, "No valid code, ignoring server log.");
            }
        }
    }

    /**
     * Shared run logic for interview events. Subclasses supply only the JSON body through
     * getPayload, and the post goes to the interview-event URL, with the code also passed to
     * executeRequest.
     */
    public abstract class EventLog extends AbstractServerLog {

        public EventLog(Context context) {
            super(context);
        }

        @Override
        public void run() {
            String host = getHost();
            String code = getCode();

            if (host != null && code != null) {
                Context context = getContext();
                if (context != null) {
                    onRetryRequests();

                    String url = Endpoints.interviewEvent(host, code);

                    JSONObject json = null;
                    try {
                        // A JSONException here lands in the catch and queues the event; on retry,
                        // getPayload is called again.
                        json = getPayload();

                        JsonPostRequest postRequest = new JsonPostRequest(url, json);
                        apiProvider.getInstance()
                                .executeRequest(context, postRequest, code, new TelvoRioApi.IgnoreCallback());
                    } catch (Exception e) {
                        if (Log.isE) Log.e(TAG, "Exception while logging", e);
                        onRequestFailed();
                    }

                } else {
                    if (Log.isD) Log.v(TAG, "No valid context, ignoring server log.");
                }
            } else {
                if (Log.isD) Log.v(TAG, "No valid code, ignoring event log.");
            }
        }

        abstract public JSONObject getPayload() throws JSONException;
    }

    /**
     * Sends, for example, {"event":"question started","question":"q1"} for question id q1.
     */
    public class QuestionStartedEventLog extends EventLog {
        final String questionId;

        public QuestionStartedEventLog(Context context, String questionId) {
            super(context);
            this.questionId = questionId;
        }

        @Override
        public JSONObject getPayload() throws JSONException {
            JSONObject json = new JSONObject();
            json.put("event", "question started");
            json.put("question", questionId);

            return json;
        }
    }

    public class QuestionFinishedEventLog extends EventLog {
        final String questionId;

        public QuestionFinishedEventLog(Context context, String questionId) {
            super(context);
            this.questionId = questionId;
        }

        @Override
        public JSONObject getPayload() throws JSONException {
            JSONObject json = new JSONObject();
            json.put("event", "question finished");
            json.put("question", questionId);

            return json;
        }
    }

    /**
     * Section events use the key interviewSection where question events use question.
     */
    public class SectionStartedEventLog extends EventLog {
        final String sectionId;

        public SectionStartedEventLog(Context context, String sectionId) {
            super(context);
            this.sectionId = sectionId;
        }

        @Override
        public JSONObject getPayload() throws JSONException {
            JSONObject json = new JSONObject();
            json.put("event", "interview section started");
            json.put("interviewSection", sectionId);

            Log.v(TAG, "Message: " + json.toString());

            return json;
        }
    }

    public class SectionFinishedEventLog extends EventLog {
        final String sectionId;

        public SectionFinishedEventLog(Context context, String sectionId) {
            super(context);
            this.sectionId = sectionId;
        }

        @Override
        public JSONObject getPayload() throws JSONException {
            JSONObject json = new JSONObject();
            json.put("event", "interview section finished");
            json.put("interviewSection", sectionId);

            Log.v(TAG, "Message: " + json.toString());

            return json;
        }
    }

}
