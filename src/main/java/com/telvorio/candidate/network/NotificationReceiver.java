/*
 * Turns DownloadService status codes into one system notification whose title, text and tap intent
 * depend on whether the download is in progress, finished or failed. Callers set the matching
 * triplet through the chained setters before showNow or the matching result, because
 * showNotification reads its intent directly. Every update uses the same notification id and so
 * replaces the previous one, and cancelNotification removes it. The last result code and data are
 * kept for getResultCode and getResultData.
 */
package com.telvorio.candidate.network;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.NotificationCompat;

import com.telvorio.accelerate.R;
import com.telvorio.api.logging.Log;
import com.telvorio.api.network.TelvoRioResultReceiver;
import com.telvorio.candidate.services.DownloadService;

public class NotificationReceiver implements TelvoRioResultReceiver.Receiver {
    private static final String TAG = "NotificationReceiver";
    private static NotificationReceiver instance;
    /**
     * This value serves as the id for notify and cancel and as the PendingIntent request code, so
     * this class shows one notification at a time.
     */
    private static final int NOTIFICATION_ID = 1125;

    final Context context;
    private Triplet inProgress;
    private Triplet success;
    private Triplet failure;
    int resultCode;
    Bundle resultData;

    /**
     * Holds what one state shows: the activity intent opened on tap, plus its title and text.
     */
    private static class Triplet {
        Intent intent;
        String title;
        String text;

        public Triplet(Intent intent, String title, String text) {
            this.intent = intent;
            this.title = title;
            this.text = text;
        }
    }

    public NotificationReceiver(Context context) {
        this.context = context;
    }

    public int getResultCode() {
        return resultCode;
    }

    public Bundle getResultData() {
        return resultData;
    }

    public NotificationReceiver setInProgressIntent(Intent intent, String title, String text) {
        inProgress = new Triplet(intent, title, text);
        return this;
    }

    public NotificationReceiver setSuccessIntent(Intent intent, String title, String text) {
        success = new Triplet(intent, title, text);
        return this;
    }

    public NotificationReceiver setFailureIntent(Intent intent, String title, String text) {
        failure = new Triplet(intent, title, text);
        return this;
    }

    public NotificationReceiver showNow() {
        // Shows the in-progress notification at once, tagged as waiting for network, before any
        // result arrives.
        showNotification(inProgress, false, DownloadService.STATUS_WAITING_FOR_NETWORK, null);
        return this;
    }

    @Override
    public void onReceiveResult(int resultCode, Bundle resultData) {
        Log.v(TAG, "onReceiveResult: " + resultCode);
        this.resultCode = resultCode;
        this.resultData = resultData;
        // Waiting and running both use the in-progress triplet, and unknown codes are only logged.
        switch (resultCode) {
            case DownloadService.STATUS_WAITING_FOR_NETWORK:
            case DownloadService.STATUS_RUNNING:
                showNotification(inProgress, false, resultCode, resultData);
                break;
            case DownloadService.STATUS_FINISHED:
                showNotification(success, false, resultCode, resultData);
                break;
            case DownloadService.STATUS_ERROR:
                showNotification(failure, false, resultCode, resultData);
                break;
            default:
                Log.e(TAG, "Received unexpected message: " + resultCode);
                break;
        }
    }

    private void showNotification(Triplet notification, boolean ongoing, int resultCode, Bundle data) {
        // Extras are merged into the stored intent itself, so keys from earlier calls remain
        // unless overwritten, while result_code is replaced each time.
        if (data != null) notification.intent.putExtras(data);
        notification.intent.putExtra("result_code", resultCode);
        // FLAG_UPDATE_CURRENT with the fixed request code replaces the extras of any existing
        // PendingIntent, so a tap opens the intent carrying the latest result code.
        Notification n = new NotificationCompat.Builder(context)
                .setSmallIcon(R.drawable.notification_icon)
                .setContentTitle(notification.title)
                .setContentText(notification.text)
                .setOngoing(ongoing)
                .setContentIntent(PendingIntent.getActivity(
                        context,
                        NOTIFICATION_ID,
                        notification.intent,
                        PendingIntent.FLAG_UPDATE_CURRENT
                ))
                .build();
        ((NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE)).
                notify(NOTIFICATION_ID, n);
    }

    public static void cancelNotification(Context context) {
        ((NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE)).cancel(NOTIFICATION_ID);
    }
}
