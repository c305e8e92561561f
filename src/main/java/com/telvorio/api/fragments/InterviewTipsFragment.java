/*
 * Shows a swipeable set of interview tips, each a numbered page with text and an image, together
 * with arrow buttons, a row of circle indicators, a help button and a continue button. The factory
 * method stores four flags in the arguments bundle, and the small getters read them back, falling
 * back to false when there are no arguments. The flags then choose which tips appear and how the
 * screen looks. The inner pager adapter builds its pages from two parallel resource arrays picked
 * by the live and audio-only flags. Page changes from the pager drive the indicator and arrow
 * state, and the continue button either closes the overlay or asks the hosting activity to move to
 * its next state.
 */
package com.telvorio.api.fragments;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.telvorio.api.R;
import com.telvorio.api.adapters.AdapterListener;
import com.telvorio.api.model.Interview;
import com.telvorio.api.persist.ApiState;
import com.telvorio.api.utils.CustomThemeWithPicasso;
import com.telvorio.api.utils.Utils;

/**
 * Listens for its own button clicks and for page changes of the tips pager.
 */
public class InterviewTipsFragment extends Fragment implements View.OnClickListener, ViewPager.OnPageChangeListener {

    public static String EXTRA_IS_LIVE_INTERVIEW = "is_live";
    public static String EXTRA_IS_OVERLAY = "is_overlay";
    public static String EXTRA_ALLOW_PRACTICE = "allow_practice";
    public static String EXTRA_IS_AUDIO_ONLY = "audio_only";

    /**
     * Instantiates a new InterviewTipsFragment.  Different content shown when flag is specified.
     *
     * @param isLiveInterview - is this fragment being shown in support of a live video interview.
     */
    public static InterviewTipsFragment getInstance(
            boolean isOverlay,
            boolean isLiveInterview,
            boolean allowPractice, boolean isAudioOnly
    ) {
        // The flags are stored as fragment arguments rather than fields, so they are still there
        // when the framework recreates the fragment.
        InterviewTipsFragment checklistFragment = new InterviewTipsFragment();

        Bundle args = new Bundle();
        args.putBoolean(EXTRA_IS_OVERLAY, isOverlay);
        args.putBoolean(EXTRA_IS_LIVE_INTERVIEW, isLiveInterview);
        args.putBoolean(EXTRA_ALLOW_PRACTICE, allowPractice);
        args.putBoolean(EXTRA_IS_AUDIO_ONLY, isAudioOnly);
        checklistFragment.setArguments(args);

        return checklistFragment;
    }

    public Interview getInterview() {
        // Reads the interview from the shared app state on first use and caches it in the field
        // for later calls.
        if (interview == null) {
            interview = ApiState.getInstance().getAppStateAdapter().getInterview();
        }
        return interview;
    }

    public boolean isOverlay() {
        final Bundle args = getArguments();

        if (args != null) {
            return args.getBoolean(EXTRA_IS_OVERLAY, false);
        }

        return false;
    }

    public boolean isLive() {
        final Bundle args = getArguments();

        if (args != null) {
            return args.getBoolean(EXTRA_IS_LIVE_INTERVIEW, false);
        }

        return false;
    }

    public boolean isAudioOnly() {
        final Bundle args = getArguments();

        if (args != null) {
            return args.getBoolean(EXTRA_IS_AUDIO_ONLY, false);
        }

        return false;
    }

    View leftArrow;
    View rightArrow;
    ViewGroup circleIndicator;
    View root;
    ViewPager viewPager;
    AdapterListener adapterListener;
    Interview interview;

    public static String ACTION_BEGIN_INTERVIEW = "begin_interview";

