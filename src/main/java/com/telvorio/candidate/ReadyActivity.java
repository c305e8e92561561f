/*
 * Shows the screen before each interview question: its number within the section or interview, its
 * kind, how much time it allows and, for recorded answers, how many attempts remain. The Next
 * button either starts the question through transitionToNextState("continue") or, for video and
 * audio questions, first asks the state object to check Android permissions. This class also
 * implements that checker's callbacks; they read the currentQuestion field that
 * showPermissionsRequestNow caches, so a permission check here follows a Next tap. onResume
 * repeats the check once a request has been shown.
 */
package com.telvorio.candidate;

import android.Manifest;
import android.content.Intent;
import android.graphics.Typeface;
import android.os.Bundle;
import android.text.Html;
import android.util.TypedValue;
import android.view.View;
import android.widget.TextView;

import com.telvorio.accelerate.R;
import com.telvorio.api.model.Interview;
import com.telvorio.api.model.Question;
import com.telvorio.api.utils.Utils;
import com.telvorio.candidate.baseactivities.BaseActivity;
import com.telvorio.candidate.baseactivities.StateMachineActivity;

import java.util.ArrayList;
import java.util.Arrays;

public class ReadyActivity extends BaseActivity implements Utils.PermissionsChecker
{
    protected static final int RESPONSE_PERMISSIONS_REQUEST = 0;
    private static final String TAG = "ReadyActivity";
    /**
     * Set on the first permission request so onResume re-checks permissions only after that, such
     * as when the user returns from system settings.
     */
    private boolean hasShownPermissionsRequest = false;
    /**
     * Cached by showPermissionsRequestNow and read by getRequiredPermissions and
     * getReasonStringId.
     */
    Question currentQuestion;

    /**
     * Caches the current question and returns true only for video or audio questions, which need
     * camera or microphone access.
     */
    protected boolean showPermissionsRequestNow()
    {
        currentQuestion = getState().getQuestion();
        return currentQuestion != null &&
                (currentQuestion.type == Question.Type.VIDEO  || currentQuestion.type == Question.Type.AUDIO);
    }

    protected void beginQuestion()
    {
        transitionToNextState("continue");
    }

    @Override
    public void onCreate(final Bundle savedInstanceState)
    {
        if (!onValidateActivity())
        {
            super.onCreate(savedInstanceState);
            return;
        }

        super.onCreate(savedInstanceState);
        setContentView(R.layout.ready);
        initLayout();
    }

    @Override
    protected void onResume()
    {
        super.onResume();

        //Check to see if permissions have changed. We only want to check permissions if your
        //are on this page AND permissions have already been requested once.
        if(hasShownPermissionsRequest)
            getState().checkAndroidPermissions(this, this);
    }

    /**
     * The activity can receive a new intent while it is still showing; rebuilding the layout
     * refreshes the texts for the current question.
     */
    @Override
    protected void onNewIntent(final Intent intent)
    {
        super.onNewIntent(intent);
        initLayout();
    }

