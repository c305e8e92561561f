/*
 * Fetches an interview by code and reports progress to a ResultReceiver. handleRequest stores the
 * receiver, logs device details to the server log, and runs a GET through the ApiProvider's API
 * instance. Its callback turns network events into status codes passed to send(). send() records
 * each status in AppState's download state before forwarding it. On success, validateInterview
 * parses the interview, downloads and saves the brand logo to a private file, and the interview
 * JSON and host are sent as STATUS_FINISHED. onBind and updateReceiver can swap the receiver under
 * the same mLock, so later results go to the newest receiver.
 */
package com.telvorio.candidate.services;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Binder;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.IBinder;
import android.os.ResultReceiver;

import com.telvorio.api.R;
import com.telvorio.api.exceptions.ParseException;
import com.telvorio.api.inject.ApiProvider;
import com.telvorio.api.logging.Log;
import com.telvorio.api.model.Interview;
import com.telvorio.api.network.TelvoRioApi;
import com.telvorio.api.network.TelvoRioNetworkService;
import com.telvorio.api.network.RestClient;
import com.telvorio.api.network.requests.GetRequest;
import com.telvorio.api.utils.Endpoints;
import com.telvorio.api.utils.Version;
import com.telvorio.candidate.persist.AppState;
import com.telvorio.candidate.utils.AppInfoProvider;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;

import org.json.JSONException;

public class DownloadService extends TelvoRioNetworkService
{
	private static final String TAG = "DownloadService";

	/**
	 * Status values travel as the ResultReceiver result code; the negative ERROR_ values below
	 * travel only inside the "error_code" field of a STATUS_ERROR bundle.
	 */
	public static final int STATUS_WAITING_FOR_NETWORK = 2000;
    public static final int STATUS_RUNNING = 2001;
    public static final int STATUS_FINISHED = 2002;
    public static final int STATUS_ERROR = 2003;
    public static final int ERROR_DOWNLOAD_FAILED = -1;
    public static final int ERROR_PARSING = -2;
    public static final int ERROR_OUT_OF_DATE = -3;
	public static final int ERROR_ACCOUNT_MAINTENANCE = -4;

    public static final String EXTRA_LOGO_FILEPATH = "logo";

    private static final boolean SAVE_TO_SD_CARD = false;

	/**
	 * Compared with the responseCode passed to onError; it maps to the no-internet-connection
	 * message.
	 */
	private static final int UNKNOWN_ERROR_CODE = -1;

	/**
	 * mReceiver is read and replaced only while holding mLock, in handleRequest, send, onBind and
	 * updateReceiver.
	 */
	ResultReceiver mReceiver;
	Object mLock = new Object();

	private ApiProvider apiProvider = new ApiProvider();

    /**
     * Default constructor
     */
    public DownloadService()
    {
        super(TAG);
    }

	public AppState getState()
	{
		return AppState.getInstance(this);
	}

	/**
	 * Writes the bitmap as a PNG into the app's private storage, replacing any earlier file of
	 * that name. It returns the compress result, or false if the file could not be opened or
	 * closed; those exceptions are only logged.
	 */
	private boolean saveLogo(Bitmap logo, String fileName)
	{
        FileOutputStream fos;
		try
		{
			fos = this.openFileOutput(fileName, Context.MODE_PRIVATE);
            boolean retVal = logo.compress(Bitmap.CompressFormat.PNG, 100, fos);
			fos.close();
			return retVal;
		}
		catch (FileNotFoundException e)
		{
			Log.e(TAG, "Could not save logo: " + e.getMessage());
		}
		catch (IOException e)
		{
			Log.e(TAG, "Could not save logo: " + e.getMessage());
		}
        return false;
	}

    /**
     * Attempt to download the provided logo. If no response is received, this method will return the default
     * logo given in the apk.
     * @param logo the URL from which to download
     * @return the Bitmap of the downloaded resource
     * @throws java.io.IOException
     */
	private Bitmap downloadLogo(String logo) throws IOException
	{
        Bitmap bmLogo;

        // A null response means nothing came back, and the logo bundled with the app is decoded
        // instead.
        RestClient.Response logoResponse = AppInfoProvider.getAppInfo().newRestClientInstance().doGet(this, new GetRequest(logo));

        if (logoResponse != null)
        {
            int code = logoResponse.getCode();
            // A 4xx status, for example 404, raises a RuntimeException instead of falling back to
            // the bundled logo. Other codes go on to read the image, which may be null.
            if (code >= 400 && code < 500)
                throw new RuntimeException("Received invalid response: " + code);

            bmLogo = logoResponse.getImage();

            if (bmLogo == null)
                Log.e(TAG, "Logo is null");
        }
        else
            bmLogo = BitmapFactory.decodeResource(getResources(), R.drawable.hv_logo);

		return bmLogo;
	}

