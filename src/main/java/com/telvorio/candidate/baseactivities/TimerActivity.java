/*
 * Abstract base activity that runs a one-second countdown for a question screen and shows it in an
 * inline timer bar plus an optional overlay copy of it. setContentView finds the question's
 * position in its section, fills the question-progress text and a skip link in both bars, seeds
 * currentSeconds and totalSeconds from the subclass, then builds a ProgressBarWrapper for each
 * bar. onResume reseeds the seconds, starts the Timer and redraws; onPause stops it. Each tick
 * counts down, reports expiry at zero, redraws both wrappers and calls timerTick. The wrappers
 * read the activity's second counts directly, and setContentView must run before save, restore or
 * resume, because they dereference progressBarInline.
 */
package com.telvorio.candidate.baseactivities;

import android.annotation.TargetApi;
import android.os.Build;
import android.os.Bundle;
import android.text.Html;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.TextView;

import com.telvorio.accelerate.R;
import com.telvorio.api.logging.Log;
import com.telvorio.api.model.Question;
import com.telvorio.api.model.Section;
import com.telvorio.api.utils.Utils;
import com.telvorio.candidate.utils.Timer;
import com.telvorio.candidate.widgets.StickyProgressScrollView;

import java.util.Arrays;

public abstract class TimerActivity extends QuestionActivity {

    protected ProgressBarWrapper progressBarInline;
    protected ProgressBarWrapper progressBarOverlay;
    /**
     * Seconds left; Integer.MAX_VALUE means unlimited, and handleTick never decrements it.
     * Package-private and read by both wrappers on every redraw.
     */
    int currentSeconds;
    /**
     * Used as the bar maximum only when a wrapper is constructed, so reseeding it in onResume does
     * not resize existing bars.
     */
    int totalSeconds;

    private Timer secondTimer;
    /**
     * Created as a field initializer so it exists before onCreate hands it to the Timer.
     */
    private Timer.Callback timerHandler = new Timer.Callback() {
        @Override
        public void tick() {
            handleTick();
        }
    };

    protected int getCurrentSeconds() {
        return currentSeconds;
    }

    private static final String TAG = "TimerActivity";

    // Seconds left on the timer when it starts
    protected abstract int getStartingSeconds();

    // Total number of seconds to go from start to end
    protected abstract int getTotalSeconds();

    // Called every second
    protected abstract void timerTick();

    // Called when the timer runs out
    protected abstract void timerExpired();

