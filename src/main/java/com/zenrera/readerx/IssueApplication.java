/*
 * Holds app-wide state that the activities reach through getApplication() and other code reads
 * from static fields: the server's base URL, the credentials and user agent that DataProvider
 * sends, and one DataProvider.
 */
package com.zenrera.readerx;

import android.app.Application;
import android.app.NotificationManager;
import android.content.Intent;
import android.util.Log;

import com.google.android.gms.gcm.GoogleCloudMessaging;
import com.zenrera.readerx.utils.DataProvider;

public class IssueApplication extends Application {

    public static final String IssueGroupDateFormat = "MMMM yyyy";
    public static final String TestIssueKey = "test_issue";
    public static final String DemoIssueKey = "demo_issue";
    public static final String ServerAllowedUserAgent = "ReaderX Android";
    /**
     * The user name and password are not final, so a run can change them; ReaderTest sets a wrong
     * password to get a refused download.
     */
    public static String ServerAllowedUserName = "reader";
    public static String ServerAllowedUserPassword = "reader";
    // A setting in res/values/strings.xml: a run points it at its server.
    public static String ServerDocumentBaseURL;

    public GoogleCloudMessaging mGcm;
    public NotificationManager mNotificationManager;
    public Intent mNotificationServiceIntent;
    public DataProvider mDataProvider;

    @Override
    public void onCreate() {
        super.onCreate();
        // The URL is set before the provider loads the stored books synchronously, so the list is
        // filled before any activity is created.
        ServerDocumentBaseURL = getString(R.string.server_document_base_url);
        mDataProvider = new DataProvider(this);
        mDataProvider.loadStoredBooks();
    }

    // Google Analytics is not served here.
    public static void registerGaEvent(String category, String action, String label) {
        Log.i("IssueApplication", category + " " + action + " " + label);
    }
}
