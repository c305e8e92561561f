/*
 * Runs the interview flow as a state machine shared by every screen. Each subclass names its own
 * State through getStateId and turns an action string into the next State through getNextState.
 * transitionToNextState writes that state into the AppState singleton as the current page, starts
 * the activity that getIntentFromState maps it to, and finishes itself. On resume or validation,
 * the page is recorded and getTransitionState checks that AppState holds the host, code, interview
 * and question that page needs, resetting to GETTING_STARTED if anything is missing. The protected
 * helpers walk the interview's sections and questions to pick the next screen: section start or
 * end, question screens, upload, closing video or completion.
 */
package com.telvorio.candidate.baseactivities;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.view.KeyEvent;

import com.telvorio.api.logging.Log;
import com.telvorio.api.model.Interview;
import com.telvorio.api.model.Question;
import com.telvorio.api.model.Section;
import com.telvorio.api.utils.Utils;
import com.telvorio.candidate.ActivityDispatcher;
import com.telvorio.candidate.AudioQuestionActivity;
import com.telvorio.candidate.AudioRetryActivity;
import com.telvorio.candidate.CompleteActivity;
import com.telvorio.candidate.DocumentWarningActivity;
import com.telvorio.candidate.DownloadActivity;
import com.telvorio.candidate.ErrorActivity;
import com.telvorio.candidate.EssayActivity;
import com.telvorio.candidate.GettingStartedActivity;
import com.telvorio.candidate.InterviewReadyActivity;
import com.telvorio.candidate.InterviewTipsActivity;
import com.telvorio.candidate.IntroClosingVideoActivity;
import com.telvorio.candidate.MultipleChoiceActivity;
import com.telvorio.candidate.MultipleSelectionActivity;
import com.telvorio.candidate.OutOfStorageActivity;
import com.telvorio.candidate.PracticeAudioPlaybackActivity;
import com.telvorio.candidate.PracticeVideoPlaybackActivity;
import com.telvorio.candidate.RankingActivity;
import com.telvorio.candidate.ReadyActivity;
import com.telvorio.candidate.SectionEndActivity;
import com.telvorio.candidate.SectionStartActivity;
import com.telvorio.candidate.TermsAgreementActivity;
import com.telvorio.candidate.TrackingLiveInterviewActivity;
import com.telvorio.candidate.TrackingLiveTestActivity;
import com.telvorio.candidate.UploadStatusActivity;
import com.telvorio.candidate.VideoQualitySurveyActivity;
import com.telvorio.candidate.VideoQuestionActivity;
import com.telvorio.candidate.VideoRetryActivity;
import com.telvorio.candidate.VideoScenarioActivity;
import com.telvorio.candidate.VideoScenarioIntroActivity;
import com.telvorio.candidate.WelcomeActivity;
import com.telvorio.candidate.persist.AppState;

import java.util.Arrays;

/**
 * Base activity that contains a state machine tied to the interview flow.
 */
public abstract class StateMachineActivity extends FragmentActivity {
    protected static final String TAG = StateMachineActivity.class.getSimpleName();

    /**
     * Actions handed to getNextState; onKeyDown sends ACTION_BACK_PRESSED for the back key, and
     * ACTION_CONTINUE is the only action getInterviewStartState treats as moving forward, every
     * other action resetting the flow.
     */
    public static final String ACTION_BACK_PRESSED = "back";

    public static final String ACTION_CONTINUE = "continue";

    public static final String ACTION_SKIP = "skip";

    public static final String ACTION_PREVIOUS = "previous";

    // Enables the 'back button' for FragmentActivities
    private boolean mEnableBackForFragments = true;

