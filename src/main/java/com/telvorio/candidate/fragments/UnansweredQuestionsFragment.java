/*
 * Lists, as a grid, the questions before the section's furthest question that have no answer, and
 * offers three exits: pick a listed question, skip to the end, or go back to the furthest
 * question. Each exit clears the NonRecordedActivity skippedQShowing flag, sets the current
 * question in the shared AppState and fires the "skip" transition. The static helpers find the
 * fragment by tag or create it, add it to the skipped_frag container on the back stack, and close
 * removes it.
 */
package com.telvorio.candidate.fragments;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.FragmentActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.GridView;

import com.telvorio.accelerate.R;
import com.telvorio.api.model.Question;
import com.telvorio.api.model.Section;
import com.telvorio.api.widgets.StyleableButton;
import com.telvorio.candidate.SectionEndActivity;
import com.telvorio.candidate.baseactivities.NonRecordedActivity;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class UnansweredQuestionsFragment extends BaseFragment {

    public static final String FRAG_UNANSWERED_QUESTIONS = "FRAG_UNANSWERED_QUESTIONS";
    public static final String ARG_SHOW_SKIP_TO_END = "ARG_SHOW_SKIP_TO_END";
    public static final String TAG = "UnansweredQuestionsFragment";

    private View root;

    public static UnansweredQuestionsFragment findInstance(FragmentActivity activity) {
        // Returns null when no fragment with this tag has been added.
        return (UnansweredQuestionsFragment)activity.getSupportFragmentManager().findFragmentByTag(FRAG_UNANSWERED_QUESTIONS);
    }

    public static UnansweredQuestionsFragment initFragment(FragmentActivity activity, @SuppressWarnings("unused") View root) {
        // Reusing a fragment found by tag avoids creating a second one when it is reopened.
        UnansweredQuestionsFragment frag = (UnansweredQuestionsFragment)activity.getSupportFragmentManager().findFragmentByTag(FRAG_UNANSWERED_QUESTIONS);
        if (frag==null) {
            frag = new UnansweredQuestionsFragment();
        }
        return frag;
    }

    public static void openFragment(FragmentActivity activity, View root) {
        final UnansweredQuestionsFragment frag = UnansweredQuestionsFragment.initFragment(activity, root);

        // addToBackStack lets the back button pop the grid off again.
        activity.getSupportFragmentManager().beginTransaction()
                .add(R.id.skipped_frag, frag, FRAG_UNANSWERED_QUESTIONS)
                .addToBackStack(null)
                .commit();
    }

    public UnansweredQuestionsFragment() {
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle b) {
        root = inflater.inflate(R.layout.unanswered_questions_frag, container, false);
        FragmentActivity activity = getActivity();
        boolean isSectionEnd = activity instanceof SectionEndActivity;
        Section section = getState().getSection();

        final List<String> titles = new ArrayList<>();
        final List<Integer> qIndexes = new ArrayList<>();

        // The furthest index itself is excluded: with furthest 3, only questions 0, 1 and 2 are
        // checked.
        int limit = section.getFurthestQuestionIndex();

        for (int i=0; i < limit; i++) {
            Question q = section.questions[i];
            // A null or zero-length answer both count as unanswered.
            if (q.answer==null || q.answer.length()==0) {
                // Labels are one-based, so index 2 is shown as question 3.
                titles.add(getString(com.telvorio.api.R.string.question_x, i + 1));
                // qIndexes runs parallel to titles, so a grid position maps back to the real
                // question index.
                qIndexes.add(i);
            }
        }

        String[] array = titles.toArray(new String[titles.size()]);

        GridView grid = (GridView)root.findViewById(R.id.questionGridView);
        grid.setAdapter(new ArrayAdapter<String>(getContext(), R.layout.view_skipped_question, R.id.questionLabel, array));
        grid.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

                FragmentActivity act = getActivity();
                if (act instanceof NonRecordedActivity) {
                    NonRecordedActivity nonRecAct = (NonRecordedActivity)act;
                    // The flag is cleared before the transition so the activity no longer treats
                    // the grid as showing.
                    nonRecAct.skippedQShowing = false;
                }

                int idx = qIndexes.get(position);
                getState().setQuestion(getState().getSection().questions[idx]);
                transitionToNextState("skip");
            }
        });

        StyleableButton skipToEnd = (StyleableButton)root.findViewById(R.id.skip_to_end_button);
        skipToEnd.changeButtonStyle(true);
        // At the section end there is nothing further to skip to, so the button is removed from
        // the layout.
        skipToEnd.setVisibility(isSectionEnd ? View.GONE : View.VISIBLE);
        skipToEnd.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                FragmentActivity act = getActivity();
                if (act instanceof NonRecordedActivity) {
                    NonRecordedActivity nonRecAct = (NonRecordedActivity)act;
                    nonRecAct.skippedQShowing = false;
                }

                // Clearing the current question before the skip transition leaves no question
                // selected.
                getState().setQuestion(null);
                transitionToNextState("skip");
            }
        });

        // idx is -1 when the current question is not in the section.
        int idx = Arrays.asList(getState().getSection().questions).indexOf(getState().getQuestion());
        boolean isLastQuestion = getState().getSection().getFurthestQuestionIndex() == idx;
        // Example with 5 questions: in a SectionEndActivity, furthest index 4 gives 4+1 == 5 and
        // hides the back button. Elsewhere it is hidden only when the furthest index equals 5,
        // past the last question, or when the current question is the furthest one.
        if (isSectionEnd && getState().getSection().getFurthestQuestionIndex() + 1 == getState().getSection().questions.length) {
            isLastQuestion = true;
        } else if (getState().getSection().getFurthestQuestionIndex() == getState().getSection().questions.length) {
            isLastQuestion = true;
        }

        StyleableButton backToQuestion = (StyleableButton)root.findViewById(R.id.back_to_question_button);
        backToQuestion.changeButtonStyle(true);
        backToQuestion.setVisibility(isLastQuestion ? View.GONE : View.VISIBLE);
        // The button names the furthest question one-based, for example index 3 shows as question
        // 4.
        backToQuestion.setText(getString(com.telvorio.api.R.string.back_to_question_x,
                (getState().getSection().getFurthestQuestionIndex() + 1)));
        backToQuestion.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                FragmentActivity act = getActivity();
                if (act instanceof NonRecordedActivity) {
                    NonRecordedActivity nonRecAct = (NonRecordedActivity)act;
                    nonRecAct.skippedQShowing = false;
                }

                // Goes back to the furthest question, the one the candidate had reached before
                // opening the grid.
                getState().setQuestion(getState().getSection().questions[getState().getSection().getFurthestQuestionIndex()]);
                transitionToNextState("skip");
            }
        });

        return root;
    }

    public void close(FragmentActivity activity) {
        // The removal adds no back stack entry of its own, unlike openFragment.
        activity.getSupportFragmentManager()
                .beginTransaction()
                .remove(this)
                .commit();
    }

}
