/*
 * Plays either the opening or the closing interview video, as chosen by a boolean stored in the
 * fragment arguments. The parent player asks getUrlLoader for a loader, which is built from the
 * shared state's host and code. IntroVideoUrlAsyncTask sends a GET and receives the reply in its
 * onSuccess callback, which writes the chosen HLS URL into the task's result field;
 * loadInBackground then returns that field. onCreateView labels the banner, sends the Next button
 * to the "continue" transition and applies the interview's brand theme. The player accessors fall
 * back to defaults while no player exists.
 */
package com.telvorio.candidate.fragments;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.MediaController;
import android.widget.TextView;

import com.telvorio.api.R;
import com.telvorio.api.inject.ApiProvider;
import com.telvorio.api.logging.Log;
import com.telvorio.api.network.TelvoRioApi;
import com.telvorio.api.network.requests.GetRequest;
import com.telvorio.api.themes.CustomTheme;
import com.telvorio.api.utils.Endpoints;
import com.telvorio.api.utils.Utils;
import com.telvorio.candidate.interfaces.ExceptionHandler;

import org.json.JSONException;
import org.json.JSONObject;

public class IntroVideoViewerFragment extends VideoViewerFragment  {
	
	private static final String TAG = "IntroVideoViewerFragment";
	public static final String EXTRA_IS_OPENING = "is_opening";

	@SuppressWarnings("unused")
	MediaController controller;

	public IntroVideoViewerFragment() {
		setRetainInstance(true);
	}
	
	/**
	 * Creates a new intro or closing video viewer fragment.
	 * @param isOpeningIntro if true, shows the intro video, otherwise the closing video
	 * @return new fragment
	 */
	public static IntroVideoViewerFragment getInstance(boolean isOpeningIntro) {
		// The flag goes into the arguments bundle so that isOpeningVideo can read it again after
		// the fragment is recreated.
		IntroVideoViewerFragment frag = new IntroVideoViewerFragment();
		Bundle args = new Bundle();
		args.putBoolean(EXTRA_IS_OPENING, isOpeningIntro);
		frag.setArguments(args);
		return frag;
	}
 	
	@Override
	protected VideoUrlAsyncTask getUrlLoader() {
		// getState throws unless the fragment is attached, so this must only run while an activity
		// is present.
		String code = getState().getCode();
		String host = getState().getHost();
		String url = Endpoints.videosUrl(host, code);
		Log.v(TAG, "Creating video loader... " + url);		
		return new IntroVideoUrlAsyncTask(getActivity(), apiProvider, host, url, getState().getCode(), isOpeningVideo());
	}
	
	public boolean isOpeningVideo() {
		// Only works on fragments built through getInstance; the arguments bundle must be set for
		// this read.
		return getArguments().getBoolean(EXTRA_IS_OPENING); 
	}
			
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View v = super.onCreateView(inflater, container, savedInstanceState);
		
		// View ids come from the accelerate resources, while the strings come from the api
		// resources.
		TextView bannerText = (TextView)v.findViewById(com.telvorio.accelerate.R.id.banner_name);
		bannerText.setText(getString(isOpeningVideo() ? R.string.introVideo : R.string.closingVideo));
		
