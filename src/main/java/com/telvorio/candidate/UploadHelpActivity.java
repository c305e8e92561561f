/*
 * Help screen for failed uploads that lets the candidate email a support report. onCreate themes
 * the window from the current interview when one exists. sendSupportEmail fills an HTML asset
 * template, then appends device make, model, SDK level and interview code plus every stored error.
 * It sends the result as a mailto intent through a chooser.
 */
package com.telvorio.candidate;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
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

public class UploadHelpActivity extends Activity {
    private static final String TAG = "UploadHelpActivity";
    private static final String SUPPORT_EMAIL = "support@helpdesk.example";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.upload_help);

        ((TextView) findViewById(R.id.banner_name))
            .setText(com.telvorio.api.R.string.upload_help);

        findViewById(R.id.uploadHelpContactSupport)
            .setOnClickListener(new View.OnClickListener() {
                @Override
                 public void onClick(View v) { sendSupportEmail(); } });

        // Style the app
        AppState appState = AppState.getInstance(this);
        Interview interview = appState.getInterview();
        if (interview != null) CustomTheme.applyCustomTheme(this, interview);
        appState.initWindowBackground(this);
    }

    @SuppressLint("WorldReadableFiles")
    protected void sendSupportEmail() {
        // Load email template HTML and format it with details from the app
        String template;
        try {
            // The asset is first filled with five string resources; if it cannot be read, a fixed
            // message replaces the template.
            template = Utils.format(AssetLoader
                .LoadAssetAsString(this, "email_support.html"), this,
                R.string.email_support_1,
                R.string.email_support_2,
                R.string.email_support_3,
                R.string.email_support_4,
                R.string.email_support_5);
        } catch (IOException e) {
            Log.e(TAG, "Error loading HTML template: " + e.getMessage());
            template = "Error loading HTML template";
        }

        // Gather stored error logs
        ErrorStore errorStore = ErrorStore.getInstance(this);
        StringBuffer body = new StringBuffer();
        DateFormat dateFormat = DateFormat.getDateTimeInstance();
        // Error timestamps are written in GMT so reports from different devices line up.
        dateFormat.setTimeZone(TimeZone.getTimeZone("gmt"));

        // Fallback if the interview id couldn't be retrieve
        String interviewId = "unknown";

        // Get interview id
        AppState appState = AppState.getInstance(this);
        Interview interview = appState.getInterview();
        // Falls back to "unknown" when there is no current interview.
        if (interview != null) interviewId = interview.code;

        // Start writing to log
        body.append(String.format(template,
            Build.MANUFACTURER, Build.MODEL, Build.VERSION.SDK_INT, interviewId));

        // Each stored error appends its own text, using the shared date format.
        for (GenericError error : errorStore.getErrors())
            error.writeToStringBuffer(body, dateFormat);

        // Send an email intent
        String uriStr = "mailto:" + SUPPORT_EMAIL +
                "?subject=" + Uri.encode("Error Report") +
                "&body=" + Uri.encode(body.toString());
        // ACTION_SENDTO with a mailto URI targets email apps; the subject and body are URI-encoded
        // so spaces and newlines survive.
        Intent emailIntent = new Intent(Intent.ACTION_SENDTO);
        emailIntent.setData(Uri.parse(uriStr));
        startActivity(Intent.createChooser(emailIntent, "Send Email"));
    }
}
