/*
 * Receives one book's document from AsyncHttpClient into the given file. It turns the client's
 * callbacks into the book's states: DOWNLOADING on start, a percentage on progress, and FAILED
 * with the file deleted on failure.
 */
package com.zenrera.readerx.utils;

import com.loopj.android.http.FileAsyncHttpResponseHandler;
import com.zenrera.readerx.sqlite.AdaptiveBook;

import cz.msebera.android.httpclient.Header;

import java.io.File;

/**
 * Writes a book's document to its file and tells the book how it goes.
 */
public class BookAsyncHttpResponseHandler extends FileAsyncHttpResponseHandler {

    private final AdaptiveBook mBook;

    public BookAsyncHttpResponseHandler(File file, AdaptiveBook book) {
        super(file);
        mBook = book;
    }

    @Override
    public void onStart() {
        mBook.setDownloadState(AdaptiveBook.DownloadState.DOWNLOADING);
    }

    @Override
    public void onProgress(long bytesWritten, long totalSize) {
        // Multiplying before dividing keeps the integer percentage exact: 20000 of 80000 bytes
        // gives 2000000 / 80000 = 25.
        mBook.setProgress((int) (bytesWritten * 100 / totalSize));
    }

    @Override
    public void onSuccess(int statusCode, Header[] headers, File file) {
        mBook.resetDocumentState();
        // A file of another length than fileSize has failed.
        if (mBook.getDownloadState() == AdaptiveBook.DownloadState.DOWNLOADING) {
            // Going through onFailure marks the book FAILED and deletes the file just written.
            onFailure(statusCode, headers, null, file);
        }
    }

    @Override
    public void onFailure(int statusCode, Header[] headers, Throwable throwable, File file) {
        mBook.setDownloadState(AdaptiveBook.DownloadState.FAILED);
        file.delete();
    }
}