    // Called when the Skip link is pressed, bool indicates if it should skip to the end of section
    protected abstract void sectionLinkPressed(final boolean goToEnd);

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // onCreate precedes onResume, so the Timer exists before startCountdownTimer uses it.
        secondTimer = new Timer(timerHandler);
    }

    @Override
    public void setContentView(int layoutResID) {
        super.setContentView(layoutResID);

        Question curQuestion = getState().getQuestion();
        final View progressBarOverlayRoot = findViewById(R.id.timer_overlay);
        final View progressBarInlineRoot = findViewById(R.id.timer_inline);

        if (getState().getInterview().hasSections()) {
            Section section = getState().getSection();
            // indexOf compares with equals and gives -1 when the question is not in the section,
            // which would display as question 0. For the third of five questions curIndex is 2,
            // shown as 3 of 5.
            int curIndex = Arrays.asList(section.questions).indexOf(curQuestion);
            int numQuestions = section.questions.length;
            int unansweredQuestions = section.getUnansweredQuestionCount();

            TextView inlineQuestionProgress = (TextView) progressBarInlineRoot.findViewById(R.id.questionProgress);
            String questionProgressString = getString(com.telvorio.api.R.string.question_x_of_y, getString(com.telvorio.api.R.string.question), curIndex + 1, numQuestions);
            // fromHtml followed by toString drops any markup from the formatted resource, leaving
            // plain text.
            questionProgressString = Html.fromHtml(questionProgressString).toString();
            inlineQuestionProgress.setText(questionProgressString);
            inlineQuestionProgress.setVisibility(View.VISIBLE);

            final TextView inlineSectionLink = (TextView) progressBarInlineRoot.findViewById(R.id.unansweredQuestionsButton);
            // The link appears only in freely navigable sections. Skipped questions take priority;
            // the skip-to-end link needs the furthest index to equal the question count, meaning
            // every question has been reached. Otherwise the link keeps its layout visibility.
            if (!section.forceQuestionResponse && !section.restrictNavigation) {
                if (unansweredQuestions > 0) {
                    inlineSectionLink.setVisibility(View.VISIBLE);
                    inlineSectionLink.setText(getString(com.telvorio.api.R.string.x_skipped_questions, unansweredQuestions));
                    inlineSectionLink.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            sectionLinkPressed(false);
                        }
                    });
                } else if (section.getFurthestQuestionIndex() == section.questions.length) {
                    inlineSectionLink.setVisibility(View.VISIBLE);
                    inlineSectionLink.setText(com.telvorio.api.R.string.skip_to_section_end);
                    inlineSectionLink.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            sectionLinkPressed(true);
                        }
                    });
                }
            }

            // The overlay is optional per layout and gets the same text and link logic as the
            // inline bar.
            if (progressBarOverlayRoot != null) {
                final TextView overlaySectionLink = (TextView) progressBarOverlayRoot.findViewById(R.id.unansweredQuestionsButton);
                TextView overlayQuestionProgress = (TextView) progressBarOverlayRoot.findViewById(R.id.questionProgress);
                overlayQuestionProgress.setText(Html.fromHtml(getString(com.telvorio.api.R.string.question_x_of_y,
                        getString(com.telvorio.api.R.string.question), curIndex + 1, numQuestions)).toString());
                overlayQuestionProgress.setVisibility(View.VISIBLE);
                if (!section.forceQuestionResponse && !section.restrictNavigation) {
                    if (unansweredQuestions > 0) {
                        overlaySectionLink.setVisibility(View.VISIBLE);
                        overlaySectionLink.setText(getString(com.telvorio.api.R.string.x_skipped_questions, unansweredQuestions));
                        overlaySectionLink.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                sectionLinkPressed(false);
                            }
                        });
                    } else if (section.getFurthestQuestionIndex() == section.questions.length) {
                        overlaySectionLink.setVisibility(View.VISIBLE);
                        overlaySectionLink.setText(com.telvorio.api.R.string.skip_to_section_end);
                        overlaySectionLink.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                sectionLinkPressed(true);
                            }
                        });
                    }
                }
            }
        }


        // Must precede the wrapper construction, whose constructor reads currentSeconds and
        // totalSeconds for the label and bar maximum.
        updateSeconds();

        // The inline root is expected in every layout; the constructor dereferences it without a
        // null check.
        progressBarInline = new ProgressBarWrapper(progressBarInlineRoot, false);
        if (progressBarOverlayRoot != null) {
            progressBarOverlay = new ProgressBarWrapper(progressBarOverlayRoot, true);
        }

        // First draw, which also applies the overlay's forced invisibility set in its constructor.
        updateCountdownUI();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // Both wrappers use the same key names, so the prefixes keep their entries apart in one
        // bundle.
        progressBarInline.onSaveInstanceState("inline_", outState);

        if (progressBarOverlay != null) {
            progressBarOverlay.onSaveInstanceState("overlay_", outState);
        }

        super.onSaveInstanceState(outState);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);

        // Values are replayed through setBackgroundAlpha, so the saved visibility flags take
        // effect again.
        progressBarInline.onRestoreInstanceState("inline_", savedInstanceState);

        if (progressBarOverlay != null) {
            progressBarOverlay.onRestoreInstanceState("overlay_", savedInstanceState);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Reseeded from the subclass on every resume, so the count after a pause comes from
        // getStartingSeconds, not from the local counter.
        updateSeconds();
        startCountdownTimer();
        updateCountdownUI();
        updateOverlayVisibility();
    }

    @Override
    protected void onPause() {
        super.onPause();

        // No ticks arrive while the activity is paused.
        stopCountdownTimer();
    }

    private void updateSeconds() {
        currentSeconds = getStartingSeconds();
        totalSeconds = getTotalSeconds();
    }

    protected void startCountdownTimer() {
        Log.d(TAG, "Starting countdown timer");
        secondTimer.start();
    }

    protected void stopCountdownTimer() {
        Log.d(TAG, "Stopping countdown timer");
        secondTimer.stop();
    }

    private void handleTick() {
        // Zero stays at zero and MAX_VALUE is never decremented. timerExpired fires once, on the
        // step from 1 to 0: starting at 3, the third tick expires.
        if ((currentSeconds > 0) && (currentSeconds != Integer.MAX_VALUE)) {
            currentSeconds--;

            if (currentSeconds == 0) {
                timerExpired();
            }
        }

        // The UI refresh and timerTick run on every tick, even when nothing is counting down.
        updateCountdownUI();

        // Call generic handler
        timerTick();
    }

    private void updateCountdownUI() {
        progressBarInline.updateCountdownUI();

        if (progressBarOverlay != null) {
            progressBarOverlay.updateCountdownUI();
        }
    }

    private void updateOverlayVisibility() {
        // Layouts without this id skip the check; the cast expects a ScrollView.
        final ScrollView scrollView = (ScrollView) findViewById(R.id.ScrollView);

        if (scrollView == null) {
            // No scroll view in this layout
            return;
        }

        boolean canScroll = canScroll(scrollView);

        // With alpha 0 and the -1 starting value, the alpha counts as new. The inline bar gets
        // visibleOtherThan255 true and stays visible; the overlay gets it false and is forced
        // invisible.
        if (!canScroll) {
            // If we aren't scrolling, make sure the overlay is hidden
            progressBarInline.setBackgroundAlpha(0, 0, false, true);

            if (progressBarOverlay != null) {
                progressBarOverlay.setBackgroundAlpha(0, 0, true, false);
            }
        }
    }

    /**
     * Wraps one timer layout. As an inner class it reads currentSeconds, totalSeconds and
     * resources from the enclosing activity.
     */
    public class ProgressBarWrapper {
        private boolean forceInvisible = false;

        /**
         * RGB only; setBackgroundAlpha ORs the alpha into the top byte, so alpha 128 gives
         * 0x80e8e8e8.
         */
        private int baseColor = 0xe8e8e8;
        private View timeRemainingRoot;
        private View timerBarRoot;
        private TextView timeRemaining;
        private ProgressBar timeRemainingBar;
        private View underline;
        private float timerElevation;
        private float timerExtraHeight;

        public ProgressBarWrapper(View timeRemainingRoot, boolean isOverlay) {
            this.timeRemainingRoot = timeRemainingRoot;
            timerBarRoot = timeRemainingRoot.findViewById(R.id.timerLayout);

            // Maximum elevation and the extra-height value at which that maximum is reached.
            timerElevation = getResources().getDimension(com.telvorio.api.R.dimen.progress_bar_timer_elevation);
            timerExtraHeight = getResources().getDimension(com.telvorio.api.R.dimen.progress_bar_timer_extra_height);

            timeRemaining = (TextView) timeRemainingRoot.findViewById(R.id.timeRemainingLabel);
            timeRemaining.setText(Utils.formatTime(TimerActivity.this, currentSeconds, com.telvorio.api.R.string.unlimited_time));

            timeRemainingBar = (ProgressBar) timeRemainingRoot.findViewById(R.id.elapsedTimeBar);
            // The bar starts full and later takes currentSeconds as progress, so it shrinks as
            // time runs out.
            timeRemainingBar.setMax(totalSeconds);
            timeRemainingBar.setProgress(totalSeconds);

            // Timers of 10 seconds or less use the short-timer drawable from the start; longer
            // ones switch when the count reaches 10.
            if (totalSeconds <= 10) {
                timeRemainingBar.setProgressDrawable(getResources().getDrawable(R.drawable.response_time_progress_10seconds_drawable));
            }

            setupUnderline(timeRemainingRoot, isOverlay);

            // The overlay starts hidden until setBackgroundAlpha makes it visible.
            if (isOverlay) {
                setForceInvisible(true);
            }
        }

        private static final String SAVED_CURRENT_ALPHA = "progress_bar_wrapper_alpha";
        private static final String SAVED_CURRENT_EXTRA = "progress_bar_wrapper_extra";
        private static final String SAVED_IS_VISIBLE_AT_255 = "progress_bar_wrapper_visible_255";
        private static final String SAVED_IS_VISIBLE_OTHER_THAN_255 = "progress_bar_wrapper_visible_not_255";

        /**
         * Saves the last applied values; before any setBackgroundAlpha call these are -1, -1F and
         * false.
         */
        private void onSaveInstanceState(String prefix, Bundle outState) {
            outState.putInt(prefix + SAVED_CURRENT_ALPHA, lastBackgroundAlpha);
            outState.putFloat(prefix + SAVED_CURRENT_EXTRA, lastBackgroundExtra);
            outState.putBoolean(prefix + SAVED_IS_VISIBLE_AT_255, lastIsVisibleAt255);
            outState.putBoolean(prefix + SAVED_IS_VISIBLE_OTHER_THAN_255, lastIsVisibleOtherThan255);
        }

        /**
         * Missing keys read as 0, 0F and false. An alpha equal to the last applied one is not
         * redrawn.
         */
        private void onRestoreInstanceState(String prefix, Bundle savedInstanceState) {
            setBackgroundAlpha(
                    savedInstanceState.getInt(prefix + SAVED_CURRENT_ALPHA),
                    savedInstanceState.getFloat(prefix + SAVED_CURRENT_EXTRA),
                    savedInstanceState.getBoolean(prefix + SAVED_IS_VISIBLE_AT_255),
                    savedInstanceState.getBoolean(prefix + SAVED_IS_VISIBLE_OTHER_THAN_255)
            );
        }

        @TargetApi(Build.VERSION_CODES.HONEYCOMB)
        private void setupUnderline(View timeRemainingRoot, boolean isOverlay) {
            underline = timeRemainingRoot.findViewById(R.id.progress_overlay_underline);

            // From API 21 elevation replaces the underline; from API 11 it starts transparent and
            // fades with the background; below 11 setAlpha is unavailable, so only the overlay
            // shows it.
            boolean hasFadingSupport = Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB;
            boolean hasElevation = Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP;

            if (hasElevation) {
                // Don't show underline if elevation is supported
                underline.setVisibility(View.GONE);
            } else if (hasFadingSupport) {
                // Show normally
                underline.setVisibility(View.VISIBLE);
                underline.setAlpha(0.0F);
            } else {
                // No fading support, set underline on the overlay but not on the one inline
                underline.setVisibility(isOverlay ? View.VISIBLE : View.GONE);
            }
        }

        public View getRoot() {
            return timeRemainingRoot;
        }

        public void setForceInvisible(boolean forceInvisible) {
            // Redraws at once so the visibility change shows without waiting for a tick.
            this.forceInvisible = forceInvisible;

            updateCountdownUI();
        }

        public float getMaxExtraHeight() {
            return timerExtraHeight;
        }

        public float getMaxTimerElevation() {
            return timerElevation;
        }

        /**
         * The -1 values make the first call count as new for any alpha from 0 to 255 and any
         * non-negative extra.
         */
        private int lastBackgroundAlpha = -1;
        private float lastBackgroundExtra = -1F;
        private boolean lastIsVisibleAt255;
        private boolean lastIsVisibleOtherThan255;

        public void setBackgroundAlpha(int alpha, float extra) {
            // Both flags true means the bar is never forced invisible by this overload.
            setBackgroundAlpha(alpha, extra, true, true);
        }

        @TargetApi(Build.VERSION_CODES.LOLLIPOP)
        public void setBackgroundAlpha(int alpha, float extra, boolean isVisibleAt255, boolean isVisibleOtherThan255) {
            // Work is skipped when values repeat; changing only the visibility flags does nothing
            // until the alpha changes too.
            boolean hasNewAlpha = lastBackgroundAlpha != alpha;
            boolean hasNewElevation = lastBackgroundExtra != extra;
            boolean hasFadingSupport = Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB;
            boolean hasElevation = Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP;

            if (hasNewAlpha) {
                getRoot().setBackgroundColor(baseColor | (alpha << 24));

                // Lollipop used elevation so we don't show underline anymore
                if (hasFadingSupport && !hasElevation) {
                    // The underline follows the background, so alpha 51 gives 0.2.
                    underline.setAlpha(alpha / 255f);
                }

                // Fully opaque and partly transparent backgrounds have separate visibility flags
                if (alpha == 255) {
                    setForceInvisible(!isVisibleAt255);
                } else {
                    setForceInvisible(!isVisibleOtherThan255);
                }
            }

            if (hasNewElevation && hasElevation) {
                // 1.0F is the highest multiplier we can get
                float multiplier = Math.min(1.0F, extra / timerExtraHeight);

                getRoot().setElevation(timerElevation * multiplier);
            }

            // Kept for the next change check and for saving state.
            lastBackgroundAlpha = alpha;
            lastBackgroundExtra = extra;
            lastIsVisibleAt255 = isVisibleAt255;
            lastIsVisibleOtherThan255 = isVisibleOtherThan255;
        }

        protected void setTimerTitleText(String title) {
            // The title view is looked up on each call rather than cached.
            TextView timeRemainingTitle = (TextView) timeRemainingRoot.findViewById(R.id.essayResponseTime);
            timeRemainingTitle.setText(title);
        }

        protected void updateCountdownUI() {
            // Unlimited time hides the bar, but the label still shows the unlimited_time text from
            // formatTime.
            boolean unlimitedSeconds = (currentSeconds == Integer.MAX_VALUE);
            boolean isCountingDown = (currentSeconds > 0) && !unlimitedSeconds;
            // INVISIBLE keeps the root's layout space, while the bar itself uses GONE and
            // collapses.
            timeRemainingRoot.setVisibility(forceInvisible ? View.INVISIBLE : View.VISIBLE);
            timerBarRoot.setVisibility(isCountingDown ? View.VISIBLE : View.GONE);

            timeRemaining.setText(Utils.formatTime(TimerActivity.this, currentSeconds, com.telvorio.api.R.string.unlimited_time));
            timeRemainingBar.setProgress(currentSeconds);

            // Switches only on exactly 10, reached by counting down through it; the drawable is
            // not switched back later.
            if (currentSeconds == 10) {
                timeRemainingBar.setProgressDrawable(getResources().getDrawable(R.drawable.response_time_progress_10seconds_drawable));
            }
        }
    }

    protected void setTimerTitleText(String title) {
        // Keeps the inline and overlay titles in step.
        progressBarInline.setTimerTitleText(title);

        if (progressBarOverlay != null) {
            progressBarOverlay.setTimerTitleText(title);
        }
    }

    // Hands the inline and overlay progress bars to the scroll view so it can keep them sticky
    protected void setupStickyScrollView() {
        // The cast expects this id to be a StickyProgressScrollView; the overlay may be passed as
        // null.
        StickyProgressScrollView scrollView = (StickyProgressScrollView) findViewById(R.id.ScrollView);

        if (scrollView != null) {
            float slop = getResources().getDimension(com.telvorio.api.R.dimen.timer_response_slop);
            scrollView.setStickyView(progressBarInline, progressBarOverlay, slop);
        }
    }

    /**
     * True when the first child plus the vertical padding is taller than the view: an 800-pixel
     * view with a 900-pixel child can scroll. With no child, or before layout when both heights
     * are 0, it returns false.
     */
    protected boolean canScroll(ScrollView sv) {
        View child = sv.getChildAt(0);

        if(child != null) {
            int childHeight = child.getHeight();
            return (sv.getHeight() < childHeight + sv.getPaddingTop() + sv.getPaddingBottom());
        }

        return false;
    }
}
