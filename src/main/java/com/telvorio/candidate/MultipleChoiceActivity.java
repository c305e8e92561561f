/*
 * Shows a multiple-choice question as a RadioGroup with one inflated button per option. Each
 * button's id is its option index, which lets getCurrentAnswer and setCurrentAnswer map between
 * the checked button and the option text. Tapping an already checked button unchecks it, using a
 * touch listener that runs before the click listener. validateAnswer requires a choice unless the
 * answer is skipped or the section does not force a response. The skipped-questions panel makes
 * the progress overlay opaque and shows a fade view that closes the panel on any touch.
 */
package com.telvorio.candidate;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.ScrollView;
import android.widget.Toast;

import com.telvorio.api.R;
import com.telvorio.api.logging.Log;
import com.telvorio.api.themes.CustomTheme;
import com.telvorio.candidate.baseactivities.NonRecordedActivity;
import com.telvorio.candidate.baseactivities.StateMachineActivity;
import com.telvorio.candidate.fragments.UnansweredQuestionsFragment;

public class MultipleChoiceActivity extends NonRecordedActivity {

    private static final String TAG = "MultipleChoiceActivity";

	/**
	 * Button ids equal option indexes, so a checked id maps straight to an option.
	 */
	private RadioGroup mRadioButtons;

	/**
	 * Created once and reused so repeated failed validations show the same toast; onPause cancels
	 * it.
	 */
	private Toast mToast = null;

	@Override
	protected boolean validateAnswer(String[] answer, boolean skip) {
		boolean valid = false;

        // When a section does not force a response, every answer passes, even an empty one.
        if (getState().getInterview().hasSections()) {
            boolean forceQuestionResponse = getState().getSection().forceQuestionResponse;

            if (!forceQuestionResponse) {
                return true;
            }
        }

		if ((answer[0] == null || answer[0].isEmpty()) && !skip) {
            if (mToast == null) {
                mToast = Toast.makeText(this, getString(R.string.multipleChoiceActivityNoText), Toast.LENGTH_LONG);
            }
			mToast.show();
		} else {
			valid = true;
		}
		return valid;
	}

	@Override
	protected String getCurrentAnswer() {
        String[] options = null;

        if (getState().getQuestion() != null) {
            options = getState().getQuestion().options;
        }

        // With no question or no options this is 0, so any checked id falls through to the empty
        // answer.
        int numOptions = options != null ? options.length : 0;

		// The id is -1 when nothing is checked. Example: with three options and the second one
		// checked, the id is 1 and options[1] is returned.
		int answerIndex = mRadioButtons.getCheckedRadioButtonId();
		if (answerIndex < 0 || answerIndex >= numOptions) {
			return "";
		} else {
			return options[answerIndex];
		}
	}

	@Override
	protected void setCurrentAnswer(String answer) {
		String[] options = getState().getQuestion().options;
		// Matches by option text. If two options share a text, the later one ends up checked,
		// because the group allows only one.
		for (int i = 0; i < options.length; i++) {
			if (options[i].equals(answer)) {
				mRadioButtons.check(i);
			}
		}
	}

	@Override
	protected void showSkippedQuestions() {

        // need to check if sticky scroll and scroll toggled
        ScrollView sticky = (ScrollView) findViewById(com.telvorio.accelerate.R.id.ScrollView);
        // If the scroll view is within timer_response_slop of the top, it scrolls one pixel past
        // that point before the panel opens.
        if (sticky != null && sticky.getScrollY() <= getResources().getDimension(R.dimen.timer_response_slop)) {
            sticky.smoothScrollTo(0, (int) getResources().getDimension(R.dimen.timer_response_slop) + 1);
        }

        progressBarOverlay.setBackgroundAlpha(255, progressBarOverlay.getMaxExtraHeight(), true, false);
        findViewById(com.telvorio.accelerate.R.id.fade_view).setVisibility(View.VISIBLE);
        // Any touch on the fade view closes the panel; returning false lets the touch still reach
        // the views below.
        findViewById(com.telvorio.accelerate.R.id.fade_view).setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                skippedQShowing = false;
                hideSkippedQuestions();

                // pass through
                return false;
            }
        });

        UnansweredQuestionsFragment.openFragment(this, findViewById(com.telvorio.accelerate.R.id.skipped_frag));
	}

	@Override
	protected void hideSkippedQuestions() {
        UnansweredQuestionsFragment frag = UnansweredQuestionsFragment.findInstance(this);

        // Nothing is undone when the panel fragment is not found.
        if (frag != null) {
            frag.close(this);
            findViewById(com.telvorio.accelerate.R.id.fade_view).setVisibility(View.GONE);
            findViewById(com.telvorio.accelerate.R.id.fade_view).setOnTouchListener(null); // unset
            ScrollView sticky = (ScrollView) findViewById(com.telvorio.accelerate.R.id.ScrollView);
            if (sticky != null && !canScroll(sticky)) {
                // restore back to full solid background
                progressBarOverlay.setBackgroundAlpha(0, 0f, true, false);

            } else if (sticky != null) {
                // scroll by 1 pixel so Android will instantly change to fading (animating will not work)
                sticky.scrollBy(0, 1);
            }
        }
	}

	@Override
	public void onPause() {
		super.onPause();
		// Stops a pending validation toast from lingering after the screen leaves.
		if (mToast != null) {
			mToast.cancel();
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		// An activity that fails validation still completes onCreate, but builds no layout or
		// buttons.
		if(!onValidateActivity()) {
			super.onCreate(savedInstanceState);
			return;
		}

		super.onCreate(savedInstanceState, com.telvorio.accelerate.R.layout.multiple_choice);

		mRadioButtons = (RadioGroup) findViewById(com.telvorio.accelerate.R.id.radioGroup);

		String[] options = getState().getQuestion().options;
		if (options != null) {
			LayoutInflater inflater = getLayoutInflater();
			for (int i = 0; i < options.length; i++) {
				final RadioButton rb = (RadioButton) inflater.inflate(com.telvorio.accelerate.R.layout.view_radio_button, mRadioButtons, false);
				rb.setText(getQuestionTextWithPrefix(options[i], i));
				// This id is the option index that the answer methods rely on.
				rb.setId(i);

				// remembers whether the button was already checked before the click, so a second tap unchecks it
				final boolean[] wasChecked = new boolean[1];

				rb.setOnTouchListener(new View.OnTouchListener() {
					@Override
					public boolean onTouch(View v, MotionEvent event) {
						// Touch comes before the click, so this records the state before the
						// RadioGroup checks the button.
						wasChecked[0] = rb.isChecked();

						return false;
					}
				});

				rb.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						if (wasChecked[0]) {
							// Since the click has already re-checked the button, clearCheck is
							// what leaves nothing selected.
							mRadioButtons.clearCheck();
						}
					}
				});

				CustomTheme.applyRippleThemeColor(rb, getState().getInterview().brand.primaryColor);
				// Adding at index i keeps the buttons in option order.
				mRadioButtons.addView(rb, i);
			}

		} else {
			// With no options the group stays empty, so getCurrentAnswer returns the empty answer.
			Log.e(TAG, "Options were null.  Is something wrong with the interview?");
		}

        // Set up after the buttons are added, so the scroll view measures the full content.
        setupStickyScrollView();
	}

	@Override
	protected StateMachineActivity.State getStateId() {
		return StateMachineActivity.State.MULTIPLE_CHOICE;
	}

    /**
     * One question per page, so the index is always 0 and setting it does nothing.
     */
    @Override
    protected int getCurrentIndex() {
        return 0;
    }

    @Override
    protected void setCurrentIndex(int index) {
        // NA
    }
}
