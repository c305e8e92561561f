/*
 * Upload error screen that adds a help button and, on retry, requeues every answer that has been
 * recorded but not yet uploaded.
 */
package com.telvorio.candidate;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;

import com.telvorio.accelerate.R;
import com.telvorio.api.model.Interview;
import com.telvorio.api.model.Question;
import com.telvorio.api.model.Section;
import com.telvorio.candidate.persist.AppState;
import com.telvorio.candidate.services.UploadService;

public class UploadErrorActivity extends ErrorActivity {
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Button emailSupport = (Button) findViewById(R.id.uploadErrorButtonEmailSupport);
        emailSupport.setText(getString(com.telvorio.api.R.string.need_help));
        emailSupport.setOnClickListener(new View.OnClickListener() {
            // Opens the upload help screen.
            @Override public void onClick(View v) { showHelpActivity(); } });
    }

    private void showHelpActivity() {
        Intent helpIntent = new Intent(this, UploadHelpActivity.class);
        startActivity(helpIntent);
    }

    @Override
    protected void retry() {
        // Reads the interview from the shared app state; with no interview, retry does nothing.
        AppState appState = AppState.getInstance(this);
        Interview interview = appState.getInterview();

        if (interview != null) {
            // If interview contains sections, upload all unfinished answers
            if (interview.hasSections()) {
                // Sectioned interviews keep their questions inside sections, so both layouts are
                // walked. Only questions with an answer and isUploaded false are handed to
                // UploadService, so retrying twice does not resend finished ones.
                for (Section section : interview.sections)
                    for (Question question : section.questions)
                        if (question.answer != null && !question.isUploaded)
                            question.upload(this, UploadService.class);
            } else {
                // If interview contains only questions, upload all unfinished answers
                for (Question question : interview.questions)
                    if (question.answer != null && !question.isUploaded)
                        question.upload(this, UploadService.class);
            }
        }
    }
}
