/*
 * Handles incoming Google Cloud Messaging intents on a JobIntentService worker thread. enqueueWork
 * schedules the job, and onHandleWork passes the intent to onHandleIntent, which sorts it by
 * message type into either a data refresh or a user notification. It stores the messaging
 * instance, the notification manager and the received intent on the IssueApplication object, so
 * other code sharing that application sees the latest values. sendNotification reads the
 * notification manager from there, so it depends on onHandleIntent having set it first.
 */
package com.zenrera.readerx.gcm;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.JobIntentService;
import android.support.v4.app.NotificationCompat;

import com.google.android.gms.gcm.GoogleCloudMessaging;
import com.zenrera.readerx.IssueApplication;
import com.zenrera.readerx.ItemListActivity;
import com.zenrera.readerx.R;

public class GcmIntentService extends JobIntentService {

    /**
     * Notification payload
     */
    public static final String ALERT = "alert";
    /**
     * These payload keys are read in onHandleIntent. A message with CONTENT_AVAILABLE equal to "1"
     * plus NAME_PDF or PUBLISH_DATE triggers a silent refresh instead of an alert.
     */
    public static final String CONTENT_AVAILABLE = "content-available";
    public static final String PUBLISH_DATE = "publish-date";
    public static final String NAME_PDF = "name-pdf";
    /**
     * Notification id
     */
    public static final int NOTIFICATION_ID = 1;
    /**
     * Unique job ID for this service.
     */
    static final int SERVICE_JOB_ID = 50563;

    /**
     * Helper method for enqueueing work to execute.
     */
    public static void enqueueWork(Context context, Intent work) {
        // JobIntentService expects the same job ID for every enqueue of this class, so the fixed
        // SERVICE_JOB_ID is passed on each call.
        enqueueWork(context, GcmIntentService.class, SERVICE_JOB_ID, work);
    }

    @Override
    protected void onHandleWork(@NonNull Intent intent) {
        onHandleIntent(intent);
    }

    protected void onHandleIntent(Intent intent) {
        Bundle extras = intent.getExtras();
        IssueApplication application = (IssueApplication) getApplicationContext();

        // Created once, cached on the application and reused by later jobs.
        if (application.mGcm == null) {
            application.mGcm = GoogleCloudMessaging.getInstance(this);
        }

        String messageType =
                application.mGcm.getMessageType(intent);

        // Must be assigned before any sendNotification call below, which reads it back from the
        // application.
        application.mNotificationManager = (NotificationManager) this.getSystemService(Context.NOTIFICATION_SERVICE);

        application.mNotificationServiceIntent = intent;

        // Intents with no extras are ignored, whatever their message type.
        if (extras != null && !extras.isEmpty()) {
            if (GoogleCloudMessaging.MESSAGE_TYPE_SEND_ERROR.equals(messageType)) {
                sendNotification("Send error: " + extras.toString());
            }
            else if (GoogleCloudMessaging.MESSAGE_TYPE_DELETED.equals(messageType)) {
                sendNotification("Deleted messages on server: " + extras.toString());
            }
            else if (GoogleCloudMessaging.MESSAGE_TYPE_MESSAGE.equals(messageType)) {
                // The silent refresh takes priority: an intent carrying both the refresh keys and
                // ALERT shows no notification.
                if ("1".equals(intent.getStringExtra(CONTENT_AVAILABLE)) &&
                        (intent.hasExtra(NAME_PDF) || intent.hasExtra(PUBLISH_DATE))) {
                    /** Server sent silent notification to refresh issues list */
                    application.mDataProvider.refreshDataQueueLoader();
                }
                else if (intent.hasExtra(ALERT)) {
                    /** Server sent a message */
                    sendNotification(intent.getStringExtra(ALERT));
                }
            }
        }
    }

    /**
     * Every notification uses NOTIFICATION_ID, so a new one replaces any still shown. Tapping it
     * opens ItemListActivity and, through setAutoCancel, dismisses it.
     */
    private void sendNotification(String msg) {
        NotificationCompat.Builder builder = new NotificationCompat.Builder(this);
        builder
                .setContentIntent(
                        PendingIntent.getActivity(
                                this,
                                0,
                                new Intent(
                                        this, ItemListActivity.class),
                                0))
                .setAutoCancel(true)
                .setSmallIcon(R.drawable.ic_launcher)
                .setContentTitle(getText(R.string.app_name))
                .setStyle(new NotificationCompat.BigTextStyle().bigText(msg))
                .setContentText(msg);

        ((IssueApplication) getApplicationContext())
                .mNotificationManager
                .notify(NOTIFICATION_ID, builder.build());
    }
}
