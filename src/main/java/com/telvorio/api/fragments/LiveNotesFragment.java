/*
 * Lists the comments either for a whole interview or for a single answer, depending on whether the
 * answer argument is set. onCreateView first shows the comments cached in the host activity's
 * LiveInfo, then builds a client and calls refresh, which downloads the list, writes it back into
 * the matching LiveInfo cache and rebuilds the adapter. The add button opens the add-note dialog
 * from the popup provider for the same position, interview and answer. refresh does nothing until
 * onCreateView has created the client.
 */
package com.telvorio.api.fragments;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Context;
import android.graphics.PorterDuff;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.telvorio.api.TelvoRio;
import com.telvorio.api.R;
import com.telvorio.api.logging.Log;
import com.telvorio.api.model.evaluator.Comment;
import com.telvorio.api.persist.ApiState;
import com.telvorio.api.utils.ViewUtils;
import com.telvorio.api.webrtc.AbstractLiveActivity;
import com.telvorio.api.webrtc.LiveInfo;

import java.util.List;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

@TargetApi(16)
public class LiveNotesFragment extends Fragment implements View.OnClickListener {

    public static final String TAG = "LiveNotesFragment";

    /**
     * Bundle keys. ARG_ANSWER is set only by the three-argument getInstance, and its absence
     * selects the interview-wide comments.
     */
    public static final String ARG_POSITION = "position";
    public static final String ARG_INTERVIEW = "interview";
    public static final String ARG_ANSWER = "answer";

    /**
     * The list currently shown, taken from the LiveInfo cache and then replaced by each refresh
     * response.
     */
    List<Comment> comments;
    NotesAdapter adapter;
    View root;

    TelvoRio.Live telvoRio;

    /**
     * Builds a fragment without an answer argument, so getAnswer returns null and the
     * interview-wide comments are used.
     */
    public static LiveNotesFragment getInstance(String position, String interview) {
        LiveNotesFragment fragment = new LiveNotesFragment();

        Bundle args = new Bundle();
        args.putString(ARG_POSITION, position);
        args.putString(ARG_INTERVIEW, interview);
        fragment.setArguments(args);

        return fragment;
    }

    /**
     * Builds a fragment scoped to one answer; its comments are cached in perAnswerComments under
     * the answer id.
     */
    public static LiveNotesFragment getInstance(String position, String interview, String answer) {
        LiveNotesFragment fragment = new LiveNotesFragment();

        Bundle args = new Bundle();
        args.putString(ARG_POSITION, position);
        args.putString(ARG_INTERVIEW, interview);
        args.putString(ARG_ANSWER, answer);
        fragment.setArguments(args);

        return fragment;
    }

    public String getPosition() {
        return getArguments().getString(ARG_POSITION);
    }

    public String getInterview() {
        return getArguments().getString(ARG_INTERVIEW);
    }

    public String getAnswer() {
        return getArguments().getString(ARG_ANSWER);
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);

