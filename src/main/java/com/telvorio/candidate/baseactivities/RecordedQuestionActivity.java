/*
 * Runs a timed audio or video question screen: a once-a-second timer callback moves the question
 * through a preparation phase, a three-second countdown and a recording phase, and refreshes the
 * counter, progress bar, status text and record button on every tick. onResume rebuilds the phase
 * lengths from the question and interview, plus a preparation start time kept in shared
 * preferences, so leaving and returning does not restart preparation; onPause stops the timer and
 * saves that state. The class holds no recorder itself; protected helpers open the private output
 * file and descriptor under a name built from the question id and output format. A successful stop
 * hands the file to answerQuestion at most once per activity instance, guarded by
 * isFinishedRecording.
 */
package com.telvorio.candidate.baseactivities;

import android.animation.Animator;
import android.annotation.TargetApi;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.media.MediaRecorder;
import android.os.Build;
import android.os.Bundle;
import android.text.Html;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.crashlytics.android.Crashlytics;
import com.telvorio.accelerate.R;
import com.telvorio.api.logging.Analytics;
import com.telvorio.api.logging.Log;
import com.telvorio.api.themes.CustomTheme;
import com.telvorio.api.utils.Utils;
import com.telvorio.candidate.ErrorActivity;
import com.telvorio.candidate.persist.GenericError;
import com.telvorio.candidate.utils.Timer;
import com.telvorio.candidate.widgets.SlidingUpPanelLayout;
import com.nineoldandroids.view.ViewHelper;
import com.nineoldandroids.view.ViewPropertyAnimator;

import java.io.File;
import java.io.FileDescriptor;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Arrays;

@SuppressWarnings({"deprecation", "VisibleForTests"})
public abstract class RecordedQuestionActivity extends QuestionActivity {
    private static final String TAG = RecordedQuestionActivity.class.getSimpleName();

    // Shared-preference key for the seconds recorded so far; onPause writes it and onResume only
    // reads it back for logging.
    protected static final String KEY_RECORDED_SECONDS = "recordedSeconds";
    // Shared-preference key for the wall-clock millisecond time preparation began; onResume
    // subtracts it from the current time to find how much preparation is left.
    protected static final String KEY_PREPARE_STARTED_AT = "prepareStartedAt";

    private Toast mToast = null;
    private Timer mSecondTimer = null;
    private ProgressDialog mSetupDialog = null;
    // Set once a successful stop has answered the question; it blocks any further start, countdown
    // or answer in this instance.
    private boolean isFinishedRecording = false;
    private boolean isRecording = false;
    // True between onPause and the end of onResume; while true the tick callback does nothing.
    private boolean mIsPaused = false;
    private boolean mRequiresEndlinePadding = false;
    // Gates the tick callback: until onPermissionsGranted runs, no phase advances. Nothing in this
    // class clears it again.
    private boolean hasPermissionsGranted = false;
    private boolean mVideoHidden = false;

    private Animator mHideVideoAnimation;

    // Theme Color for ripple
    private int mCustomThemeColor;

    /** Seconds left until preparation countdown is finished. */
    protected int mSecondsToCountdown;

    /** Seconds left until prepare portion of recording is finished. */
    protected int mSecondsToPrepare;

    /** Seconds left until recording is finished. */
    protected int mSecondsToRecord;

    /** Seconds recorded.*/
    protected int mSecondsRecorded;

    protected int mCurrentFormat;
    protected boolean mIsAudioFormat;

