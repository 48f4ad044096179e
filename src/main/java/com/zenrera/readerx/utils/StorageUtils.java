/*
 * Returns a named folder under the app's private files directory, creating it and any parents when
 * missing.
 */
package com.zenrera.readerx.utils;

import android.content.Context;

import java.io.File;

public class StorageUtils {

    public static File getFilesSubDirectory(Context context, String name) {
        File directory = new File(context.getFilesDir(), name);
        directory.mkdirs(); // made if missing
        return directory;
    }
}
