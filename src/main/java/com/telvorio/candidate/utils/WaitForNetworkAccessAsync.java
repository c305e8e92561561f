/*
 * Shows a progress dialog when constructed, then polls Utils.hasNetworkConnection every 200 ms on
 * the background thread until it reports a connection or the task is cancelled. Completion
 * dismisses the dialog and calls onFinish; cancellation only dismisses it.
 */
package com.telvorio.candidate.utils;

import android.app.ProgressDialog;
import android.content.Context;
import android.os.AsyncTask;

import com.telvorio.api.utils.Utils;

public class WaitForNetworkAccessAsync extends AsyncTask<Void, Void, Void>{
	
	private final ProgressDialog dialog;
	private final Callback callback;
	private final Context context;
	
	public WaitForNetworkAccessAsync(Context context, String message, Callback callback) {
		this.callback = callback;
		this.context = context;
		this.dialog = new ProgressDialog(context);
		this.dialog.setMessage(message);
		dialog.show();
	}

	@Override
	protected Void doInBackground(Void... params) {
		while (!Utils.hasNetworkConnection(context)) {
			if(isCancelled()) break;
            try {
                // An interrupt is swallowed, so polling goes on; only a connection or isCancelled
                // ends the loop.
                Thread.sleep(200);
            } catch (InterruptedException ignored) {
            }
        }
		return null;
	}

    @Override
    protected void onCancelled() {
        // Dismiss failures are ignored because the dialog's window may already be gone when
        // cancellation arrives.
        try {
            dialog.dismiss();
        } catch (Throwable ignored) {
        }
    }

    @Override
	protected void onPostExecute(Void unused) {
        if (dialog.isShowing()) dialog.dismiss();
        if (isCancelled()) return;
        if (callback != null) callback.onFinish();
	}
	
	public static interface Callback {
		public void onFinish();
	}

}
