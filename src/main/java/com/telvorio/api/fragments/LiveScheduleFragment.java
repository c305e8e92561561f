/*
 * Shows the sessions of a live interview and lets the user join one of their own. The adapter
 * starts with LiveInfo's full session list. On resume, getLiveInfo caches the LiveInfo and
 * requests the sessions for the username and interview code, then swaps the fetched list into the
 * adapter when the response arrives. Each row's join button asks the activity to join that
 * session's room. When picking a session is required, close does not dismiss the fragment and
 * hands off to onClickStolenBySchedule instead.
 */
package com.telvorio.api.fragments;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Context;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.telvorio.api.R;
import com.telvorio.api.model.evaluator.Session;
import com.telvorio.api.utils.ViewUtils;
import com.telvorio.api.webrtc.AbstractLiveActivity;
import com.telvorio.api.webrtc.LiveInfo;

import java.util.List;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

@TargetApi(Build.VERSION_CODES.ICE_CREAM_SANDWICH)
public class LiveScheduleFragment extends Fragment implements View.OnClickListener {
    public static final String TAG = "LiveScheduleFragment";

    public static final String ARG_HOST = "host";
    public static final String ARG_USERNAME = "username";
    public static final String ARG_CODE = "code";
    public static final String ARG_MUST_PICK = "must_pick";

    /**
     * All four values go into the arguments bundle so they survive re-creation.
     */
    public static LiveScheduleFragment newInstance(final String hvHost, final String username, final String interviewCode, boolean isPickRequired) {
        LiveScheduleFragment fragment = new LiveScheduleFragment();
        Bundle b = new Bundle();
        b.putString(ARG_HOST, hvHost);
        b.putString(ARG_USERNAME, username);
        b.putString(ARG_CODE, interviewCode);
        b.putBoolean(ARG_MUST_PICK, isPickRequired);
        fragment.setArguments(b);
        return fragment;
    }

    View root;
    ListView listView;
    SessionAdapter adapter;
    LiveInfo liveInfo;