    // Called once per second by mSecondTimer. Only one phase advances per tick, checked in the
    // order countdown, preparation, recording. Integer.MAX_VALUE marks an unlimited phase: it is
    // never decremented, so it never ends on its own and leaves only by a button press. Ending
    // preparation starts the countdown, ending the countdown starts recording, and ending
    // recording stops it with success.
    private Timer.Callback mTimerHandler = new Timer.Callback() {
        @Override
        public void tick() {
            // Paused or without permissions, the tick returns before the UI refresh, so the
            // display stays frozen as well.
            if (isPaused() || !hasPermissionsGranted){ return; }

            if (mSecondsToCountdown > 0) {
                if (mSecondsToCountdown != Integer.MAX_VALUE) {
                    mSecondsToCountdown--;
                }

                // Example: startCountdown sets 4 and ticks at once, giving 3; the next ticks show
                // 2 and 1, and the third reaches 0 and starts recording.
                if (mSecondsToCountdown == 0) {
                    startRecording();
                }
            }
            else if (mSecondsToPrepare > 0) {
                if (mSecondsToPrepare != Integer.MAX_VALUE) {
                    mSecondsToPrepare--;
                }

                if (mSecondsToPrepare == 0) {
                    startCountdown();
                }
            }
            else if (mSecondsToRecord > 0) {
                mSecondsRecorded++;
                if (mSecondsToRecord != Integer.MAX_VALUE) {
                    mSecondsToRecord--;
                }

                if (mSecondsToRecord == 0) {
                    stopRecording();
                }
            }

            refreshUIOnTick();
        }
    };

    // Every visible timer element is redrawn from the current field values, and the document
    // viewer receives the remaining preparation and recording seconds.
    private void refreshUIOnTick() {
        // Update time left for recording
        updateDisplayTime();
        updateCountdownTime();
        updateRecordingStateText();
        updateRecordingButtonImage();

        // Update document
        updateDocumentViewerTime(mSecondsToPrepare, mSecondsToRecord);
    }

    protected int getSecondsToPrepare(){
      return mSecondsToPrepare;
    }

    protected int getSecondsToRecord(){
        return mSecondsToRecord;
    }

    public boolean hasPermissionsGranted(){
        return hasPermissionsGranted;
    }

    /**
     * Prepares the activity based on the provided layout resource ID for the current question.
     * Call this method before setting up the particulars for video/audio recorded questions.
     * @param layout layout resource ID
     */
    protected void onCreate(Bundle savedInstanceState, int layout) {
        super.onCreate(savedInstanceState);
        setContentView(layout);

        boolean isLollipop = Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP;
        // The pre-Lollipop path of toggleHideVideo fades this shade by alpha, so it starts fully
        // transparent. Lollipop instead uses a circular reveal and needs no starting alpha.
        if (!isLollipop) {
            View revealView = findViewById(R.id.hide_video_shade);
            ViewHelper.setAlpha(revealView, 0.0f);
        }

        // Initialize custom theme color
        mCustomThemeColor = getState().getInterview().brand.primaryColor;
    }

    public boolean isPaused() {
        return mIsPaused;
    }

    public boolean isRecording() {
        return isRecording;
    }

    // Marks the question as started in the persisted interview. On a later resume, onResume then
    // cuts preparation to 5 seconds instead of giving back the remaining time.
    protected void startRecording() {
        if (isFinishedRecording) {
            return;
        }

        getState().getQuestion().isStarted = true;
        getState().markInterviewDirty();
        isRecording = true;
        onRecordingStart();
        updateRecordingStateText();
    }

    // Jumps straight to the 3-2-1 countdown, whether preparation ran out or the user pressed
    // record early. Zeroing mSecondsToPrepare makes the tick skip the preparation branch from now
    // on. Screen rotation is locked first, so the recording is not interrupted by a configuration
    // change. mSecondTimer is created in onResume, so this must not run before it.
    protected void startCountdown() {
        Utils.lockRotation(this);

        // Set up countdown
        mSecondsToCountdown = 4;
        mSecondsToPrepare = 0;
        // The immediate tick shows 3 at once rather than waiting a second, and restarting the
        // timer aligns the next tick a full second later.
        mTimerHandler.tick();

        mSecondTimer.restart();
    }

    protected void stopRecording()
    {
        stopRecording(StopResult.SUCCESS);
    }

