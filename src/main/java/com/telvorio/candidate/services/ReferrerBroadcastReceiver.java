/*
 * Handles an install-referrer broadcast. When the "referrer" extra contains "interview_code", the
 * text after the first colon is saved in AppState as the referrer code. A local
 * "referrer_code_sent" broadcast then tells in-app listeners to read it.
 */
package com.telvorio.candidate.services;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import com.telvorio.api.logging.Log;
import com.telvorio.candidate.persist.AppState;

public class ReferrerBroadcastReceiver extends BroadcastReceiver
{
	public static final String TAG = "ReferrerBroadcastReceiver";
	
	@Override
	public void onReceive(Context context, Intent intent)
	{
		String referrer = intent.getStringExtra("referrer");

        if (referrer != null && referrer.contains("interview_code"))
        {
            // For example, "interview_code:AB12" yields "AB12". With no colon, indexOf gives -1,
            // so the whole string is kept.
            String code = referrer.substring(referrer.indexOf(':')+1);
            Log.d(TAG, "Received referrer code: " + code);
			AppState.getInstance(context).setReferrerCode(code);

			LocalBroadcastManager.getInstance(context).sendBroadcast(new Intent("referrer_code_sent"));
		}
	}
}
