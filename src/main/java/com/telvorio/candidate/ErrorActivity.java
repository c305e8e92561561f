/*
 * Shows every error held in ErrorStore as rows of a table, offers a retry that goes back to
 * ActivityDispatcher, and builds a support email from the same errors. onCreate reads the stored
 * errors, reports each one to the server log through AppState, and adds up to four rows per error:
 * time, type, details and exception message. The email path loads an HTML asset template, fills it
 * with device and interview data, appends each error's own text, and hands a mailto Intent to the
 * system chooser. The interview's custom theme is applied last, and only when AppState holds an
 * interview.
 */
package com.telvorio.candidate;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import com.telvorio.accelerate.R;
import com.telvorio.api.logging.Log;
import com.telvorio.api.model.Interview;
import com.telvorio.api.themes.CustomTheme;
import com.telvorio.api.utils.AssetLoader;
import com.telvorio.api.utils.Utils;
import com.telvorio.candidate.persist.AppState;
import com.telvorio.candidate.persist.ErrorStore;
import com.telvorio.candidate.persist.GenericError;

import java.io.IOException;
import java.text.DateFormat;
import java.util.TimeZone;

public class ErrorActivity extends Activity {
	private static final String TAG = "UploadErrorActivity";
	/**
	 * Callers put a string resource id under this key to choose the banner title; see getTitleId.
	 */
	public static final String EXTRA_ERROR_TITLE = "com.telvorio.candidate.EXTRA_ERROR_TITLE";
	private static final String SUPPORT_EMAIL = "support@vendor.example";

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.upload_error);

		ErrorStore store = ErrorStore.getInstance(this);

		TextView bannerName = (TextView)findViewById(R.id.banner_name);
		// The title chosen by the intent only stays while the store is empty, because the loop
		// below replaces it with the oops string as soon as one error exists.
		bannerName.setText(getTitleId());

		TableLayout table = (TableLayout)findViewById(R.id.uploadErrorTableLayout);
		ViewGroup.LayoutParams params = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);


		for (GenericError error : store.getErrors()) {
			AppState.getInstance(this).serverLog(
					"Caught error (" + error.errorType + "): " + error.errorDetails);
			AppState.getInstance(this).serverLog("Error message: " + error.exceptionMessage);

			TextView txt = (TextView)findViewById(R.id.banner_name);
			txt.setText(com.telvorio.api.R.string.oops_);

			TableRow row1 = new TableRow(this);
			row1.setLayoutParams(params);
			TextView txtTime = createTextView(row1);
			txtTime.setText(DateFormat.getDateTimeInstance().format(error.date));
			row1.addView(txtTime);
			table.addView(row1);

			TableRow row = new TableRow(this);
			row.setLayoutParams(params);
			TextView txtDescription = createTextView(row);
			txtDescription.setText(String.format(getString(com.telvorio.api.R.string.uploadErrorRow), error.errorType));
			row.addView(txtDescription);
			table.addView(row);

			// The detail row is skipped for null or empty details, but the exception row below is
			// added for any non-null message, even an empty one.
			if (error.errorDetails != null && !error.errorDetails.isEmpty()) {
				TableRow row2 = new TableRow(this);
				row2.setLayoutParams(params);
				TextView txtDetail = createTextView(row2);
				txtDetail.setText(error.errorDetails);
				row2.addView(txtDetail);
				table.addView(row2);
			}

			if (error.exceptionMessage != null) {
				TableRow row2 = new TableRow(this);
				row2.setLayoutParams(params);
				TextView txtDetail = createTextView(row2);
				txtDetail.setText(error.exceptionMessage);
				row2.addView(txtDetail);
				table.addView(row2);
			}
		}

		Button btnRetry = (Button)findViewById(R.id.uploadErrorButtonRetry);
		btnRetry.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				retry();
				finish();
			}
		});

		Button btnEmail = (Button)findViewById(R.id.uploadErrorButtonEmailSupport);
		btnEmail.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				sendSupportEmail();
			}
		});

		// Color the activity with the custom theme
		Interview interview = AppState.getInstance(this).getInterview();
		if (interview != null) {
			CustomTheme.applyCustomTheme(this, interview);
		}
	}

	protected int getTitleId() {
		// Falls back to the generic error message when no title extra was passed.
		return getIntent().getIntExtra(EXTRA_ERROR_TITLE, com.telvorio.api.R.string.genericErrorMessage);
	}

	protected void retry() {
		startActivity(new Intent(this, ActivityDispatcher.class));
		finish();
	}

	@SuppressLint("WorldReadableFiles")
	protected void sendSupportEmail() {
		String template;
		// Utils.format fills the asset with the five email_support strings. On IOException the
		// body starts with a fixed notice instead, and String.format drops the device arguments
		// because that notice has no specifiers.
		try {
			template = Utils.format(AssetLoader.LoadAssetAsString(this,
					"email_support.html"), this, R.string.email_support_1,
					R.string.email_support_2, R.string.email_support_3, R.string.email_support_4, R.string.email_support_5);
		}
		catch (IOException e) {
			Log.e(TAG, "Error loading HTML template: " + e.getMessage());
			template = "Error loading HTML template";
		}

		ErrorStore store = ErrorStore.getInstance(this);
		DateFormat formatter = DateFormat.getDateTimeInstance();
		// Error times in the email are written in GMT, while the on-screen table uses the default
		// time zone.
		formatter.setTimeZone(TimeZone.getTimeZone("gmt"));

		String interviewCode = "unknown";
		Interview interview = AppState.getInstance(this).getInterview();
		if (interview != null) {
			interviewCode = interview.code;
		}

		StringBuffer message = new StringBuffer();
		// The template must take its arguments in this order: manufacturer, model, SDK level as an
		// integer, then the interview code, which stays unknown when there is no interview.
		message.append(String.format(template, Build.MANUFACTURER, Build.MODEL, Build.VERSION.SDK_INT,
				interviewCode));

		for (GenericError error : store.getErrors()) {
			error.writeToStringBuffer(message, formatter);
		}

		// Subject and body are URI-encoded so that spaces, newlines and ampersands in error text
		// cannot break the mailto query.
		String mailto = "mailto:" + SUPPORT_EMAIL + "?subject=" + Uri.encode("Error Report") + "&body=" + Uri.encode(message.toString());

		Intent emailIntent = new Intent(Intent.ACTION_SENDTO);
		emailIntent.setData(Uri.parse(mailto));
		startActivity(Intent.createChooser(emailIntent, "Send Email"));
	}

	protected TextView createTextView(ViewGroup parent) {
		// Inflated with the row as parent but not attached, so the row's layout params apply while
		// the caller adds the view itself.
		TextView textView = (TextView)getLayoutInflater().inflate(R.layout.upload_error_text, parent, false);
		return textView;
	}
}
