package com.telvorio.candidate;

import android.graphics.Bitmap;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.telvorio.accelerate.R;
import com.telvorio.api.model.Question;
import com.telvorio.api.model.Section;
import com.telvorio.api.utils.Utils;
import com.telvorio.api.widgets.StyleableButton;
import com.telvorio.candidate.baseactivities.BaseActivity;
import com.telvorio.candidate.fragments.DocumentViewerFragment;

import java.util.Arrays;

/**
 * Screen shown before the questions of a section: its name, instructions, number of questions
 * and time limit, and its document when it has one. Begin starts the section; for a section that
 * has already started (the dispatcher comes back here while a section is active) the button
 * continues it, at the question the candidate was on or the next one to answer.
 */
public class SectionStartActivity extends BaseActivity implements DocumentViewerFragment.OnThumbnailDetermined {

    private static final String TAG = "SectionStartActivity";

    @Override
    public void onCreate(Bundle savedInstanceState) {
        if (!onValidateActivity()) {
            super.onCreate(savedInstanceState);
            return;
        }
        super.onCreate(savedInstanceState);

        // Nothing to show without a section; getNextState then finds where the flow goes on.
        if (getState().getSection() == null) {
            transitionToNextState(ACTION_CONTINUE);
            return;
        }

        setContentView(R.layout.section_start);
        initLayout();
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (getState().getSection() != null) {
            updateTime();
        }
    }

    protected void initLayout() {
        final Section section = getState().getSection();

        // indexOf is zero-based, so the second of three sections shows "2 of 3".
        final int curSection = Arrays.asList(getState().getInterview().sections).indexOf(section);
        final int totalSections = getState().getInterview().sections.length;
        ((TextView) findViewById(R.id.banner_name)).setText(
                getString(com.telvorio.api.R.string.section_x_of_y, curSection + 1, totalSections));

        ((TextView) findViewById(R.id.lblSectionName)).setText(section.name);

        TextView instructions = (TextView) findViewById(R.id.lblSectionInstructions);
        instructions.setText(section.instructions);
        instructions.setVisibility(TextUtils.isEmpty(section.instructions) ? View.GONE : View.VISIBLE);

        int questionCount = section.questions != null ? section.questions.length : 0;
        ((TextView) findViewById(R.id.lblSectionQuestionCount)).setText(
                getResources().getQuantityString(R.plurals.section_start_question_count, questionCount, questionCount));

        // The section's document is the image served for it; it is loaded now so its thumbnail
        // shows, and opened full screen from the thumbnail or the link.
        final boolean hasDocument = !TextUtils.isEmpty(section.image);
        View documentGroup = findViewById(R.id.sectionDocumentGroup);
        documentGroup.setVisibility(hasDocument ? View.VISIBLE : View.GONE);
        if (hasDocument) {
            View.OnClickListener openDocument = new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    DocumentViewerFragment.openSectionDocument(SectionStartActivity.this, R.id.sectionDocumentImage);
                }
            };
            findViewById(R.id.sectionDocumentImage).setOnClickListener(openDocument);
            findViewById(R.id.lblSectionDocumentLink).setOnClickListener(openDocument);
            DocumentViewerFragment.initDocument(this, R.id.sectionDocumentImage,
                    DocumentViewerFragment.SECTION_DOCUMENT_ID, false, 0, false);
        }

        StyleableButton btnBegin = (StyleableButton) findViewById(R.id.btnBegin);
        btnBegin.setText(section.isStarted() ? R.string.section_start_continue : R.string.section_start_begin);
        btnBegin.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                transitionToNextState(ACTION_CONTINUE);
            }
        });

        updateTime();
    }

    /**
     * Shows the time limit of a timed section, or what is left of it once it has started.
     */
    private void updateTime() {
        Section section = getState().getSection();
        TextView time = (TextView) findViewById(R.id.lblSectionTime);
        if (time == null) {
            return;
        }
        if (section.maxDuration <= 0) {
            time.setText(R.string.section_start_untimed);
        } else if (section.isStarted()) {
            time.setText(getString(R.string.section_time_remaining,
                    Utils.formatTimeWithUnits(this, (int) section.getSecondsRemaining())));
        } else {
            time.setText(getString(R.string.section_start_time_limit,
                    Utils.formatTimeWithUnits(this, section.maxDuration)));
        }
    }

    @Override
    public void onThumbnailDetermined(Bitmap thumbnail) {
        ImageView image = (ImageView) findViewById(R.id.sectionDocumentImage);
        if (image != null) {
            image.setImageBitmap(thumbnail);
            image.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void onBackPressed() {
        // As in the question screens, back only closes a visible document.
        super.onBackPressed();
        DocumentViewerFragment document = DocumentViewerFragment.findInstance(this);
        if (document != null && document.isDocumentVisible()) {
            document.onCloseRequest();
        }
    }

    @Override
    protected State getNextState(String action) {
        if (!ACTION_CONTINUE.equals(action)) {
            return null;
        }

        final Section section = getState().getSection();
        if (section == null || section.isFinished()) {
            return getNextSectionState(false);
        }

        // The section is started once; coming back to a started section continues it.
        if (!section.isStarted()) {
            section.start();
            getState().logSectionStarted();
            getState().markInterviewDirty();
        }

        if (section.maxDuration > 0 && section.getSecondsRemaining() == 0) {
            return State.SECTION_END;
        }

        // In a freely navigable section getNextQuestionState moves on from the current question,
        // so a question of this section that is already current is opened again directly.
        // Elsewhere getNextQuestionState picks the next question to answer.
        final Question question = getState().getQuestion();
        final boolean inSection = question != null && Arrays.asList(section.questions).indexOf(question) != -1;
        if (!inSection) {
            getState().setQuestion(null);
        } else if (!section.restrictNavigation && !section.forceQuestionResponse) {
            section.accessQuestion(question);
            return getInterviewStartState(ACTION_CONTINUE, false);
        }
        return getNextQuestionState(false);
    }

    @Override
    protected State getStateId() {
        return State.SECTION_START;
    }
}