    /**
     * Wires Next and Help and fills the texts. Calling it marks the practice question as seen.
     */
    protected void initLayout()
    {
        final TextView btnBegin = (TextView) findViewById(R.id.btnBegin);
        btnBegin.setOnClickListener(new View.OnClickListener()
        {

            @Override
            public void onClick(View v)
            {
                if(showPermissionsRequestNow())
                {
                    hasShownPermissionsRequest = true;
                    getState().checkAndroidPermissions(ReadyActivity.this, ReadyActivity.this);
                }
                else
                {
                    beginQuestion();
                }
            }

        });
        btnBegin.setText(com.telvorio.api.R.string.next);

        findViewById(R.id.btnHelp).setOnClickListener(new View.OnClickListener()
        {

            @Override
            public void onClick(View v) {
                Utils.openOnDemandHelpUrl(ReadyActivity.this);
            }
        });

        final boolean isPractice = getState().getQuestion() != null ?
                getState().getQuestion().isPractice : false;

        getState().getInterview().setHasSeenPracticeQuestion(true);

        // Practice questions count against the practice list and others against the whole
        // interview; inside a section both the count and the index come from that section.
        // Example: the third of four section questions has index 2 and displays as 3 of 4.
        int questionTotal = isPractice ? getState().getInterview().practiceQuestions.length : getState().getInterview().questionCount();
        final boolean isSample = getState().getInterview().isSample;
        int currentQuestion = getState().getInterview().getQuestionIndex(getState().getQuestion());

        if(getState().getSection() != null) {
            questionTotal = getState().getSection().questions.length;
            currentQuestion = Arrays.asList(getState().getSection().questions).indexOf(getState().getQuestion());
        }

        final TextView questionIndex = (TextView) findViewById(R.id.banner_name);

        final TextView readyTitle = (TextView) findViewById(R.id.lblReady);
        final TextView infoText = (TextView) findViewById(R.id.lblRegardingRetries);
        final TextView subTitle = (TextView) findViewById(R.id.subTitle);

        // getDimension returns pixels, so the sizes are applied in pixel units to avoid scaling
        // them twice.
        float titleTextSize = getResources().getDimension(com.telvorio.api.R.dimen.vue_intro_question_title_size);
        float bodyTextSize = getResources().getDimension( com.telvorio.api.R.dimen.vue_intro_question_text_size);

        readyTitle.setTextSize(TypedValue.COMPLEX_UNIT_PX, titleTextSize);
        infoText.setTextSize(TypedValue.COMPLEX_UNIT_PX, bodyTextSize);
        subTitle.setTextSize(TypedValue.COMPLEX_UNIT_PX, bodyTextSize);

        subTitle.setTypeface(null, Typeface.ITALIC);

        String questionType;

        if(isPractice)
            questionType = getString(com.telvorio.api.R.string.practice_question);
        else
            questionType = getString(isSample ? com.telvorio.api.R.string.sample_question : com.telvorio.api.R.string.question);

        // Practice questions show only their label; others use the "x of y" format with a 1-based
        // index.
        String indexText = isPractice ? questionType : getString(com.telvorio.api.R.string.question_x_of_y,
                questionType, currentQuestion + 1, questionTotal);

        questionIndex.setText(Html.fromHtml(indexText));
        subTitle.setText(getSubTitleString());
        // Both parts may hold HTML markup; for non-recorded questions the attempts part is empty.
        infoText.setText(Html.fromHtml(getTimeString() + " " + getAttemptsString()));
        readyTitle.setText(getString(com.telvorio.api.R.string.tap_next_to_view_it));
    }

    /**
     * Integer.MAX_VALUE stands for no limit. Typed and selection questions state only the answer
     * time, or unlimited time. Every other type states preparation time and answer time, with a
     * separate wording when preparation is unlimited.
     */
    private String getTimeString()
    {
        final int prepareTime = getState().getQuestion().getSecondsToPrepare(getState().getInterview());
        final int maxDuration = getState().getQuestion().getMaxDuration();

        final boolean isPrepareTimeIndefinate = prepareTime == Integer.MAX_VALUE;
        final boolean indefiniteTimeLimit = maxDuration == Integer.MAX_VALUE;

        final String maxDurationString = Utils.formatTimeWithUnits(this, maxDuration);

        String restrictionPolicy;
        switch (getState().getQuestion().type)
        {
            case ESSAY:
            case SHORT_ANSWER:
            case MULTIPLE_CHOICE:
            case MULTIPLE_SELECTION:
            case RANKING:
                if(indefiniteTimeLimit)
                {
                    restrictionPolicy = getString(com.telvorio.api.R.string.non_recorded_you_will_have_infinite_time);
                }
                else
                {
                    restrictionPolicy = getString(com.telvorio.api.R.string.non_recorded_you_will_have_x_formatted, maxDurationString);
                }
                break;
            default:
                final String prepTimeString = Utils.formatTimeWithUnits(this, prepareTime);

                if(isPrepareTimeIndefinate)
                {
                    restrictionPolicy = getString(com.telvorio.api.R.string.you_will_have_infinite_time_and_y_seconds, maxDurationString);
                }
                else
                {
                    restrictionPolicy = getString(com.telvorio.api.R.string.you_will_have_x_seconds_and_y_seconds,
                            prepTimeString, maxDurationString);
                }
                break;
        }

        return restrictionPolicy;
    }

