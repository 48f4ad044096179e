/*
 * Shows one book from the shared list and drives its download with a single button: stop while
 * downloading, delete once complete, start otherwise. The book reports changes through the
 * StatusChangedCallbacks field, which onCreate registers and onDestroy clears.
 */
package com.zenrera.readerx;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.zenrera.readerx.sqlite.AdaptiveBook;
import com.zenrera.readerx.sqlite.AdaptiveBook.DownloadState;

/**
 * One issue: its name, its download's progress and one button for the next step.
 */
public class IssueViewActivity extends Activity {

    private AdaptiveBook mBook;
    private ProgressBar mProgressBar;
    private Button mButton;
    // A field: the activity cannot implement its own nested interface.
    private final StatusChangedCallbacks mStatusChangedCallbacks = new StatusChangedCallbacks() {
        @Override
        public void onStatusChangedTo(DownloadState state) {
            // INVISIBLE rather than GONE keeps the bar's space, so the layout does not shift when
            // a download starts or ends.
            mProgressBar.setVisibility(state == DownloadState.DOWNLOADING ? View.VISIBLE : View.INVISIBLE);
            // Any other state, FAILED and NOT_STARTED included, offers Download, matching the else
            // branch of the click listener.
            mButton.setText(state == DownloadState.DOWNLOADING ? R.string.stop
                    : state == DownloadState.COMPLETE ? R.string.delete : R.string.download);
        }

        @Override
        public void onProgressChangedTo(Integer progress) {
            mProgressBar.setProgress(progress);
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.issue_view);
        // A missing extra gives position 0, the first and newest book.
        mBook = ((IssueApplication) getApplication()).mDataProvider.mBooks.get(
                getIntent().getIntExtra("position", 0));
        ((TextView) findViewById(R.id.name)).setText(mBook.productName);
        mProgressBar = findViewById(R.id.progress);
        mButton = findViewById(R.id.button);
        mButton.setOnClickListener(view -> {
            if (mBook.getDownloadState() == DownloadState.DOWNLOADING) {
                mBook.downloadDocumentStop();
            } else if (mBook.getDownloadState() == DownloadState.COMPLETE) {
                mBook.deleteDocument();
            } else {
                mBook.downloadDocumentStart();
            }
        });
        mBook.setStatusChangedCallbacks(mStatusChangedCallbacks);
        // The callbacks are set first, so any state the reset reports reaches this screen's bar
        // and button.
        mBook.resetDocumentState();
    }

    @Override
    protected void onDestroy() {
        // The book stays in the application's list after this screen closes, so clearing the
        // callbacks stops it from calling into this activity's views.
        mBook.setStatusChangedCallbacks(null);
        super.onDestroy();
    }

    public interface StatusChangedCallbacks {

        void onStatusChangedTo(DownloadState state);

        void onProgressChangedTo(Integer progress);
    }
}