	void sendError(int detailCode, int messageCode)
	{
		sendError(detailCode, getString(messageCode));
	}

	/**
	 * Bundles the detail code under "error_code" and the text under "message", then sends them
	 * with STATUS_ERROR through send(), so the error also becomes the recorded last status.
	 */
	void sendError(int detailCode, String errorMessage)
	{
		Bundle resultData = new Bundle();
		resultData.putInt("error_code", detailCode);
		resultData.putString("message", errorMessage);
		send(STATUS_ERROR, resultData);
	}

	/**
	 * Validate the {@link TelvoRioApi.Response} and return an Interview or null if invalid
	 *
	 * @param response the response to process
	 *
	 * @return the Interview or null if invalid.
	 */
	Interview validateInterview(TelvoRioApi.Response response)
	{
		Interview interview = null;
		try
		{
			interview = new com.telvorio.api.model.Interview(this, response.text);
			// The literal text "null" is excluded as well as a real null, so a logo field holding
			// that word never triggers a download.
			if (interview.brand != null && interview.brand.logo != null && !interview.brand.logo.equals("null") && Uri.parse(interview.brand.logo) != null)
			{
				String customLogoFile = "custom_logo.png";
				Bitmap logo = downloadLogo(interview.brand.logo);
				if (logo != null)
				{
					// Only when saving succeeds does the interview point at the local file; a logo
					// that downloaded as null leaves localLogo null.
					boolean success = saveLogo(logo, customLogoFile);
					if (success)
						interview.brand.localLogo = customLogoFile;
					else
					{
						// Every failure path here sends STATUS_ERROR before returning null, so
						// callers only need to stop and send nothing more.
						sendError(ERROR_DOWNLOAD_FAILED, getString(R.string.errorCouldNotSaveLogo));
						return null;
					}
				}
				else
					interview.brand.localLogo = null;
			}
		}
		catch (JSONException e)
		{
			Log.e(TAG, e.getMessage());
			sendError(ERROR_DOWNLOAD_FAILED, R.string.errorInvalidServerResponse);
			return null;
		}
		catch (ParseException e)
		{
			Log.e(TAG, e.getMessage());
			sendError(ERROR_DOWNLOAD_FAILED, getString(R.string.errorParsingMsg));
			return null;
		}
		catch (IOException e)
		{
			Log.e(TAG, e.getMessage());
			sendError(ERROR_DOWNLOAD_FAILED, R.string.errorInvalidServerResponse);
			return null;
		}
		return interview;
	}

