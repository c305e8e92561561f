/*
 * Base for question screens that share reference-document handling and answer routing.
 * initDocument shows the document link or a PDF icon and creates the viewer fragment;
 * onThumbnailDetermined later fills in a scaled thumbnail for non-PDF documents. answerQuestion
 * stores the answer, counts the attempt, uploads when the answer is final, and then transitions.
 * getNextState turns "continue", "previous" and "skip" into retry, playback, next, previous or
 * section-end states. Back closes a visible document viewer, and permission handling is left to
 * subclasses through the abstract PermissionsChecker hooks.
 */
package com.telvorio.candidate.baseactivities;

import android.graphics.Bitmap;
import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.ImageView;

import com.telvorio.accelerate.R;
import com.telvorio.api.logging.Log;
import com.telvorio.api.model.Document;
import com.telvorio.api.model.Question;
import com.telvorio.api.utils.Utils;
import com.telvorio.candidate.fragments.BaseFragment;
import com.telvorio.candidate.fragments.DocumentViewerFragment;
import com.telvorio.candidate.services.UploadService;
import com.telvorio.candidate.widgets.SlidingUpPanelLayout;

/**
 * Reference document handling shared by the question activities.
 */
public abstract class QuestionActivity extends BaseActivity implements
        BaseFragment.OnCloseRequest, DocumentViewerFragment.OnThumbnailDetermined,
        Utils.PermissionsChecker
{
    /**
     * Returned from getRequestCode as the request code for permission requests.
     */
    @SuppressWarnings("WeakerAccess")
    protected static final int RESPONSE_PERMISSIONS_REQUEST = 0;

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        // The superclass method is empty, so closing a visible document viewer is the only effect
        // of back here.
        DocumentViewerFragment document = DocumentViewerFragment.findInstance(this);
        if(document != null && document.isDocumentVisible()) {
            document.onCloseRequest();
        }
    }

    /**
     * Call this on question start, to initialize the 'Reference Document', and the timer sometimes
     *
     * @param secondsRemaining non zero value indicates to display time remaining in reference document
     */
    protected void initDocument(final int secondsRemaining, int maxDuration)
    {
        // A current question is required here; only its document may be null.
        final Document document = getState().getQuestion().document;
        final boolean isDocumentLinkVisible = (document != null);
        View lblDocumentLink = findViewById(R.id.lblDocumentLink);
        if (lblDocumentLink != null) {
            lblDocumentLink.setVisibility(isDocumentLinkVisible ? View.VISIBLE : View.GONE);
            // The listener is attached even when the link is hidden, so its own null check stays.
            lblDocumentLink.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(final View v) {
                    if (document != null) {
                        onDocumentClicked(document.id);
                    }
                }
            });
        }
        if (isDocumentLinkVisible) {
            // secondsRemaining becomes elapsedSeconds in onCreateDocument, so 0 shows maxDuration
            // with the viewer timer stopped.
            onCreateDocument(true, secondsRemaining, maxDuration);
        }
        // PDFs get a fixed icon. onThumbnailDetermined skips PDFs, so this icon is not replaced.
        if(isDocumentPDF()) {
            ImageView lblDocumentImage = (ImageView) findViewById(R.id.lblDocumentImage);
            if(lblDocumentImage != null) {
                lblDocumentImage.setImageResource(R.drawable.document_icon_pdf);
                lblDocumentImage.setVisibility(View.VISIBLE);
            }
        }
        View panel = findViewById(R.id.question_group);
        if(panel instanceof SlidingUpPanelLayout) {
            if(isDocumentLinkVisible) {
                ((SlidingUpPanelLayout)panel).setSetForceOverflow(true);
            }
        }
    }

    /**
     * @param action Value is "continue", "previous" or "skip"
     */
    protected void answerQuestion(final String answer, final String action) {
        getState().getQuestion().answer = answer;
        getState().getQuestion().isAnswerInternal = getState().useInternalStorage();
        // The attempt is counted before hasAttemptsRemaining is checked, so the attempt just made
        // counts toward the limit.
        getState().getQuestion().localAttemptsUsed++;
        getState().markInterviewDirty();

        if (!getState().getQuestion().isPractice) {
            final boolean outAttempts = !getState().getQuestion().hasAttemptsRemaining();
            // Non-practice answers upload at once unless they are recorded and attempts remain. In
            // that case the upload waits for the retry flow.
            if (!getState().getQuestion().type.isRecorded() || outAttempts) {
                getState().getQuestion().upload(this, UploadService.class);
            }
        }

        // "skip" stores the answer without moving on; the caller decides the next state.
        if(!"skip".equals(action)) {
            transitionToNextState(action);
        }
    }

    @Override
    protected State getNextState(String action) {
        if (action.equals("continue")) {
            final Question q = getState().getQuestion();
            // A non-practice audio or video question with attempts left goes to its retry screen.
            // Every other non-practice case goes to the next question.
            if (!q.isPractice) {
                if (getState().getQuestion().hasAttemptsRemaining()) {
                    switch (q.type) {
                        case AUDIO:
                            return State.AUDIO_RETRY;
                        case VIDEO:
                            return State.VIDEO_RETRY;
                    }
                }
                return getNextQuestionState(false);
            } else {
                // Practice audio and video go to playback; the listed non-recorded types throw. A
                // type not listed in this switch falls through to resetAndGetNextState.
                switch (q.type) {
                    case AUDIO:
                        return State.PRACTICE_AUDIO_PLAYBACK;
                    case VIDEO:
                        return State.PRACTICE_VIDEO_PLAYBACK;
                    case MULTIPLE_CHOICE:
                    case SHORT_ANSWER:
                    case ESSAY:
                    case INVALID:
					case CODEVUE:
					case MULTIPLE_SELECTION:
                        throw new RuntimeException("Cannot perform practice playback for question " + q.toJsonString());
                }
            }
        } else if(action.equals("previous")) {
            return getPrevQuestionState();
        } else if (action.equals("skip")) {
            // sectionLinkPressed clears the question before skipping on the last question, and
            // that case ends the section.
            if (getState().getQuestion() != null) {
                return getInterviewStartState("continue", false);
            } else {
                return State.SECTION_END;
            }
        }
        return resetAndGetNextState();
    }

    // Set up the document viewer - called by initDocument
    // elapsedSeconds is the number of seconds of the question elapsed, or 0
    // totalSeconds is the number of seconds allowed for the whole question
    public void onCreateDocument(final boolean startWidgetVisible, final int elapsedSeconds, final int totalSeconds)
    {
        // Example: elapsed 0 with total 600 shows 600 with the timer stopped; elapsed 45 shows 45
        // with the timer running.
        boolean isPlaying = (elapsedSeconds > 0); // Only elapsed time >0 indicates to bring this in playing state
        final int durationSeconds = (isPlaying) ? elapsedSeconds : totalSeconds;

        DocumentViewerFragment.initDocument(this, R.id.lblDocumentImage, getState().getQuestion().document.id, startWidgetVisible, durationSeconds, isPlaying);
    }

    // Called when you click on the document label, or on the thumbnail in the document
    // elapsedSeconds is the number of seconds of the question elapsed, or 0
    // totalSeconds is the number of seconds allowed for the whole question
    public void onOpenDocument(final String documentId, final boolean startWidgetVisible, final int elapsedSeconds, final int totalSeconds)
    {
        boolean isPlaying = (elapsedSeconds > 0); // Only elapsed time >0 indicates to bring this in playing state
        final int durationSeconds = (isPlaying) ? elapsedSeconds : totalSeconds;

        DocumentViewerFragment.openDocument(this, R.id.lblDocumentImage, documentId, startWidgetVisible, durationSeconds, isPlaying);
    }
    
    @Override
    public void onCloseRequest(final Fragment fragment) {
        // Closing any fragment pops the top back-stack entry rather than removing that specific
        // fragment.
        getSupportFragmentManager().popBackStack();
    }

    /**
     * Update time remaining on the document viewer
     * Call from timerTick
     *
     * @param elapsedSeconds >0 if the timer is running, 0 to have it be stopped
     * @param totalSeconds time shown when the timer is stopped
     */
    public void updateDocumentViewerTime(final int elapsedSeconds, final int totalSeconds) {
        DocumentViewerFragment document = DocumentViewerFragment.findInstance(this);
        if (document != null) {
            boolean isPlaying = (elapsedSeconds > 0);
            document.updateTime(this, (isPlaying ? elapsedSeconds : totalSeconds), isPlaying);
        }
    }

    @Override
    public void onThumbnailDetermined(final Bitmap bitmap) {
        Log.i(TAG, "onThumbnailDetermined");
        ImageView lblDocumentImage = (ImageView) findViewById(R.id.lblDocumentImage);
        if (lblDocumentImage != null) {
            if (!isDocumentPDF()) {
                // The thumbnail is scaled to 54 dp tall with its aspect ratio kept. For an 800x600
                // bitmap at density 2, the height is 108 px and the width is (int)(108 × 1.333) =
                // 144.
                float aspectRatio = (float)bitmap.getWidth() / (float)bitmap.getHeight();
                int svHeightDip = 54;
                int svHeightRes = (int)(svHeightDip * getResources().getDisplayMetrics().density);
                Bitmap scaledBitmap = Bitmap.createScaledBitmap(bitmap, (int)(svHeightRes * aspectRatio), svHeightRes, true);
                lblDocumentImage.setImageBitmap(scaledBitmap);
                lblDocumentImage.setVisibility(View.VISIBLE);
            }
        }
    }

    protected boolean isDocumentPDF() {
        Question q = getState().getQuestion();
        if (q != null
                && getState().getQuestion().document != null) {
            String path = getState().getQuestion().document.id;
            if (path != null) {
                // A document counts as a PDF only by its id suffix, with or without a trailing
                // slash.
                return path.endsWith(".pdf") || path.endsWith(".pdf/");
            }
        }
        return false;
    }

    @Override
    public abstract String[] getRequiredPermissions();

    @Override
    public int getRequestCode() {
        return RESPONSE_PERMISSIONS_REQUEST;
    }

    @Override
    public abstract void onPermissionsGranted();

    public enum StopResult {
        SUCCESS,
        IGNORE,
        ERROR,
    }

    abstract protected void onDocumentClicked(final String documentId);
}
