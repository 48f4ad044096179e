/*
 * Tests GcmIntentService by calling onHandleWork directly and reading notification NOTIFICATION_ID
 * through Robolectric. Alerts and GCM error messages replace the text of that one notification, a
 * content-available message starts a refresh, an empty message does neither, and the receiver
 * schedules a job with SERVICE_JOB_ID.
 */
package com.zenrera.readerx.gcm;

import static com.zenrera.readerx.gcm.GcmIntentService.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.*;
import android.app.job.JobScheduler;
import android.content.Intent;

import com.zenrera.readerx.IssueApplication;
import com.zenrera.readerx.ItemListActivity;
import com.zenrera.readerx.utils.DataProvider;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.*;
import org.robolectric.shadows.ShadowNotificationManager;

@RunWith(RobolectricTestRunner.class)
public class GcmIntentServiceTest {

    private final IssueApplication mApplication = (IssueApplication) RuntimeEnvironment.getApplication();
    private final GcmIntentService mService = Robolectric.setupService(GcmIntentService.class);
    private final ShadowNotificationManager mNotifications =
            shadowOf(mApplication.getSystemService(NotificationManager.class));

    /**
     * Returns the text of the notification with that id after the call, or null when none has been
     * posted.
     */
    private String handle(Intent intent) {
        mService.onHandleWork(intent);
        Notification notification = mNotifications.getNotification(NOTIFICATION_ID);
        return notification == null ? null : notification.extras.getString(Notification.EXTRA_TEXT);
    }

    @Test
    public void alertErrorAndDeletedMessagesPostNotificationOne() {
        // The first alert is posted only so that the second, with the same id, can replace it.
        handle(new Intent().putExtra(ALERT, "Old"));
        assertEquals("New\nissue", handle(new Intent().putExtra(ALERT, "New\nissue")));
        Notification notification = mNotifications.getAllNotifications().get(0);
        assertEquals("ReaderX", notification.extras.getString(Notification.EXTRA_TITLE));
        assertEquals(ItemListActivity.class.getName(),
                shadowOf(notification.contentIntent).getSavedIntent().getComponent().getClassName());
        // The error text includes the extras as Bundle.toString prints them, so only the prefix is
        // compared.
        assertTrue(handle(new Intent().putExtra("message_type", "send_error")).startsWith("Send error: Bundle["));
        assertTrue(handle(new Intent().putExtra("message_type", "deleted_messages"))
                .startsWith("Deleted messages on server: Bundle["));
        // One notification after four posts shows that each post replaced the last.
        assertEquals(1, mNotifications.size());
    }

    @Test
    public void silentMessageRefreshesAndEmptyOneDoesNothing() {
        int[] refreshes = {0};
        // ReaderTest runs the real refresh.
        mApplication.mDataProvider = new DataProvider(mApplication) {
            @Override
            public void refreshDataQueueLoader() {
                refreshes[0]++;
            }
        };
        // An intent with no extras posts no notification and starts no refresh.
        assertNull(handle(new Intent()));
        assertEquals(0, refreshes[0]);
        assertNull(handle(new Intent().putExtra(CONTENT_AVAILABLE, "1")
                .putExtra(PUBLISH_DATE, "2026-12-01")));
        assertEquals(1, refreshes[0]);
    }

    @Test
    public void receiverEnqueuesTheServiceJob() {
        new GcmBroadcastReceiver().onReceive(mApplication, new Intent());
        // The id of the pending job shows that enqueueWork scheduled the work through
        // JobScheduler.
        assertEquals(SERVICE_JOB_ID,
                mApplication.getSystemService(JobScheduler.class).getAllPendingJobs().get(0).getId());
    }
}
