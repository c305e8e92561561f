/*
 * Runs one ranking question, in which the candidate assigns each option to one of several labelled
 * rank slots, at most one option per slot and at most one slot per option. Slot rows and option
 * rows live together in one LinearLayout: tapping a slot records it in targetIndex and animates
 * the slots out and the options in, and tapping an option stores its index as the slot's view tag
 * before animating back. Those tags are the only record of the answer, which getCurrentAnswer
 * serialises to JSON and setCurrentAnswer restores. The overlay for skipped questions and the
 * scroll-linked progress bar come from the base activity.
 */
package com.telvorio.candidate;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.telvorio.api.R;
import com.telvorio.api.logging.Log;
import com.telvorio.api.widgets.StyleableButton;
import com.telvorio.candidate.baseactivities.NonRecordedActivity;
import com.telvorio.candidate.baseactivities.StateMachineActivity;
import com.telvorio.candidate.fragments.UnansweredQuestionsFragment;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class RankingActivity extends NonRecordedActivity implements View.OnClickListener
{
    public static final String TAG = "RankingActivity";
    /**
     * Index into rankingTargets of the slot whose option list is open, or -1 while the slot list
     * is showing; onClick uses it to decide what a tap means.
     */
    int targetIndex;

    /**
     * One inflated row per entry of the question's optionTargets, in the same order; each row's
     * tag is the Integer index of its chosen option, or null while empty.
     */
    ArrayList<ViewGroup> rankingTargets;
    /**
     * One inflated row per entry of the question's options, in the same order, so a list index
     * doubles as an option index; hidden except while a slot is open.
     */
    ArrayList<ViewGroup> rankingOptions;

    /**
     * Accepts only when every slot has a tag. Otherwise a skip, or a section that does not force a
     * response, accepts with answer[0] blanked so a partial ranking is not submitted. Only a
     * forced response shows the error toast and rejects.
     */
    @Override
    protected boolean validateAnswer(final String[] answer, final boolean allowSkip)
    {
        boolean allTargets = true;
        for(final ViewGroup vg : rankingTargets)
        {
            final Object tag = vg.getTag();
            if(tag == null)
                allTargets = false;
        }

        if(allTargets)
            return true;

        if(allowSkip)
        {
            answer[0] = "";
            return true;
        }
        else
        {
            // Forcing applies when the interview has no sections at all, or the current section
            // sets forceQuestionResponse.
            if (!getState().getInterview().hasSections() || getState().getSection().forceQuestionResponse)
            {
                final Toast toast = Toast.makeText(this, R.string.rank_selection_error, Toast.LENGTH_LONG);
                toast.show();
                return false;
            }
            else
            {
                answer[0] = "";
                return true;
            }
        }
    }

    /**
     * Builds a JSON array with one object per filled slot, in slot order; empty slots are left
     * out. Example: slot 0 holding option 3 and slot 2 holding option 1 give
     * [{"optionTarget":0,"option":3},{"optionTarget":2,"option":1}]. Returns "" when no slot is
     * filled, which is what validateAnswer blanks to.
     */
    @Override
    protected String getCurrentAnswer()
    {
        final JSONArray answer = new JSONArray();
        for(int i = 0; i < rankingTargets.size(); i++)
        {
            final ViewGroup vg = rankingTargets.get(i);
            final Object tag = vg.getTag();
            if(tag != null)
            {
                final JSONObject jsonObject = new JSONObject();
                try
                {
                    jsonObject.put("optionTarget", i);
                    jsonObject.put("option", tag);
                }
                catch (final JSONException e)
                {
                    Log.e(TAG, "Error forming ranking response", e);
                }
                answer.put(jsonObject);
            }
        }

        if(answer.length() > 0)
            return answer.toString();

        return "";
    }

    /**
     * Reads the format getCurrentAnswer writes. A JSON error stops at the failing entry, so
     * entries before it stay applied.
     */
    @Override
    protected void setCurrentAnswer(final String answer)
    {
        if (answer == null || answer.length() == 0)
            return;

        try
        {
            final JSONArray ranking = new JSONArray(answer);
            for(int i = 0; i < ranking.length(); i++)
            {
                final JSONObject jsonObject = ranking.getJSONObject(i);
                final int option = jsonObject.getInt("option");
                final int optionTarget = jsonObject.getInt("optionTarget");

                // Entries whose slot or option index is at or past the size of its list are
                // ignored.
                if(optionTarget < rankingTargets.size() && option < rankingOptions.size())
                {
                    final ViewGroup vg = rankingTargets.get(optionTarget);
                    // The tag is set before updateSelection, so that method's undo step restores
                    // this same option's style and its final step greys it again; the loop in
                    // updateSelection skips this slot and clears any other slot already holding
                    // the option.
                    vg.setTag(option);
                    updateSelection(vg, option);
                }
            }
        }
        catch (final JSONException e)
        {
            Log.e(TAG, "Error parsing ranking response", e);
        }
    }

    /**
     * If the scroll position is within the slop distance of the top, scrolls one pixel past it,
     * then makes the progress overlay opaque, shows the fade overlay and opens the list of
     * unanswered questions over it.
     */
    @Override
    protected void showSkippedQuestions()
    {
        ScrollView scrollView = (ScrollView) findViewById(com.telvorio.accelerate.R.id.ScrollView);
        if (scrollView != null)
        {
            if(scrollView.getScrollY() <= getResources().getDimension(R.dimen.timer_response_slop))
            scrollView.smoothScrollTo(0, (int) getResources().getDimension(R.dimen.timer_response_slop) + 1);
        }

        progressBarOverlay.setBackgroundAlpha(255, progressBarOverlay.getMaxExtraHeight(), true, false);
        findViewById(com.telvorio.accelerate.R.id.fade_view).setVisibility(View.VISIBLE);
        // Any touch on the fade overlay closes the list; returning false leaves the event
        // unconsumed.
        findViewById(com.telvorio.accelerate.R.id.fade_view).setOnTouchListener(new View.OnTouchListener()
        {
            @Override
            public boolean onTouch(View v, MotionEvent event)
            {
                skippedQShowing = false;
                hideSkippedQuestions();
                return false;
            }
        });

        final View fragmentLayout = findViewById(com.telvorio.accelerate.R.id.skipped_frag);
        UnansweredQuestionsFragment.openFragment(this, fragmentLayout);
    }

    /**
     * Does nothing unless the unanswered-questions fragment is present.
     */
    @Override
    protected void hideSkippedQuestions()
    {
        final UnansweredQuestionsFragment frag = UnansweredQuestionsFragment.findInstance(this);
        if (frag != null)
        {
            frag.close(this);
            findViewById(com.telvorio.accelerate.R.id.fade_view).setVisibility(View.GONE);
            findViewById(com.telvorio.accelerate.R.id.fade_view).setOnTouchListener(null);

            //don't need progressBarOverlay if there's no scrolling
            final ScrollView scrollView = (ScrollView) findViewById(com.telvorio.accelerate.R.id.ScrollView);
            if (scrollView != null && !canScroll(scrollView))
                progressBarOverlay.setBackgroundAlpha(0, 0, true, false);
            // trigger scroll events
            else if (scrollView != null)
                scrollView.scrollBy(0, 1);

        }
    }

    /**
     * When onValidateActivity fails, only the plain base onCreate runs and no layout is built, so
     * none of the lists exist.
     */
    @Override
    protected void onCreate(final Bundle savedInstanceState)
    {
        if (!onValidateActivity())
        {
            super.onCreate(savedInstanceState);
            return;
        }
        super.onCreate(savedInstanceState, com.telvorio.accelerate.R.layout.ranking);

        targetIndex = -1;
        final LinearLayout layout = (LinearLayout) findViewById(com.telvorio.accelerate.R.id.layoutSelectionBoxes);

        final String[] targets = getState().getQuestion().optionTargets;
        final String[] options = getState().getQuestion().options;
        // With either array missing nothing is built, and rankingTargets and rankingOptions stay
        // null.
        if(targets == null || options == null)
        {
            //Unknown error. assume the file was corrupted during download.
            Log.e(TAG, "Option targets were null. Your download must be corrupt...");
        }
        else
        {
            final LayoutInflater layoutInflater = getLayoutInflater();

            // Create the targets
            rankingTargets = new ArrayList<ViewGroup>(targets.length);
            for (final String target : targets)
            {
                // Inflated with the layout as parent but not attached, so layout parameters
                // resolve; addView then appends it.
                final ViewGroup targetGroup = (ViewGroup)layoutInflater.inflate(com.telvorio.accelerate.R.layout.view_ranking_group, layout, false);
                ((TextView)targetGroup.findViewById(com.telvorio.accelerate.R.id.rank_label)).setText(target);
                final Button button = (Button)targetGroup.findViewById(com.telvorio.accelerate.R.id.rank_button);
                button.setText(R.string.tap_to_select);
                button.setTextColor(Color.GRAY);
                button.setOnClickListener(this);
                rankingTargets.add(targetGroup);
                layout.addView(targetGroup);
            }

            // Options are added after all slots and start GONE; expandRankingTarget is what
            // reveals them.
            rankingOptions = new ArrayList<ViewGroup>(options.length);
            // Create the options
            for (final String option : options)
            {
                final ViewGroup optionGroup = (ViewGroup) layoutInflater.inflate(com.telvorio.accelerate.R.layout.view_ranking_item, layout, false);
                final Button optionButton = (Button) optionGroup.findViewById(com.telvorio.accelerate.R.id.rank_item);
                optionButton.setText(option);
                optionButton.setOnClickListener(this);
                rankingOptions.add(optionGroup);
                optionGroup.setVisibility(View.GONE);
                layout.addView(optionGroup);
            }

            // The back button shares onClick, where it falls into the branch that closes the
            // option list.
            StyleableButton backButton = (StyleableButton)findViewById(com.telvorio.accelerate.R.id.btnBack);
            backButton.changeButtonStyle(true);
            backButton.setOnClickListener(this);

            setupStickyScrollView();
        }
    }

    /**
     * The base handling runs first; after it, an open option list is reset to the slot list.
     */
    @Override
    public void onBackPressed()
    {
        super.onBackPressed();
        if(targetIndex != -1)
        {
            targetIndex = -1;
            collapseRankingTarget();
        }
    }

    /**
     * Tapping a slot opens its options only while none is open. Tapping an option applies it to
     * the open slot and closes the list, and is ignored if no slot is open. Any other view, such
     * as the back button, closes the list.
     */
    @Override
    public void onClick(View v)
    {
        if (v.getId() == com.telvorio.accelerate.R.id.rank_button)
        {
            if (targetIndex == -1)
            {
                // The button sits directly inside its slot row, so the parent's index in
                // rankingTargets is the slot index.
                final ViewGroup vg = (ViewGroup) v.getParent();
                targetIndex = rankingTargets.indexOf(vg);
                expandRankingTarget();
            }
        }
        else if (v.getId() == com.telvorio.accelerate.R.id.rank_item)
        {
            if (targetIndex != -1)
            {
                // Likewise the option button's parent row gives the option index.
                final int option = rankingOptions.indexOf(v.getParent());
                updateSelection(rankingTargets.get(targetIndex), option);
                targetIndex = -1;
                collapseRankingTarget();
            }
        }
        else
        {
            targetIndex = -1;
            collapseRankingTarget();
        }
    }

    /**
     * Stores an option in a slot and restyles both lists. Example: slot 0 holds option 2 and the
     * user picks option 2 for slot 1. Slot 1 has no tag, so nothing is undone; slot 1 shows the
     * option's text with the edit icon; slot 0's tag equals 2, so it is cleared back to the
     * prompt; slot 1's tag becomes 2; option 2 turns grey italic. Picking option 5 for slot 0
     * instead would first restore option 2 to black normal.
     */
    private void updateSelection(final ViewGroup targetSlot, final int option)
    {
        // If there's an existing selection, undo styles
        if (targetSlot.getTag() != null)
        {
            // Restores the previously chosen option to its unused style so it looks selectable
            // again.
            final ViewGroup vg = rankingOptions.get((Integer) targetSlot.getTag());
            final Button button = (Button) vg.findViewById(com.telvorio.accelerate.R.id.rank_item);
            button.setTextColor(Color.BLACK);
            button.setTypeface(null, Typeface.NORMAL);
        }

        // Walks every slot so the chosen slot is relabelled and any other slot already holding the
        // same option is emptied, which keeps each option in at most one slot.
        for (final ViewGroup target : rankingTargets)
        {
            if (targetSlot == target)
            {
                final Button targetButton = (Button) targetSlot.findViewById(com.telvorio.accelerate.R.id.rank_button);
                if (option != -1)
                {
                    // If item is not empty, display the item's text
                    targetButton.setText(getState().getQuestion().options[option]);
                    targetButton.setTextColor(Color.BLACK);
                    targetButton.setCompoundDrawablesWithIntrinsicBounds(com.telvorio.accelerate.R.drawable.padding_26, 0, R.drawable.ic_ranking_edit, 0);
                }
                else
                {
                    // If this a the target, reset it
                    targetButton.setText(R.string.tap_to_select);
                    targetButton.setTextColor(Color.GRAY);
                    targetButton.setCompoundDrawablesWithIntrinsicBounds(com.telvorio.accelerate.R.drawable.padding_26, 0, R.drawable.ic_ranking_add, 0);
                }
            }
            else if (new Integer(option).equals(target.getTag()))
            {
                // Only 1 target can be selected, unset matches
                target.setTag(null);
                final Button targetButton = (Button) target.findViewById(com.telvorio.accelerate.R.id.rank_button);
                targetButton.setText(R.string.tap_to_select);
                targetButton.setTextColor(Color.GRAY);
                targetButton.setCompoundDrawablesWithIntrinsicBounds(com.telvorio.accelerate.R.drawable.padding_26, 0, R.drawable.ic_ranking_add, 0);
            }
        }

        // if null was selected, above logic will reset the selected slot, we don't want to record the selection.
        if (option != -1)
            targetSlot.setTag(new Integer(option));

        // Mark the option as used
        final Button optionButton = (Button)rankingOptions.get(option).findViewById(com.telvorio.accelerate.R.id.rank_item);
        optionButton.setTextColor(Color.GRAY);
        optionButton.setTypeface(optionButton.getTypeface(), Typeface.ITALIC);
    }

    /**
     * Opens the option list for targetIndex. Options are prepared invisible, while each slot fades
     * and slides up to the top and then becomes GONE. When the first slot animation ends, the
     * options slide in, the "choose one" label naming the slot and the back button fade in, and
     * the layout is re-measured. Prev, Submit and Help fade out at the same time.
     */
    private void expandRankingTarget()
    {
        // Update the UI
        final int animationDuration = getResources().getInteger(android.R.integer.config_shortAnimTime);
        for (final ViewGroup vg : rankingOptions)
        {
            // Each option row starts transparent and shifted up by its own top, so it slides down
            // into place from the top of the layout.
            vg.setAlpha(0);
            vg.setTranslationY(-vg.getTop());
            vg.setVisibility(View.VISIBLE);
        }

        // A one-element array lets the anonymous listeners share a flag; each slot's animation
        // ends separately, and the reveal must run once.
        final boolean[] once = { true };
        for (final ViewGroup vg : rankingTargets)
        {
            final int top = vg.getTop();
            vg.animate().alpha(0).translationY(-top).setDuration(animationDuration)
                    .setListener(new AnimatorListenerAdapter()
                    {
                        @Override
                        public void onAnimationEnd(Animator animation)
                        {
                            vg.setVisibility(View.GONE);
                            if (once[0])
                            {
                                once[0] = false;
                                for (final ViewGroup optionGroup : rankingOptions)
                                {
                                    // Clearing the listener stops the GONE-on-end listener left on
                                    // this animator by collapseRankingTarget from firing after the
                                    // fade-in.
                                    optionGroup.animate().alpha(1).translationY(0).setDuration(animationDuration)
                                            .setListener(null);
                                }
                                final TextView label = (TextView) findViewById(com.telvorio.accelerate.R.id.target_label);
                                label.setText(getString(R.string.choose_one_x,
                                        getState().getQuestion().optionTargets[targetIndex]));
                                fadeInView(label);
                                StyleableButton backButton = (StyleableButton)findViewById(com.telvorio.accelerate.R.id.btnBack);
                                backButton.changeButtonStyle(true);
                                fadeInView(backButton);

                                findViewById(com.telvorio.accelerate.R.id.layoutSelectionBoxes).requestLayout();
                            }
                        }
                    });
        }

        fadeOutView(findViewById(com.telvorio.accelerate.R.id.btnPrev));
        fadeOutView(findViewById(com.telvorio.accelerate.R.id.btnSubmit));
        fadeOutView(findViewById(com.telvorio.accelerate.R.id.btnHelp));
    }

    /**
     * Fades a view to transparent, then sets it GONE so it takes no space or touches.
     */
    private void fadeOutView(final View view)
    {
        final int animationDuration = getResources().getInteger(android.R.integer.config_shortAnimTime);
        view.animate().alpha(0).setDuration(animationDuration).setListener(new AnimatorListenerAdapter()
        {
            @Override
            public void onAnimationEnd(Animator animation)
            {
                view.setVisibility(View.GONE);
            }
        });

    }

    /**
     * Resets alpha to 0 and shows the view before animating to 1, so it fades from empty even
     * after fadeOutView set it GONE.
     */
    private void fadeInView(final View view)
    {
        final int animationDuration = getResources().getInteger(android.R.integer.config_shortAnimTime);
        view.setAlpha(0);
        view.setVisibility(View.VISIBLE);
        // Removing the listener keeps an earlier fadeOutView listener from hiding the view when
        // this animation ends.
        view.animate().alpha(1).setDuration(animationDuration).setListener(null);
    }

    /**
     * Closes the option list, the reverse of expandRankingTarget. Options slide up and become
     * GONE, and the first one to finish brings every slot back and restores the navigation
     * buttons. The back button and slot label fade out at the start.
     */
    private void collapseRankingTarget()
    {
        // Update the UI
        final int animationDuration = getResources().getInteger(android.R.integer.config_shortAnimTime);
        final boolean[] once = { true };
        for (final ViewGroup vg : rankingOptions)
        {
            final int top = vg.getTop();
            vg.animate().alpha(0).translationY(-top).setDuration(animationDuration)
                    .setListener(new AnimatorListenerAdapter()
                    {
                        @Override
                        public void onAnimationEnd(Animator animation)
                        {
                            vg.setVisibility(View.GONE);
                            if (once[0])
                            {
                                for (final ViewGroup gv : rankingTargets)
                                {
                                    // Slots were left transparent and translated up by the expand
                                    // animation; they are reset to transparent and visible and
                                    // animated back to position 0.
                                    gv.setAlpha(0);
                                    gv.setVisibility(View.VISIBLE);
                                    gv.animate().alpha(1).translationY(0).setDuration(animationDuration)
                                            .setListener(null);
                                }

                                once[0] = false;

                                // Prev returns only in a sectioned interview whose section neither
                                // forces a response nor restricts navigation; Submit and Help
                                // return in every case.
                                if(getState().getInterview().hasSections() && !getState().getSection().forceQuestionResponse && !getState().getSection().restrictNavigation)
                                    fadeInView(findViewById(com.telvorio.accelerate.R.id.btnPrev));
                                fadeInView(findViewById(com.telvorio.accelerate.R.id.btnSubmit));
                                fadeInView(findViewById(com.telvorio.accelerate.R.id.btnHelp));

                                findViewById(com.telvorio.accelerate.R.id.layoutSelectionBoxes).requestLayout();
                            }
                        }
                    });
        }

        fadeOutView(findViewById(com.telvorio.accelerate.R.id.btnBack));
        fadeOutView(findViewById(com.telvorio.accelerate.R.id.target_label));
    }

    @Override
    protected StateMachineActivity.State getStateId()
    {
        return StateMachineActivity.State.RANKING;
    }

    /**
     * The whole question is one screen, so there is no page index to track.
     */
    @Override
    protected void setCurrentIndex(int currentIndex)
    {
        //    nothing to do
    }

    @Override
    protected int getCurrentIndex()
    {
        //nothing to do
        return 0;
    }
}