    // The timer always stops, but only SUCCESS answers the question. Other results, such as IGNORE
    // from onPause, just halt the timer and leave the question unanswered.
    protected void stopRecording(StopResult result)
    {
        stopCountdownTimer();
        isRecording = false;
        updateRecordingStateText();

        switch (result) {
            case SUCCESS:
                if (!isFinishedRecording) {
                    // The same name later goes to answerQuestion, so mCurrentFormat and
                    // mIsAudioFormat must not change between recording and this point.
                    File outFile = new File(getFilesDir(), getRecordedFileName());
                    Log.d(TAG, "Finished recording.  File size: "+ Utils.formatBytes(outFile.length()));
                    isFinishedRecording = true;

                    answerQuestion(getRecordedFileName(), "continue");
                }
                break;

            default:
                break;
        }
    }

    @Override
    protected void onDocumentClicked(String str){
        // Open Document
        onOpenDocument(str, false, mSecondsToPrepare, mSecondsToRecord);
    }

    protected void hideSetupDialog() {
        if (mSetupDialog != null) {
            mSetupDialog.dismiss();
        }
    }

    protected void startCountdownTimer() {
        Log.d(TAG, "Starting countdown timer");
        mSecondTimer.restart();
    }

    protected void stopCountdownTimer() {
        Log.d(TAG, "Stopping countdown timer");
        mSecondTimer.stop();
    }

    @Override
    protected void onPause() {
        super.onPause();

        // IGNORE halts the timer without answering, so leaving mid-recording never submits a
        // partial file.
        stopRecording(StopResult.IGNORE);
        mIsPaused = true;

        if (mToast != null) {
            mToast.cancel();
        }

        SharedPreferences.Editor prefs = getState().getPrefs().edit();

        // The recorded-seconds entry is cleared once the question is answered or the interview is
        // gone; otherwise the count so far is saved.
        if (isFinishedRecording || getState().getInterview() == null) {
            prefs.remove(KEY_RECORDED_SECONDS);
        } else {
            int elapsedRecordingLength = getElapsedRecordingLength();
            Log.d(TAG, "Recorded seconds thus far: "+ elapsedRecordingLength);
            prefs.putInt(KEY_RECORDED_SECONDS, getElapsedRecordingLength());
        }

        // While the question is unfinished, the preparation start time is kept, so onResume can
        // deduct the time spent away.
        if (isFinishedRecording || getState().getInterview() == null || isRecording) {
            prefs.remove(KEY_PREPARE_STARTED_AT);
        }

        prefs.apply();
    }

