/*
 * Holds the candidate app's interview session in one process-wide instance and mirrors most state
 * changes into SharedPreferences, so that restore() can rebuild the session after the process is
 * killed. Setters update their field, report the value to Analytics, commit it under a key in
 * PREFS_FILE and, for navigation changes, send a line through ApiState.serverLog. restore() runs
 * once, when getInstance first builds the object. It reads those keys back and resolves the saved
 * section and question ids against the interview parsed from its stored JSON. The constructor
 * registers the instance as ApiState's adapter, and the code and host are pushed to ApiState both
 * on restore and whenever they are set. Upload progress, download state, the login method and the
 * background bitmaps live only in memory.
 */
package com.telvorio.candidate.persist;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;

import com.telvorio.api.exceptions.ParseException;
import com.telvorio.api.logging.Analytics;
import com.telvorio.api.logging.Log;
import com.telvorio.api.model.Interview;
import com.telvorio.api.model.Question;
import com.telvorio.api.model.Section;
import com.telvorio.api.network.TelvoRioApi;
import com.telvorio.api.persist.ApiState;
import com.telvorio.api.utils.Utils;
import com.telvorio.candidate.baseactivities.StateMachineActivity;
import com.telvorio.candidate.services.StatusCodes;
import com.telvorio.candidate.utils.AppInfoProvider;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.json.JSONException;

public class AppState implements ApiState.AppStateAdapter {
    private static final String TAG = AppState.class.getSimpleName();

    public static final String PREFS_FILE = "telvorio.candidate";
    public static final String PREFS_FILE_UI = "telvorio.candidate.ui";
    private static final String MIXPANEL_TOKEN = "YOUR_MIXPANEL_TOKEN";
    private static AppState mInstance = null;

    private static final String KEY_PRACTICE_FROM_GETTING_STARTED = "practiceFromGettingStarted";
    private static final String KEY_SHOW_UNSUPPORTED_DIALOG = "showUnsupportedDialog";
    private static final String KEY_HAD_ERROR_UPLOADING = "errorUploading";
    private static final String KEY_CURRENT_PAGE = "currentPage";
    private static final String KEY_QUESTION = "question";
    private static final String KEY_SECTION = "section";
    private static final String KEY_QUESTION_IS_STARTED = "questionStarted";

    /**
     * Device-specific workarounds, queried through isHackEnabled.
     */
    public enum Hack {
        SINGLE_CHANNEL_AUDIO,
        FORCE_AMR_AUDIO,
    }

    /**
     * SINGLE_CHANNEL_AUDIO is on for every device. FORCE_AMR_AUDIO is on only when Build.MODEL
     * exactly matches one of the ten listed model strings, so a variant model name that is not in
     * the list gets false.
     */
    public static boolean isHackEnabled(Hack hack) {
        switch(hack) {
            case SINGLE_CHANNEL_AUDIO:
                return true;
            case FORCE_AMR_AUDIO:
                return "LG-H815".equals(Build.MODEL) || "LG-H815TR".equals(Build.MODEL) || 
                    "LG-H815T".equals(Build.MODEL) || "LG-H815P".equals(Build.MODEL) || 
                    "LG-H812".equals(Build.MODEL) || "LG-H811".equals(Build.MODEL) || 
                    "LG-H810".equals(Build.MODEL) || "LG-LS991".equals(Build.MODEL) || 
                    "LG-VS986".equals(Build.MODEL) || "LG-US991".equals(Build.MODEL); 
            default:
                return false;
        }
    }

    public enum LoginMethod {
        MANUAL,
        REFERRER_CODE,
        DEEP_LINK,
        WEB,
    }

    /**
     * In-memory record of the last send status and its Bundle. It is never written to preferences,
     * so a fresh process starts with no status. AppState replaces the whole object when the code
     * changes or when clearDownloadState is called.
     */
    public static class DownloadState {
        private Integer lastStatus = null;
        private Bundle lastBundle = null;

        /**
         * True once setLastSendStatus has run, even if it was given a null bundle, because
         * lastStatus is then non-null.
         */
        public boolean hasLastSendStatus() {
            return (lastBundle != null) || (lastStatus != null);
        }

        public Integer getLastStatus() {
            return lastStatus;
        }

        public Bundle getLastBundle() {
            return lastBundle;
        }

        public void setLastSendStatus(int status, Bundle bundle) {
            this.lastStatus = status;
            this.lastBundle = bundle;
        }