    // Valid states for this state machine.
    public enum State {
        /**
         * setupState never records DISPATCHER as the current page, so the page stored in AppState
         * keeps its previous value while the dispatcher runs.
         */
        DISPATCHER,
        GETTING_STARTED,
        QR_CODE_READER,
        DOWNLOAD,
        WELCOME,
        READY,
        INTERVIEW_TIPS,
        OPENING_VIDEO,
        SECTION_START,
        AUDIO_QUESTION,
        VIDEO_QUESTION,
        MULTIPLE_CHOICE,
        MULTIPLE_SELECT,
        ESSAY,
        RANKING,
        PRACTICE_AUDIO_PLAYBACK,
        PRACTICE_VIDEO_PLAYBACK,
        VIDEO_SCENARIO_INTRO,
        VIDEO_SCENARIO,
        CLOSING_VIDEO,
        SECTION_END,
        UPLOAD_STATUS,
        ERROR_DETAILS,
        COMPLETE,
        DOCUMENT_WARNING,
        OUT_OF_STORAGE,
        TERMS_AGREEMENT,
        LIVE_CONNECTION_TEST,
        LIVE_CONNECTION,
        VIDEO_QUALITY_SURVEY,
        INTERVIEW_READY,
        AUDIO_RETRY,
        VIDEO_RETRY
    }

    // Abstract methods
    protected abstract State getNextState(String action);
    /**
     * The state this activity represents; setupState stores it in AppState as the current page
     * unless the activity is detached or is the dispatcher.
     */
    protected abstract State getStateId();

    // Allows Activities to be 'detached' from the state machine when launched from other Activities,
    // so that the transitionIfNeeded code doesn't take over when it's not wanted.
    protected boolean isDetachedFromStateMachine() {
        // Subclasses return true when shown outside the flow; transitionToNextState then only
        // finishes, and setupState leaves the recorded page untouched.
        return false;
    }