    /**
     * As an overlay the fragment sits on the back stack, so popping it closes the tips; otherwise
     * the host activity receives the begin-interview action through the listener captured in
     * onAttach.
     */
    protected void beginInterview() {

        if (isOverlay()) {
            getFragmentManager().popBackStack();
        } else {
            adapterListener.transitionToNextState(ACTION_BEGIN_INTERVIEW);
        }
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // The listener is only set when the activity implements AdapterListener; otherwise the
        // field stays null.
        if (activity instanceof AdapterListener) {
            adapterListener = (AdapterListener) activity;
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        root = inflater.inflate(R.layout.interview_tips, container, false);

        // The banner is hidden in overlay mode and shown when the tips appear as a full screen.
        root.findViewById(R.id.banner).setVisibility(isOverlay() ? View.GONE : View.VISIBLE);

        circleIndicator = (ViewGroup) root.findViewById(R.id.circle_indicator);

        leftArrow = root.findViewById(R.id.previous_tip);
        leftArrow.setOnClickListener(this);

        rightArrow = root.findViewById(R.id.next_tip);
        rightArrow.setOnClickListener(this);

        root.findViewById(R.id.btnHelp).setOnClickListener(this);

        ((TextView) root.findViewById(R.id.banner_name)).setText(R.string.tips);

        viewPager = (ViewPager) root.findViewById(R.id.view_pager);
        viewPager.setAdapter(new TipsPagerAdapter(getActivity()));
        viewPager.setOnPageChangeListener(this);

        // The page margin comes from a dimension resource and is passed to the pager as is, so
        // neighbouring pages sit closer together or overlap depending on its sign.
        viewPager.setPageMargin((int) getResources().getDimension(R.dimen.vue_tips_pager_padding_neg));
        // Keeps up to two pages on each side of the current one alive instead of rebuilding them
        // during swipes.
        viewPager.setOffscreenPageLimit(2);

        // Hides the indicator circles that have no page. With audio-only live tips the adapter has
        // 2 pages, so only the first two circles stay visible.
        for (int i = 0; i < circleIndicator.getChildCount(); i++) {
            boolean showCircle = i < viewPager.getAdapter().getCount();
            circleIndicator.getChildAt(i).setVisibility(showCircle ? View.VISIBLE : View.GONE);
        }

        TextView btnBegin = (TextView) root.findViewById(R.id.btnBegin);
        btnBegin.setText(R.string.continue_setup);

        if (isOverlay()) {
            // The root gets a click listener here so that taps on the overlay background are
            // caught, and onClick then ignores them.
            Utils.setBackgroundDrawable(root, getResources().getDrawable(R.drawable.document_background));
            root.setOnClickListener(this);

            // Compute a padding dimension for our container based on our root's padding plus an offset.
            final int offset = (int) (getResources().getDimension(R.dimen.a14) + 0.5f);
            final View containerView = ((ViewGroup) root).getChildAt(0);
            containerView.setPadding(
                    root.getPaddingLeft() + offset, root.getPaddingTop() + offset,
                    root.getPaddingRight() + offset, root.getPaddingBottom() + offset
            );
        }

        // This is the same view as btnBegin above; in overlay mode its text is replaced with
        // "close".
        final Button btnContinue = (Button) root.findViewById(R.id.btnBegin);

        if (isOverlay()) {
            btnContinue.setText(getResources().getString(R.string.close));
        }

        btnContinue.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                beginInterview();
            }
        });

        if (getInterview() != null) {
            // The third argument is true only when the tips are not shown as an overlay.
            CustomThemeWithPicasso.applyCustomTheme(root, getInterview(), !isOverlay());
        }

        return root;
    }

    /**
     * Picks the tip text resources: 2 for audio-only live interviews, 5 for live video, 7
     * otherwise. Each list must match the image list of the same case in length and order, because
     * the adapter indexes both by page position.
     */
    private int[] getTipsStrings(boolean isLiveInterview) {
        if (isLiveInterview)

            if (isAudioOnly()) {
                return new int[]{
                        R.string.vue_tip_7,
                        R.string.tipsTipLive2_audio
                };
            } else {
                return new int[]{
                        R.string.vue_tip_7,
                        R.string.tipsTipLive2,
                        R.string.tipsTipLive3,
                        R.string.tipsTipLive4,
                        R.string.tipsTipLive5
                };
            }
        else {
            return new int[]{
                    R.string.tipsTip1,
                    R.string.tipsTip2,
                    R.string.tipsTip3,
                    R.string.tipsTip4,
                    R.string.tipsTip5,
                    R.string.tipsTip6,
                    R.string.vue_tip_8
            };
        }
    }

    /**
     * Picks the tip images in the same order as getTipsStrings; the three cases give 2, 5 and 7
     * images, which matches the text counts.
     */
    private int[] getTipsImages(boolean isLiveInterview) {
        if (isLiveInterview)

            if (isAudioOnly()) {
                return new int[]{
                        R.drawable.vue_tip_7,
                        R.drawable.vue_tip_1
                };
            } else {
                return new int[]{
                        R.drawable.vue_tip_7,
                        R.drawable.vue_tip_1,
                        R.drawable.vue_tip_3,
                        R.drawable.vue_tip_4,
                        R.drawable.vue_tip_5
                };
            }


        else {
            return new int[]{
                    R.drawable.vue_tip_1,
                    R.drawable.vue_tip_2,
                    R.drawable.vue_tip_3,
                    R.drawable.vue_tip_4,
                    R.drawable.vue_tip_5,
                    R.drawable.vue_tip_6,
                    R.drawable.vue_tip_8
            };
        }
    }

    @Override
    public void onClick(View v) {
        // Clicks on the overlay background do nothing.
        if (v == root) {
            return;
        }

        if (v == leftArrow) {
            // Steps back one page and stops at page 0.
            viewPager.setCurrentItem(Math.max(viewPager.getCurrentItem() - 1, 0));
        } else if (v == rightArrow) {
            // Steps forward one page and stops at the last one; on index 6 of 7 pages, min(7, 6)
            // keeps index 6.
            viewPager.setCurrentItem(Math.min(viewPager.getCurrentItem() + 1, viewPager.getAdapter().getCount() - 1));
        } else if (v.getId() == R.id.btnHelp) {
            help();
        }

    }

    // Opens url for context-sensitive help
    public void help() {
        // The activity is null once the fragment is detached, and in that case the help page is
        // not opened.
        FragmentActivity activity = getActivity();

        if (activity == null) {
            return;
        }

        Utils.openOnDemandHelpUrl(activity);
    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
    }

    @Override
    public void onPageScrollStateChanged(int state) {
    }

    @Override
    public void onPageSelected(int position) {
        // Marks the selected page's circle blue and all the others gray.
        for (int i = 0; i < circleIndicator.getChildCount(); i++) {
            int resource = i == position ? R.drawable.vue_blue_circle : R.drawable.vue_gray_circle;
            circleIndicator.getChildAt(i).setBackgroundResource(resource);
        }

        // Both arrows are shown again first, so an arrow that was hidden at one end comes back
        // after moving away from it.
        leftArrow.setVisibility(View.VISIBLE);
        rightArrow.setVisibility(View.VISIBLE);
        if (position == 0) {
            leftArrow.setVisibility(View.GONE);
        } else if (position == viewPager.getAdapter().getCount() - 1) {
            rightArrow.setVisibility(View.GONE);
        }
    }


    /**
     * Inflates one tip view per page from the text and image arrays chosen when it is built.
     */
    private class TipsPagerAdapter extends PagerAdapter {

        final LayoutInflater layoutInflater;
        final int[] tips;
        final int[] images;

        public TipsPagerAdapter(Context context) {
            layoutInflater = LayoutInflater.from(context);
            // Both arrays are fixed when the adapter is built, so later changes to the arguments
            // do not affect an existing pager.
            tips = getTipsStrings(isLive());
            images = getTipsImages(isLive());
        }

        @Override
        public int getCount() {
            // The page count is the length of the text array, and the image array is indexed with
            // the same positions.
            return tips.length;
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            // Each page's key object is its own view, as returned by instantiateItem, so checking
            // identity is enough.
            return view == object;
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            ViewPager pager = (ViewPager) container;
            // Inflation uses the container for layout params but does not attach; the view is
            // added explicitly below.
            View root = layoutInflater.inflate(R.layout.view_interview_tip, container, false);
            View tip = root.findViewById(R.id.interview_tip);
            ((TextView) tip.findViewById(R.id.tip_number)).setText(String.valueOf(position + 1));
            ((TextView) tip.findViewById(R.id.tip_text)).setText(Html.fromHtml(getString(tips[position])));
            ((ImageView) tip.findViewById(R.id.tip_image)).setImageResource(images[position]);

            // The page view is added to the pager and also returned as the key object, which
            // isViewFromObject compares by identity.
            pager.addView(root);
            return root;
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            // Removes the page view that instantiateItem added, since that view is the key object
            // passed back here.
            container.removeView((View) object);
        }
    }
}