        /**
         * Only a false argument clears the stored status; true leaves it unchanged.
         */
        public void setInterviewIsDownloaded(boolean interviewIsDownloaded) {
            if (!interviewIsDownloaded) {
                lastStatus = null;
                lastBundle = null;
            }
        }
    }

    private Context mContext = null;
    boolean mSaveScheduled = false;
    /**
     * Kept only in memory: setLoginMethod does not persist it and restore does not read it, so it
     * is null after a process restart.
     */
    private LoginMethod mLoginMethod = null;
    private String mCode = null;
    private String mReferrerCode = null;
    private String mHost = null;
    private StateMachineActivity.State mCurrentPage = null;
    private Section mSection = null;
    private Question mQuestion = null;
    private Interview mInterview = null;
    private boolean mQuestionHasStarted = false;
    private boolean mHadErrorUploading = false;
    private DownloadState downloadState = new DownloadState();
    /**
     * Passed to Utils.getBackgroundImage and Utils.initWindowBackground, which share this two-slot
     * array across calls.
     */
    private Bitmap[] backgroundImages = new Bitmap[2];

    /**
     * Upload progress as reported by the upload code, where -1 means no question index has been
     * set yet. These four fields are neither synchronized nor persisted.
     */
    private int lastUploadQuestion = -1;
    private StatusCodes.UploadStatus lastUploadStatus = StatusCodes.UploadStatus.NONE;
    private int lastUploadPercent = 0;
    private long nextUploadRetry = 0;

    /**
     * The first call builds the instance, which registers it with ApiState and runs restore().
     * Later calls only swap in the caller's context, so the most recent caller's Context is used
     * for every preferences write.
     */
    public static AppState getInstance(Context context) {

        if (mInstance == null) {
            mInstance = new AppState(context);
            mInstance.restore();
        }

        // Always set the context
        mInstance.mContext = context;
        return mInstance;
    }

    private AppState(Context context) {
        mContext = context;

        ApiState.getInstance().setAppStateAdapter(this);
    }

    /**
     * Clears the session back to having no interview. setInterview(null) deletes the old
     * questions' files and clears the question. The referrer code, login method, upload fields and
     * the unsupported-device flag are left untouched, and only the UI prefs file is wiped.
     */
    public synchronized void reset() {
        Log.v(TAG, "reset()");
        downloadState.setInterviewIsDownloaded(false);
        setQuestionHasStarted(false);
        setHadErrorUploading(false);
        setCurrentPage(null);
        setInterview(null);
        setSection(null);
        setQuestion(null);
        setHost(null);
        setCode(null);
        resetPrefs();
    }

    /**
     * Preferences for UI state, kept separate from PREFS_FILE so that resetPrefs can wipe them
     * without touching the saved session.
     */
    public synchronized SharedPreferences getPrefs() {
        return mContext.getSharedPreferences(PREFS_FILE_UI, Context.MODE_PRIVATE);
    }

    public synchronized void resetPrefs() {
        mContext.getSharedPreferences(PREFS_FILE_UI, Context.MODE_PRIVATE).edit().clear().commit();
    }

    public synchronized StateMachineActivity.State getCurrentPage() {
        return mCurrentPage;
    }

    public synchronized void setCurrentPage(StateMachineActivity.State newPage) {
        // Identity check: setting the same page again writes nothing and sends no server log.
        if (mCurrentPage == newPage) return;

        String newPageName = (newPage == null) ? "None" : newPage.toString();
        Log.d(TAG, String.format("Setting page to %s", newPageName));

        mCurrentPage = newPage;
        Analytics.getInstance().setString("current_page", (mCurrentPage != null) ? mCurrentPage.name() : null);

        SharedPreferences prefs = mContext.getSharedPreferences(PREFS_FILE, Context.MODE_PRIVATE);
        SharedPreferences.Editor edit = prefs.edit();
        
        // Stores the enum ordinal, with -1 for no page. restore() indexes State.values() with this
        // number, so reordering or inserting State constants would restore a different page.
        edit.putInt("currentPage", (newPage == null) ? -1 : newPage.ordinal());

        if (!edit.commit()) {
            Log.e(TAG, "Error committing");
        }

        serverLog("State: " + newPageName);
    }

    public synchronized Section getSection() {
        return mSection;
    }