    /**
     * Only video and audio questions get an attempts notice. Practice questions always count as
     * one attempt; -1 means unlimited, 1 takes the singular form, and any other count the plural
     * form.
     */
    private String getAttemptsString()
    {
        final Question.Type qType = getState().getQuestion().type;

        String retryPolicy = "";
        if(qType == Question.Type.VIDEO || qType == Question.Type.AUDIO)
        {
            final int retries;
            if(getState().getQuestion() != null && getState().getQuestion().isPractice)
                retries = 1;
            else
                retries = getState().getQuestion().getNumberOfAttemptsRemaining();

            if(retries == -1)
                retryPolicy = getString(com.telvorio.api.R.string.vue_question_retry_notice_unlimited);
            else if(retries == 1)
                retryPolicy = getString(com.telvorio.api.R.string.vue_question_retry_notice);
            else
                retryPolicy = getString(com.telvorio.api.R.string.vue_question_retry_notice_plural, retries);
        }
        return retryPolicy;
    }

    /**
     * Returns a string resource id for the question's kind; any type not listed, including video,
     * falls to the video response label.
     */
    private int getSubTitleString()
    {
        int subTitleStringId;
        switch (getState().getQuestion().type)
        {
            case ESSAY:
            case SHORT_ANSWER:
                subTitleStringId = com.telvorio.api.R.string.essay;
                break;
            case MULTIPLE_CHOICE:
            case MULTIPLE_SELECTION:
                subTitleStringId = com.telvorio.api.R.string.multiple_choice;
                break;
            case RANKING:
                subTitleStringId = com.telvorio.api.R.string.ranking;
                break;
            case AUDIO:
                subTitleStringId = com.telvorio.api.R.string.audio_response;
                break;
            default:
                subTitleStringId = com.telvorio.api.R.string.video_response;
                break;
        }
        return subTitleStringId;
    }

    @Override
    protected StateMachineActivity.State getNextState(final String outcome)
    {
        return getInterviewStartState(outcome, false);
    }

    @Override
    protected StateMachineActivity.State getStateId()
    {
        return StateMachineActivity.State.READY;
    }

    /**
     * Video needs camera and microphone, audio the microphone only, and external storage adds
     * write access. Example: a video question with external storage requests three permissions;
     * with no interview the list is empty.
     */
    @Override
    public String[] getRequiredPermissions()
    {
        final Interview i = getState().getInterview();
        if(i != null)
        {
            final boolean recordVideo = currentQuestion.type == Question.Type.VIDEO;
            final boolean recordAudio = recordVideo || currentQuestion.type == Question.Type.AUDIO;
            final boolean storageAccess = !getState().useInternalStorage();

            final ArrayList<String> list = new ArrayList<String>();

            if(recordVideo)
                list.add(Manifest.permission.CAMERA);
            if(recordAudio)
                list.add(Manifest.permission.RECORD_AUDIO);
            if(storageAccess)
                list.add(Manifest.permission.WRITE_EXTERNAL_STORAGE);

            return list.toArray(new String[list.size()]);
        }
        else
        {
            return new String[0];
        }
    }

    @Override
    public void onPermissionsGranted()
    {
        beginQuestion();
    }

    @Override
    public int getReasonStringId()
    {
        // Any type other than video or audio yields 0.
        return currentQuestion.type == Question.Type.VIDEO ? R.string.permissions_reason_msg_video :
                (currentQuestion.type == Question.Type.AUDIO ? com.telvorio.api.R.string.permissions_reason_msg_audio : 0);
    }

    @Override
    public int getRequestCode()
    {
        return RESPONSE_PERMISSIONS_REQUEST;
    }
}
