/*
 * Fetches an interview's opening and closing video URLs and reports them to a ResultReceiver.
 * handleRequest builds the videos URL from the client and share keys and runs a GET with the share
 * key. Its callback sends STATUS_RUNNING while waiting for network, forwards errors as
 * STATUS_ERROR, and on success parses the JSON into two URLs sent as STATUS_FINISHED. Each
 * callback reads mReceiver when it runs, so a receiver set through updateReceiver gets all later
 * results.
 */
package com.telvorio.candidate.services;

import android.content.Intent;
import android.os.Bundle;
import android.os.ResultReceiver;

import com.telvorio.api.inject.ApiProvider;
import com.telvorio.api.logging.Log;
import com.telvorio.api.network.TelvoRioApi;
import com.telvorio.api.network.TelvoRioNetworkService;
import com.telvorio.api.network.requests.GetRequest;
import com.telvorio.api.utils.Endpoints;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Retrieves the opening and closing video URLs of an interview from the server and
 * sends them to the receiver.
 */
public class VideosService extends TelvoRioNetworkService
{
	static final String TAG = "VideosService";

    /**
     * These 3000-range codes differ from DownloadService's 2000-range statuses, so a receiver
     * handling both services can tell their results apart.
     */
    public static final int STATUS_FINISHED = 3001;
    public static final int STATUS_RUNNING = 3002;
    public static final int STATUS_ERROR = 3003;

    public static final String BUNDLE_KEY_OPENING_URL = "OPENING_URL";
    public static final String BUNDLE_KEY_CLOSING_URL = "CLOSING_URL";

    public static final String BUNDLE_KEY_ERROR_STRING = "ERROR_STRING";
	public static final String BUNDLE_KEY_ERROR_CODE = "ERROR_CODE";

    public static final String KEY_PROGRESSIVE_TYPE = "PROGRESSIVE_TYPE";
    ResultReceiver mReceiver;

	private ApiProvider apiProvider = new ApiProvider();

    /**
     * Default constructor
     */
    public VideosService()
    {
        super("VideosService");
    }

    /**
     * Static and given the receiver explicitly. The error code and text go in the bundle, and the
     * result code is always STATUS_ERROR.
     */
    static void sendError(ResultReceiver receiver, int errorCode, String msg)
    {
		Bundle resultData = new Bundle();
		resultData.putInt(BUNDLE_KEY_ERROR_CODE, errorCode);
		resultData.putString(BUNDLE_KEY_ERROR_STRING, msg);
        receiver.send(STATUS_ERROR, resultData);
    }

	@Override
	protected void handleRequest(ResultReceiver receiver, String clientKey, String shareKey, Intent intent)
	{
		mReceiver = receiver;

		String url = Endpoints.videosUrl(clientKey, shareKey);

		// The "PROGRESSIVE_TYPE" extra is compared with "opening" to tell an opening request from
		// a closing one.
		final String progressiveType = intent.getStringExtra(KEY_PROGRESSIVE_TYPE);
		boolean isOpeningProgressive = progressiveType.equals("opening");

		apiProvider.getInstance().executeRequest(this, new GetRequest(url), shareKey, new TelvoRioApi.Callback()
		{
			@Override
			public void onLogout()
			{
				Log.e(TAG, "onLogout");
			}

			@Override
			public void onRetry(long retryTimeout)
			{

			}

			@Override
			public void onWaitingForNetwork()
			{
				mReceiver.send(STATUS_RUNNING, Bundle.EMPTY);
			}

			@Override
			public void onBegin(int contentLength, int retrySecs)
			{
			}

			@Override
			public void onError(int responseCode, String responseString, String reason)
			{
				// The server's response code and body go straight to the receiver, without the
				// message mapping DownloadService does.
				sendError(mReceiver, responseCode, responseString);
			}

			@Override
            public void onSuccess(TelvoRioApi.Response response)
			{
				// A bitmap body cannot hold the video JSON, so an unchecked exception is thrown
				// instead of sending a result.
				if (response.bitmap != null)
					throw new RuntimeException("Received an unexpected bitmap response");

				String openingVideoUrl;
				String closingVideoUrl;

				try
				{
					JSONObject videos = new JSONObject(response.text);

					openingVideoUrl = getOpeningVideo(videos);
					closingVideoUrl = getClosingVideo(videos);

					int introVideoId = videos.optInt("introVideoId");
					int closingVideoId = videos.optInt("closingVideoId");
				}
				catch (JSONException e)
				{
					// Malformed JSON leaves both URLs empty and still sends STATUS_FINISHED. The
					// receiver then sees the same empty values as for a response with neither key.
					closingVideoUrl = "";
					e.printStackTrace();
					openingVideoUrl = "";
				}

				Log.d(TAG, "Intro video URL:" + openingVideoUrl);
				Log.d(TAG, "Closing video URL:" + closingVideoUrl);

				Bundle resultData = new Bundle();
				resultData.putString(BUNDLE_KEY_OPENING_URL, openingVideoUrl);
				resultData.putString(BUNDLE_KEY_CLOSING_URL, closingVideoUrl);
				mReceiver.send(STATUS_FINISHED, resultData);
			}

			private String getOpeningVideo(JSONObject videos) throws JSONException
			{
				// A missing "introHLSURL" key gives an empty string rather than an exception, so
				// the closing URL can still be read.
				if (videos.has("introHLSURL"))
				{
					return videos.getString("introHLSURL");
				}
				else
				{
					return "";
				}
			}

			private String getClosingVideo(JSONObject videos) throws JSONException
			{
				// Like the opening lookup, a missing "closingHLSURL" key gives an empty string.
				if (videos.has("closingHLSURL"))
				{
					return videos.getString("closingHLSURL");
				}
				else
				{
					return "";
				}
			}
		});
	}

	@Override
	protected void updateReceiver(ResultReceiver updatedReceiver)
	{
		// No lock is taken here, unlike DownloadService, and the running callback picks up the new
		// receiver on its next call.
		mReceiver = updatedReceiver;
	}
}
