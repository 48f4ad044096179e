/*
 * Owns the list of books that both activities show, and notifies registered observers each time
 * the list is rebuilt. loadStoredBooks fills the list from the database synchronously.
 * refreshDataQueueLoader stores each book the server returns and then calls loadStoredBooks, so
 * the shown list comes from the database rather than straight from the response.
 */
package com.zenrera.readerx.utils;

import android.content.Context;
import android.database.DataSetObservable;
import android.os.Build;
import android.os.Looper;
import android.util.Log;

import com.google.gson.Gson;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.zenrera.readerx.IssueApplication;
import com.zenrera.readerx.sqlite.AdaptiveBook;
import com.zenrera.readerx.sqlite.Book;
import com.zenrera.readerx.sqlite.DatabaseHandler;

import cz.msebera.android.httpclient.Header;
import cz.msebera.android.httpclient.auth.AuthScope;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.json.JSONObject;

/**
 * The device's data, and the shared list of issues, whose observers hear of each new one.
 */
public class DataProvider extends DataSetObservable {

    public final List<AdaptiveBook> mBooks = new ArrayList<>();
    private Context mContext;

    public DataProvider(Context context) {
        // The application context is kept, so this long-lived provider holds no activity.
        mContext = context.getApplicationContext();
    }

    /**
     * If the package lookup fails, the error is printed and the result keeps model, android and
     * app but lacks app_version and locale.
     */
    public JSONObject getPhoneData(boolean withLocale) {
        JSONObject phoneData = new JSONObject();
        try {
            phoneData.put("model", Build.MODEL).put("android", Build.VERSION.RELEASE)
                    .put("app", mContext.getPackageName()).put("app_version", mContext.getPackageManager()
                    .getPackageInfo(mContext.getPackageName(), 0).versionName);
            if (withLocale) {
                phoneData.put("locale", Locale.getDefault().toString());
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return phoneData;
    }

    public void loadStoredBooks() {
        // Each reload fills the list with new AdaptiveBook objects, so code that holds an old one,
        // such as an open IssueViewActivity, keeps a book that is no longer in the list.
        mBooks.clear();
        for (Book book : new DatabaseHandler(mContext).getBooks()) {
            mBooks.add(new AdaptiveBook(book, mContext));
        }
        notifyChanged();
    }

    /**
     * Stores the server's list and reloads, on the main looper, as the GCM worker thread has none.
     */
    public void refreshDataQueueLoader() {
        AsyncHttpClient httpClient = new AsyncHttpClient();
        httpClient.setUserAgent(IssueApplication.ServerAllowedUserAgent);
        httpClient.setBasicAuth(
                IssueApplication.ServerAllowedUserName,
                IssueApplication.ServerAllowedUserPassword,
                AuthScope.ANY);
        // One form field whose value is JSON, as {"phone_data":{"model":...,"locale":...}}.
        RequestParams postData = new RequestParams("user_data", "{\"phone_data\":" + getPhoneData(true) + "}");
        httpClient.post(mContext, IssueApplication.ServerDocumentBaseURL + "issues", postData,
                new AsyncHttpResponseHandler(Looper.getMainLooper()) {
                    @Override
                    public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                        DatabaseHandler databaseHandler = new DatabaseHandler(mContext);
                        // A body that is not a JSON array of books makes Gson throw on the main
                        // thread before anything is stored. Books missing from the answer stay in
                        // the database.
                        for (Book book : new Gson().fromJson(new String(responseBody), Book[].class)) {
                            databaseHandler.setBook(book);
                        }
                        loadStoredBooks();
                    }

                    @Override
                    public void onFailure(int statusCode, Header[] headers, byte[] responseBody,
                                          Throwable error) {
                        // A failed refresh only logs, and the stored list stays shown.
                        Log.w("DataProvider", "Refresh failed: " + statusCode, error);
                    }
                });
    }
}
