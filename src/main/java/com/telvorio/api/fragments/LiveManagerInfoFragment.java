/*
 * Shows the evaluation controls for a live interview: a star rating, yes/no/maybe recommendation
 * buttons, and buttons that open the schedule, questions, notes and tags. onCreateView sets up the
 * views from the shared LiveInfo held by the host AbstractLiveActivity. It then starts several
 * asynchronous requests whose callbacks write results back into that same LiveInfo and re-run the
 * availability refreshes that depend on them. Rating and recommendation changes by the user are
 * posted to the server, and LiveInfo is updated only when the server accepts them. The telvoRio
 * client exists only after onCreateView, so requestTagsSync and the posting methods depend on that
 * call having run.
 */
package com.telvorio.api.fragments;

import android.annotation.TargetApi;
import android.app.Activity;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RatingBar;
import android.widget.TextView;
import android.widget.Toast;

import com.telvorio.api.TelvoRio;
import com.telvorio.api.R;
import com.telvorio.api.logging.Log;
import com.telvorio.api.model.Interview;
import com.telvorio.api.model.evaluator.Account;
import com.telvorio.api.model.evaluator.Answer;
import com.telvorio.api.model.evaluator.Comment;
import com.telvorio.api.model.evaluator.Position;
import com.telvorio.api.model.evaluator.Question;
import com.telvorio.api.model.evaluator.Session;
import com.telvorio.api.model.evaluator.posts.Decision;
import com.telvorio.api.model.evaluator.posts.Rating;
import com.telvorio.api.persist.ApiState;
import com.telvorio.api.utils.Utils;
import com.telvorio.api.views.PopupHelper;
import com.telvorio.api.webrtc.AbstractLiveActivity;
import com.telvorio.api.webrtc.LiveInfo;

import java.util.List;

import okhttp3.ResponseBody;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

@TargetApi(11)
public class LiveManagerInfoFragment extends Fragment implements View.OnClickListener, RatingBar.OnRatingBarChangeListener {
    public static final String TAG = "LiveManagerInfoFragment";
    /**
     * Bundle keys written by newInstance and read back by getHVHost, getUsername and getCode.
     */
    public static final String ARG_HOST = "host";
    public static final String ARG_USERNAME = "username";
    public static final String ARG_CODE = "code";

    /**
     * Created in onCreateView and null before it; requestTagsSync, setRemoteRating and
     * setRecommendation all call through it.
     */
    TelvoRio.Live telvoRio;

    View root;
    View notes;
    TextView yes;
    TextView no;
    TextView maybe;
    RatingBar ratingBar;
    /**
     * Holds the most recently opened tags popup so that requestTagsSync can refresh it when tag
     * data arrives after the popup is already showing.
     */
    PopupHelper tagsHelper;
    /**
     * Lazily cached by getInterview; read the field only through that method.
     */
    Interview interview;

    /**
     * Stores the host, username and code as arguments so they survive fragment re-creation; the
     * schedule screen is later built from the same three values.
     */
    public static LiveManagerInfoFragment newInstance(String host, String username, String code) {
        LiveManagerInfoFragment f = new LiveManagerInfoFragment();
        Bundle args = new Bundle();
        args.putString(ARG_HOST, host);
        args.putString(ARG_USERNAME, username);
        args.putString(ARG_CODE, code);
        f.setArguments(args);
        return f;
    }