    public synchronized void setSection(Section s) {
        // A call with the same object is ignored. A null section stores a null id, which restore()
        // reads back as no section.
        if (s == mSection) return;

        mSection = s;
        Analytics.getInstance().setString("section", s != null ? s.id : null);

        SharedPreferences prefs = mContext.getSharedPreferences(PREFS_FILE, Context.MODE_PRIVATE);
        SharedPreferences.Editor edit = prefs.edit();

        edit.putString("section", s != null ? s.id : null);

        if (!edit.commit()) {
            Log.e(TAG, "Error committing");
        }

        // The logged position is one-based: the first section of the interview logs as "Section
        // 1", and a null section logs as "Section -1: None".
        int sectionIndex = (s != null) ? (getInterview().getSectionIndex(s) + 1) : -1;

        serverLog("Section " + sectionIndex + ": " + (s != null ? s.id : "None") );
    }

    public synchronized Question getQuestion() {
        return mQuestion;
    }

    public synchronized void setQuestion(Question q) {
        if (q == mQuestion) return;

        mQuestion = q;
        Analytics.getInstance().setString("question", q != null ? q.id : null);

        SharedPreferences prefs = mContext.getSharedPreferences(PREFS_FILE, Context.MODE_PRIVATE);
        SharedPreferences.Editor edit = prefs.edit();

        edit.putString("question", q != null ? q.id : null);

        if (!edit.commit()) {
            Log.e(TAG, "Error committing");
        }

        // Non-practice questions in a sectioned interview are numbered within their own section.
        // Practice questions, and questions of unsectioned interviews, are numbered across the
        // whole interview. Both are one-based, so the second question of a section logs as
        // "Question 2".
        int questionIndex = -1;
        if (q != null) {
            if (getInterview().hasSections() && !q.isPractice) {
                questionIndex = q.section.getQuestionIndex(q) + 1;
            } else {
                questionIndex = getInterview().getQuestionIndex(q) + 1;
            }
        }

        serverLog("Question " + questionIndex + ": " + (q != null ? q.id : "None"));
    }

    @Override
    synchronized public Interview getInterview() {
        return mInterview;
    }

    /**
     * Swapping interviews first deletes, via removeFiles, the files held by every regular and
     * practice question of the old interview.
     */
    synchronized public void setInterview(Interview interview) {

        if (mInterview == interview) return;

        if (mInterview != null) {
            for (Question question : mInterview.questions) {
                question.removeFiles(mContext);
            }
            for (Question question : mInterview.practiceQuestions) {
                question.removeFiles(mContext);
            }
        }

        // Clearing the question before the new interview is saved keeps restore() from finding a
        // question id that the new interview lacks, which would make it throw.
        setQuestion(null);

        mInterview = interview;
        Analytics.getInstance().setString("interview", interview != null ? interview.code : null);
        resaveInterview();

        serverLog("Interview: " + (interview != null ? interview.code : "None"));
    }

    /**
     * Serializes the whole interview to JSON under "interview". A null interview passes null,
     * which SharedPreferences treats as removing the key, and restore() then reads no interview.
     */
    synchronized protected void resaveInterview() {

        Interview interview = getInterview();
        SharedPreferences prefs = mContext.getSharedPreferences(PREFS_FILE, Context.MODE_PRIVATE);
        SharedPreferences.Editor edit = prefs.edit();

        edit.putString("interview", interview == null ? null : interview.toJsonString());
        if (!edit.commit()) {
            Log.e(TAG, "Error committing");
        }
    }

    synchronized public void setInterviewIsDownloaded(boolean interviewIsDownloaded) {
        downloadState.setInterviewIsDownloaded(interviewIsDownloaded);
    }

    synchronized public void clearDownloadState() {
        downloadState = new DownloadState();
    }

    synchronized public boolean getQuestionHasStarted() {
        return mQuestionHasStarted;
    }

    synchronized public void setQuestionHasStarted(boolean hasStarted) {
        // Unchanged values return early, so nothing is committed.
        if (mQuestionHasStarted == hasStarted) return;
        mQuestionHasStarted = hasStarted;

        SharedPreferences prefs = mContext.getSharedPreferences(PREFS_FILE, Context.MODE_PRIVATE);
        SharedPreferences.Editor edit = prefs.edit();

        edit.putBoolean("questionStarted", hasStarted);

        if (!edit.commit()) {
            Log.e(TAG, "Error committing");
        }
    }

    synchronized public LoginMethod getLoginMethod() {
        return mLoginMethod;
    }

    synchronized public void setLoginMethod(LoginMethod loginMethod) {
        Log.d(TAG, "Setting login method: " + loginMethod);
        mLoginMethod = loginMethod;
    }

