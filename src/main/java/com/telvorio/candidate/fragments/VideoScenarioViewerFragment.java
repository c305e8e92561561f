/*
 * Plays a question's scenario video, or a video question, and advances the state machine with
 * "continue" once playback ends. getUrlLoader builds the endpoint from the question's video id,
 * and VideoScenarioUrlAsyncTask fetches the record whose hlsUrl becomes the loader result.
 * mCurrentPosition is written to the shared prefs on pause unless the scenario has finished, read
 * back on resume, and removed when playback ends. A configuration change rearranges the video and
 * the text between a stacked portrait layout and a side-by-side landscape layout.
 */
package com.telvorio.candidate.fragments;

import android.content.Context;
import android.content.res.Configuration;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.google.android.exoplayer2.ui.TimeBar;
import com.telvorio.api.R;
import com.telvorio.api.inject.ApiProvider;
import com.telvorio.api.logging.Log;
import com.telvorio.api.model.Video;
import com.telvorio.api.network.TelvoRioApi;
import com.telvorio.api.network.requests.GetRequest;
import com.telvorio.api.themes.CustomTheme;
import com.telvorio.api.utils.Endpoints;
import com.telvorio.api.video.VideoPlayer;
import com.telvorio.candidate.interfaces.ExceptionHandler;

import org.json.JSONException;
import org.json.JSONObject;

public class VideoScenarioViewerFragment extends VideoViewerFragment  {
	
	
	private static final String TAG = "VideoScenarioViewerFragment";

	/**
	 * Set once playback ends, so that onPause does not write back the position that
	 * onScenarioFinished has just removed.
	 */
	boolean mScenarioFinished = false;
	int mCurrentPosition = 0;
	View root;
	
	public VideoScenarioViewerFragment() {
		setRetainInstance(true);
	}
	
	@Override
	protected VideoUrlAsyncTask getUrlLoader() {
		// Requires the current question to carry a video with an id; otherwise no URL can be built
		// and loading stops with an exception.
		if (getState().getQuestion().video == null || getState().getQuestion().video.id == null) {
			throw new RuntimeException("Cannot download video, no video id available.");
		}
		String host = getState().getHost();
		String url = Endpoints.videosUrlByVideoId(host, getState().getQuestion().video.id);
		Log.v(TAG, "Creating video loader... " + url);
		return new VideoScenarioUrlAsyncTask(getActivity(), apiProvider, url, getState().getCode());
	}
	
	/**
	 * The same prefs key is read, written and removed by the methods below, so at most one saved
	 * position exists at a time.
	 */
	private static final String KEY_SAVED_POSITION = "VideoViewerFragment.KEY_SAVED_POSITION";
	
	protected void onScenarioFinished() {
		Log.v(TAG, "onScenarioFinished");
		mScenarioFinished = true;
		// The saved position is removed before the transition, so a later viewer starts from 0.
		getState().getPrefs().edit().remove(KEY_SAVED_POSITION).commit();
		transitionToNextState("continue");
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		Log.v(TAG, "onCreateView");
		
		root = super.onCreateView(inflater, container, savedInstanceState);
		
		boolean isScenario = getState().getQuestion().video.type == Video.Type.SCENARIO;
		
		TextView bannerText = (TextView)root.findViewById(com.telvorio.accelerate.R.id.banner_name);
		bannerText.setText(isScenario ? R.string.videoScenario : R.string.videoQuestion);
		
		TextView scenarioText = (TextView)root.findViewById(com.telvorio.accelerate.R.id.lblScenarioText);
		if (isScenario) {
			// A scenario shows its transcript; any other video type shows the question text
			// instead.
			scenarioText.setText(getState().getQuestion().video.transcript);
		} else {
			// this is for video question as custom scenario
			scenarioText.setText(getState().getQuestion().text);
		}
		
		String localLogo = getState().getInterview().brand.localLogo;
		int primaryColor = getState().getInterview().brand.primaryColor;
		CustomTheme customTheme = new CustomTheme(localLogo, primaryColor);

		// Only the banner is themed here, while the intro viewer themes its whole view.
		customTheme.applyTheme(root.findViewById(com.telvorio.accelerate.R.id.banner));

		return root;
	}
	
