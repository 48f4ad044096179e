/*
 * Lists the shared books and hands each row's progress bar and status label to its book, so the
 * book can draw its own state. The adapter wraps DataProvider's list object itself, and each
 * notifyChanged after a load reaches mObserver, which redraws. Stored books show at once, and the
 * refresh started here replaces them when the server answers. A click opens IssueViewActivity with
 * the row's position.
 */
package com.zenrera.readerx;

import android.app.ListActivity;
import android.content.Intent;
import android.database.DataSetObserver;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.zenrera.readerx.sqlite.AdaptiveBook;

/**
 * The launcher: the stored issues at once, then the server's.
 */
public class ItemListActivity extends ListActivity {

    private final DataSetObserver mObserver = new DataSetObserver() {
        @Override
        public void onChanged() {
            ((ArrayAdapter<?>) getListAdapter()).notifyDataSetChanged();
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        IssueApplication application = (IssueApplication) getApplication();
        // Resource 0 is never inflated, because getView is overridden to inflate item_row.
        setListAdapter(new ArrayAdapter<AdaptiveBook>(this, 0, application.mDataProvider.mBooks) {
            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                // A new row each time: a book goes on drawing into the views it was handed.
                View row = getLayoutInflater().inflate(R.layout.item_row, parent, false);
                AdaptiveBook book = getItem(position);
                ((TextView) row.findViewById(R.id.name)).setText(book.productName + ", " + book.publishingDateGroup);
                book.setProgressBar(row.findViewById(R.id.progress));
                book.setStatusLabel(row.findViewById(R.id.status));
                book.setDownloadState(book.getDownloadState());
                return row;
            }
        });
        // Registered before the refresh starts, so the reload after the server's answer is heard.
        application.mDataProvider.registerObserver(mObserver);
        application.mDataProvider.refreshDataQueueLoader();
    }

    @Override
    protected void onDestroy() {
        ((IssueApplication) getApplication()).mDataProvider.unregisterObserver(mObserver);
        super.onDestroy();
    }

    @Override
    protected void onListItemClick(ListView listView, View view, int position, long id) {
        startActivity(new Intent(this, IssueViewActivity.class).putExtra("position", position));
    }
}
