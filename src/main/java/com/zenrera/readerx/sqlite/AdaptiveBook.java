/*
 * Wraps a Book with the download state, progress and on-screen widgets needed to fetch and show
 * its PDF. The constructor copies the stored book's fields, derives a date group heading, and
 * calls resetDocumentState to match the download flag against the file on disk.
 * downloadDocumentStart posts a request whose response handler receives the target file and this
 * book. setDownloadState and setProgress push changes to any attached ProgressBar, TextView and
 * StatusChangedCallbacks. downloadDocumentStop and deleteDocument remove local files, and
 * updateStoredBook writes the book back through DatabaseHandler.
 */
package com.zenrera.readerx.sqlite;

import android.annotation.SuppressLint;
import android.content.Context;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.RequestParams;
import com.zenrera.readerx.IssueApplication;
import com.zenrera.readerx.IssueViewActivity;
import com.zenrera.readerx.R;
import com.zenrera.readerx.utils.BookAsyncHttpResponseHandler;
import com.zenrera.readerx.utils.DataProvider;
import com.zenrera.readerx.utils.MD5;
import com.zenrera.readerx.utils.StorageUtils;

import cz.msebera.android.httpclient.NameValuePair;
import cz.msebera.android.httpclient.auth.AuthScope;
import cz.msebera.android.httpclient.message.BasicNameValuePair;