    public AbstractLiveActivity getLiveActivity() {
        return (AbstractLiveActivity) getActivity();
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

    public boolean getIsPickRequired() {
        return getArguments().getBoolean(ARG_MUST_PICK);
    }

    /**
     * The request is sent only when a non-null LiveInfo is first cached; later calls, including
     * the ones getView makes for each row, return the cache without fetching again.
     */
    public LiveInfo getLiveInfo() {
        if (liveInfo == null) {
            liveInfo = getLiveActivity().getLiveInfo();
            if (liveInfo != null) {
                liveInfo.requestSessions(getUsername(), getCode(), new Callback<List<Session>>() {
                    @Override
                    public void onResponse(Call<List<Session>> call, Response<List<Session>> response) {
                        // The adapter exists by now because onCreateView runs before onResume,
                        // which triggers this request.
                        adapter.replace(response.body());
                    }

                    @Override
                    public void onFailure(Call<List<Session>> call, Throwable t) {}
                });
            }
        }
        return liveInfo;
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        if (!(activity instanceof AbstractLiveActivity)) {
            throw new RuntimeException("This requires an AbstractLiveActivity.");
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Called for its side effect of starting the session request on the first resume.
        getLiveInfo();
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        root = inflater.inflate(R.layout.frag_live_schedule, container, false);
        root.findViewById(R.id.close).setOnClickListener(this);
        root.setOnClickListener(this); // stop clicks from affecting underlying
        listView = (ListView) root.findViewById(R.id.listView);

        // Reads LiveInfo directly rather than through getLiveInfo, so building the view sends no
        // request.
        adapter = new SessionAdapter(getLiveActivity().getLiveInfo().getAllSessions());
        listView.setAdapter(adapter);

        return root;
    }

    @Override
    public void onClick(View view) {
        if (view.getId() == R.id.close) {
            // When a pick is required, closing is diverted instead of popping the fragment.
            if (getIsPickRequired()) {
                onClickStolenBySchedule(view.getContext());
            } else {
                getFragmentManager().popBackStack();
            }
        }
    }

    /**
     * Static so it can be called with only a Context: inside a live activity it offers the leave
     * dialog, and anywhere else it shows a toast asking the user to pick a session.
     */
    public static void onClickStolenBySchedule(final Context context) {
        if (context instanceof AbstractLiveActivity) {
            ((AbstractLiveActivity) context).showLeaveInterviewDialog();
        } else {
            Toast.makeText(context, R.string.pick_a_session, Toast.LENGTH_SHORT).show();
        }
    }

    private class SessionAdapter extends BaseAdapter implements View.OnClickListener {
        final LayoutInflater inflater = LayoutInflater.from(getActivity());
        List<Session> sessions;

        public SessionAdapter(final List<Session> sessions) {
            this.sessions = sessions;
        }

        /**
         * Swaps the list reference and redraws all rows.
         */
        public void replace(final List<Session> sessions) {
            this.sessions = sessions;
            notifyDataSetChanged();
        }

        @Override
        public int getCount() {
            return sessions.size();
        }

        @Override
        public Session getItem(int i) {
            return sessions.get(i);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup viewGroup) {
            // Get item/view
            if (convertView == null) {
                convertView = inflater.inflate(R.layout.view_live_schedule, viewGroup, false);
            }
            Session session = getItem(position);

            boolean finished = session.isFinished();
            // Finished sessions are drawn at half opacity across the name, time, participants and
            // divider.
            float alpha = finished ? 0.5f : 1f;

            // Get elements
            final TextView text = (TextView) convertView.findViewById(R.id.session_name);
            text.setText(session.name);
            text.setAlpha(alpha);

            final ImageView statusView = (ImageView) convertView.findViewById(R.id.status);
            statusView.setImageResource(session.getStatusIcon());

            final TextView timeView = (TextView) convertView.findViewById(R.id.session_time);
            timeView.setText(ViewUtils.makeTimeShortNotUTC(convertView.getContext(), session.startTime));
            timeView.setAlpha(alpha);

            // A lone session counts as current, so its join button never shows.
            final boolean isOnlySession = sessions.size() == 1;
            final boolean isMySession = getLiveInfo().isMySession(session);
            // The enter button is hidden for the session already joined
            final boolean isCurrentSession = isOnlySession || getLiveActivity().isActiveSession(session);

            final View joinButton = convertView.findViewById(R.id.enter_button);
            joinButton.setOnClickListener(this);
            joinButton.setTag(position);
            // Visible only for the user's own session that is neither finished nor current;
            // INVISIBLE keeps the row layout stable.
            joinButton.setVisibility(isMySession && !finished && !isCurrentSession ? View.VISIBLE : View.INVISIBLE);

            // A null participant list counts as empty; at most the first three participants are
            // shown, and unused name views are GONE.
            final int qs = session.participants != null ? session.participants.size() : 0;

            TextView q1 = (TextView) convertView.findViewById(R.id.participant1);
            q1.setVisibility(qs > 0 ? View.VISIBLE : View.GONE);
            q1.setText(qs > 0 ? fixName(session.participants.get(0).fullName) : "");
            q1.setAlpha(alpha);

            TextView q2 = (TextView) convertView.findViewById(R.id.participant2);
            q2.setVisibility(qs > 1 ? View.VISIBLE : View.GONE);
            q2.setText(qs > 1 ? fixName(session.participants.get(1).fullName) : "");
            q2.setAlpha(alpha);

            TextView q3 = (TextView) convertView.findViewById(R.id.participant3);
            q3.setVisibility(qs > 2 ? View.VISIBLE : View.GONE);
            q3.setText(qs > 2 ? fixName(session.participants.get(2).fullName) : "");
            q3.setAlpha(alpha);

            View line = convertView.findViewById(R.id.horizontal_line);
            line.setAlpha(alpha);

            return convertView;
        }

        /**
         * Shortens a full name to its first word plus the initial of its last word: "First Middle
         * Last" gives "First L.", a single word is returned unchanged, and null gives "".
         */
        private String fixName(final String name) {
            if (name == null) return "";
            final String[] names = name.split(" ");
            final int lastElement = names.length - 1;
            // Java's split drops trailing empty strings, so a name made only of spaces gives an
            // empty array and the result is "".
            return names.length > 0 ? names[0] + (names.length > 1 && names[lastElement].length() > 0 ? " "+ names[lastElement].charAt(0) +"." : "") : "";
        }

        @Override
        public void onClick(View view) {
            // The tag holds the row position; the activity joins the room identified by that
            // session's code.
            int position = (int)view.getTag();
            Session session = getItem(position);
            getLiveActivity().joinRoom(session.code);
        }
    }
}
