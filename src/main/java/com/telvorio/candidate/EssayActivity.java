/*
 * Presents an essay question as a text field within the interview state machine, checks answers
 * for emptiness and length, and hides the surrounding controls while the soft keyboard is up.
 * onCreate binds the views, fills in the question's default text, sets up a remaining-character
 * counter and decides whether the previous button may show. A global layout listener on the root
 * view guesses the keyboard state from height changes and calls onKeyboardShown or
 * onKeyboardHidden once per transition. onKeyboardShown records whether the timer was visible, and
 * that flag later decides whether the unlimited-time label returns after the keyboard or the
 * skipped-questions overlay closes.
 */
package com.telvorio.candidate;

import android.content.res.Configuration;
import android.graphics.Color;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.telvorio.api.R;
import com.telvorio.candidate.baseactivities.NonRecordedActivity;
import com.telvorio.candidate.baseactivities.StateMachineActivity;
import com.telvorio.candidate.fragments.UnansweredQuestionsFragment;
import com.nineoldandroids.animation.Animator;
import com.nineoldandroids.animation.AnimatorListenerAdapter;
import com.nineoldandroids.animation.ValueAnimator;

public class EssayActivity extends NonRecordedActivity {
	public final static String TAG = "EssayActivity";

	/**
	 * Amount in pixels by which the root view must shrink before the keyboard is assumed open;
	 * read from a dimension resource in onCreate.
	 */
	float keyboardGuessHeight;
	/**
	 * Pixels per dp, used to convert the root view height in the layout listener.
	 */
	float density;

	// Display/UI elements
	EditText answerEditText;
	ScrollView scrollView;
	TextView txtRemainingChars;
	View submitButton;
	View btnPrev;
	View bannerTitle;
	View timerLayout;
	View chunkyLine;
	View topQuestionGroup;
	View btnHelp;
	View btnHack;
	View btnHackPrev;
	View unlimitedTimeLabel;
	ImageView hideIcon;
	/**
	 * Kept so that onPause can cancel a validation toast that is still on screen.
	 */
	private Toast mToast = null;

	// Misc bookkeeping
	boolean isKeyboardShowing = false;
	/**
	 * Set only in onKeyboardShown. When it is true, the unlimited-time label stays gone after the
	 * keyboard or the overlay closes.
	 */
	boolean wasTimerVisible = false;
	/**
	 * True while the question panel is expanded; the hide icon flips it after starting each
	 * animation.
	 */
	boolean isTextShowing = true;

	/**
	 * Width animations for the collapsible question panel; each one changes the layout params
	 * frame by frame instead of scaling the view.
	 */
	public static class AnimUtils {
		public static void animateCollapsing(View v, int desiredFinalWidth, final int visOnFinished) {
			int currentWidth = v.getWidth();
			ValueAnimator valueAnimator = AnimUtils.createWidthAnimator(v, currentWidth, desiredFinalWidth);
			valueAnimator.addListener(new AnimatorListenerAdapter() {
				@Override
				public void onAnimationEnd(Animator animation) {
					// Visibility changes only after the width reaches its target, so the panel
					// visibly shrinks before it disappears.
					v.setVisibility(visOnFinished);
				}
			});
			valueAnimator.start();
		}
		public static void animateExpanding(View v, int currentWidth) {
			// Made visible before measuring so the panel is drawn while it grows. The target width
			// is whatever the panel measures to under an exact spec of the landscape question
			// width and an unspecified height.
			v.setVisibility(View.VISIBLE);
			int widthSpec = View.MeasureSpec.makeMeasureSpec(v.getResources().getDimensionPixelSize(com.telvorio.accelerate.R.dimen.essay_landscape_question_width), View.MeasureSpec.EXACTLY);
			int heightSpec = View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED);
			v.measure(widthSpec, heightSpec);
			int desiredFinalWidth = v.getMeasuredWidth();
			ValueAnimator valueAnimator = AnimUtils.createWidthAnimator(v, currentWidth, desiredFinalWidth);
			valueAnimator.start();
		}