	@Override
	public void onConfigurationChanged(Configuration newConfig) {

		super.onConfigurationChanged(newConfig);
		
		Log.v(TAG, "onConfigurationChanged");
		
		// root is null until onCreateView has run, so an early configuration change is ignored.
		if (root == null) return;
		
		boolean isPortrait = newConfig.orientation == Configuration.ORIENTATION_PORTRAIT;
		
		View ar = root.findViewById(com.telvorio.accelerate.R.id.AspectRatioLayout);
		RelativeLayout.LayoutParams arParam = (RelativeLayout.LayoutParams)ar.getLayoutParams();
		View sv = root.findViewById(com.telvorio.accelerate.R.id.ScrollView);
		RelativeLayout.LayoutParams svParam = (RelativeLayout.LayoutParams)sv.getLayoutParams();
		
		// Portrait gives a full-width video of fixed height, while landscape gives a fixed-width
		// video of full height.
		arParam.width = isPortrait ? ViewGroup.LayoutParams.MATCH_PARENT : getResources().getDimensionPixelSize(R.dimen.video_scenario_max_video_width);
		arParam.height = isPortrait ? getResources().getDimensionPixelSize(R.dimen.video_scenario_max_video_height) : ViewGroup.LayoutParams.MATCH_PARENT;
		// A value of -1 (RelativeLayout.TRUE) switches the rule on, and 0 removes the rule used by
		// the other orientation.
		arParam.addRule(isPortrait ? RelativeLayout.ALIGN_PARENT_TOP : RelativeLayout.ALIGN_PARENT_LEFT, -1);
		arParam.addRule(isPortrait ? RelativeLayout.ALIGN_PARENT_LEFT : RelativeLayout.ALIGN_PARENT_TOP, 0);
		
		// The text pane goes below the video in portrait and to its right in landscape; the
		// opposite rule is cleared with 0 so the two do not combine.
		svParam.addRule(isPortrait ? RelativeLayout.BELOW : RelativeLayout.RIGHT_OF, com.telvorio.accelerate.R.id.AspectRatioLayout);
		svParam.addRule(isPortrait ? RelativeLayout.RIGHT_OF : RelativeLayout.BELOW, 0);
		
		ar.setLayoutParams(arParam);
		sv.setLayoutParams(svParam);
		
		root.requestLayout();
	}
	
	
	@Override
	public void onPause() {
		super.onPause();
		// Skipped after the scenario has finished, which keeps the removed key from being written
		// back.
		if (!mScenarioFinished) {
			saveCurrentPosition();
		}
	}
	
	@Override
	public void onResume() {
		super.onResume();
		// A missing key gives position 0.
		loadCurrentPosition();
	}
	
	private void saveCurrentPosition() {
		Log.v(TAG, "Saving position: " + mCurrentPosition);
		getState().getPrefs().edit().putInt(KEY_SAVED_POSITION, mCurrentPosition).commit();
	}
	
	private void loadCurrentPosition() {
		mCurrentPosition = getState().getPrefs().getInt(KEY_SAVED_POSITION, 0);
	}
	
    @Override
    public void onPlayerStateChange(VideoPlayer player, int playbackState) {
        super.onPlayerStateChange(player, playbackState);
        // Every state change detaches the listener and disables the time bar, so the viewer cannot
        // scrub the scenario. This needs root to be set.
        TimeBar bar = (TimeBar) root.findViewById(R.id.exo_progress);
        bar.setListener(null);
        bar.setEnabled(false);
    }

    @Override
    protected void onPlayerFinished(VideoPlayer player) {
        super.onPlayerFinished(player);
        // The parent's finish handling runs first, then the state advances.
        onScenarioFinished();
    }

    @Override
	protected int getLayoutId() {
		return com.telvorio.accelerate.R.layout.video_scenario;
	}	
	
    /**
     * The async task used to download the video playlist and extract the
     * stable HLS video stream to be buffered.
     */
	static class VideoScenarioUrlAsyncTask extends VideoUrlAsyncTask implements ExceptionHandler,TelvoRioApi.Callback
    {
        final ApiProvider apiProvider;
        String result;
        private final String url;
        private final String code;

        public VideoScenarioUrlAsyncTask(Context context, ApiProvider apiProvider, String url, String code) {
            super(context);
            this.url = url;
            this.code = code;
            this.apiProvider = apiProvider;
        }

        @Override
        public String loadInBackground() {
            Log.v(TAG, "Video loadInBackground: " + url);
            GetRequest r = new GetRequest(url);
            apiProvider.getInstance().executeRequest(getContext(), r, code, this);
            // result holds whatever onSuccess stored during executeRequest, or null if no callback
            // ran.
            return result;
        }

		@Override
		public void onSuccess(TelvoRioApi.Response response) {
			if (response.bitmap != null) {
				throw new RuntimeException("Received an unexpected bitmap response");
			}
			
			// The URL stays null when the reply lacks hlsUrl and becomes "" when the JSON fails to
			// parse.
			String url = null;
			try {
				JSONObject json = new JSONObject(response.text);
				if (json.has("hlsUrl")) {
					url = json.getString("hlsUrl");
				}
			} catch (JSONException e) {
				e.printStackTrace();
				url = "";
			}
			
			Log.v(TAG, "Using video url... " + url);
			result = url;
		}
    }

	
}
