package com.telvorio.candidate.services;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;

import com.telvorio.api.R;
import com.telvorio.api.logging.Log;
import com.telvorio.candidate.ActivityDispatcher;

/**
 * Shows a notification to resume a paused interview after a few seconds.
 */
public class ResumeNotificationService extends Service
{
    /**
     * The only accepted actions. Any other action makes onStartCommand throw.
     */
    private static final String ACTION_SHOW_PAUSED_NOTIFICATION = "show_paused";
    private static final String ACTION_HIDE_PAUSED_NOTIFICATION = "hide_paused";

    private NotificationManager mNotificationManager = null;
    private Notification mResumeNotification = null;

    /** Handler we'll use to queue up the notification after a few seconds */
    private Handler mShowHandler = null;

    /**
     * The same instance is posted and removed, so removeCallbacks on hide cancels a pending show.
     */
    private Runnable showRunnable = new Runnable()
    {
        @Override
        public void run()
        {
            showNotification();
        }
    };

    /**
     * Called by other activities to show a notification after a few seconds, when the interview
     * has been paused.
     * @param context Context used to start the service
     */
    public static void showResumeInterviewNotification(Context context)
    {
        Intent intent = new Intent(context, ResumeNotificationService.class);
        intent.setAction(ACTION_SHOW_PAUSED_NOTIFICATION);
        context.startService(intent);
    }

    /**
     * Called by other activities to hide a previously-set notification. Use this
     * when the interview has been resumed by the user and the notification is no longer necessary.
     * @param context Context used to start the service
     */
    public static void hideResumeInterviewNotification(Context context)
    {
        Intent intent = new Intent(context, ResumeNotificationService.class);
        intent.setAction(ACTION_HIDE_PAUSED_NOTIFICATION);
        context.startService(intent);
    }

    private static Notification createNotification(Context context)
    {
        Notification notification;

        Intent i = new Intent(context, ActivityDispatcher.class);

        // The request code and notification id are both 1124, and hideNotification cancels by that
        // id. Ongoing, so the user cannot swipe it away.
        notification = new NotificationCompat.Builder(context).setSmallIcon(com.telvorio.accelerate.R.drawable.notification_icon)
                .setContentTitle(context.getString(R.string.resumeInterviewNotificationTitle))
                .setContentText(context.getString(R.string.resumeInterviewNotificationMsg))
                .setTicker(context.getString(R.string.resumeInterviewNotificationTicker))
                .setContentIntent(PendingIntent.getActivity(context, 1124, i, 0))
                .setOngoing(true).build();

        return notification;
    }

    @Override
    public void onCreate()
    {
        mNotificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        // Created in onCreate, so delayed runs execute on the main looper.
        mShowHandler = new Handler();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        if (Log.isD)
            Log.d("ResumeNotificationService", "Action: " + intent.getAction());

        // Hide removes pending shows first, so a show followed by a hide within 3 seconds displays
        // nothing. Each show request posts another delayed run.
        if (intent.getAction().equals(ACTION_HIDE_PAUSED_NOTIFICATION))
        {
            // Stop pending show requests
            mShowHandler.removeCallbacks(showRunnable);

            // Remove any notification
            hideNotification();
        }
        else if (intent.getAction().equals(ACTION_SHOW_PAUSED_NOTIFICATION))
        {
            // Queue up the notification to be shown in 3 seconds
            mShowHandler.postDelayed(showRunnable, 3000);
        }
        else
        {
            throw new RuntimeException("Unsupported action");
        }

        // Don't restart the service if it gets killed
        return Service.START_NOT_STICKY;
    }

    protected void hideNotification()
    {
        mNotificationManager.cancel(1124);
    }

    protected void showNotification()
    {
        // Show a notification in the status bar
        if (mResumeNotification == null)
            mResumeNotification = createNotification(this);

        // The cached notification is reused and only its timestamp is refreshed. Notifying again
        // with the same id updates the one entry.
        mResumeNotification.when = System.currentTimeMillis();
        mNotificationManager.notify(1124, mResumeNotification);
    }

    @Override
    public IBinder onBind(Intent intent)
    {
        // Binding is not supported
        return null;
    }
}