		TextView buttonText = (TextView)v.findViewById(com.telvorio.accelerate.R.id.btnBegin);
		buttonText.setText(R.string.next);
		v.findViewById(com.telvorio.accelerate.R.id.btnBegin).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// BaseFragment forwards this to the hosting StateMachineActivity and throws if the
				// host is of another type.
				transitionToNextState("continue");
			}
		});
		
		v.findViewById(com.telvorio.accelerate.R.id.btnHelp).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				FragmentActivity activity = getActivity();
				// A click can arrive after the fragment is detached, so a missing activity means
				// the click is ignored.
				if (activity == null) return;
				Utils.openOnDemandHelpUrl(activity);
			
			}
		});
		
		
		// The logo and primary colour of the interview brand theme the whole inflated view, not
		// just the banner.
		String localLogo = getState().getInterview().brand.localLogo;
		int primaryColor = getState().getInterview().brand.primaryColor;
		CustomTheme customTheme = new CustomTheme(localLogo, primaryColor);

		customTheme.applyTheme(v);

		return v;
	}
	
	
	/**
	 * State accessors
	 */
	public long getDuration() {
        // Returns 0 until the parent has created videoPlayer.
        return (videoPlayer != null ? videoPlayer.getDuration() : 0);
	}

	public long getCurrentPosition() {
        return (videoPlayer != null ? videoPlayer.getCurrentPosition() : 0);
	}
	
	/**
	 * State setters
	 */
	public void seekTo(int seconds)  {
        // Does nothing when no player exists yet, so an early seek is dropped rather than queued.
        if (videoPlayer!=null) {
            videoPlayer.seekTo(seconds);
        }
	}

	public boolean isPlaying() {
		return videoPlayer != null && videoPlayer.isPlaying();
	}

	/**
	 * Capabilities
	 */
	public boolean canPause() {
		return true;
	}
	
	public boolean canSeekBackward() {
		return true;
	}
	
	public boolean canSeekForward() {
		return true;
	}
	
	/**
	 * Always reports 0 percent buffered, whatever the player has loaded.
	 */
	public int getBufferPercentage() {
		return 0;
	}
	
    /**
     * The async task used to download the video playlist and extract the
     * stable HLS video stream to be buffered.
     */
	static class IntroVideoUrlAsyncTask extends VideoUrlAsyncTask implements ExceptionHandler,TelvoRioApi.Callback
    {
        /**
         * result is written by onSuccess and read back by loadInBackground, and isRedirect tells
         * onSuccess which response shape to parse.
         */
        final ApiProvider apiProvider;
        String result;
        private final String url;
        private final String code;
        private final boolean isOpening;
        private boolean isRedirect;

        public IntroVideoUrlAsyncTask(Context context, ApiProvider apiProvider, String host, String url, String code, boolean isOpening) {
            super(context);
            this.url = url;
            this.code = code;
            this.isOpening = isOpening;
            this.apiProvider = apiProvider;
        }

        @Override
        public String loadInBackground() {
            Log.v(TAG, "Video loadInBackground: " + url);
            GetRequest getVideos = new GetRequest(url);
            // result is read right after this call, so a URL is returned only if onSuccess has
            // stored it before executeRequest returns.
            apiProvider.getInstance().executeRequest(getContext(), getVideos, code, this);

            // A URL under the videos API with the HLS playback suffix is followed with a second
            // request. For example,
            // ".../api/v1/videos/42/playback/?format=hls" is cut to ".../api/v1/videos/42", and
            // the hlsUrl of that record becomes the result.
            if(result != null && result.contains("/api/v1/videos/") && result.contains("/playback/?format=hls")){
                // The flag must be set before the second request, so that its reply is read as a
                // single video record and not as the intro and closing pair.
                isRedirect = true;
                result = result.substring(0, result.indexOf("/playback/?format=hls"));
                apiProvider.getInstance().executeRequest(getContext(), new GetRequest(result), code, this);
            }
            return result;
        }

		@Override
		public void onSuccess(TelvoRioApi.Response response) {
			if (response.bitmap != null) {
				throw new RuntimeException("Received an unexpected bitmap response");
			}
			
			// Empty defaults mean a missing key or a parse failure gives "" instead of null.
			String introUrl = "";
			String closingUrl = "";

            try {
				// On a JSONException the trace is printed and the defaults are kept. In the
				// redirect case result then still holds the shortened playback URL.
				JSONObject json = new JSONObject(response.text);

				if(isRedirect){
                    result = getHlsUrl(json);
                    Log.d(TAG, "HLS URL:" + result);
                    // Returning here stops the intro and closing assignment below from overwriting
                    // the HLS URL.
                    return;
				}
                introUrl = getOpeningVideo(json);
                closingUrl = getClosingVideo(json);

            } catch (JSONException e) {
                e.printStackTrace();
            }



			Log.d(TAG, "Intro video URL:" + introUrl);
			Log.d(TAG, "Closing video URL:" + closingUrl);

			// Example: isOpening true with introHLSURL present gives that URL, and a reply lacking
			// the key gives "".
			result = (isOpening) ? introUrl : closingUrl;
		}
		
		private String getHlsUrl(JSONObject videos) throws JSONException {
            // optString gives "" when hlsUrl is absent.
            return videos.optString("hlsUrl");
        }

        private String getOpeningVideo(JSONObject videos) throws JSONException {
            return (videos.has("introHLSURL") ? videos.getString("introHLSURL") : "" );
        }

        private String getClosingVideo(JSONObject videos) throws JSONException {
            return (videos.has("closingHLSURL") ? videos.getString("closingHLSURL") : "" );
        }
    }

	@Override
	protected int getLayoutId() {
		return com.telvorio.accelerate.R.layout.video_playback;
	}

}