    public LiveManagerInfoFragment() {}

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);

        // Fails fast at attach time, because getLiveActivity and every method that reads LiveInfo
        // cast getActivity() without checking.
        if (!(activity instanceof AbstractLiveActivity)) {
            throw new RuntimeException("This requires an AbstractLiveActivity.");
        }
    }

    /**
     * The cast assumes the app state adapter also implements PopupProvider; if it does not, a
     * ClassCastException is thrown at the call.
     */
    public ApiState.PopupProvider getPopupProvider() {
        return (ApiState.PopupProvider) ApiState.getInstance().getAppStateAdapter();
    }

    public AbstractLiveActivity getLiveActivity() {
        return (AbstractLiveActivity) getActivity();
    }

    public String getPositionId() {
        return getLiveActivity().getLiveInfo().position;
    }

    public String getInterviewId() {
        return getLiveActivity().getLiveInfo().interview;
    }

    public String getHVHost() {
        return getArguments().getString(ARG_HOST);
    }

    public String getUsername() {
        return getArguments().getString(ARG_USERNAME);
    }

    public String getCode() {
        return getArguments().getString(ARG_CODE);
    }

    /**
     * The first call reads the live interview from the app state adapter and later calls reuse it.
     * A null result is not cached, so the adapter is asked again on the next call.
     */
    public Interview getInterview() {
        if (interview == null) {
            interview = ApiState.getInstance().getAppStateAdapter().getLiveInterview();
        }
        return interview;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        root = inflater.inflate(R.layout.frag_live_manager_info, container, false);
        // Setting a listener makes the root clickable, so taps on its background are consumed here
        // instead of reaching views underneath; onClick ignores them.
        root.setOnClickListener(this);
        root.findViewById(R.id.schedule).setOnClickListener(this);
        root.findViewById(R.id.questions).setOnClickListener(this);
        root.findViewById(R.id.close).setOnClickListener(this);
        root.findViewById(R.id.tags).setOnClickListener(this);

        notes = root.findViewById(R.id.notes);
        notes.setOnClickListener(this);

        // Read once at view creation: until the interview has started, the recommendation buttons
        // and rating bar are disabled and dimmed to 20% alpha.
        boolean interviewStarted = getLiveActivity().isInterviewStarted();
        yes = (TextView) root.findViewById(R.id.yes);
        yes.setOnClickListener(this);
        yes.setEnabled(interviewStarted);
        yes.setAlpha(interviewStarted ? 1.f : .2f);

        no = (TextView) root.findViewById(R.id.no);
        no.setOnClickListener(this);
        no.setEnabled(interviewStarted);
        no.setAlpha(interviewStarted ? 1.f : .2f);

        maybe = (TextView) root.findViewById(R.id.maybe);
        maybe.setOnClickListener(this);
        maybe.setEnabled(interviewStarted);
        maybe.setAlpha(interviewStarted ? 1.f : .2f);

        final LiveInfo info = getLiveActivity().getLiveInfo();
        ratingBar = (RatingBar) root.findViewById(R.id.rating);
        // Shows the cached rating first; the getMyEvaluation callback below overwrites it with the
        // server value.
        ratingBar.setRating(info.rating);
        ratingBar.setOnRatingBarChangeListener(this);
        ratingBar.setEnabled(interviewStarted);
        // The star count comes from the interview's grading scale, e.g. a scale of 5 gives five
        // stars.
        ratingBar.setNumStars(getInterview().grading_scale);

        String recommendation = info.recommendation;
        // Maps the stored string to its button; any other value, including null, highlights no
        // button.
        onRefreshRecommendation("yes".equals(recommendation)                ? yes
                        : "no".equals(recommendation)    ? no
                        : "maybe".equals(recommendation) ? maybe
                                                        : null);

        final String position = info.position;
        final String interview = info.interview;
        // Captured once so that the getRating response is stored under the room that was active
        // when the view was created, even if the active room changes before the response arrives.
        final String session = getLiveActivity().getActiveRoomId();

        // The client is bound to the host passed in the arguments.
        telvoRio = TelvoRio.create(TelvoRio.Live.class, getActivity(), getHVHost());

        // The filter selects the single interview by id, and only the first element of the result
        // is used.
        telvoRio.getMyEvaluation("[id:eq:" + interview + "]")
                .enqueue(new Callback<List<com.telvorio.api.model.evaluator.Interview>>() {
                    @Override
                    public void onResponse(Call<List<com.telvorio.api.model.evaluator.Interview>> call,
                                           Response<List<com.telvorio.api.model.evaluator.Interview>> response) {
                        // On an unsuccessful, null or empty result the cached rating and
                        // recommendation stay as they are.
                        if (!response.isSuccessful() || response.body() == null || response.body().isEmpty()) {
                            return;
                        }
                        com.telvorio.api.model.evaluator.Interview interview = response.body().get(0);
                        Double d = interview.myEvaluation.averageRating;
                        // A missing average becomes 0, e.g. null gives 0.0f and 3.5 gives 3.5f.
                        info.rating = d != null ? d.floatValue() : 0;
                        info.recommendation = interview.myEvaluation.decision;
                        ratingBar.setRating(info.rating);
                        onRefreshRecommendation(info.recommendation);
                    }

                    @Override
                    public void onFailure(Call<List<com.telvorio.api.model.evaluator.Interview>> call, Throwable t) {
                        if (Log.isE) {
                            Log.e(TAG, "getMyEvaluation Failure: " + t.getMessage());
                        }
                    }
                });
        telvoRio.getComments(position, interview).enqueue(new Callback<List<Comment>>() {
            @Override
            public void onResponse(Call<List<Comment>> call, Response<List<Comment>> response) {
                // Stored as returned; Retrofit gives a null body for an unsuccessful response, so
                // this can replace a cached list with null.
                info.comments = response.body();
            }

            @Override
            public void onFailure(Call<List<Comment>> call, Throwable t) {
                if (Log.isE) {
                    Log.e(TAG, "getComments Failure: " + t.getMessage());
                }
            }
        });
        telvoRio.getPosition(position).enqueue(new Callback<Position>() {
            @Override
            public void onResponse(Call<Position> call, Response<Position> response) {
                // The refreshes run again now that positionOnSync is set, because the tag owner
                // check and the per-question mode read it.
                info.positionOnSync = response.body();
                refreshPerQuestionInformation(info);
                refreshTagAvailability(info);
                refreshNotesAvailability(info);
            }

            @Override
            public void onFailure(Call<Position> call, Throwable t) {
                if (Log.isE) {
                    Log.e(TAG, "getPosition Failure: " + t.getMessage());
                }
            }
        });

        telvoRio.getRating(position, interview, session).enqueue(new Callback<List<Answer>>() {
            @Override
            public void onResponse(Call<List<Answer>> call, Response<List<Answer>> response) {
                // Kept per session id in sessionAnswers; the body may be null on an unsuccessful
                // response.
                info.sessionAnswers.put(session, response.body());
            }

            @Override
            public void onFailure(Call<List<Answer>> call, Throwable t) {
                if (Log.isE) {
                    Log.e(TAG, "getRating Failure: " + t.getMessage());
                }
            }
        });
        telvoRio.getMyAccount().enqueue(new Callback<Account>() {
            @Override
            public void onResponse(Call<Account> call, Response<Account> response) {
                // The tags button needs both the account and the synced position, so each callback
                // re-runs refreshTagAvailability. Whichever of the two arrives second is the one
                // that can enable the button.
                info.account = response.body();
                refreshTagAvailability(info);
            }

            @Override
            public void onFailure(Call<Account> call, Throwable t) {
                if (Log.isE) {
                    Log.e(TAG, "getMyAccount Failure: " + t.getMessage());
                }
            }
        });

        // First pass of the refreshes using whatever LiveInfo holds now; the callbacks above
        // re-run some of them as data arrives.
        refreshPerQuestionInformation(info);
        requestTagsSync(info);
        refreshTagAvailability(info);
        refreshNotesAvailability(info);
        refreshRatingAvailability();
        refreshRecommendationAvailability();
        refreshMaybeAvailability(info);

        Session s = getLiveActivity().getActiveSession();
        // Without an active session the questions button keeps the state set in the layout.
        if (s != null) {
            onRefreshQuestions(s.questions);
        }
        return root;
    }

    private void refreshPerQuestionInformation(LiveInfo info) {
        // In per-question mode the bar becomes read-only with half-star steps so fractional values
        // such as 3.5 display; otherwise the user sets whole stars.
        boolean per = info != null && info.isPerQuestion();
        ratingBar.setIsIndicator(per);
        ratingBar.setStepSize(per ? 0.5f : 1.f);
    }

    public void onOrientationChange() {
        View view = root.findViewById(R.id.main_info);
        // Adding 0.5 before the int cast rounds to the nearest pixel, e.g. 47.6 becomes 48. Only
        // the top padding changes.
        int dim = (int) (getResources().getDimension(R.dimen.live_info_pad_height) + 0.5f);
        view.setPadding(view.getPaddingLeft(), dim, view.getPaddingRight(), view.getPaddingBottom());
    }

    /**
     * Fetches the interview with its tags, stores it in interviewForTags with a parent Position
     * that carries only the position id, and refreshes the tags popup if one was opened before the
     * data arrived.
     */
    public void requestTagsSync(final LiveInfo liveInfo) {
        final String positionId = getPositionId();

        telvoRio.getTags("[id:eq:" + getInterviewId() + "]")
                .enqueue(new Callback<List<com.telvorio.api.model.evaluator.Interview>>() {
                    @Override
                    public void onResponse(Call<List<com.telvorio.api.model.evaluator.Interview>> call,
                                           Response<List<com.telvorio.api.model.evaluator.Interview>> response) {
                        Position parent = new Position(null);
                        parent.id = positionId;

                        if (!response.isSuccessful() || response.body() == null || response.body().isEmpty()) {
                            return;
                        }
                        liveInfo.interviewForTags = response.body().get(0);
                        liveInfo.interviewForTags.setPrefParent(parent);

                        if (tagsHelper != null) {
                            getPopupProvider().refreshTagsPopup(tagsHelper, liveInfo.interviewForTags);
                        }
                    }

                    @Override
                    public void onFailure(Call<List<com.telvorio.api.model.evaluator.Interview>> call, Throwable t) {}
                });
    }

    @Override
    public void onClick(View v) {
        if (v == root) {
            // just in case any event passes through
            return;
        }

        // Null when the fragment is detached; the tags and recommendation branches then skip their
        // work.
        LiveInfo l = getLiveActivity() != null ? getLiveActivity().getLiveInfo() : null;

        int id = v.getId();
        if (id == R.id.close) {
            getFragmentManager().popBackStack();
        } else if (id == R.id.questions) {
            // The questions, schedule and notes screens each replace this fragment in
            // live_info_frag and are added to the back stack, so the close button or back returns
            // here.
            getFragmentManager().beginTransaction()
                    .setCustomAnimations(R.anim.document_in, R.anim.document_out, R.anim.document_in, R.anim.document_out)
                    .replace(R.id.live_info_frag, LiveQuestionsFragment.getInstance(getPositionId(), getInterviewId()))
                    .addToBackStack(null)
                    .commit();
        } else if (id == R.id.schedule) {
            getFragmentManager().beginTransaction()
                    .setCustomAnimations(R.anim.document_in, R.anim.document_out, R.anim.document_in, R.anim.document_out)
                    .replace(R.id.live_info_frag,
                    LiveScheduleFragment.newInstance(getHVHost(), getUsername(), getCode(), false))
                    .addToBackStack(null)
                    .commit();
        } else if (id == R.id.notes) {
            // Registered under the tag "frag_live_notes" so the notes fragment can be found with
            // findFragmentByTag.
            getFragmentManager().beginTransaction()
                    .setCustomAnimations(R.anim.document_in, R.anim.document_out, R.anim.document_in, R.anim.document_out)
                    .replace(R.id.live_info_frag, LiveNotesFragment.getInstance(getPositionId(), getInterviewId()),
                            "frag_live_notes")
                    .addToBackStack(null)
                    .commit();
        } else if (id == R.id.tags) {
            if (l != null) {
                com.telvorio.api.model.evaluator.Interview interview = l.interviewForTags;
                // A new popup is built on each tap. interviewForTags may still be null if
                // requestTagsSync has not returned yet.
                tagsHelper = getPopupProvider().getTagsPopup(getLiveActivity(), getPositionId(), interview);
                tagsHelper.showPopup(v.getContext(), v, 0, 0);
                getPopupProvider().refreshTagsPopup(tagsHelper, interview);
            }
        } else if (id == R.id.yes || id == R.id.no || id == R.id.maybe) {
            // The highlight changes at once, while LiveInfo.recommendation changes only when the
            // server accepts the post.
            onRefreshRecommendation(v);
            if (l != null) {
                if (id == R.id.yes) {
                    setRecommendation(l, "yes");
                } else if (id == R.id.no) {
                    setRecommendation(l, "no");
                } else if (id == R.id.maybe) {
                    setRecommendation(l, "maybe");
                }
            }
        }
    }

    private void onRefreshQuestions(List<Question> qs) {
        // A null or empty question list disables and dims the questions button.
        boolean enabled = qs != null && qs.size() > 0;
        root.findViewById(R.id.questions).setEnabled(enabled);
        root.findViewById(R.id.questions).setAlpha(enabled ? 1.f : .2f);
    }

    private void refreshNotesAvailability(LiveInfo info) {
        boolean isPer = info != null && info.isPerQuestion();
        // Notes are enabled only when the interview allows them and per-question mode is off.
        boolean enabled = getInterview().notes_allowed && !isPer;
        root.findViewById(R.id.notes).setEnabled(enabled);
        root.findViewById(R.id.notes).setAlpha(enabled ? 1.f : .2f);
    }

    private void refreshRatingAvailability() {
        // GONE hides the rating box and also removes the space it takes in the layout.
        root.findViewById(R.id.ratingBox).setVisibility(getInterview().ratings_allowed ? View.VISIBLE : View.GONE);
    }

    private void refreshRecommendationAvailability() {
        root.findViewById(R.id.decisionBox).setVisibility(getInterview().recommendations_allowed
                        ? View.VISIBLE
                        : View.GONE);
    }

    /**
     * Tags are enabled only when the user's account is known, is a tag admin, and its id matches
     * the owner of the synced position. Until the position arrives, the owner id stays null.
     */
    private void refreshTagAvailability(LiveInfo info) {
        boolean enabled = false;

        if (info != null && info.account != null) {
            String owner = null;
            if (info.positionOnSync != null && info.positionOnSync.account != null) {
                owner = info.positionOnSync.account.id;
            }
            boolean isOwner = Utils.equalsWithNulls(info.account.id, owner);

            enabled = info.account != null && info.account.isTagAdmin() && isOwner;
        }
        root.findViewById(R.id.tags).setEnabled(enabled);
        root.findViewById(R.id.tags).setAlpha(enabled ? 1.f : .2f);
    }

    private void refreshMaybeAvailability(LiveInfo info) {
        // The maybe button defaults to visible when no activity is attached.
        boolean isAllowed = getLiveActivity() != null ? getLiveActivity().isMaybeAllowed() : true;
        maybe.setVisibility(isAllowed ? View.VISIBLE : View.GONE);
    }

    @Override
    public void onRatingChanged(RatingBar ratingBar, float rating, boolean fromUser) {
        // Only user changes are posted. The setRating calls in onCreateView and in the evaluation
        // callback report fromUser false, so they are not sent back to the server.
        if (fromUser) {
            LiveInfo l = getLiveActivity() != null ? getLiveActivity().getLiveInfo() : null;
            if (l != null) {
                // Rounds to the nearest whole star, e.g. 3.5 becomes 4 and 2.4 becomes 2.
                setRemoteRating(l, (int) (rating + 0.5f));
            }
        }
    }

    private void onRefreshRecommendation(String recommendation) {
        onRefreshRecommendation("yes".equals(recommendation)                ? yes
                        : "no".equals(recommendation)    ? no
                        : "maybe".equals(recommendation) ? maybe
                                                        : null);
    }

    /**
     * Fills the selected button and outlines the other two, or outlines all three when source is
     * null. The activity check is needed because resources are read through it.
     */
    private void onRefreshRecommendation(View source) {
        Activity a = getActivity();
        if (a != null) {
            yes.setBackgroundResource(yes == source ? R.drawable.white_circle_filled : R.drawable.white_circle);
            yes.setTextColor(a.getResources().getColor(yes == source ? R.color.info_blue_dd : R.color.white));

            no.setBackgroundResource(no == source ? R.drawable.white_circle_filled : R.drawable.white_circle);
            no.setTextColor(a.getResources().getColor(no == source ? R.color.info_blue_dd : R.color.white));

            maybe.setBackgroundResource(maybe == source ? R.drawable.white_circle_filled : R.drawable.white_circle);
            maybe.setTextColor(a.getResources().getColor(maybe == source ? R.color.info_blue_dd : R.color.white));
        }
    }

    /**
     * Posts the star count for the current position and interview. LiveInfo.rating is set only on
     * success; otherwise a toast is shown and the bar keeps the value the user picked.
     */
    private void setRemoteRating(final LiveInfo liveInfo, final int numStars) {
        Rating r = new Rating(numStars);
        telvoRio.setRating(getPositionId(), getInterviewId(), r).enqueue(new Callback<ResponseBody>() {
            @Override
            public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
                if (!response.isSuccessful()) {
                    if (getActivity() != null)
                        Toast.makeText(getActivity(), R.string.cannot_set_rating_now, Toast.LENGTH_LONG).show();
                    return;
                }
                liveInfo.rating = numStars;
            }

            @Override
            public void onFailure(Call<ResponseBody> call, Throwable t) {
                Toast.makeText(getActivity(), R.string.cannot_set_rating_now, Toast.LENGTH_LONG).show();
            }
        });
    }

    /**
     * Posts the decision string ("yes", "no" or "maybe") and stores it in LiveInfo only on
     * success; otherwise a toast is shown.
     */
    private void setRecommendation(final LiveInfo liveInfo, final String recommendation) {
        Decision decision = new Decision(recommendation);
        telvoRio.setRecommendation(getPositionId(),
                        getInterviewId(),
                        decision).enqueue(new Callback<ResponseBody>() {
            @Override
            public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
                if (!response.isSuccessful()) {
                    if (getActivity() != null)
                        Toast.makeText(getActivity(), R.string.cannot_set_recommendation_now, Toast.LENGTH_LONG).show();
                    return;
                }
                liveInfo.recommendation = recommendation;
            }

            @Override
            public void onFailure(Call<ResponseBody> call, Throwable t) {
                Toast.makeText(getActivity(), R.string.cannot_set_recommendation_now, Toast.LENGTH_LONG).show();
            }
        });
    }
}