        // Fails fast, because getLiveActivity casts without checking and onCreateView reads
        // LiveInfo through it.
        if (!(activity instanceof AbstractLiveActivity)) {
            throw new RuntimeException("This requires an AbstractLiveActivity.");
        }
    }

    public AbstractLiveActivity getLiveActivity() {
        return (AbstractLiveActivity) getActivity();
    }

    public ApiState.PopupProvider getPopupProvider() {
        return (ApiState.PopupProvider) ApiState.getInstance().getAppStateAdapter();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        root = inflater.inflate(R.layout.frag_live_notes, container, false);

        // The cached list may be null, e.g. before any fetch for this answer; refreshAdapter then
        // leaves the list empty until refresh returns.
        comments = getAnswer() != null ? getLiveActivity()
                .getLiveInfo().perAnswerComments.get(getAnswer()) : getLiveActivity()
                .getLiveInfo().comments;

        Toolbar toolbar = (Toolbar) root.findViewById(R.id.notes_toolbar);
        toolbar.setTitle(R.string.comments);
        toolbar.setNavigationIcon(R.drawable.live_notes_sm);
        toolbar.setTitleTextColor(getResources().getColor(R.color.white));

        refreshAdapter();

        View addComment = root.findViewById(R.id.add_comment);
        addComment.setOnClickListener(this);
        // MULTIPLY tints the button's existing background with the blue colour instead of
        // replacing it.
        addComment.getBackground()
                .setColorFilter(getResources().getColor(R.color.info_blue_aa), PorterDuff.Mode.MULTIPLY);

        Class<TelvoRio.Live> lClass = TelvoRio.Live.class;
        LiveInfo liveInfo = getLiveActivity().getLiveInfo();
        // Unlike the info screen, the host is taken from LiveInfo rather than from the fragment
        // arguments.
        telvoRio = TelvoRio.create(lClass, getActivity(), liveInfo.host);

        // This must run after telvoRio is set, because refresh() does nothing while telvoRio is
        // null.
        refresh();

        return root;
    }

    /**
     * A new adapter is built on each refresh; nothing happens until the view exists and a list is
     * available.
     */
    private void refreshAdapter() {
        if (root != null && comments != null) {
            adapter = new NotesAdapter(getActivity(), comments);
            ListView listView = (ListView) root.findViewById(R.id.listView);
            listView.setAdapter(adapter);
        }
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        if (id == R.id.add_comment) {
            if (Log.isV) {
                Log.v(TAG, "Add comment requested");
            }
            // Passes the same position, interview and answer to the add-note dialog; answer is
            // null for interview-wide comments.
            getPopupProvider().getLiveAddNote(getPosition(), getInterview(), getAnswer())
                    .show(getFragmentManager(), "frag_live_add_comment");
        }
    }

    public void refresh() {
        LiveInfo liveInfo = getLiveActivity().getLiveInfo();
        // Before onCreateView the client is null and this method does nothing.
        if (telvoRio != null) {
            final String answer = getAnswer();
            if (answer == null) {
                telvoRio.getComments(liveInfo.position, liveInfo.interview)
                        .enqueue(new Callback<List<Comment>>() {
                            @Override
                            public void onResponse(Call<List<Comment>> call, Response<List<Comment>> response) {
                                // A response that arrives after the fragment has left its activity
                                // is dropped.
                                if (getLiveActivity() == null) {
                                    return;
                                }
                                // The response is written back to the shared cache so the next
                                // notes screen opened for this interview starts from it; a null
                                // body clears the cache.
                                getLiveActivity().getLiveInfo().comments = response.body();
                                comments = response.body();
                                refreshAdapter();
                            }

                            @Override
                            public void onFailure(Call<List<Comment>> call, Throwable t) {
                                if (Log.isE) {
                                    Log.e(TAG, "getComments Failure: " + t.getMessage());
                                }
                            }
                        });
            } else {
                telvoRio.getComments(liveInfo.position, liveInfo.interview, answer)
                        .enqueue(new Callback<List<Comment>>() {
                            @Override
                            public void onResponse(Call<List<Comment>> call, Response<List<Comment>> response) {
                                if (getLiveActivity() == null) {
                                    return;
                                }
                                // Cached under the answer id, so the per-answer lists stay
                                // separate from the interview-wide list.
                                getLiveActivity().getLiveInfo().perAnswerComments.put(answer, response.body());
                                comments = response.body();
                                refreshAdapter();
                            }

                            @Override
                            public void onFailure(Call<List<Comment>> call, Throwable t) {
                                if (Log.isE) {
                                    Log.e(TAG, "getComments Failure: " + t.getMessage());
                                }
                            }
                        });
            }
        }
    }

    /**
     * One row per comment, showing the author's full name, the text and the creation date without
     * the year; recycled rows are reused through convertView.
     */
    public static class NotesAdapter extends ArrayAdapter<Comment> {

        LayoutInflater inflater;

        public NotesAdapter(Context context, List<Comment> objects) {
            super(context, 0, objects);
            inflater = LayoutInflater.from(context);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // A view is inflated only when no recycled row is available; all three text fields are
            // then set again for the new position.
            if (convertView == null) {
                convertView = inflater.inflate(R.layout.view_live_note, parent, false);
            }

            ((TextView) convertView.findViewById(R.id.name)).setText(getItem(position).author.fullName);
            ((TextView) convertView.findViewById(R.id.comment)).setText(getItem(position).text);
            ((TextView) convertView.findViewById(R.id.date)).setText(ViewUtils.makeDateNoYear(convertView.getContext(),
                    getItem(position).createDate));

            return convertView;
        }
    }
}