	@Override
	protected void handleRequest(ResultReceiver receiver, String host, final String code, Intent intent)
	{
		// The receiver is stored before the request runs, so any callback that reaches send()
		// finds it set.
		synchronized (mLock)
		{
			mReceiver = receiver;
		}

		String url = Endpoints.interviewUrl(host, code);

		final AppState state = AppState.getInstance(this);
		// For example, "Model: Acme/X1 Version: 1.0 OS: 9" is written to the server log before
		// each download.
		String deviceName = Build.MANUFACTURER + "/" + Build.MODEL;
		String stats = "Model: " + deviceName + " Version: " + Version.getVersionName(this) + " OS: " + Build.VERSION.RELEASE;
		state.serverLog(stats);

		final String clientHost = host;
		apiProvider.getInstance().executeRequest(this, new GetRequest(url), code, new TelvoRioApi.Callback()
		{
			@Override
			public void onLogout()
			{
				Log.e(TAG, "onLogout");
				state.serverLog("- Download received logout");
			}

			@Override
			public void onRetry(long retryTimeout)
			{
			}

			@Override
			public void onWaitingForNetwork()
			{
				send(STATUS_WAITING_FOR_NETWORK, Bundle.EMPTY);
			}

			@Override
            public void onBegin(int contentLength, int retrySecs)
			{
				state.serverLog("+ Download started: " + code);
                send(STATUS_RUNNING, Bundle.EMPTY);
            }

			@Override
            public void onSuccess(TelvoRioApi.Response response)
			{
				state.serverLog("+ Download success: " + code);

				// A bitmap body cannot be interview JSON, so it is reported as an invalid server
				// response.
				if (response.bitmap != null)
				{
					sendError(ERROR_DOWNLOAD_FAILED, R.string.errorInvalidServerResponse);
					return;
				}

				// If a host was given in the request (instead of the default),
				// save it in AppState
				if (clientHost != null && response.host != null)
				{
					// The host is saved only when the caller supplied one and the server echoed
					// one. A value that differs only in letter case is treated as unchanged.
					final AppState appState = AppState.getInstance(DownloadService.this);
					String currentHost = appState.getHost();

					// Only make the extra setHost call if they're different
					if (!clientHost.equalsIgnoreCase(currentHost))
					{
						appState.setHost(clientHost);
					}
				}

				Bundle resultData = new Bundle();
				// If validation fails, it has already sent its own error, so the early return
				// below sends nothing further.
				Interview interview = validateInterview(response);

				if (interview == null)
					return;

				resultData.putString("interview", interview.toJsonString());
				resultData.putString("host", response.host);  // send the host associated with the interview

				send(STATUS_FINISHED, resultData);
			}

			@Override
            public void onError(int responseCode, String responseString, String reason)
			{
				state.serverLog("- Download failure (" + responseCode + "): reason=" + reason + " msg=" + responseString);

				// The server's text is passed through for 403 and 410. A 400 is treated as a bad
				// interview code only when the reason is exactly "BadCredentials". Any other code,
				// such as 500, gets the generic message with the code appended, for example "...
				// (500)".
				if (responseCode == 403)
				{
					sendError(ERROR_OUT_OF_DATE, responseString);
				}
				else if(responseCode == 410)
				{
					sendError(ERROR_ACCOUNT_MAINTENANCE, responseString);
				}
				else if(responseCode == UNKNOWN_ERROR_CODE)
				{
					sendError(responseCode, getString(com.telvorio.accelerate.R.string.no_internet_connection));
				}
				else if (responseCode == ERROR_PARSING)
				{
					sendError(responseCode, responseString);
				}
				else if (responseCode == 400 && "BadCredentials".equals(reason))
				{
					sendError(responseCode, getString(R.string.dlgInvalidCodeTitle));
				}
				else
				{
					sendError(responseCode, getString(com.telvorio.accelerate.R.string.unknownNetworkError) + " ("+responseCode+")");
				}
			}
		});
	}

    /**
     * Convenience function for sending results to the receiver
     * @param statusCode constant in {@link DownloadService}
     * @param resultData Bundle, if any
     */
    private void send(int statusCode, Bundle resultData)
    {
		// Recording and sending happen under one lock, so a receiver swap cannot fall between them
		// and the recorded status always matches what the current receiver was sent.
		synchronized (mLock)
		{
			// Always save the last status sent, so that the current status of the download
			// can be looked up later
			AppState appState = getState();
			appState.getDownloadState().setLastSendStatus(statusCode, resultData);


			mReceiver.send(statusCode, resultData);
		}
	}

	@Override
	public IBinder onBind(Intent intent)
	{
		Log.v(TAG, "Client has bound, send last status information");

		synchronized (mLock)
		{
			// Update the receiver if an update was requested in the intent
			if ("com.telvorio.candidate.generic.ACTION_UPDATE_RECEIVER".equals(intent.getAction()))
			{
				// The receiver comes from the "receiver" extra and is applied only for the
				// ACTION_UPDATE_RECEIVER action; other bind intents keep the current receiver.
				ResultReceiver updatedReceiver = intent.getParcelableExtra("receiver");
				updateReceiver(updatedReceiver);
			}

			return new LocalBinder();
		}
	}

	@Override
	protected void updateReceiver(ResultReceiver updatedReceiver)
	{
		Log.v(TAG, "Receiver updated: " + updatedReceiver);

		// Replace the receiver used for all further results
		synchronized (mLock)
		{
			// Every later send() goes to this receiver. The one passed to handleRequest is
			// dropped.
			mReceiver = updatedReceiver;
		}
	}

	/**
	 * Has no members, so binding is useful only for the receiver swap done in onBind.
	 */
	public static class LocalBinder extends Binder
	{

	}

	/**
	 * Writes the given interview JSON to sample.json on external storage.
	 */
	private void writeSampleInterviewToStorage(String interview)
	{
		try
		{
			// Writes to the root of external storage and overwrites any existing sample.json; an
			// IOException is printed and otherwise ignored.
			File dir = Environment.getExternalStorageDirectory();
			dir.mkdirs();
			File file = new File(dir, "sample.json");
			FileWriter f = new FileWriter(file);
			f.append(interview);
			f.flush();
			f.close();
		} catch (IOException e)
		{
			e.printStackTrace();
		}
	}
}