import java.io.File;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class AdaptiveBook
        extends Book {

    /**
     * Heading used to group issues: a reformatted publishing date, or the test-issue label for the
     * test issue. It is set once, in the constructor.
     */
    public String publishingDateGroup;
    private AsyncHttpClient mHttpClient;
    private Context mContext;
    /**
     * The widget, state, progress and callback fields are volatile, so a write made on one thread
     * is visible to reads on other threads.
     */
    private volatile ProgressBar mProgressBar;
    private volatile TextView mStatusLabel;
    private volatile DownloadState mDownloadState = DownloadState.NOT_STARTED;
    private volatile int mProgress;
    private volatile IssueViewActivity.StatusChangedCallbacks mStatusChangedCallbacks;

    @SuppressLint("SimpleDateFormat")
    public AdaptiveBook(Book book, Context context) {
        super();
        mContext = context;
        productID = book.productID;
        productPurchaseID = book.productPurchaseID;
        productName = book.productName;
        descriptionText = book.descriptionText;
        publishingDate = book.publishingDate;
        publishingDateString = book.publishingDateString;
        temporaryPrice = book.temporaryPrice;
        thumbnailURL = book.thumbnailURL;
        documentURL = book.documentURL;
        encodedPassword = book.encodedPassword;
        purchasedProduct = book.purchasedProduct;
        downloadedProduct = book.downloadedProduct;
        activeProduct = book.activeProduct;
        hotProduct = book.hotProduct;
        printing = book.printing;
        emailing = book.emailing;
        fileSize = book.fileSize;
        purchaseHash = book.purchaseHash;
        skuDetails = book.skuDetails;
        activeWithPrintSubscription = book.activeWithPrintSubscription;
        activeWithPurchasedSubscription = book.activeWithPurchasedSubscription;
        isAvailableAsBackIssue = book.isAvailableAsBackIssue;
        isPurchasedAsBackIssue = book.isPurchasedAsBackIssue;

        mProgress = 0;
        mStatusLabel = null;
        mProgressBar = null;

        // publishingDate is parsed as yyyy-MM-dd HH:mm:ss, and the parsed date is reformatted with
        // IssueGroupDateFormat to form the group heading.
        SimpleDateFormat groupFormat = new SimpleDateFormat(IssueApplication.IssueGroupDateFormat);
        SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        Date date = null;
        try {
            date = dateFormat.parse(publishingDate);
        } catch (ParseException e) {
            e.printStackTrace();
        }
        // The test issue gets a fixed label instead of a date heading; the key comparison ignores
        // case.
        if (productPurchaseID.equalsIgnoreCase(IssueApplication.TestIssueKey)) {
            publishingDateGroup = mContext.getString(R.string.doc_status_test_issue);
        } else {
            publishingDateGroup = groupFormat.format(date);
        }

        // Runs last, after every field it reads (documentURL, fileSize, downloadedProduct and the
        // purchase flags) has been copied.
        resetDocumentState();
    }

    public void updateStoredBook() {
        new DatabaseHandler(mContext).setBook(this);
    }

    public TextView getStatusLabel() {
        return mStatusLabel;
    }

    public void setStatusLabel(TextView statusLabel) {
        mStatusLabel = statusLabel;
    }

    public ProgressBar getProgressBar() {
        return mProgressBar;
    }

    public void setProgressBar(ProgressBar progressBar) {
        mProgressBar = progressBar;
    }

    public DownloadState getDownloadState() {
        return mDownloadState;
    }

    /**
     * Callbacks fire only on a real change, and before mDownloadState is updated. Outside
     * DOWNLOADING, the label is rebuilt by a chain of checks in which each later match overwrites
     * the earlier text. Priority therefore runs from print subscription, through subscription or
     * back-issue purchase, test or demo issue and purchased, up to complete. Example: a purchased
     * book with a print subscription shows the purchased text, and once COMPLETE it shows the
     * downloaded text.
     */
    public void setDownloadState(DownloadState state) {
        if (mStatusChangedCallbacks != null && mDownloadState != state) {
            mStatusChangedCallbacks.onStatusChangedTo(state);
        }
        mDownloadState = state;

        if (state == DownloadState.DOWNLOADING) {
            if (mProgressBar != null) {
                mProgressBar.setVisibility(View.VISIBLE);
            }
        } else {
            if (mProgressBar != null) {
                mProgressBar.setVisibility(View.INVISIBLE);
            }
            if (mStatusLabel != null) {
                // Cleared first, so a book matching none of the checks shows no text.
                mStatusLabel.setText("");
                if (activeWithPrintSubscription) {
                    mStatusLabel.setText(
                            mContext.getString(R.string.doc_status_print_subscribed));
                }
                if (activeWithPurchasedSubscription ||
                        isPurchasedAsBackIssue) {
                    mStatusLabel.setText(
                            mContext.getString(R.string.doc_status_subscribed));
                }
                if (productPurchaseID.equalsIgnoreCase(IssueApplication.TestIssueKey) ||
                        productPurchaseID.equalsIgnoreCase(IssueApplication.DemoIssueKey)) {
                    mStatusLabel.setText(
                            mContext.getString(R.string.doc_status_test_issue));
                }
                if (purchasedProduct) {
                    mStatusLabel.setText(
                            mContext.getString(R.string.doc_status_purchased));
                }
                if (state == DownloadState.COMPLETE) {
                    mStatusLabel.setText(mContext.getString(R.string.doc_status_downloaded));
                    // Sent each time COMPLETE is applied while a label is attached, so repeated
                    // resets of a downloaded book send it again.
                    IssueApplication.registerGaEvent("documentAction",
                            "completeManualDownloadDocument", documentURL);
                }
                mStatusLabel.invalidate();
            }
        }
    }

    public void resetDocumentState() {
        File path = StorageUtils.getFilesSubDirectory(mContext, ".documents");
        // Both candidate names are the MD5 hash of the full server URL. The name without an
        // extension is checked first, with the .pdf name as the fallback.
        File mFileMd5 = new File(path, MD5.MD5Hash(IssueApplication.ServerDocumentBaseURL + documentURL));
        if (!mFileMd5.exists()) {
            mFileMd5 = new File(path, MD5.MD5Hash(
                    IssueApplication.ServerDocumentBaseURL + documentURL) + ".pdf");
        }
        // This parses as (length == fileSize) != downloadedProduct, so the database is written
        // only when disk and flag disagree. Example: with fileSize 1000, a 1000-byte file and
        // downloadedProduct false, true != false holds, so the flag becomes true and is saved. A
        // missing file has length 0.
        if (mFileMd5.length() == fileSize != downloadedProduct) {
            downloadedProduct = mFileMd5.length() == fileSize;
            updateStoredBook();
        }
        if (downloadedProduct) {
            setDownloadState(DownloadState.COMPLETE);
        } else {
            // A partly written file does not knock an active download back to NOT_STARTED.
            if (getDownloadState() != DownloadState.DOWNLOADING) {
                setDownloadState(DownloadState.NOT_STARTED);
            }
        }
        // Reports the current state even when it did not change, so listeners may get the same
        // state twice after setDownloadState already notified them.
        if (mStatusChangedCallbacks != null) {
            mStatusChangedCallbacks.onStatusChangedTo(getDownloadState());
        }
    }

    public Integer getProgress() {
        return mProgress;
    }

    /**
     * progress is unboxed for the comparison, and an unchanged value does nothing. Listeners hear
     * progress only while DOWNLOADING, but the bar and label update in any state. With 42, the
     * label shows the downloaded string followed by " 42%".
     */
    public void setProgress(Integer progress) {
        if (mProgress != progress) {
            mProgress = progress;
            if (mStatusChangedCallbacks != null && mDownloadState == DownloadState.DOWNLOADING) {
                mStatusChangedCallbacks.onProgressChangedTo(progress);
            }
            if (mProgressBar != null) {
                mProgressBar.setProgress(progress);
                mProgressBar.invalidate();
            }
            if (mStatusLabel != null) {
                mStatusLabel.setText(
                        mContext.getString(R.string.doc_status_downloaded) + " " + progress + "%");
                mStatusLabel.invalidate();
            }
        }
    }

    public void downloadDocumentStart() {
        // A new client is made per call. downloadDocumentStop cancels through whichever client was
        // created last and needs this method to have run first.
        mHttpClient = new AsyncHttpClient();
        mHttpClient.setUserAgent(IssueApplication.ServerAllowedUserAgent);
        mHttpClient.setBasicAuth(
                IssueApplication.ServerAllowedUserName,
                IssueApplication.ServerAllowedUserPassword,
                AuthScope.ANY);
        List<NameValuePair> nvps = new ArrayList<>();
        DataProvider mDataProvider = new DataProvider(mContext);
        JSONObject phoneData = mDataProvider.getPhoneData(false);
        // POST data are sent as JSON
        JSONObject userData = new JSONObject();
        try {
            userData.put("phone_data", phoneData);
            userData.put("background", 0);
            userData.put("document_id", productID);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        // The JSON travels as the single form field user_data. If a put failed, the object carries
        // only the entries added before it.
        nvps.add(new BasicNameValuePair("user_data", userData.toString()));
        RequestParams postData = new RequestParams();
        for (int i = 0; i <= nvps.size() - 1; i++) {
            postData.add(nvps.get(i).getName(), nvps.get(i).getValue());
        }
        File path = StorageUtils.getFilesSubDirectory(mContext, ".documents");
        File mFileMd5;
        // Downloads always target the .pdf name, which resetDocumentState and deleteDocument also
        // check.
        mFileMd5 = new File(path, MD5.MD5Hash(
                IssueApplication.ServerDocumentBaseURL + documentURL) + ".pdf");

        BookAsyncHttpResponseHandler callback =
                new BookAsyncHttpResponseHandler(mFileMd5, this);
        mHttpClient.post(mContext, IssueApplication.ServerDocumentBaseURL + documentURL, postData,
                callback);
    }

    public void downloadDocumentStop() {
        // Order matters: cancel the request, remove any partial file, then mark the book FAILED;
        // the delete's recheck would otherwise turn FAILED into NOT_STARTED.
        mHttpClient.cancelRequests(mContext, true);
        deleteDocument();
        setDownloadState(DownloadState.FAILED);
    }

    /**
     * Tries both file names, and each successful delete triggers resetDocumentState. That call
     * finds the file gone, saves downloadedProduct as false if it was true, and moves a book that
     * is not downloading to NOT_STARTED. A failed delete leaves the state untouched.
     */
    public void deleteDocument() {
        File path = StorageUtils.getFilesSubDirectory(mContext, ".documents");
        File mFileMd5 = new File(path, MD5.MD5Hash(IssueApplication.ServerDocumentBaseURL + documentURL));
        if (mFileMd5.exists()) {
            if (mFileMd5.delete()) {
                resetDocumentState();
            }
        }
        mFileMd5 = new File(path, MD5.MD5Hash(IssueApplication.ServerDocumentBaseURL + documentURL) + ".pdf");
        if (mFileMd5.exists()) {
            if (mFileMd5.delete()) {
                resetDocumentState();
            }
        }
    }

    public void setStatusChangedCallbacks(IssueViewActivity.StatusChangedCallbacks statusChangedCallbacks) {
        mStatusChangedCallbacks = statusChangedCallbacks;
    }

    /**
     * NOT_STARTED is the initial state and the one resetDocumentState restores. Within this class,
     * FAILED is set only by downloadDocumentStop.
     */
    public enum DownloadState {
        NOT_STARTED,
        DOWNLOADING,
        COMPLETE,
        FAILED
    }
}