		public static ValueAnimator createWidthAnimator(final View v, int fromWidth, int toWidth) {
			ValueAnimator animator = ValueAnimator.ofInt(fromWidth, toWidth);
			animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
				@Override
				public void onAnimationUpdate(ValueAnimator valueAnimator) {
					// Each frame writes the current integer into the width and reassigns the
					// params, so the view lays itself out again.
					int val = (Integer) valueAnimator.getAnimatedValue();
					ViewGroup.LayoutParams layoutParams = v.getLayoutParams();
					layoutParams.width = val;
					v.setLayoutParams(layoutParams);
				}
			});
			return animator;
		}
	}

	@Override
	protected boolean validateAnswer(String[] answer, boolean skipped) {
		// only validate forced questions
		if (getState().getInterview().hasSections() && !getState().getSection().forceQuestionResponse) {
			// Questions in sections without a forced response always pass; interviews without
			// sections fall through to the checks below.
			return true;
		}

		String stringAnswer = answer[0];
		// Empty text fails unless the question is skipped.
		if (stringAnswer.equals("") && !skipped) {
			mToast = Toast.makeText(this, getString(R.string.essayActivityNoText), Toast.LENGTH_LONG);
			mToast.show();
			return false;
		}

		// A limit of zero or less means no limit. Example: with a limit of 200 and an answer of
		// 250 characters that is not skipped, validation fails with the too-long toast. Skipping
		// lets both empty and over-long answers through.
		if (getState().getQuestion().maxCharacters > 0 && stringAnswer.length() > getState().getQuestion().maxCharacters && !skipped) {
			mToast = Toast.makeText(this, getString(R.string.essayAnswerTooLong), Toast.LENGTH_LONG);
			mToast.show();
			return false;
		}

		return true;
	}
	@Override
	protected String getCurrentAnswer() {
		return ((EditText)findViewById(com.telvorio.accelerate.R.id.txtAnswer)).getText().toString();
	}
	@Override
	protected void setCurrentAnswer(String answer) {
		((EditText)findViewById(com.telvorio.accelerate.R.id.txtAnswer)).setText(answer);
	}
	@Override
	protected int getCurrentIndex() {
		// Cursor position in the answer field, paired with setCurrentIndex so the selection can be
		// put back.
		return  ((EditText)findViewById(com.telvorio.accelerate.R.id.txtAnswer)).getSelectionStart();
	}
	@Override
	protected void setCurrentIndex(int index) {
		((EditText)findViewById(com.telvorio.accelerate.R.id.txtAnswer)).setSelection(index);
	}
	@Override
	protected void showSkippedQuestions() {
		// With the keyboard up these views are already hidden, so they are only toggled here when
		// it is down.
		if (!isKeyboardShowing) {
			bannerTitle.setVisibility(View.GONE);
			chunkyLine.setVisibility(View.GONE);
			unlimitedTimeLabel.setVisibility(View.GONE);
			progressBarInline.setBackgroundAlpha(255, progressBarInline.getMaxExtraHeight());
		}
		findViewById(com.telvorio.accelerate.R.id.fade_view).setVisibility(View.VISIBLE);
		findViewById(com.telvorio.accelerate.R.id.fade_view).setOnTouchListener(new View.OnTouchListener() {
			public boolean onTouch(View view, MotionEvent motionEvent) {
				// Any touch on the faded backdrop closes the overlay; returning false leaves the
				// touch unconsumed.
				skippedQShowing = false;
				hideSkippedQuestions();
				return false;
			}
		});
		UnansweredQuestionsFragment.openFragment(this, findViewById(com.telvorio.accelerate.R.id.skipped_frag));
	}

	@Override
	protected void hideSkippedQuestions() {
		UnansweredQuestionsFragment fragment = UnansweredQuestionsFragment.findInstance(this);
		// Nothing to do when the overlay was never opened.
		if (fragment == null) { return; }

		fragment.close(this);
		findViewById(com.telvorio.accelerate.R.id.fade_view).setVisibility(View.GONE);
		findViewById(com.telvorio.accelerate.R.id.fade_view).setOnTouchListener(null);
		if (!isKeyboardShowing) {
			bannerTitle.setVisibility(View.VISIBLE);
			chunkyLine.setVisibility(View.VISIBLE);
			unlimitedTimeLabel.setVisibility(wasTimerVisible ? View.GONE : View.VISIBLE);
			progressBarInline.setBackgroundAlpha(0, 0.0F);
		}
	}

	@Override
	public void onPause() {
		super.onPause();
		if (mToast != null) {
			mToast.cancel();
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		// When validation fails, the base onCreate runs without the essay layout and every view
		// field stays null.
		if (!onValidateActivity()) {
			super.onCreate(savedInstanceState);
			return;
		}

		super.onCreate(savedInstanceState, com.telvorio.accelerate.R.layout.essay);

		keyboardGuessHeight = getResources().getDimension(R.dimen.soft_keyboard_guess_height);
		density = getResources().getDisplayMetrics().density;
		answerEditText = (EditText)findViewById(com.telvorio.accelerate.R.id.txtAnswer);
		scrollView = (ScrollView)findViewById(com.telvorio.accelerate.R.id.ScrollView);
		submitButton = findViewById(com.telvorio.accelerate.R.id.btnSubmit);
		btnPrev = findViewById(com.telvorio.accelerate.R.id.btnPrev);
		bannerTitle = findViewById(com.telvorio.accelerate.R.id.banner);
		timerLayout = findViewById(com.telvorio.accelerate.R.id.timerLayout);
		chunkyLine = findViewById(com.telvorio.accelerate.R.id.chunkyLine);
		topQuestionGroup = findViewById(com.telvorio.accelerate.R.id.top_question_group);
		unlimitedTimeLabel = findViewById(com.telvorio.accelerate.R.id.unlimitedTimeLabel);
		btnHelp = findViewById(com.telvorio.accelerate.R.id.btnHelp);
		btnHack = findViewById(com.telvorio.accelerate.R.id.hack_button_icon);
		btnHackPrev = findViewById(com.telvorio.accelerate.R.id.hack_button_icon_prev);
		hideIcon = (ImageView) findViewById(com.telvorio.accelerate.R.id.hide_question);

		final View essayLeftGroup = findViewById(com.telvorio.accelerate.R.id.essay_left_group);

		boolean isLandscape = (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE);
		// In landscape the unlimited-time label is shrunk and left-aligned.
		if (isLandscape) {
			((TextView)unlimitedTimeLabel).setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimension(com.telvorio.accelerate.R.dimen.essay_landscape_no_time_limit_size));
			((TextView)unlimitedTimeLabel).setGravity(Gravity.LEFT);
		}

		if (hideIcon != null) {
			hideIcon.setOnClickListener(new View.OnClickListener() {
				public void onClick(View view) {
					// Collapses the panel to zero width and then makes it invisible, or grows it
					// back from zero, swapping the arrow icon each time.
					if (isTextShowing) {
						hideIcon.setImageResource(com.telvorio.accelerate.R.drawable.ic_keyboard_arrow_right_black);
						AnimUtils.animateCollapsing(essayLeftGroup, 0, View.INVISIBLE);
					} else {
						hideIcon.setImageResource(com.telvorio.accelerate.R.drawable.ic_keyboard_arrow_left_black);
						AnimUtils.animateExpanding(essayLeftGroup, 0);

					}

					isTextShowing = !isTextShowing;
				}
			});
		}

		setListenerToRootView();

		// Pre-populate the text box if necessary
		String defaultText = getState().getQuestion().defaultText;
		// A null default text becomes an empty field, so validation sees an empty string.
		answerEditText.setText(defaultText == null ? "" : defaultText);

		txtRemainingChars = (TextView)findViewById(com.telvorio.accelerate.R.id.lblRemainingCharacters);

		final int maxCharacters = getState().getQuestion().maxCharacters;
		if (maxCharacters > 0) {
			TextWatcher watcher = new TextWatcher() {
				@Override
				public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
				@Override
				public void onTextChanged(CharSequence s, int start, int before, int count) {}
				@Override
				public void afterTextChanged(Editable s) {
					// The remaining count may go negative. Example: a limit of 100 with 120
					// characters shows -20/100 in red.
					int remaining = maxCharacters - s.length();
					txtRemainingChars.setText(String.format("%d/%d", remaining, maxCharacters));
					txtRemainingChars.setTextColor(remaining >= 0 ? Color.BLACK : Color.RED);
				}
			};

			answerEditText.addTextChangedListener(watcher);

			// Run once directly so the counter reflects the default text before any edit.
			watcher.afterTextChanged(answerEditText.getText());
		}
		else {
			// Without a positive limit the counter is hidden.
			txtRemainingChars.setVisibility(View.GONE);
		}

		// Going back is only possible inside sections that neither force a response nor restrict navigation
		boolean canNavBack = getState().getInterview().hasSections();
		if (canNavBack) {
			if (getState().getSection().forceQuestionResponse || getState().getSection().restrictNavigation) {
				canNavBack = false;
			}
		}

		if (!canNavBack) {
			btnPrev.setVisibility(View.GONE);
			if (btnHackPrev != null) {
				btnHackPrev.setVisibility(View.GONE);
			}
		}
	}

	/*
	 * Called when the soft keyboard pops up; hides the surrounding controls so the answer field has room
	 */
	public void onKeyboardShown() {
		boolean isLandscape = (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE);

		// Captured before anything is hidden, because onKeyboardHidden and hideSkippedQuestions
		// use it to decide on the unlimited-time label.
		wasTimerVisible = timerLayout.getVisibility() == View.VISIBLE;

		submitButton.setVisibility(View.GONE);
		btnPrev.setVisibility(View.GONE);
		if (btnHackPrev != null) btnHackPrev.setVisibility(View.GONE);
		bannerTitle.setVisibility(View.GONE);
		chunkyLine.setVisibility(View.GONE);
		unlimitedTimeLabel.setVisibility(View.GONE);
		if (btnHelp != null) btnHelp.setVisibility(View.GONE);
		if (btnHack != null) btnHack.setVisibility(View.GONE);
		progressBarInline.setBackgroundAlpha(255, progressBarInline.getMaxExtraHeight());
		// In portrait, an anchor of 0 clears the ABOVE rule so the answer field can extend down
		// into the space the buttons left.
		if (!isLandscape) {
			((RelativeLayout.LayoutParams) answerEditText.getLayoutParams()).addRule(RelativeLayout.ABOVE, 0);
		}
	}

	/*
	 * Called when the soft keyboard goes away; restores the controls hidden while it was shown
	 */
	public void onKeyboardHidden() {
		boolean isLandscape = (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE);
		// Recomputed with the same rule as onCreate, so the previous button never comes back where
		// it was removed.
		boolean canNavBack = getState().getInterview().hasSections();
		if (canNavBack) {
			if (getState().getSection().forceQuestionResponse || getState().getSection().restrictNavigation) {
				canNavBack = false;
			}
		}

		submitButton.setVisibility(View.VISIBLE);
		if (canNavBack) {
			btnPrev.setVisibility(View.VISIBLE);
			if (btnHackPrev != null) btnHackPrev.setVisibility(View.VISIBLE);
		}
		else {
			btnPrev.setVisibility(View.GONE);
			if (btnHackPrev != null) btnHackPrev.setVisibility(View.GONE);
		}
		bannerTitle.setVisibility(View.VISIBLE);
		chunkyLine.setVisibility(View.VISIBLE);
		unlimitedTimeLabel.setVisibility(wasTimerVisible ? View.GONE : View.VISIBLE);
		if (btnHelp != null) btnHelp.setVisibility(View.VISIBLE);
		if (btnHack != null) btnHack.setVisibility(View.VISIBLE);
		progressBarInline.setBackgroundAlpha(0, 0.0F);
		// Re-anchors the portrait answer field above whichever bottom button is still visible.
		if (!isLandscape) {
			((RelativeLayout.LayoutParams) answerEditText.getLayoutParams()).addRule(RelativeLayout.ABOVE, canNavBack ? com.telvorio.accelerate.R.id.btnPrev : com.telvorio.accelerate.R.id.btnSubmit);
		}
	}

	public void setListenerToRootView(){
		final View activityRootView = findViewById(com.telvorio.accelerate.R.id.root_view);
		activityRootView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {

			@Override
			public void onGlobalLayout() {
				// The gap between the window's root and the activity root grows when the keyboard
				// takes up space.
				int heightDiff = activityRootView.getRootView().getHeight() - activityRootView.getHeight();
				float dpHeightDiff = (activityRootView.getHeight() / density);// convert pixels to dp

				// The keyboard counts as open only when the gap reaches the guess height and the
				// activity root is under 500 dp. Example: at density 2, a root of 900 px gives 450
				// dp, so a large enough gap counts as open; a root of 1000 px gives 500 dp and
				// counts as closed.
				if (heightDiff >= keyboardGuessHeight && dpHeightDiff < 500 ) {
					if (!isKeyboardShowing) {
						onKeyboardShown();
						// Flipped only on a change, so repeated layout passes call each handler
						// once per transition.
						isKeyboardShowing = !isKeyboardShowing;
					}
				}
				else{
					if (isKeyboardShowing) {
						onKeyboardHidden();
						isKeyboardShowing = !isKeyboardShowing;
					}
				}

			}
		});
	}

	@Override
	protected StateMachineActivity.State getStateId() {
		return StateMachineActivity.State.ESSAY;
	}

	@Override
	protected boolean sanitizeHtml() { return true; }
}