    synchronized public String getReferrerCode() {
        return mReferrerCode;
    }

    /**
     * Persisted with no equality check, so each call commits even when the value is unchanged;
     * reset() does not clear it.
     */
    synchronized public void setReferrerCode(String newReferrerCode) {
        Log.d(TAG, "Setting referrer code: " + newReferrerCode);
        mReferrerCode = newReferrerCode;

        SharedPreferences prefs = mContext.getSharedPreferences(PREFS_FILE, Context.MODE_PRIVATE);
        SharedPreferences.Editor edit = prefs.edit();

        edit.putString("referrer_code", newReferrerCode);

        if (!edit.commit()) {
            Log.e(TAG, "Error committing");
        }
    }

    synchronized public String getCode() {
        return mCode;
    }

    /**
     * Upper-cases the first character with the English locale before comparing, so "abc12" becomes
     * "Abc12" and the two spellings count as the same code.
     */
    synchronized public void setCode(String newCode) {

        // Uppercase the first letter
        if (newCode != null && !newCode.isEmpty()) {
            newCode = newCode.substring(0, 1).toUpperCase(Locale.ENGLISH) +
                newCode.substring(1);
        }

        Log.d(TAG, "Setting code: " + newCode);
        // A different code, with null handled by equalsWithNulls, drops the download status kept
        // for the previous code; setting the same code keeps it.
        if (!Utils.equalsWithNulls(mCode, newCode)) {
            downloadState = new DownloadState();
        }
        mCode = newCode;
        // ApiState keeps its own copy of the code, so the copy is updated here and again in
        // restore().
        ApiState.getInstance().setCode(mCode);
        Analytics.getInstance().setString("interview_code", mCode);

        SharedPreferences prefs = mContext.getSharedPreferences(PREFS_FILE, Context.MODE_PRIVATE);
        SharedPreferences.Editor edit = prefs.edit();

        edit.putString("code", newCode);

        if (!edit.commit()) {
            Log.e(TAG, "Error committing");
        }
    }

    synchronized public boolean getHadErrorUploading() {
        return mHadErrorUploading;
    }

    synchronized public void setHadErrorUploading(boolean hadErrorUploading) {
        Log.d(TAG, "Setting had error uploading: " + hadErrorUploading);
        mHadErrorUploading = hadErrorUploading;
        Analytics.getInstance().setBool("had_error_uploading", hadErrorUploading);

        SharedPreferences prefs = mContext.getSharedPreferences(PREFS_FILE, Context.MODE_PRIVATE);
        SharedPreferences.Editor edit = prefs.edit();

        edit.putBoolean("errorUploading", mHadErrorUploading);

        if (!edit.commit()) {
            Log.e(TAG, "Error committing");
        }
    }

    synchronized public String getHost() {
        return mHost;
    }

    /**
     * Always writes and forwards to ApiState, with no equality check; a null host clears the
     * stored value.
     */
    synchronized public void setHost(String host) {
        Log.d(TAG, "Setting host: " + host);
        mHost = host;
        ApiState.getInstance().setHost(mHost);
        Analytics.getInstance().setString("host", mHost);

        SharedPreferences prefs = mContext.getSharedPreferences(PREFS_FILE, Context.MODE_PRIVATE);
        SharedPreferences.Editor edit = prefs.edit();

        edit.putString("host", host);
        if (!edit.commit()) {
            Log.e(TAG, "Error committing");
        }
    }

    /**
     * A reset is allowed when there is no interview and the app is not on the DOWNLOAD page, or
     * when the loaded interview is a sample. Any other real interview, or a pending download with
     * no interview yet, blocks it.
     */
    synchronized public boolean canReset() {
        Interview interview = getInterview();
        StateMachineActivity.State currentPage = getCurrentPage();

        if (interview == null && currentPage != StateMachineActivity.State.DOWNLOAD) {
            return true;
        }
        if (interview != null && interview.isSample) {
            return true;
        }
        return false;
    }

    /**
     * For callers that change the current Interview object in place: rewrites its JSON so that
     * restore() sees the change.
     */
    synchronized public void markInterviewDirty() {
        resaveInterview();
    }

    /**
     * Drops the stored interview together with its section and question ids, so restore() finds no
     * id to resolve against a missing interview.
     */
    private void clearUnreadableInterview(SharedPreferences prefs) {
        mInterview = null;
        SharedPreferences.Editor edit = prefs.edit();
        edit.remove("interview").remove(KEY_SECTION).remove(KEY_QUESTION);
        if (!edit.commit()) {
            Log.e(TAG, "Error committing");
        }
    }

