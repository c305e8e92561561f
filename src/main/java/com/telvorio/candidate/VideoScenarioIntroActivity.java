/*
 * Shows the intro screen before a video question or scenario and picks the layout, title and
 * button text by the question's video type. When the interview has sections and the current
 * section has a time limit, a progress line is shown and the inherited timer counts down the
 * section's remaining seconds. The begin button, the section links and timer expiry each pass an
 * action to getNextState, which maps it to the next state of the interview.
 */
package com.telvorio.candidate;

import android.os.Bundle;
import android.text.Html;
import android.view.View;
import android.widget.TextView;

import com.telvorio.accelerate.R;
import com.telvorio.api.model.Question;
import com.telvorio.api.model.Video;
import com.telvorio.candidate.baseactivities.StateMachineActivity;
import com.telvorio.candidate.baseactivities.TimerActivity;
import com.telvorio.candidate.fragments.UnansweredQuestionsFragment;

import java.util.Arrays;

public class VideoScenarioIntroActivity extends TimerActivity {

	protected static String ACTION_WATCH_SCENARIO = "watch_scenario";
    long mQuestionStartTime;

	@Override
	public int getReasonStringId() {
		return 0;
	}
	
	@Override
	public String[] getRequiredPermissions() {
		return new String[]{};
	}

	@Override
	public void onPermissionsGranted() {
	}

    protected void beginScenario() {
        transitionToNextState(ACTION_WATCH_SCENARIO);        
    }	
    
    @Override
	protected void onCreate(Bundle savedInstanceState) {
    	
    	if ( !onValidateActivity() ) {
			super.onCreate(savedInstanceState);
			return;
		}
    	
    	super.onCreate(savedInstanceState);

    	Question question = getState().getQuestion();
    	// The same activity serves both cases: SCENARIO uses the scenario layout and texts, and
    	// any other type uses the video question ones.
    	boolean isScenario = question.video.type == Video.Type.SCENARIO;
    	setContentView( isScenario ? R.layout.video_scenario_intro : R.layout.video_question_intro );

		TextView tvName = (TextView) findViewById(R.id.banner_name);
		tvName.setText(isScenario ? com.telvorio.api.R.string.scenarioIntroTitle : com.telvorio.api.R.string.vidQuestionIntroTitle);

        TextView tvMessage = (TextView) findViewById(R.id.videoScenarioMessage);
        // The message view may be missing from the chosen layout, hence the null check.
        if (tvMessage != null) {        	
	        tvMessage.setText(getState().getQuestion().text);
        }
        
         final View PROGRESS_VIEW = findViewById(R.id.timer_inline);
		 // Progress is shown only for a section with maxDuration above zero, the same condition
		 // used by getTotalSeconds and getStartingSeconds.
		 if (getState().getInterview().hasSections() && getState().getSection().maxDuration > 0) {
			 PROGRESS_VIEW.setVisibility(View.VISIBLE);
			 // The position is found by equality in the section's question array and shown
			 // 1-based: the third of five questions reads as 3 of 5. A question missing from the
			 // array gives index -1 and would show 0.
			 int questionNum = Arrays.asList(getState().getSection().questions).indexOf(question);
			 int max = getState().getSection().questions.length;
			 TextView tvStatus = (TextView) findViewById(R.id.questionProgress);
			 tvStatus.setText(Html.fromHtml(getString(com.telvorio.api.R.string.question_x_of_y, getString(com.telvorio.api.R.string.question), questionNum + 1, max)).toString());
		 } else {
			 PROGRESS_VIEW.setVisibility(View.GONE);
		 }        

		TextView tvBegin = (TextView) findViewById(R.id.btnBegin);
		tvBegin.setText( isScenario ? com.telvorio.api.R.string.btnWatchScenario : com.telvorio.api.R.string.vidQuestionPlay);
		
		tvBegin.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				beginScenario();										
			}
		});
	}

	@Override
	protected void onDocumentClicked(String documentId) {
	}
	
	@Override
	protected void sectionLinkPressed(boolean forward) {
		// Going forward clears the current question before the skip, so getNextState sees no
		// question and returns SECTION_END. Going back toggles the unanswered questions panel.
		if ( forward ) {
			getState().setQuestion(null);
			transitionToNextState("skip");
		} else {
			UnansweredQuestionsFragment frag = UnansweredQuestionsFragment.findInstance(this);
			
			if (frag != null && frag.isVisible()) {
				frag.close(this);
			} else {
				UnansweredQuestionsFragment.openFragment(this, findViewById(R.id.skipped_frag));
			}
		}
	}

	@Override
	protected int getTotalSeconds() {
		// Without a timed section, Integer.MAX_VALUE works as an unbounded total.
		if (getState().getInterview().hasSections() && getState().getSection().maxDuration > 0) {
			return getState().getSection().maxDuration;
		}
		return Integer.MAX_VALUE;
	}

	@Override
	protected int getStartingSeconds() {
		if (getState().getInterview().hasSections() && getState().getSection().maxDuration > 0) {
			// The section's remaining seconds are cast to int for the timer.
			return (int) getState().getSection().getSecondsRemaining();
		}
		return Integer.MAX_VALUE;
	} 
	
	@Override
	protected void timerTick() { /* don't care */}

	@Override
	protected void timerExpired() {
		transitionToNextState("continue");
	}
	
	@Override
	protected StateMachineActivity.State getStateId() {return StateMachineActivity.State.VIDEO_SCENARIO_INTRO;}

	@Override
	protected StateMachineActivity.State getNextState(String intentAction) {
		// Actions are matched exactly. Any action other than watch_scenario, continue or skip
		// resets the flow through resetAndGetNextState.
		if(intentAction.equals(ACTION_WATCH_SCENARIO)) {
			return StateMachineActivity.State.VIDEO_SCENARIO;
		} else if(intentAction.equals("continue")) {
			return getNextQuestionState(false);
		} else if(intentAction.equals("skip")) {
			/* with no current question left, end the section */
			if(getState().getQuestion() != null) {
				return getInterviewStartState("continue", false);
			} else {
				return StateMachineActivity.State.SECTION_END;
			}
		} else {
			return resetAndGetNextState();
		}
	}

}
