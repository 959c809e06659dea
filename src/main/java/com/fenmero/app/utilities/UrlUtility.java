/*
 * Keeps a set of file URLs in the app's private shared preferences under a single key.
 */
package com.fenmero.app.utilities;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.Uri;

import java.io.File;
import java.util.HashSet;
import java.util.Set;

public final class UrlUtility {
    private static final String PREFERENCES_NAME = "UrlUtility";
    private static final String KEY_FILES = "registered_files";

    private UrlUtility() {
    }

    /**
     * Records the file's URL among the app's registered files.
     */
    public static void registerFile(Context context, File file) {
        SharedPreferences preferences = context.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
        // Copied into a new HashSet because Android forbids changing the set that getStringSet
        // returns. Registering the same file twice leaves one entry.
        Set<String> files = new HashSet<>(preferences.getStringSet(KEY_FILES, new HashSet<>()));
        files.add(Uri.fromFile(file).toString());
        preferences.edit().putStringSet(KEY_FILES, files).apply();
    }
}
