/*
 * Lists the questions of the hosting live activity's active session and lets the evaluator rate
 * each answer and open notes for it. When the view is created it builds the adapter and then sends
 * two asynchronous requests. One fetches the position into the activity's LiveInfo, after which
 * the adapter re-checks whether rating is per question. The other fetches the answers and stores
 * them under the current session id. Rows pair question i with answer i by index. A user's rating
 * change is sent to the server and copied into the local Answer only after a successful response.
 */
package com.telvorio.api.fragments;

import android.app.Activity;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.RatingBar;
import android.widget.TextView;
import android.widget.Toast;

import com.telvorio.api.TelvoRio;
import com.telvorio.api.R;
import com.telvorio.api.logging.Log;
import com.telvorio.api.model.evaluator.Answer;
import com.telvorio.api.model.evaluator.Position;
import com.telvorio.api.model.evaluator.Question;
import com.telvorio.api.model.evaluator.posts.Rating;
import com.telvorio.api.webrtc.AbstractLiveActivity;
import com.telvorio.api.webrtc.LiveInfo;

import java.util.List;

import okhttp3.ResponseBody;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class LiveQuestionsFragment extends Fragment implements View.OnClickListener {
    public static final String TAG = "LiveQuestionsFragment";

    public static final String ARG_POSITION = "position";
    public static final String ARG_INTERVIEW = "interview";

    /**
     * Position and interview code are kept in the arguments bundle so they are available again
     * after the fragment is re-created.
     */
    public static LiveQuestionsFragment getInstance(String position, final String interview) {
        final LiveQuestionsFragment fragment = new LiveQuestionsFragment();
        final Bundle args = new Bundle();
        args.putString(ARG_POSITION, position);
        args.putString(ARG_INTERVIEW, interview);
        fragment.setArguments(args);
        return fragment;
    }

    View root;
    /**
     * Created in onCreateView and reused by the adapter to post ratings, so rating changes need
     * the view to have been built first.
     */
    TelvoRio.Live hv;
    QuestionsAdapter adapter;

    public String getPosition() {
        return getArguments().getString(ARG_POSITION);
    }
    public String getInterview() {
        return getArguments().getString(ARG_INTERVIEW);
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // Fails at attach time because getLiveActivity casts getActivity without checking.
        if (!(activity instanceof AbstractLiveActivity)) {
            throw new RuntimeException("This requires an AbstractLiveActivity.");
        }
    }

    public String getSessionId() {
        // Answers are cached in LiveInfo under this room id, and the adapter looks them up with
        // it.
        return getLiveActivity().getActiveRoomId();
    }

    public AbstractLiveActivity getLiveActivity() {
        return (AbstractLiveActivity) getActivity();
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        root = inflater.inflate(R.layout.frag_live_questions, container, false);
        root.findViewById(R.id.close).setOnClickListener(this);

        // Built before the requests are sent, so both callbacks can refresh it.
        adapter = new QuestionsAdapter(getLiveActivity().getLiveInfo());
        final ListView listView = (ListView) root.findViewById(R.id.listView);
        listView.setAdapter(adapter);

        final String positionId = getPosition();
        final String interviewCode = getInterview();
        // Captured before enqueueing, so the answers are stored under the session that was active
        // when the request was made.
        final String sessionId = getSessionId();

		hv = TelvoRio.create(TelvoRio.Live.class, getActivity(), getLiveActivity().getLiveInfo().host);
        // The callbacks use this captured activity because getActivity returns null once the
        // fragment is detached.
        final AbstractLiveActivity activity = getLiveActivity();
        hv.getPosition(positionId).enqueue(new Callback<Position>() {
            @Override
            public void onResponse(Call<Position> call, Response<Position> response) {
                activity.getLiveInfo().positionOnSync = response.body();
                // The new position may change the per-question flag; the adapter redraws only if
                // it did.
                adapter.refreshIsPerQuestion();
            }

            @Override
            public void onFailure(Call<Position> call, Throwable t) {
                // Failures are only logged, and the list keeps its current flag.
                if (Log.isE) Log.e(TAG, "getPosition Failure: "+ t.getMessage());
            }
        });
        hv.getRating(positionId, interviewCode, sessionId).enqueue(new Callback<List<Answer>>() {
            @Override
            public void onResponse(Call<List<Answer>> call, Response<List<Answer>> response) {
                // Keyed by the session id captured above; the adapter then redraws the stars from
                // these answers.
                activity.getLiveInfo().sessionAnswers.put(sessionId, response.body());
                adapter.notifyDataSetChanged();
            }

            @Override
            public void onFailure(Call<List<Answer>> call, Throwable t) {
                if (Log.isE) Log.e(TAG, "getRating Failure: "+ t.getMessage());
            }
        });

        return root;
    }

    @Override
    public void onClick(View view) {
        if (view.getId() == R.id.close) {
            getFragmentManager().popBackStack();
        }
    }

    private class QuestionsAdapter extends BaseAdapter implements View.OnClickListener, RatingBar.OnRatingBarChangeListener {
        final LayoutInflater inflater = LayoutInflater.from(getActivity());
        final LiveInfo liveInfo;
        private boolean isPerQuestion;

        public QuestionsAdapter(LiveInfo liveInfo) {
            this.liveInfo = liveInfo;
            // Snapshot of the flag; when it is false, every row hides its rating bar and notes
            // button.
            this.isPerQuestion = getLiveActivity().getLiveInfo().isPerQuestion();
        }

        public void refreshIsPerQuestion() {
            final AbstractLiveActivity activity = getLiveActivity();
            // Null when the fragment has been detached before the position response arrives.
            if (null != activity) {
                boolean current = activity.getLiveInfo().isPerQuestion();
                if (this.isPerQuestion != current) {
                    // The flags differ, so flipping makes them equal again; the redraw happens
                    // only on an actual change.
                    this.isPerQuestion = !this.isPerQuestion;
                    notifyDataSetChanged();
                }
            }
        }

        public boolean isPerQuestion() {
            return isPerQuestion;
        }

        private List<Question> getQuestions() {
            // Read from the active session on every call, so the row count follows whatever
            // session the activity currently has.
            return getLiveActivity().getActiveSession().questions;
        }

        @Override
        public int getCount() {
            return getQuestions().size();
        }

        @Override
        public Question getItem(int i) {
            return getQuestions().get(i);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup viewGroup) {

            // Get item/view
            if (convertView == null) {
                convertView = inflater.inflate(R.layout.view_live_question_api, viewGroup, false);
            }

            // Get elements
            TextView questionNumber = (TextView) convertView.findViewById(R.id.liveQuestionNumber);
            TextView questionText = (TextView) convertView.findViewById(R.id.liveQuestionText);

            // Check if interview started
            boolean interviewStarted = getLiveActivity().isInterviewStarted();

            // Setup Rating
            List<Answer> sessionAnswers = liveInfo.getAnswers(getSessionId());
            // Answers align with questions by index; rows past the end of the answers list show 0
            // stars, so with 5 questions and 3 answers, rows 3 and 4 show 0.
            float rating = position < sessionAnswers.size() ? (float) sessionAnswers.get(position).getRating() : 0;
            RatingBar ratingView = (RatingBar) convertView.findViewById(R.id.rating);
            // INVISIBLE rather than GONE keeps every row's layout the same whether or not ratings
            // are shown.
            ratingView.setVisibility(getLiveActivity().isRatingsAllowed() && isPerQuestion ? View.VISIBLE : View.INVISIBLE);
            // The listener is attached before setRating, so the programmatic change on a recycled
            // row arrives with isUser false and is ignored.
            ratingView.setOnRatingBarChangeListener(this);
            // The row position in the tag is read back by onRatingChanged to find the answer.
            ratingView.setTag(position);
            ratingView.setRating(rating);
            ratingView.setNumStars(getLiveActivity().getGradingScale());
            ratingView.setEnabled(interviewStarted);

            // Setup Notes
            View notesView = convertView.findViewById(R.id.notes);
            notesView.setVisibility(getLiveActivity().isNotesAllowed() && isPerQuestion ? View.VISIBLE : View.INVISIBLE);
            notesView.setOnClickListener(this);
            notesView.setTag(position);
            notesView.setEnabled(interviewStarted);
            // Until the interview starts, the notes button is disabled and dimmed to 20% opacity.
            notesView.setAlpha(interviewStarted ? 1.0f : 0.2f);

            // Update elements
            int qn = position + 1;
            // Pads to two digits: position 0 gives "01", position 9 gives "10", and position 99
            // gives "100".
            String number = (qn < 10 ? "0" : "") + String.valueOf(qn);
            questionNumber.setText(number);
            questionText.setText(getItem(position).text);

            return convertView;
        }

        @Override
        public void onClick(View view) {
            // The position was put in the tag by getView.
            int position = (int) view.getTag();
            String answerId = null;
            List<Answer> sessionAnswers = liveInfo.getAnswers(getSessionId());
            if (position < sessionAnswers.size()) {
                answerId = sessionAnswers.get(position).id;
            }

            // Notes open only for rows that already have an answer, since the notes screen needs
            // its id.
            if (view.getId() == R.id.notes && answerId != null) {
                // Replaces the live info container and adds to the back stack, so close or back
                // returns to this list.
                getFragmentManager()
                        .beginTransaction()
                        .setCustomAnimations(R.anim.document_in, R.anim.document_out, R.anim.document_in, R.anim.document_out)
                        .replace(R.id.live_info_frag, LiveNotesFragment.getInstance(getPosition(), getInterview(), answerId), "frag_live_notes")
                        .addToBackStack(null)
                        .commit();
            }
        }

        @Override
        public void onRatingChanged(RatingBar ratingView, final float rating, boolean isUser) {
            // Ignores the changes getView makes while binding rows.
            if (!isUser) {
                return;
            }

            final int position = (int) ratingView.getTag();
            final List<Answer> answers = liveInfo.getAnswers(getSessionId());
            if(getLiveActivity() == null){
                return;
            }
            if (position < answers.size()) {
                // Convert score to rating
                int score = (int) (rating + 0.5f);
                Rating ratingObj = new Rating(score);
				hv.setRating(getPosition(), getInterview(), answers.get(position).id, ratingObj).enqueue(new Callback<ResponseBody>() {
                    @Override
                    public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
                        if (!response.isSuccessful()) {
                            // The toast needs an attached activity; if the fragment has been
                            // detached, the failure is silent.
                            if (getActivity() != null)
                                Toast.makeText(getActivity(), R.string.cannot_set_rating_now, Toast.LENGTH_LONG).show();
                            return;
                        }
						// Bounds are checked again because the answers list may have changed while
						// the request was in flight; the bar's float value is stored, not the
						// rounded score.
						if (position < answers.size()) {
                            answers.get(position).setRating(rating);
                        }
                    }

                    @Override
                    public void onFailure(Call<ResponseBody> call, Throwable t) {
                        if (getActivity() != null)
                            Toast.makeText(getActivity(), R.string.cannot_set_rating_now, Toast.LENGTH_LONG).show();
                    }
                });
            }
        }
    }
}
