/*
 * Shows the accommodations screen for the current interview and, on confirm, sends a PUT request
 * that sets candidateRequestedMoreTime to true, then leaves the screen. onCreateView reads the
 * interview from ApiState and fills the header, the HTML body and both button labels from its
 * accessibilityModalConfig. onClick either starts RequestSpecialAccommodations and swaps the
 * buttons for a spinner, or pops the back stack. The fields root and interview are set in
 * onCreateView and read later by onClick and the task, so a click can only work after a view was
 * created.
 */
package com.telvorio.api.fragments;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.telvorio.api.R;
import com.telvorio.api.inject.ApiProvider;
import com.telvorio.api.logging.Log;
import com.telvorio.api.model.Interview;
import com.telvorio.api.network.TelvoRioApi;
import com.telvorio.api.network.requests.JsonPutRequest;
import com.telvorio.api.persist.ApiState;
import com.telvorio.api.utils.CustomThemeWithPicasso;
import com.telvorio.api.utils.Endpoints;
import com.telvorio.api.widgets.StyleableButton;

import org.json.JSONException;
import org.json.JSONObject;

public class SpecialAccommodationsFragment extends Fragment implements View.OnClickListener {
	private static final String TAG = "SpecialAccommodationsFragment";

	/**
	 * Kept so onClick can reach the buttons and spinner after onCreateView returns.
	 */
	private View root;
	/**
	 * Supplies host and code for the request URL, and receives the flag when the request succeeds.
	 */
	private Interview interview;

	public static SpecialAccommodationsFragment getInstance() {
		return new SpecialAccommodationsFragment();
	}

	@Nullable
	@Override
	public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
		root = inflater.inflate(R.layout.special_accommodations, container, false);

		interview = ApiState.getInstance().getAppStateAdapter().getInterview();
		// With no interview in ApiState, the fragment pops itself and returns no view, so none of
		// the setup below runs with a null interview.
		if (interview == null) {
			getFragmentManager().popBackStack();
			return null;
		}

		((TextView) root.findViewById(R.id.banner_name)).setText(interview.accessibilityModalConfig.header);
		((TextView) root.findViewById(R.id.accommodations_text)).setText(Html.fromHtml(interview.accessibilityModalConfig.body));
		StyleableButton cancelButton = (StyleableButton) root.findViewById(R.id.accommodations_cancel);
		cancelButton.setText(interview.accessibilityModalConfig.cancelBtnText);
		cancelButton.setOnClickListener(this);
		cancelButton.changeButtonStyle(true);
		Button confirmButton = (Button) root.findViewById(R.id.btnBegin);
		confirmButton.setText(interview.accessibilityModalConfig.confirmBtnText);
		confirmButton.setOnClickListener(this);
		// When showConfirmBtn is false, the confirm button is GONE and only cancel remains, which
		// just pops the back stack.
		boolean showConfirm = interview.accessibilityModalConfig.showConfirmBtn;
		root.findViewById(R.id.btnBegin).setVisibility(showConfirm ? View.VISIBLE : View.GONE);

		CustomThemeWithPicasso.applyCustomTheme(root, interview, true);

		return root;
	}

	@Override
	public void onClick(final View v) {
		// Every click that is not btnBegin, that is the cancel button, leaves the screen without a
		// request.
		if (v.getId() == R.id.btnBegin) {
			new RequestSpecialAccommodations().execute();
			// Both buttons are hidden while the request runs, so a second tap cannot start a
			// second request, and the spinner takes their place.
			root.findViewById(R.id.accommodations_cancel).setVisibility(View.GONE);
			root.findViewById(R.id.btnBegin).setVisibility(View.GONE);
			root.findViewById(R.id.spinner).setVisibility(View.VISIBLE);
		} else {
			getFragmentManager().popBackStack();
		}
	}

	private class RequestSpecialAccommodations extends AsyncTask<Void, Void, Void> {

		@Override
		protected Void doInBackground(Void... params) {
			JsonPutRequest request = null;
			try {
				JSONObject json = new JSONObject();
				// The body carries only this one field, always true; this screen has no path that
				// sends false.
				json.put("candidateRequestedMoreTime", true);
				Log.v(TAG, "Message: " + json.toString());
				request = new JsonPutRequest(Endpoints.specialAccommodations(interview.host, interview.code), json);
			} catch (JSONException je) {
				// A JSONException is rethrown unchecked, so the task fails instead of sending a
				// request with no body.
				throw new RuntimeException("Couldn't create JSON request");
			}
			ApiProvider apiProvider = new ApiProvider();
			apiProvider.getInstance().executeRequest(getActivity(), request, interview.code, new TelvoRioApi.BaseCallback() {
				@Override
				public void onSuccess(TelvoRioApi.Response response) {
					// Records the result on the interview object this fragment holds, so code
					// reading that object sees that more time was requested.
					interview.candidateRequestedMoreTime = true;
				}

				@Override
				public void onError(final int requestCode, final String requestMessage, final String responseBody) {
					// The dialog is posted to the UI thread, and it is skipped entirely once the
					// fragment is detached and getActivity returns null.
					final Activity activity = getActivity();
					if (activity != null) {
						activity.runOnUiThread(new Runnable() {
							@Override
							public void run() {
								new AlertDialog.Builder(activity)
									.setTitle(R.string.connection_error)
									.setMessage("Could not connect, try again")
									.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
										@Override
										public void onClick(DialogInterface dialog, int which) {
											dialog.dismiss();
										}
									})
								 	.show();
							}
						});

					}
				}
			});
			return null;
		}

		@Override
		protected void onPostExecute(Void aVoid) {
			// Runs on the UI thread after doInBackground returns and removes this screen from the
			// back stack.
			getFragmentManager().popBackStack();
		}
	}
}
