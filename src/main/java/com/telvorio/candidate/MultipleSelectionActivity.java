/*
 * Shows a multiple-selection question as one inflated checkbox per option, with each checkbox's id
 * set to its option index. The answer is stored as a comma-terminated list of checked ids, and
 * setCurrentAnswer parses that list back to restore the checks. validateAnswer passes skipped
 * answers and sections that do not force a response, and otherwise checks the count against the
 * question's minSelections. The skipped-questions panel code matches the multiple-choice screen:
 * an opaque overlay and a fade view that closes the panel on touch.
 */
package com.telvorio.candidate;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.Toast;

import com.telvorio.accelerate.R;
import com.telvorio.api.logging.Log;
import com.telvorio.api.themes.CustomTheme;
import com.telvorio.candidate.baseactivities.NonRecordedActivity;
import com.telvorio.candidate.baseactivities.StateMachineActivity;
import com.telvorio.candidate.fragments.UnansweredQuestionsFragment;

import java.util.ArrayList;
import java.util.List;

public class MultipleSelectionActivity extends NonRecordedActivity {

    private static final String TAG = "MultipleSelectionActivity";

    /**
     * Holds one checkbox per option, in option order, with id equal to the index; it stays null
     * when the question has no options.
     */
    private List<CheckBox> checkboxes;

    @Override
    protected String getCurrentAnswer() {
        // Each checked id is followed by a comma. Example: with boxes 0 and 2 checked the answer
        // is "0,2,"; with none checked it is "".
        StringBuilder sb = new StringBuilder();
        for (CheckBox checkbox : checkboxes) {
            if (checkbox.isChecked()) {
                sb.append(String.valueOf(checkbox.getId()));
                sb.append(',');
            }
        }
        return sb.toString();
    }

    @Override
    protected void setCurrentAnswer(String answer) {
        if (answer != null) {
            // split drops trailing empty strings, so "0,2," gives ["0","2"]; an empty answer gives
            // [""], which the empty check skips.
            String[] checked = answer.split(",");
            for (CheckBox checkbox : checkboxes) {
                for (String check : checked) {
                    if (check.equals("")) {
                        continue;
                    }

                    try {
                        int index = Integer.parseInt(check);
                        if (checkbox.getId() == index) {
                            checkbox.setChecked(true);
                            // After a match, the loop moves on to the next checkbox.
                            break;
                        }

                    } catch (NumberFormatException e) {
                        Log.e(TAG, "Error parsing response for Multiple Selection Question", e);
                        // A non-numeric token stops the restore; boxes checked before it stay
                        // checked and the rest stay unchecked.
                        return;
                    }
                }
            }
        }
    }

    @Override
    protected void showSkippedQuestions() {

        // need to check if sticky scroll and scroll toggled
        ScrollView sticky = (ScrollView) findViewById(R.id.ScrollView);
        if (sticky != null && sticky.getScrollY() <= getResources().getDimension(com.telvorio.api.R.dimen.timer_response_slop)) {
            sticky.smoothScrollTo(0, (int) getResources().getDimension(com.telvorio.api.R.dimen.timer_response_slop) + 1);
        }

        progressBarOverlay.setBackgroundAlpha(255, progressBarOverlay.getMaxExtraHeight(), true, false);
        findViewById(R.id.fade_view).setVisibility(View.VISIBLE);
        findViewById(R.id.fade_view).setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                skippedQShowing = false;
                hideSkippedQuestions();

                // pass through
                return false;
            }
        });

        UnansweredQuestionsFragment.openFragment(this, findViewById(R.id.skipped_frag));
    }

    @Override
    protected void hideSkippedQuestions() {
        UnansweredQuestionsFragment frag = UnansweredQuestionsFragment.findInstance(this);

        if (frag != null) {
            frag.close(this);
            findViewById(R.id.fade_view).setVisibility(View.GONE);
            findViewById(R.id.fade_view).setOnTouchListener(null); // unset
            ScrollView sticky = (ScrollView) findViewById(R.id.ScrollView);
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
    protected boolean validateAnswer(String[] answer, boolean skip) {
        // Skipping is accepted before any count or section check.
        if (skip) {
            return true;
        }

        String firstAnswer = answer[0];
        int count = 0;

        if (getState().getInterview().hasSections()) {
            boolean forceQuestionResponse = getState().getSection().forceQuestionResponse;
            // Sections that do not force a response accept any selection, including none.
            if (!forceQuestionResponse) {
                return true;
            }
        }

        for (CheckBox checkbox : checkboxes) {
            if (checkbox.isChecked()) {
                count++;
            }
        }

        int minRequired = getState().getQuestion().minSelections;

        // Example: with minSelections 0 or 1 and nothing checked, the no-answer toast shows, so at
        // least one box is always needed. With minSelections 3 and two checked, the toast is
        // formatted with 3.
        if (count == 0 && minRequired <= 1) {
            Toast.makeText(this, getString(com.telvorio.api.R.string.multipleSelectionActivityNoText), Toast.LENGTH_LONG).show();
            return false;
        } else if (count < minRequired) {
            Toast.makeText(this, String.format(getString(com.telvorio.api.R.string.multipleSelectionActivityNotEnoughAnswers), getState().getQuestion().minSelections), Toast.LENGTH_LONG).show();
            return false;
        } else {
            return true;
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        if(!onValidateActivity()) {
            super.onCreate(savedInstanceState);
            return;
        }

        super.onCreate(savedInstanceState, R.layout.multiple_select);

        LinearLayout layoutCheckboxes = (LinearLayout) findViewById(R.id.layoutCheckboxes);

        String[] options = getState().getQuestion().options;
        if (options != null) {
            LayoutInflater inflater = getLayoutInflater();
            checkboxes = new ArrayList<>(options.length);
            for (int i = 0; i < options.length; i++) {
                // The layout wraps the checkbox; the wrapper is what gets themed and added, while
                // the inner checkbox is what gets tracked.
                View checkboxView = inflater.inflate(R.layout.view_selection_button, layoutCheckboxes, false);
                CheckBox checkbox = (CheckBox) checkboxView.findViewById(R.id.check_box);
                checkbox.setText(getQuestionTextWithPrefix(options[i], i));
                // The id is the option index that the answer string encodes.
                checkbox.setId(i);
                checkboxes.add(checkbox);
                CustomTheme.applyRippleThemeColor(checkboxView, getState().getInterview().brand.primaryColor);
                layoutCheckboxes.addView(checkboxView);
            }

        } else {
            // checkboxes stays null here, and the other methods iterate over it.
            Log.e(TAG, "Options were null.  Your download must be corrupt...");
        }

        // Runs after the checkboxes are added, so scrolling reflects the full list.
        setupStickyScrollView();
    }

    @Override
    protected StateMachineActivity.State getStateId() {
        return StateMachineActivity.State.MULTIPLE_SELECT;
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