    /**
     * Transition to the next state, based on the current state and a specific action.
     *
     * @param action
     */
    public void transitionToNextState(String action) {
        // only transition according to the state machine if this is not a 'floating' Activity.
        if (isDetachedFromStateMachine()) {
            finish();
            return;
        }

        // When getNextState returns null no activity is started, but this one still finishes
        // below.
        State nextState = getNextState(action);
        if (nextState != null) {
            // The page is written before launching, so AppState already names the new screen while
            // the launched activity starts up.
            getState().setCurrentPage(nextState);
            Intent nextIntent = getIntentFromState(nextState);
            startActivity(nextIntent);
        }
        finish();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The static flag is only ever set to true here, so one create outside debug mode enables
        // analytics logging for the rest of the process.
        if (!Utils.isDebugFlagOn(this)) {
            // Allow analytics events to be logged outside of debug mode
            Log.USE_ANALYTICS_LOGS = true;
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Re-recording on every resume keeps AppState's page correct when the user returns to this
        // activity from another screen.
        setupState();
    }

    /**
     * Returns false after launching GETTING_STARTED and finishing when the stored state cannot
     * support this page; callers should stop their setup in that case.
     */
    protected boolean onValidateActivity() {
        // The page is recorded first so getTransitionState judges this activity's own state rather
        // than the previous screen's.
        setupState();

        if (transitionIfNeeded(this, getState())) {
            finish();
            return false;
        } else {
            return true;
        }
    }

    protected void setupState() {
        if (!isDetachedFromStateMachine() && (getStateId() != State.DISPATCHER)) {
            getState().setCurrentPage(getStateId());
        }
    }

    protected boolean hasFragments() {
        // We have fragments if the FragmentManager has a back stack.
        int backStackEntryCount = getSupportFragmentManager().getBackStackEntryCount();
        // Fragment back navigation applies only while the back stack has entries; with an empty
        // stack the back key falls through to the state machine in onKeyDown.
        return mEnableBackForFragments && backStackEntryCount > 0;

    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (hasFragments()) {
            // allow FragmentActivity's 'back' navigation if the Activity is using Fragments.
            return super.onKeyDown(keyCode, event);
        }

        // 'back' button is handled as a state machine transition
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            // Returning true consumes the key, so the default back handling does not also finish
            // the activity; the transition finishes it instead.
            transitionToNextState(ACTION_BACK_PRESSED);
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    protected AppState getState() {
        // The application context is passed so the singleton is not tied to this short-lived
        // activity.
        return AppState.getInstance(getApplicationContext());
    }

    /**
     * After the last question, the order is: end an unfinished section, then upload pending
     * answers, then closing video or completion.
     */
    private State getNextPostQuestionState() {
        Interview interview = getState().getInterview();
        // End the current section first, then upload, then finish
        final State nextState;
        // Assumes getSection() is non-null whenever the interview has sections.
        if (interview.hasSections() && !getState().getSection().isFinished()) {
            nextState = State.SECTION_END;
        } else if (interview.hasCompleteQuestionsNotUploaded() && !interview.isSample) {
            nextState = State.UPLOAD_STATUS;
        } else {
            nextState = getNextPostSectionState();
        }
        return nextState;
    }

    private State getNextPostSectionState() {
        final State nextState;
        if (getState().getInterview().hasClosingVideo) {
            nextState = State.CLOSING_VIDEO;
        } else {
            nextState = State.COMPLETE;
        }
        return nextState;
    }

    protected State getNextSectionState(boolean isPractice) {
        // Practice runs and interviews without sections skip section selection and go straight to
        // the next question.
        if (isPractice || !getState().getInterview().hasSections()) {
            return getNextQuestionState(isPractice);
        }

        // The next unfinished section is stored in AppState; a null result means every section is
        // finished and the flow moves to the post-section state.
        getState().setSection(getState().getInterview().getNextUnfinishedSection());
        if (getState().getSection() != null) {
            // A section is (re)started if it has not begun, is untimed (maxDuration 0) or still
            // has time; for example a started section with maxDuration 600 and 0 seconds remaining
            // goes to SECTION_END if not finished.
            if (!getState().getSection().isStarted() || getState().getSection().maxDuration == 0 ||
                    getState().getSection().getSecondsRemaining() > 0) {
                return State.SECTION_START;
            } else if (!getState().getSection().isFinished()){
                return State.SECTION_END;
            }
        }

        // Reached when no unfinished section remains, or an expired section already reports itself
        // finished.
        return getNextPostSectionState();
    }

    protected State getNextQuestionState(boolean isPractice) {
        Section section = getState().getSection();
        // Practice questions are chosen from the interview directly, ignoring the current section.
        if (isPractice) {
            getState().setQuestion(getState().getInterview().getNextUnansweredPracticeQuestion());
        } else {
            // In free-navigation sections the next question is simply the next array entry,
            // whether or not it was answered.
            if (section != null && !section.restrictNavigation && !section.forceQuestionResponse) {
                if (getState().getQuestion() == null) {
                    // With no current question, the flow resumes at the furthest reached index;
                    // with 5 questions, an index of 5 means all were reached and the section ends,
                    // while 2 selects questions[2].
                    int furthestQuestionIndex = section.getFurthestQuestionIndex();
                    if (furthestQuestionIndex == section.questions.length) {
                        return State.SECTION_END;
                    } else {
                        getState().setQuestion(section.questions[furthestQuestionIndex]);
                    }
                } else {
                    // If the current question is not in this section, indexOf gives -1 and the
                    // increment below turns it into 0, so the first question is chosen.
                    int index = Arrays.asList(section.questions).indexOf(getState().getQuestion());
                    if (index == -1) {
                        getState().setQuestion(section.questions[0]);
                    }
                    // Past the last question the current question becomes null, which sends the
                    // flow to getNextPostQuestionState below.
                    index++;
                    if (index < section.questions.length) {
                        getState().setQuestion(section.questions[index]);
                    } else {
                        getState().setQuestion(null);
                    }
                }
            } else {
                // Restricted or forced-response sections let the interview pick the next
                // unanswered question in the section.
                getState().setQuestion(getState().getInterview().getNextUnansweredQuestion(section));
            }
        }

        // These section checks win over the question just chosen, although that question stays
        // stored in AppState: an unstarted section shows SECTION_START and an expired timed
        // section shows SECTION_END.
        if (section != null) {
            if (!section.isStarted()) {
                return State.SECTION_START;
            } else if (section.isStarted() && section.maxDuration > 0 && section.getSecondsRemaining() == 0) {
                return State.SECTION_END;
            }
        }

        if (getState().getQuestion() != null) {
            if (section != null) {
                section.accessQuestion(getState().getQuestion());
                // Timed sections and free-navigation sections open the question screen directly;
                // other cases show READY first.
                if (section.maxDuration > 0 || (!section.forceQuestionResponse && !section.restrictNavigation)) {
                    return getInterviewStartState(StateMachineActivity.ACTION_CONTINUE, false);
                }
            }
            return State.READY;
        } else {
            return getNextPostQuestionState();
        }
    }

    protected State getPrevQuestionState() {
        Section section = getState().getSection();
        // Stepping back is only possible in free-navigation sections; anywhere else the whole
        // AppState is reset to GETTING_STARTED.
        if (section != null && !section.restrictNavigation && !section.forceQuestionResponse) {
            if (section.maxDuration > 0 && section.getSecondsRemaining() == 0) {
                return State.SECTION_END;
            }

            if (getState().getQuestion() == null) {
                // With no current question, such as after stepping past the end, back selects the
                // last question of the section.
                getState().setQuestion(section.questions[section.questions.length - 1]);
            } else {
                int index = Arrays.asList(section.questions).indexOf(getState().getQuestion());
                // A question outside this section counts as one past the end, so with 4 questions
                // -1 becomes 4 and the decrement selects questions[3].
                if (index == -1) {
                    index = section.questions.length;
                }
                // Stepping back from questions[0] leaves no question and returns to SECTION_START.
                if (--index >= 0) {
                    getState().setQuestion(section.questions[index]);
                } else {
                    getState().setQuestion(null);
                }
            }

            if (getState().getQuestion() != null) {
                return getInterviewStartState(StateMachineActivity.ACTION_CONTINUE, false);
            }

            return State.SECTION_START;
        }

        return resetAndGetNextState();
    }

    protected State resetAndGetNextState() {
        // Clears AppState the same way getTransitionState does when required data is missing.
        getState().reset();
        return State.GETTING_STARTED;
    }

    public State getInterviewReadyState() {
        // Live interviews must pass the connection test before starting; others go to the ready
        // screen.
        if (getState().getInterview().isLiveInterview()) {
            return State.LIVE_CONNECTION_TEST;
        } else {
            return State.INTERVIEW_READY;
        }
    }

    public boolean isTipsAvailable() {
        final Interview interview = getState().getInterview();
        final boolean isLive = interview.isLiveInterview();
        final boolean hasVideo = interview.containsQuestionType(Question.Type.VIDEO);
        // Tips apply to live interviews or to any interview containing at least one video
        // question.
        return (isLive || hasVideo);
    }

    protected State getInterviewStartState(String action, boolean forceSkipScenarioIntro) {
        if (action.equals(ACTION_CONTINUE)) {
            // Requires a current question in AppState whenever the action is ACTION_CONTINUE.
            Question question = getState().getQuestion();
            // A question with an attached video opens the scenario intro first unless the caller
            // forces it to be skipped.
            if (question.video == null || forceSkipScenarioIntro) {
                switch (question.type) {
                    case VIDEO:
                        return State.VIDEO_QUESTION;
                    case AUDIO:
                        return State.AUDIO_QUESTION;
                    case SHORT_ANSWER:
                    case ESSAY:
                        return State.ESSAY;
                    case MULTIPLE_CHOICE:
                        return State.MULTIPLE_CHOICE;
                    case MULTIPLE_SELECTION:
                        return State.MULTIPLE_SELECT;
                    case RANKING:
                        return State.RANKING;
                    // These types have no screen, so the question's JSON is logged and the flow
                    // stops with an exception.
                    case CODEVUE:
                    case INVALID:
                        Log.e(TAG, "Invalid question: " + question.toJsonString());
                        throw new RuntimeException("Invalid question: " + question.toJsonString());
                }
            } else {
                return State.VIDEO_SCENARIO_INTRO;
            }
        }
        return resetAndGetNextState();
    }

    // Get the intent (Activity) associated with a given state.
    protected Intent getIntentFromState(StateMachineActivity.State state) {
        // Delegates with this activity as the context.
        return getIntentFromState(this, state);
    }

    public static Intent getIntentFromState(Context context, StateMachineActivity.State state) {
        AppState.getInstance(context);

        Intent nextIntent;
        switch (state) {
            case DISPATCHER:
                nextIntent = new Intent(context, ActivityDispatcher.class);
                break;
            case GETTING_STARTED:
                nextIntent = new Intent(context, GettingStartedActivity.class);
                break;
            case READY:
                nextIntent = new Intent(context, ReadyActivity.class);
                break;
            case INTERVIEW_READY:
                nextIntent = new Intent(context, InterviewReadyActivity.class);
                break;
            case DOWNLOAD:
                nextIntent = new Intent(context, DownloadActivity.class);
                break;
            case OPENING_VIDEO:
                nextIntent = new Intent(context, IntroClosingVideoActivity.class);
                // Opening and closing videos share one activity; the isOpening extra tells them
                // apart.
                nextIntent.putExtra("isOpening", true);
                break;
            case INTERVIEW_TIPS:
                nextIntent = new Intent(context, InterviewTipsActivity.class);
                break;
            case SECTION_START:
                nextIntent = new Intent(context, SectionStartActivity.class);
                break;
            case SECTION_END:
                nextIntent = new Intent(context, SectionEndActivity.class);
                break;
            case AUDIO_QUESTION:
                nextIntent = new Intent(context, AudioQuestionActivity.class);
                break;
            case VIDEO_QUESTION:
                nextIntent = new Intent(context, VideoQuestionActivity.class);
                break;
            case VIDEO_SCENARIO_INTRO:
                nextIntent = new Intent(context, VideoScenarioIntroActivity.class);
                break;
            case VIDEO_SCENARIO:
                nextIntent = new Intent(context, VideoScenarioActivity.class);
                break;
            case CLOSING_VIDEO:
                nextIntent = new Intent(context, IntroClosingVideoActivity.class);
                nextIntent.putExtra("isOpening", false);
                break;
            case ESSAY:
                nextIntent = new Intent(context, EssayActivity.class);
                break;
            case VIDEO_QUALITY_SURVEY:
                nextIntent = new Intent(context, VideoQualitySurveyActivity.class);
                break;
            case MULTIPLE_CHOICE:
                nextIntent = new Intent(context, MultipleChoiceActivity.class);
                break;
            case MULTIPLE_SELECT:
                nextIntent = new Intent(context, MultipleSelectionActivity.class);
                break;
            case RANKING:
                nextIntent = new Intent(context, RankingActivity.class);
                break;
            case PRACTICE_AUDIO_PLAYBACK:
                nextIntent = new Intent(context, PracticeAudioPlaybackActivity.class);
                break;
            case PRACTICE_VIDEO_PLAYBACK:
                nextIntent = new Intent(context, PracticeVideoPlaybackActivity.class);
                break;
            case AUDIO_RETRY:
                nextIntent = new Intent(context, AudioRetryActivity.class);
                break;
            case VIDEO_RETRY:
                nextIntent = new Intent(context, VideoRetryActivity.class);
                break;
            case UPLOAD_STATUS:
                nextIntent = new Intent(context, UploadStatusActivity.class);
                // The upload screen is told to close itself when uploading finishes, as it is
                // entered here in the middle of the flow.
                nextIntent.putExtra("close_when_done", true);
                break;
            case DOCUMENT_WARNING:
                nextIntent = new Intent(context, DocumentWarningActivity.class);
                break;
            case OUT_OF_STORAGE:
                nextIntent = new Intent(context, OutOfStorageActivity.class);
                break;
            case COMPLETE:
                nextIntent = new Intent(context, CompleteActivity.class);
                break;
            case WELCOME:
                nextIntent = new Intent(context, WelcomeActivity.class);
                nextIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
                break;
            case TERMS_AGREEMENT:
                nextIntent = new Intent(context, TermsAgreementActivity.class);
                break;
            case ERROR_DETAILS:
                nextIntent = new Intent(context, ErrorActivity.class);
                break;
            case LIVE_CONNECTION_TEST:
                nextIntent = new Intent(context, TrackingLiveTestActivity.class);
                break;
            case LIVE_CONNECTION:
                nextIntent = new Intent(context, TrackingLiveInterviewActivity.class);
                break;
            // States without an activity mapping, such as QR_CODE_READER, end up here and throw.
            default:
                throw new RuntimeException("No intent for the given activity.");
        }
        if (nextIntent != null) {
            Log.d(TAG, "Next state: " + nextIntent.toString());
        }
        // setFlags replaces any flags set in the switch, so every returned intent carries
        // FLAG_ACTIVITY_CLEAR_TASK alone.
        nextIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
        return nextIntent;
    }

    /**
     * Checks whether we have enough information to run the Activity. If not, reset and transition to GETTING_STARTED
     * and return true. If all ok, returns false.
     */
    public boolean transitionIfNeeded(Context context, AppState appState) {
        // The intent is built from this activity while the supplied context starts it; this
        // activity finishes either way.
        State transitionState = getTransitionState(context, appState);
        if (transitionState != null) {
            context.startActivity(getIntentFromState(transitionState));
            finish();
            return true;
        }

        return false;
    }

    /**
     * Gets the next transition state based on the current page and the data held by the appState object.
     * Returns null if no transition is needed.
     */
    public State getTransitionState(Context context, AppState appState) {
        boolean reset = false;
        State currentPage = appState.getCurrentPage();

        // Missing host or code only matters on DOWNLOAD, OPENING_VIDEO and CLOSING_VIDEO; this
        // check runs first, so later checks can only add to it.
        if (appState.getHost() == null || appState.getCode() == null) {
            reset = activityRequiresCodeAndHost(currentPage);
        }

        // Every page except the five early ones listed in activityStateRequiresInterview needs a
        // loaded interview.
        if (appState.getInterview() == null) {
            if (activityStateRequiresInterview(currentPage)) {
                reset = true;
            }
        }

        if (appState.getQuestion() == null) {
            if (activityStateRequiresQuestion(currentPage)) {
                reset = true;
            }
        }

        // Any unmet requirement clears AppState; for example an ESSAY page with an interview but
        // no current question returns GETTING_STARTED.
        if (reset) {
            appState.reset();
            return State.GETTING_STARTED;
        }

        return null;
    }

    public void initWindowBackground() {
        AppState.getInstance(this).initWindowBackground(this);
    }

    // These methods all MUST match the State enum list.
    public static boolean activityRequiresCodeAndHost(State currentPage) {
        switch (currentPage) {
            case DOWNLOAD:
            case OPENING_VIDEO:
            case CLOSING_VIDEO:
                return true;
            default:
                return false;
        }
    }

    /**
     * The default is true, so a newly added State requires an interview unless it is listed here.
     */
    public static boolean activityStateRequiresInterview(State currentPage) {
        switch (currentPage) {
            case DISPATCHER:
            case GETTING_STARTED:
            case QR_CODE_READER:
            case DOWNLOAD:
            case OUT_OF_STORAGE:
                return false;
            default:
                return true;
        }
    }

    /**
     * The default is false, so only the listed question, playback, retry and scenario pages need a
     * current question.
     */
    public static boolean activityStateRequiresQuestion(State currentPage) {
        switch (currentPage) {
            case AUDIO_QUESTION:
            case VIDEO_QUESTION:
            case MULTIPLE_CHOICE:
            case MULTIPLE_SELECT:
            case RANKING:
            case ESSAY:
            case READY:
            case PRACTICE_AUDIO_PLAYBACK:
            case PRACTICE_VIDEO_PLAYBACK:
            case AUDIO_RETRY:
            case VIDEO_RETRY:
            case VIDEO_SCENARIO_INTRO:
            case VIDEO_SCENARIO:
                return true;
            default:
                return false;
        }
    }
}