    /**
     * Rebuilds the in-memory fields from PREFS_FILE in a fixed order: scalar values first, then
     * the interview JSON, then the section and question ids looked up inside that interview.
     * Fields are assigned directly rather than through the setters, so no values are re-committed
     * and no Analytics updates are sent.
     */
    public synchronized void restore() {

        // Filled in only when absent, so app info that was already set is kept.
        if (TelvoRioApi.getAppInfo() == null) {
            TelvoRioApi.setAppInfo(AppInfoProvider.getAppInfo());
        }

        Log.d(TAG, "Restoring the appstate");

        if (mContext == null) {
            throw new RuntimeException("Context is null");
        }
        
        SharedPreferences prefs = mContext.getSharedPreferences(PREFS_FILE, Context.MODE_PRIVATE);
        mHost = prefs.getString("host", null);
        mCode = prefs.getString("code", null);
        mReferrerCode = prefs.getString("referrer_code", null);
        mQuestionHasStarted = prefs.getBoolean(KEY_QUESTION_IS_STARTED, false);
        mHadErrorUploading = prefs.getBoolean(KEY_HAD_ERROR_UPLOADING, false);
        // ApiState is given the restored code and host directly, because the setters that normally
        // forward them are bypassed here.
        ApiState.getInstance().setCode(mCode);
        ApiState.getInstance().setHost(mHost);

        serverLog("Restoring interview state");

        int currentPageOrdinal = prefs.getInt("currentPage", -1);
        // -1 means no page; any other value is a State ordinal written by setCurrentPage.
        mCurrentPage = (currentPageOrdinal == -1) ? null : StateMachineActivity.State.values()[currentPageOrdinal];

        String lastInterview = prefs.getString("interview", null);
        if (lastInterview == null || lastInterview.equals("")) {
            mInterview = null;
        } else {
            // On a parse failure the stored interview, section and question are discarded, so
            // there is no saved id left to resolve below.
            try {
                Log.d(TAG, "Parsing interview: " + lastInterview);
                mInterview = new Interview(mContext, lastInterview);
            } catch (JSONException e) {
                Log.e(TAG, "Error restoring interview: " + e.getMessage());
                clearUnreadableInterview(prefs);
            } catch (ParseException e) {
                Log.e(TAG, "Error restoring interview: " + e.getMessage());
                clearUnreadableInterview(prefs);
            }
        }

        String sectionId = prefs.getString(KEY_SECTION, null);
        if (sectionId == null || sectionId.equals("")) {
            mSection = null;
        } else {
            // A saved section id with no interview means the stored data is inconsistent, so
            // restore fails with a RuntimeException instead of continuing with a dangling id. The
            // same happens when the id is not found in the interview.
            if (mInterview == null) {
                throw new RuntimeException("AppState is invalid");
            }

            Log.d(TAG, "Current section id: " + sectionId);
            mSection = mInterview.getSectionById(sectionId);
            if (mSection == null) {
                throw new RuntimeException("Interview did not have the appropriate section");
            }
        }

        String questionId = prefs.getString(KEY_QUESTION, null);
        if (questionId == null || questionId.equals("")) {
            mQuestion = null;
        } else {
            // Same rule as for the section: a question id needs an interview that contains it,
            // otherwise a RuntimeException is thrown.
            if (mInterview == null) {
                throw new RuntimeException("AppState is invalid");
            }

            Log.d(TAG, "Current question id: " + questionId);
            mQuestion = mInterview.getQuestionById(questionId);
            if (mQuestion == null) {
                throw new RuntimeException("Interview did not have the appropriate question");
            }
        }
    }

    /**
     * ApiState adapter method: true only while an interview is loaded and that interview reports
     * itself as live.
     */
    @Override
    public boolean isLiveInterviewActive() {
        return getInterview() != null && getInterview().isLiveInterview();
    }

    @Override
    public boolean isDebug() {
        return false;
    }

    /**
     * Returns the loaded interview only when it is live, and null otherwise.
     */
    @Override
    public Interview getLiveInterview() {
        return isLiveInterviewActive() ? getInterview() : null;
    }

    public DownloadState getDownloadState() {
        return downloadState;
    }

    public void setUploadStatus(StatusCodes.UploadStatus status) {
        lastUploadStatus = status;
    }
    public void setUploadQuestionIndex(int index) {
        lastUploadQuestion = index;
    }
    public void setUploadPercent(int percent) {
        lastUploadPercent = percent;
    }
    public void setNextUploadRetry(long nextRetry) {
        nextUploadRetry = nextRetry;
    }

