/*
 * Static helpers that drive one ongoing upload notification under id 1123. Each public method
 * picks a State. The State overload chooses the strings and the activity to open, and the String
 * overload builds and posts the notification. Because the id is always the same, each post
 * replaces the previous notification, and COMPLETE cancels it.
 */
package com.telvorio.candidate.services;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;

import com.telvorio.api.R;
import com.telvorio.candidate.UploadErrorActivity;
import com.telvorio.candidate.UploadStatusActivity;

public class UploadProgressNotification
{
	private static final int UPLOAD_NOTIFICATION_ID = 1123;
	private static Notification mNotification;
	/**
	 * COMPLETE is the only state that removes the notification instead of posting one.
	 */
	private enum State { COMPLETE, PROGRESS, WAITING_TO_RETRY, WAITING_FOR_NETWORK, ERROR };
	
	private static void update(Context context, State state, int progress, String msg)
	{
		switch (state)
		{
			case WAITING_FOR_NETWORK:
				update(context, R.string.uploadProgressNotificationTitle, R.string.uploadProgressNotificationTicker,
						R.string.uploadProgressNotificationWaitingMsg, null, UploadStatusActivity.class);
				break;
			case WAITING_TO_RETRY:
				update(context, R.string.uploadProgressNotificationTitle, R.string.uploadProgressNotificationTicker,
						R.string.waitingToRetryLater, null, UploadStatusActivity.class);
				break;
			case PROGRESS:
				update(context, context.getString(R.string.uploadProgressNotificationTitle), 
						context.getString(R.string.uploadProgressNotificationTicker), msg, progress,
						UploadStatusActivity.class);
				break;
			case ERROR:
				update(context, R.string.uploadProgressNotificationErrorTitle, R.string.uploadProgressNotificationErrorTitle,
						R.string.uploadProgressNotificationErrorMsg, null, UploadErrorActivity.class);
				break;
			case COMPLETE:
				NotificationManager nm = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
				nm.cancel(UPLOAD_NOTIFICATION_ID);
				break;
		}
	}
	
	/**
	 * Resolves the three string resources and passes them on, keeping the nullable progress and
	 * target activity unchanged.
	 */
	private static void update(Context context, int titleResId, int tickerResId, int msgResId, Integer progress, Class<?> cls)
	{
		String msg = context.getString(msgResId);
		update(context, context.getString(titleResId), context.getString(tickerResId), msg, progress, cls);
	}
	
	/**
	 * Update the notification
	 * @param context
	 * @param title
	 * @param ticker
	 * @param msg
	 * @param progress 0-100, or null for no progress bar
	 * @param cls the activity to start when tapping the notification
	 */
	private static void update(Context context, String title, String ticker, String msg, Integer progress, Class<?> cls)
	{
		// Start the given activity when tapping the notification
		Intent intent = new Intent(context, cls);
		// The activity is started with the "view_detached" action, whichever target class was
		// chosen.
		intent.setAction("view_detached");
		
		NotificationCompat.Builder builder = new NotificationCompat.Builder(context);
		builder.setSmallIcon(com.telvorio.accelerate.R.drawable.notification_icon)
					.setTicker(ticker)
					.setContentText(msg)
					.setContentTitle(title)
					.setContentIntent(PendingIntent.getActivity(context, 0, intent, 0))
					.setOngoing(true);
		
		// With a progress of 40, the bar shows 40 out of a fixed maximum of 100. With null, no bar
		// is drawn.
		if (progress != null)
			builder.setProgress(100, progress, false);
		
		mNotification = builder.build();
		
		// Send out the notification
		NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
		manager.notify(UPLOAD_NOTIFICATION_ID, mNotification);
	}
	
	public static void progressUpdate(Context context, int progress, int bytesSent, int retries, int totalBytes)
	{
		String msg;
		// A negative progress produces a null message, so the notification shows only its title.
		if (progress >= 0)
		{
			// A second or later attempt uses the longer format, which also shows the attempt count
			// and total bytes.
			if (retries > 1)
				msg = String.format(context.getString(R.string.uploadProgressNotificationMsgWithAttempt), bytesSent, progress, retries, totalBytes);
			else
				msg = String.format(context.getString(R.string.uploadProgressNotificationMsg), bytesSent, progress);
		}
		else
			msg = null;
		update(context, State.PROGRESS, progress, msg);
	}
	
	public static void showWaitingForNetwork(Context context)
	{
		// The 0 is unused, because the WAITING_FOR_NETWORK branch posts without a progress value.
		update(context, State.WAITING_FOR_NETWORK, 0, null);
	}
	
	public static void showWaitingToRetry(Context context)
	{
		update(context, State.WAITING_TO_RETRY, 0, null);
	}

	public static void uploadComplete(Context context)
	{
		// The 100 is unused, because COMPLETE only cancels the notification.
		update(context, State.COMPLETE, 100, null);
	}
	
	public static void uploadError(Context context)
	{
		update(context, State.ERROR, 0, null);
	}
}