    @Override
    protected void onResume() {
        SharedPreferences prefs = getState().getPrefs();

        Integer secondsToPrepare;
        // A per-question preparation time overrides the interview-wide one. A value of 0 means
        // unlimited and is mapped to MAX_VALUE just below.
        if (getState().getQuestion().secondsToPrepare != null) {
            secondsToPrepare = getState().getQuestion().secondsToPrepare;
        } else {
            secondsToPrepare = getState().getInterview().secondsToPrepare;
        }

        boolean isUnlimitedRecording;

        if (secondsToPrepare == 0) {
            secondsToPrepare = Integer.MAX_VALUE;
        }

        // We skip the countdown if we come back in from stopping.....
        mSecondsToCountdown = 0;
        findViewById(R.id.lblCountdown).setVisibility(View.GONE);

        View scrollView = findViewById(R.id.lockable_scroll_view);
        if (scrollView != null) {
            scrollView.setPadding(
                    scrollView.getPaddingLeft(),
                    (int)(getResources().getDimension(R.dimen.m6) + 0.5),
                    scrollView.getPaddingRight(),
                    scrollView.getPaddingBottom());
        }

        SlidingUpPanelLayout slidingUpPanelLayout = (SlidingUpPanelLayout)findViewById(R.id.question_group);
        if (slidingUpPanelLayout != null) {
            slidingUpPanelLayout.setShadeClosedColors(0xddffffff);
            slidingUpPanelLayout.setShadeOpenColors(0xddffffff);
        }

        View progressBackground = findViewById(R.id.recording_progress_bar);
        progressBackground.setBackgroundColor(0xddffffff);

        ProgressBar progressBar = (ProgressBar)findViewById(R.id.lblProgressBar);
        progressBar.setProgressDrawable(getResources().getDrawable(R.drawable.recording_progress_drawable));
        progressBar.getLayoutParams().height = (int)(getResources().getDimension(com.telvorio.api.R.dimen.m15) + 0.5f);

        // Set up display for preparation time
        long prepareStartedAt = prefs.getLong(KEY_PREPARE_STARTED_AT, 0);

        // The first resume for this question records its start time; later resumes reuse the
        // stored time.
        if (prepareStartedAt == 0) {
            prepareStartedAt = System.currentTimeMillis();
            prefs.edit().putLong(KEY_PREPARE_STARTED_AT, System.currentTimeMillis()).apply();
        }

        long now = System.currentTimeMillis();
        int secondsSinceStart = (int)((now - prepareStartedAt) / 1000);

        int seconds = secondsToPrepare - secondsSinceStart;

        // The remaining preparation time is restored only if recording never started and at least
        // 5 seconds are left; otherwise the user gets a flat 5. Example: a 60-second preparation
        // left 20 s ago gives 40; left 57 s ago gives 3, which is raised to 5.
        boolean allowDontDeductFromPrep =
                !getState().getQuestion().isStarted && seconds >= 5;

        isUnlimitedRecording = secondsToPrepare == Integer.MAX_VALUE;
        mSecondsToPrepare = (!isUnlimitedRecording) ?
                (allowDontDeductFromPrep ? seconds : 5) : Integer.MAX_VALUE;

        if (getState().getQuestion().isStarted) {
            Log.d(TAG, "Question is already started.  Reducing time to prepare to 5 seconds");
        }

        // Show/hide retries
        String retries;

        // -1 means unlimited retries and is shown with the infinity symbol instead of a number.
        if (getState().getQuestion().getNumberOfRetriesRemaining() == -1) {
            retries = getString(com.telvorio.api.R.string.infinity_icon);
        }
        else {
            retries = String.valueOf(getState().getQuestion().getNumberOfRetriesRemaining());
        }

        TextView txtRetries = (TextView) findViewById(R.id.lblRetries);
        txtRetries.setText(retries);

        ImageView imgRetryIcon = (ImageView) findViewById(R.id.retryIcon);
        Drawable retryIcon = imgRetryIcon.getDrawable();
        if (retryIcon != null) {
            retryIcon.setColorFilter(getResources().getColor(android.R.color.primary_text_light), PorterDuff.Mode.MULTIPLY);
        }

        mSecondsToRecord = getState().getQuestion().maxDuration;
        mSecondsRecorded = 0;
        boolean isPractice = getState().getQuestion().isPractice;

        updateDisplayTime();
        updateRecordingButtonImage();

        // A new Timer is built on every resume around the same callback. This method does not
        // start it.
        mSecondTimer = new Timer(mTimerHandler);

        TextView questionText = (TextView)findViewById(R.id.lblQuestion);
        refreshUIOnTick();

        // Open document viewer
        initDocument(mSecondsToPrepare, mSecondsToRecord);

        // question number and text
        int questionNumber = getState().getInterview().getQuestionIndex(getState().getQuestion());
        boolean hasSections = getState().getInterview().hasSections();
        // With sections, non-practice questions are numbered by their position within the current
        // section, not across the whole interview.
        if (hasSections && !isPractice) {
            // determine question number based on index in section
            questionNumber = Arrays.asList(getState().getSection().questions).indexOf(getState().getQuestion());
        }
        String formattedText = getState().getQuestion().text;
        // HTML-encoding first makes the question display as literal text; only the inserted line
        // breaks are interpreted as markup. Example: "a<b\nc" shows "a<b" and "c" on two lines.
        formattedText = android.text.TextUtils.htmlEncode(formattedText);
        formattedText = formattedText.replace("\n", "<br/>");
        questionText.setText(Html.fromHtml(formattedText));
        TextView questionNumText = (TextView) findViewById(R.id.questionNumber);
        // The index is zero-based, so one is added for display after the localized prefix letter.
        questionNumText.setText(getString(com.telvorio.api.R.string.first_letter_of_the_word_question) + String.valueOf(questionNumber+1));

        TextView practiceWarning = (TextView)findViewById(R.id.practiceOnlyWarning);
        if (isPractice) {
            String practiceOnly = getString(com.telvorio.api.R.string.thisIsOnlyAPracticeQuestion);
            String noOneElse = getString(com.telvorio.api.R.string.nooneElseWillSeeYourAnswer);
            practiceWarning.setVisibility(View.VISIBLE);
            practiceWarning.setText(practiceOnly + "\n" + noOneElse);
        }

        ImageView recordButton = (ImageView)findViewById(R.id.btnRecord);
        recordButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startOrStopRecording();
            }
        });

        mIsPaused = false;

        // Read only for logging; the restored state is driven by KEY_PREPARE_STARTED_AT, not by
        // this value.
        int lastRecordingLength = prefs.getInt(KEY_RECORDED_SECONDS, 0);
        Log.d(TAG, "Last recording length: "+ lastRecordingLength +" seconds");

        // The superclass resume runs last, after the timer, phase lengths and views are all set
        // up.
        super.onResume();
    }

    // The dialog is created once and keeps its first message; later calls only show it again. It
    // cannot be dismissed by the user, only through hideSetupDialog.
    public void showSetupDialog(int messageResId) {
        if (mSetupDialog == null) {
            mSetupDialog = new ProgressDialog(this);
            mSetupDialog.setMessage(getString(messageResId));
            mSetupDialog.setCancelable(false);
        }
        mSetupDialog.show();
    }

    public enum RecordingErrorType {
        NO_VALID_RECORDER,
        START_RECORDING_FAILED,
        AUDIO_START_RECORDING_FAILED,
        STOP_RECORDING_FAILED,
        CAMERA_ERROR
    }

    // Describes one recording failure, optionally with details or a cause, and maps it to dialog
    // string resources, a GenericError and an analytics report.
    public class RecordingError {

        private final RecordingErrorType type;
        private final String errorDetails;
        private final Throwable throwable;

        public RecordingError(RecordingErrorType type){
            this.type = type;
            this.errorDetails = null;
            this.throwable = null;
        }

        public RecordingError(RecordingErrorType type, String errorDetails) {
            this.type = type;
            this.errorDetails = errorDetails;
            this.throwable = null;
        }

        public RecordingError(RecordingErrorType type, Throwable throwable) {
            this.type = type;
            this.throwable = throwable;
            this.errorDetails = null;
        }

        /**
         * Start failures get the camera troubleshooting suggestions; every other type gets the
         * retry-or-contact-support text.
         */
        public int getErrorMessage() {
            if (type == RecordingErrorType.START_RECORDING_FAILED || type == RecordingErrorType.AUDIO_START_RECORDING_FAILED) {
                return com.telvorio.api.R.string.camera_error_suggestions;
            }
            else {
                return com.telvorio.api.R.string.retry_or_contact_support;
            }
        }

        public int getErrorTitle() {
            return com.telvorio.api.R.string.recordingFailure;
        }

        public GenericError toGenericError() {
            return new GenericError(type.toString(), errorDetails, throwable);
        }

        /**
         * CAMERA_ERROR is never reported. For the other types, the type, details and cause message
         * are attached as keys before the exception is logged. Without a cause, the details are
         * wrapped in a RuntimeException, whose message is null if no details were given.
         */
        public void logAsCrashlyticsError(){
            if (type != RecordingErrorType.CAMERA_ERROR) {
                Analytics.getInstance().setString("error_type", type.toString());
                if (errorDetails != null) {
                    Analytics.getInstance().setString("error_details", errorDetails);
                }

                if (throwable != null) {
                    Analytics.getInstance().setString("error_message", throwable.getMessage());
                }

                if (throwable != null) {
                    Crashlytics.logException(throwable);
                }
                else
                {
                    Crashlytics.logException(new RuntimeException(errorDetails));
                }
            }
        }
    }

    // Both the missing-file case and any other failure surface as an unchecked RuntimeException
    // carrying the original message.
    protected FileOutputStream getFileOutputStream() {
        try {
            return openFileOutput(getRecordedFileName(), MODE_PRIVATE);
        }
        catch (FileNotFoundException ex) {
            throw new RuntimeException("Unable to open private storage: " + ex.getMessage());
        }
        catch (Exception ex) {
            throw new RuntimeException("Unknown error opening file: " + ex.getMessage());
        }
    }

    /**
     * The stream of the recording in progress, closed by closeOutputStream once the recorder has
     * stopped with it.
     */
    protected FileOutputStream mOutputStream = null;

    // IOException from close is ignored, and the field is nulled, so calling this again is a
    // no-op.
    protected void closeOutputStream() {
        if (mOutputStream != null) {
            try {
                mOutputStream.close();
            } catch (IOException e) {}
            mOutputStream = null;
        }
    }

    // Rejects a descriptor that is no longer valid, and turns both that case and an IOException
    // into a RuntimeException.
    protected FileDescriptor getFileDescriptor(FileOutputStream fos) {
        try {
            FileDescriptor fileDescriptor = fos.getFD();

            if (!fileDescriptor.valid()) {
                throw new RuntimeException("Invalid file descriptor");
            }

            return fileDescriptor;
        }
        catch (IOException ex) {
            throw new RuntimeException("Unable to get file descriptor: " + ex.getMessage());
        }
    }

    // Example: question id 42 with AAC_ADTS gives "42.aac". Since the name depends on the current
    // format fields, it is logged on every call.
    protected String getRecordedFileName() {
        String extension = getExtension(mCurrentFormat, mIsAudioFormat);
        String fileName = String.format("%s.%s", getState().getQuestion().id, extension);
        Log.d(TAG, "Recording to file: "+ fileName);
        return fileName;
    }

    // A single Toast is reused so repeated presses do not queue copies; onPause cancels it.
    private void showRecordingNotLongEnough() {
        if (mToast == null) {
            mToast = Toast.makeText(RecordedQuestionActivity.this, getString(com.telvorio.api.R.string.videoQuestionCannotStopRecording), Toast.LENGTH_LONG);
        }
        mToast.show();
    }

    // While recording, the press stops it only after the interview's minimum duration. Example:
    // minimum 15 with 10 seconds recorded shows the toast. When idle, the press skips any
    // remaining preparation and starts the countdown; after a finished recording it does nothing.
    void startOrStopRecording() {
        if (isRecording) {
            int minDuration = getState().getInterview().minDuration;
            if (getElapsedRecordingLength() < minDuration) {
                showRecordingNotLongEnough();
            }
            else {
                stopRecording();
            }
        } else if (!isFinishedRecording) {
            startCountdown();
        }
    }

	protected void onRecordingStart()
	{
        // Replaces the HTML-formatted question from onResume with the raw text, optionally padded
        // with three newlines.
        TextView questionText = (TextView)findViewById(R.id.lblQuestion);

		String text = getState().getQuestion().text;
		if (mRequiresEndlinePadding) {
			text += "\n\n\n";
		}
	
		// So we'll get no clickable links
		questionText.setAutoLinkMask(0);
		questionText.setText(text);

		// The countdown label fades out and is set GONE only when the fade ends, so it does not
		// vanish abruptly.
		Animation outAnimation = AnimationUtils.loadAnimation(this, R.anim.fade_countdown_out);
		findViewById(R.id.lblCountdown).startAnimation(outAnimation);
		outAnimation.setAnimationListener(new Animation.AnimationListener() {
			public void onAnimationStart(Animation animation) {}
			public void onAnimationRepeat(Animation animation) {}

			public void onAnimationEnd(Animation animation) {
				findViewById(R.id.lblCountdown).setVisibility(View.GONE);
			}
		});
	}

	private int getElapsedRecordingLength() {
        return mSecondsRecorded;
    }

    // Shows the uppercase "recording" text in red while recording, and the "prepare" text in grey
    // otherwise, including before recording starts.
    void updateRecordingStateText() {
    	TextView lblStatus = (TextView) findViewById(R.id.lblStatus);
    	String recorderStatus = getString(isRecording ? com.telvorio.api.R.string.recording : com.telvorio.api.R.string.prepare);
        lblStatus.setText(recorderStatus.toUpperCase());
        lblStatus.setTextColor(isRecording ? getResources().getColor(com.telvorio.api.R.color.vue_red) : 0xff808080);
    }

    void updateRecordingButtonImage()
    {
    	boolean isLollipop = Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP;

    	// Lollipop gets separate icons and a coloured background drawable; older versions put the
    	// full button look in the icon and use a transparent background.
    	int resRecord = isLollipop ? com.telvorio.api.R.drawable.white_record_circle : R.drawable.od_red_record_button;
    	int resStop = isLollipop ? com.telvorio.api.R.drawable.red_stop_rectangle : R.drawable.od_light_stop_button;

		int imgIcon = isRecording ? resStop : resRecord;
		int backgroundResID = isRecording ? R.drawable.od_light_gray_button : R.drawable.od_red_button;
        ImageView recordButton = (ImageView)findViewById(R.id.btnRecord);
        recordButton.setImageResource(imgIcon);

        recordButton.setBackgroundResource(isLollipop ? backgroundResID : android.R.color.transparent);

        // The button is disabled during the 3-2-1 countdown, so it cannot be pressed
        // mid-countdown.
        recordButton.setEnabled((mSecondsToCountdown <= 0));

        CustomTheme.applyRippleThemeColor(recordButton, mCustomThemeColor);
    }

    // The counter shows preparation time while any remains, then recording time. It turns red
    // below 10 seconds; MAX_VALUE is formatted as the "unlimited" string.
    void updateDisplayTime() {
        int displaySeconds = (mSecondsToPrepare > 0) ?
            mSecondsToPrepare : mSecondsToRecord;

    	TextView lblCounter = (TextView)findViewById(R.id.lblCounter);
        lblCounter.setText(Utils.formatTime(this, displaySeconds, com.telvorio.api.R.string.unlimited, true));
        lblCounter.setTextColor(displaySeconds < 10 ? getResources().getColor(com.telvorio.api.R.color.vue_red) : 0xff808080);

        Integer totalSeconds = null;
        if (getState().getQuestion() != null) {
            Integer prepareSeconds = getState().getQuestion().secondsToPrepare;
            Integer recordingSeconds = getState().getQuestion().maxDuration;

            // The progress bar maximum matches the current phase: the configured preparation total
            // (0 meaning unlimited), or the question's maximum duration. Example: 60 s preparation
            // with 45 left gives max 60 and progress 45, so the bar drains as time passes.
            if (mSecondsToPrepare > 0) {
                totalSeconds = prepareSeconds != null ?
                    prepareSeconds : getState().getInterview().secondsToPrepare;
                if (totalSeconds != null && totalSeconds == 0) {
                    totalSeconds = Integer.MAX_VALUE;
                }
            } else {
                totalSeconds = recordingSeconds;
            }
        }

        if (totalSeconds == null) {
            totalSeconds = displaySeconds;
        }

        ProgressBar progressBar = (ProgressBar)findViewById(R.id.lblProgressBar);
        // With an unlimited total, the bar keeps its old values and is hidden instead.
        if (totalSeconds != Integer.MAX_VALUE) {
            progressBar.setMax(totalSeconds);
            progressBar.setProgress(displaySeconds);
        }

        boolean isUnlimitedRecording = totalSeconds == Integer.MAX_VALUE;
        progressBar.setVisibility(isUnlimitedRecording ? View.INVISIBLE : View.VISIBLE);

        View indicator = findViewById(R.id.recording_indicator);
        // While recording, the indicator shows on odd remaining seconds and hides on even ones, so
        // it blinks once per two ticks; it is removed when not recording.
        indicator.setVisibility(isRecording ? (displaySeconds % 2 == 1 ? View.VISIBLE : View.INVISIBLE) : View.GONE);
    }

    protected void updateCountdownTime() {
        int seconds = mSecondsToCountdown;

        TextView lblCountdownText = (TextView)findViewById(R.id.lblCountdownText);
        lblCountdownText.setText(seconds > 0 ? seconds + "" : "");

        View lblCountdown = findViewById(R.id.lblCountdown);
        // This only ever makes the label visible; onResume and the fade in onRecordingStart hide
        // it again.
        if (seconds > 0) {
            lblCountdown.setVisibility(View.VISIBLE);
        }
    }

    // Flips between covering and uncovering the video with the shade view, animating for 500 ms.
    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    protected void toggleHideVideo() {
        mVideoHidden = !mVideoHidden;

        final View revealView = findViewById(R.id.hide_video_shade);
        revealView.setVisibility(View.VISIBLE);

        boolean isLollipop = Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP;
        if (isLollipop) {
            // A radius of max(width, height) from the centre always exceeds the half-diagonal, so
            // the reveal fully covers the view. Hiding grows the circle from 0 to that radius;
            // showing shrinks it back.
            int centerX = (revealView.getRight() - revealView.getLeft()) / 2;
            int centerY = (revealView.getBottom() - revealView.getTop()) / 2;
            int maxRadius = Math.max(revealView.getWidth(), revealView.getHeight());
            float minRadius = 0;

            mHideVideoAnimation = android.view.ViewAnimationUtils.createCircularReveal(revealView, centerX, centerY, mVideoHidden ? minRadius : maxRadius, mVideoHidden ? maxRadius : minRadius);

            mHideVideoAnimation.setDuration(500);

            mHideVideoAnimation.addListener(new android.animation.Animator.AnimatorListener() {
                @Override
                public void onAnimationStart(android.animation.Animator animation) {

                }

                @Override
                public void onAnimationEnd(android.animation.Animator animation) {
                    // After an uncover, the shade is set GONE so it stops intercepting the view,
                    // but only while the activity is still running.
                    if (isRunning() && !mVideoHidden) {
                        revealView.setVisibility(View.GONE);
                    }
                }

                @Override
                public void onAnimationCancel(android.animation.Animator animation) {

                }

                @Override
                public void onAnimationRepeat(android.animation.Animator animation) {

                }
            });

            mHideVideoAnimation.start();
        }
        else {
            // Before Lollipop, the same toggle is a 500 ms alpha fade to 1 for hidden or 0 for
            // shown, starting from the 0 alpha set in onCreate.
            ViewPropertyAnimator.animate(revealView).setListener(new com.nineoldandroids.animation.Animator.AnimatorListener() {
                @Override
                public void onAnimationStart(com.nineoldandroids.animation.Animator animation) {

                }

                @Override
                public void onAnimationEnd(com.nineoldandroids.animation.Animator animation) {
                    if (isRunning() && !mVideoHidden) {
                        revealView.setVisibility(View.GONE);
                    }
                }

                @Override
                public void onAnimationCancel(com.nineoldandroids.animation.Animator animation) {

                }

                @Override
                public void onAnimationRepeat(com.nineoldandroids.animation.Animator animation) {

                }
            }).setDuration(500).alpha(mVideoHidden ? 1.0f: 0.0f);

        }
    }

    public class ErrorReportListener implements DialogInterface.OnClickListener
    {
        @Override
        public void onClick(DialogInterface dialog, int which) {
            Intent intent = new Intent(RecordedQuestionActivity.this, ErrorActivity.class);
            intent.putExtra("com.telvorio.candidate.EXTRA_ERROR_TITLE", com.telvorio.api.R.string.videoErrorMessage);
            startActivity(intent);
            setResult(RESULT_CANCELED);
            RecordedQuestionActivity.this.finish();
        }
    }

    @Override
    public void onPermissionsGranted(){
        hasPermissionsGranted = true;
    }

    // AAC_ADTS maps to aac, and the 3GPP and AMR formats to 3gp. Any other format, such as MPEG_4,
    // falls back to m4a for audio or mp4 for video.
    public String getExtension(int currentFormat, boolean isAudioFormat) {
        String extension = null;

        switch (currentFormat) {
            case MediaRecorder.OutputFormat.AAC_ADTS:
                extension = "aac";
                break;

            case MediaRecorder.OutputFormat.THREE_GPP:
            case MediaRecorder.OutputFormat.AMR_NB:
            case MediaRecorder.OutputFormat.AMR_WB:
                extension = "3gp";
                break;

            default:
                extension = isAudioFormat ? "m4a" : "mp4";
                break;
        }

        return extension;
    }
}