    public StatusCodes.UploadStatus getUploadStatus() {
        return lastUploadStatus;
    }
    public int getUploadQuestionIndex() {
        return lastUploadQuestion;
    }
    public int getUploadPercent() {
        return lastUploadPercent;
    }
    public long getNextUploadRetry() {
        return nextUploadRetry;
    }

    /**
     * Kept in a separate preferences file that neither reset() nor resetPrefs() clears, so the
     * choice survives session resets. It defaults to true, which shows the dialog until it is set
     * otherwise.
     */
    public synchronized boolean getShowUnsupportedDeviceDialog() {
        SharedPreferences prefs = mContext.getSharedPreferences("TelvoRio.Candidate.StateIndependentPrefs", Context.MODE_PRIVATE);
        return prefs.getBoolean(KEY_SHOW_UNSUPPORTED_DIALOG, true);
    }

    public synchronized void setShowUnsupportedDeviceDialog(boolean showDialog) {
        SharedPreferences prefs = mContext.getSharedPreferences("TelvoRio.Candidate.StateIndependentPrefs", Context.MODE_PRIVATE);
        SharedPreferences.Editor edit = prefs.edit();
        edit.putBoolean(KEY_SHOW_UNSUPPORTED_DIALOG, showDialog);
        if (!edit.commit()) {
            Log.e(TAG, "Error committing");
        }
    }

    /**
     * Internal storage is used except where Utils.isBlackberry() reports true; in that case
     * getAvailableStorage reports SD card space instead.
     */
    public boolean useInternalStorage() {
        return !Utils.isBlackberry();
    }

    public long getAvailableStorage() {
        if (useInternalStorage()) {
            return Utils.getBytesAvailableOnInternalStorage();
        } else {
            return Utils.getBytesAvailableOnSdCard();
        }
    }

    /**
     * Shared across all instances: AbstractServerLog entries whose request failed wait here until
     * some log calls onRetryRequests.
     */
    private static List<AbstractServerLog> failedLogsWaitingForRetries = new ArrayList<AbstractServerLog>();
    public void serverLog(String line) {
        ApiState.getInstance().serverLog(mContext, line);
    }

    /**
     * Tags the line as coming from the candidate side; for example, type "join" and line "ok" give
     * "join (candidate) ok".
     */
    public void liveServerLog(String type, String line) {
        ApiState.getInstance().serverLog(mContext, type + " (candidate) " + line);
    }

    /**
     * These four helpers pass whichever question or section is current at the moment of the call,
     * which is null after a reset.
     */
    public void logQuestionStarted() {
        ApiState.getInstance().logQuestionStarted(mContext, getQuestion());
    }

    public void logQuestionFinished() {
        ApiState.getInstance().logQuestionFinished(mContext, getQuestion());
    }

    public void logSectionStarted() {
        ApiState.getInstance().logSectionStarted(mContext, getSection());
    }

    public void logSectionFinished() {
        ApiState.getInstance().logSectionFinished(mContext, getSection());
    }

    public Bitmap getBackgroundImage(final Context context, final boolean secondImage) {
        return Utils.getBackgroundImage(context, backgroundImages, secondImage);
    }

    public void initWindowBackground(final Activity activity) {
        Utils.initWindowBackground(activity, backgroundImages);
    }

    public void checkAndroidPermissions(FragmentActivity activity, Utils.PermissionsChecker callback) {
        Utils.checkAndroidPermissions(activity, callback);
    }

    /**
     * Server log request that re-queues itself on failure and can replay earlier failures.
     */
    public abstract class AbstractServerLog implements Runnable {
        /**
         * Copies and empties the shared list before replaying. A replayed log that fails again and
         * calls onRequestFailed then lands in the emptied list for a later retry, rather than in
         * the copy being iterated.
         */
        protected void onRetryRequests() {
            if (failedLogsWaitingForRetries.size() > 0) {
                final List<AbstractServerLog> list = new ArrayList<AbstractServerLog>(failedLogsWaitingForRetries);
                failedLogsWaitingForRetries.clear();
                for (AbstractServerLog log : list) {
                    log.run();
                }
            }
        }

        protected void onRequestFailed() {
            // Queued with no duplicate check, so a log that fails twice before a retry is replayed
            // twice.
            failedLogsWaitingForRetries.add(this);
        }
    }
}
