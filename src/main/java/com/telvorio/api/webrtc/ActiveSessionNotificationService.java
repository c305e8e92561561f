/*
 * Shows and cancels one ongoing notification that reopens a stored Intent when tapped. The static
 * showNotification saves the icon and intent in static fields and starts the service with the show
 * action; onStartCommand posts the display one second later. A hide action removes any pending
 * post before cancelling, so a hide within that second keeps the notification from appearing. The
 * notification object is built once per service instance and reused with a fresh timestamp.
 */
package com.telvorio.api.webrtc;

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

public class ActiveSessionNotificationService extends Service {

    /**
     * The only actions onStartCommand accepts; any other action throws a RuntimeException.
     */
    private static final String ACTION_HIDE_NOTIFICATION = "hide_paused";
    private static final String ACTION_SHOW_NOTIFICATION = "show_paused";

    private static final int NOTIFICATION_ID = 1;

    /**
     * Set by showNotification before the service starts, and read by createNotification when the
     * notification is first built.
     */
    private static Intent resumeIntent;

    private static int smallIconId;

    public static void showNotification(Context context, int smallIcon, Intent intent) {
        resumeIntent = intent;
        smallIconId = smallIcon;
        final Intent serviceIntent = new Intent(context, ActiveSessionNotificationService.class);
        serviceIntent.setAction(ACTION_SHOW_NOTIFICATION);
        context.startService(serviceIntent);
    }

    public static void hideNotification(Context context) {
        final Intent serviceIntent = new Intent(context, ActiveSessionNotificationService.class);
        serviceIntent.setAction(ACTION_HIDE_NOTIFICATION);
        context.startService(serviceIntent);
    }

    ////////////////////////////////////////////////////////////////////////////////////////////////
    // Instance Fields
    ////////////////////////////////////////////////////////////////////////////////////////////////
    private NotificationManager mNotificationManager = null;
    private Notification mResumeNotification = null;
    private Handler mShowHandler = null;
    /**
     * Posted with a one-second delay by the show action and removed by the hide action.
     */
    private Runnable showRunnable = new Runnable() {
        @Override
        public void run() {
            ActiveSessionNotificationService.this.showNotification();
        }
    };

    ////////////////////////////////////////////////////////////////////////////////////////////////
    // Class Logic
    ////////////////////////////////////////////////////////////////////////////////////////////////
    public ActiveSessionNotificationService() {
    }

    ////////////////////////////////////////////////////////////////////////////////////////////////
    // Service Logic
    ////////////////////////////////////////////////////////////////////////////////////////////////

    @Override
    public IBinder onBind(Intent intent) {

        return null;
    }

    @Override
    public void onCreate() {
        // onCreate runs on the main thread, so this Handler runs showRunnable there.
        this.mNotificationManager = (NotificationManager)getSystemService(NOTIFICATION_SERVICE);
        this.mShowHandler = new Handler();
    }

    /*
     * Handles the show and hide actions.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        // Each show posts its own runnable, so two shows within a second display twice; with the
        // same ID, the second replaces the first. START_NOT_STICKY stops the system from
        // restarting the service after killing it.
        if (Log.isD) { Log.d(ActiveSessionNotificationService.class.getSimpleName(), "Action: "+intent.getAction()); }
        if (intent.getAction().equals(ACTION_HIDE_NOTIFICATION)) {
            this.mShowHandler.removeCallbacks(this.showRunnable);
            this.hideNotification();
        } else if (intent.getAction().equals(ACTION_SHOW_NOTIFICATION)) {
            this.mShowHandler.postDelayed(this.showRunnable, 1000L);
        } else {
            throw new RuntimeException("Unsupported action");
        }

        return START_NOT_STICKY;
    }

    /**************************************************************************************
     * Cancels the ongoing notification.
     */
    protected void hideNotification() {
        // Cancels by the shared NOTIFICATION_ID, removing whatever showNotification last posted.
        this.mNotificationManager.cancel(NOTIFICATION_ID);
    }

    /**
     * Builds an ongoing, max-priority notification with default vibration whose tap opens the
     * activity from resumeIntent through a PendingIntent.
     */
    private static Notification createNotification(Context ctx) {
        final NotificationCompat.Builder builder = new NotificationCompat.Builder(ctx)
                .setSmallIcon(smallIconId)
                .setContentTitle(ctx.getString(R.string.notification_live_interview_title))
                .setContentText(ctx.getString(R.string.notification_live_interview_text))
                .setContentIntent(PendingIntent.getActivity(ctx, 444, resumeIntent, 0))
                .setOngoing(true)
                .setPriority(NotificationCompat.PRIORITY_MAX)
                ;
        return builder.setDefaults(NotificationCompat.DEFAULT_VIBRATE)
                .build()
                ;
    }

    /**
     * Builds the notification once, then refreshes its timestamp on each show; the fixed ID
     * replaces the posted notification rather than adding another.
     */
    protected void showNotification() {
        if (this.mResumeNotification == null) {
            this.mResumeNotification = ActiveSessionNotificationService.createNotification(this);
        }

        this.mResumeNotification.when = System.currentTimeMillis();
        this.mNotificationManager.notify(NOTIFICATION_ID, this.mResumeNotification);
    }
}
