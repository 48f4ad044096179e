/*
 * Keeps the server's book list on the device: DataProvider writes each received book with setBook
 * and reads the list back with getBooks, and tests read it to check stored flags.
 */
package com.zenrera.readerx.sqlite;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.google.gson.Gson;

import java.util.ArrayList;
import java.util.List;

/**
 * Stores each Book as JSON in one row, keyed by its productID.
 */
public class DatabaseHandler extends SQLiteOpenHelper {

    public DatabaseHandler(Context context) {
        super(context, "books.db", null, 1);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // publishingDate has its own column only for ordering; books are read back from json
        // alone.
        db.execSQL("CREATE TABLE books (productID TEXT PRIMARY KEY, publishingDate TEXT, json TEXT)");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }

    /**
     * A book whose productID is already stored replaces that row, so refreshing the same list adds
     * no duplicates.
     */
    public void setBook(Book book) {
        // As a Book, leaving an AdaptiveBook's own fields out.
        getWritableDatabase().execSQL("INSERT OR REPLACE INTO books VALUES (?, ?, ?)", new Object[]{
                book.productID, book.publishingDate, new Gson().toJson(book, Book.class)});
        close();
    }

    public List<Book> getBooks() {
        List<Book> books = new ArrayList<>();
        // Text order equals date order for zero-padded dates: '2026-02-15 08:00:00' sorts above
        // '2026-01-15 08:00:00'.
        Cursor cursor = getReadableDatabase().rawQuery(
                "SELECT json FROM books ORDER BY publishingDate DESC", null); // newest first
        while (cursor.moveToNext()) {
            books.add(new Gson().fromJson(cursor.getString(0), Book.class));
        }
        cursor.close();
        close();
        return books;
    }
}
