/*
 * Base for interview screens. It suppresses the hardware back key by default and tracks whether
 * the activity is in the foreground. It shows a resume-interview notification on pause and hides
 * it on resume, unless notifications are disabled. For a sample interview, onCreate enables back
 * and turns notifications off. setContentView applies the interview's custom theme and help URL
 * right after inflating, so subclasses inflate through it.
 */
package com.telvorio.candidate.baseactivities;

import android.os.Bundle;
import android.view.KeyEvent;

import com.telvorio.api.model.Interview;
import com.telvorio.api.themes.CustomTheme;
import com.telvorio.api.utils.Utils;
import com.telvorio.candidate.services.ResumeNotificationService;

public abstract class BaseActivity extends StateMachineActivity {
	private boolean mDisableNotification = false;
	private boolean mDisableBack = true;
	private boolean mIsRunning = false;

	protected void setDisableBack(boolean disable) {
		mDisableBack = disable;
	}

	protected void setDisableNotifications(boolean disable) {
		mDisableNotification = disable;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// Set up the window background before the activity itself is created
		initWindowBackground();

		super.onCreate(savedInstanceState);
		// The sample-interview flags are set after the superclass has created the state, and they
		// override the field defaults above.
		Interview i = getState().getInterview();
		if(i != null && i.isSample) {
			mDisableBack = false;
			mDisableNotification = true;
		}

	}

	@Override
	protected void onPause() {
		super.onPause();
		mIsRunning = false;
		// The notification is shown on pause and removed again in onResume, so it is visible only
		// while the interview is in the background.
		if (!mDisableNotification) {
			ResumeNotificationService.showResumeInterviewNotification(this);
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		mIsRunning = true;
		if (!mDisableNotification) {
			ResumeNotificationService.hideResumeInterviewNotification(this);
		}
	}

	@Override
	@SuppressWarnings("ResultOfMethodCallIgnored")
	public boolean onKeyDown(final int keyCode, final KeyEvent event) {
		// While fragments exist, the key goes straight to the default handling, so the
		// onBackPressed call below is skipped.
		if (hasFragments()) {
			return super.onKeyDown(keyCode, event);
		}

		if (keyCode == KeyEvent.KEYCODE_BACK) {
			// onBackPressed is called for every back key, even when back is disabled; this lets
			// subclasses react, such as closing a document viewer, while the key is still consumed
			// below.
			onBackPressed();
		}
		if (mDisableBack && keyCode == KeyEvent.KEYCODE_BACK) {
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}

	public boolean isRunning() {
		return mIsRunning;
	}

	public boolean isActivityRunning() {
		return isRunning();
	}

	@Override
	public void onBackPressed() {
	}

	@Override
	public void setContentView(final int layoutResID) {
		super.setContentView(layoutResID);
		CustomTheme.applyCustomTheme(this, getState().getInterview());
		Utils.setupOnDemandHelpUrl(this);
	}
}
