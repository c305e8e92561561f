/*
 * Shows an information panel for the current live interview: the other party's name, the position,
 * the duration, the scheduled time range, and two contact entries for a phone call and an email.
 * The interview comes lazily from the shared app state and is cached in a field, so all later
 * reads see the same object. The creation flag decides whether the other party is labelled as the
 * company or as the candidate. Tapping a contact entry opens a confirmation dialog fragment, and
 * tapping close pops the back stack.
 */
package com.telvorio.api.fragments;

import android.content.Context;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.telvorio.api.R;
import com.telvorio.api.model.Interview;
import com.telvorio.api.persist.ApiState;
import com.telvorio.api.utils.CustomThemeWithPicasso;
import com.telvorio.api.utils.Utils;
import com.telvorio.api.utils.ViewUtils;

import java.text.DateFormat;
import java.util.Calendar;
import java.util.Date;

public class LiveOnDemandInfoFragment extends Fragment implements View.OnClickListener {
    public static final String EXTRA_IS_CANDIDATE = "candidate";
    Interview interview;
    View root;

    /**
     * The role goes into the argument bundle rather than a constructor, so the framework keeps it
     * when it re-creates the fragment.
     */
    public static LiveOnDemandInfoFragment newInstance(boolean isCandidate) {
        LiveOnDemandInfoFragment fragment = new LiveOnDemandInfoFragment();

        Bundle args = new Bundle();
        args.putBoolean(EXTRA_IS_CANDIDATE, isCandidate);
        fragment.setArguments(args);

        return fragment;
    }

    /**
     * Cached after the first non-null lookup; while the app state returns null, each call repeats
     * the lookup.
     */
    public Interview getInterview() {
        if (interview == null) {
            interview = ApiState.getInstance().getAppStateAdapter().getLiveInterview();
        }
        return interview;
    }

    public boolean isCandidate() {
        // Reads true when the key is absent, which gives the candidate's view.
        return getArguments().getBoolean(EXTRA_IS_CANDIDATE, true);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        root = inflater.inflate(R.layout.frag_live_od_info, container, false);
		// A candidate sees the "company" label with the interviewer's name; anyone else sees the
		// "candidate" label with the candidate's name.
		String company = getString(isCandidate() ? R.string.company_ : R.string.candidate_);
		String companyName = isCandidate() ? getInterview().interviewer : getInterview().candidate;
        setupText(R.id.company_title, company, false);
        setupText(R.id.company, companyName, false);
		setupText(R.id.position, getInterview().position, false);
		setupText(R.id.duration, getInterview().getFormattedLiveDuration(getActivity()), false);
        setupText(R.id.scheduled, getSchedule(getActivity()), false);
        // Only the two contact entries are made clickable, and both route to onClick below.
        setupText(R.id.call, "1.800.555.0199", true);
        setupText(R.id.email, "support@company.example", true);
        // Giving the root a listener makes it consume taps, so they do not reach views underneath;
        // onClick ignores them.
        root.setOnClickListener(this);
        root.findViewById(R.id.close).setOnClickListener(this);
        CustomThemeWithPicasso.applyCustomTheme(root, getInterview(), true);
        return root;
    }

    /**
     * Builds "start - end": the start comes from the stored start string, and the end is that time
     * plus the duration in minutes, formatted as a short time in the device locale.
     */
    private String getSchedule(Context context) {
        String start = getInterview().liveInterviewStartTime;
        String time = ViewUtils.makeTimeShort(context, start);

        Date currentDate = ViewUtils.getDate(context, start);
        Calendar calendarStart = Calendar.getInstance();
        calendarStart.setTime(currentDate);
        // Calendar rolls the sum over hours and days, so a 23:30 start with 60 minutes ends at
        // 00:30; only the clock time is shown.
        calendarStart.add(Calendar.MINUTE, getInterview().liveInterviewDurationMinutes);

        Date endTime = calendarStart.getTime();
        return time + " - " + DateFormat.getTimeInstance(DateFormat.SHORT).format(endTime);
    }

    private void setupText(int id, String text, boolean clickable) {
        TextView textView = (TextView) root.findViewById(id);
        textView.setText(text);
        if (clickable) {
            textView.setOnClickListener(this);
        }
    }

    @Override
    public void onClick(View view) {
        // Root taps only serve to swallow the event.
        if (view == root) {
            return;
        }

        int id = view.getId();
        if (id == R.id.close) {
            getFragmentManager().popBackStack();
        } else if (id == R.id.call) {
            String phoneNumber = "18005550199";
            // If this check fails, a toast is shown instead of the confirmation dialog.
            if (Utils.isCallable(getActivity(), phoneNumber)) {
                LiveInfoVerifyPhoneCallFragment
                        .getInstance(phoneNumber)
                        .show(getFragmentManager(), "live_info_verify_phone_call_frag");
            } else {
                Utils.showNoCallableAppToast(getActivity());
            }
        } else if (id == R.id.email) {
            Interview interview = getInterview();
            // Falls back to "unknown" when no live interview is stored.
            String interviewCode = interview != null ? interview.code : "unknown";
            String email = "support@company.example";
            String subject = "Live Interview (On Demand Request)";
            LiveInfoVerifyEmailFragment.getInstance(email, interviewCode, subject).show(getFragmentManager(), "live_info_verify_email_frag");
        }
    }
}
