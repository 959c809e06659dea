/*
 * Adds an entry for a new photo or video to the device media store through the content resolver
 * and returns that entry's URI, or null when the resolver refuses the insert. Only the display
 * name and the MIME type are set.
 */
package com.fenmero.app.utilities;

import android.content.ContentValues;
import android.content.Context;
import android.net.Uri;
import android.provider.MediaStore;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public final class MediaUtility {
    private MediaUtility() {
    }

    /**
     * A new entry in the media store's external images table for the camera to write to.
     */
    public static Uri createImageUri(Context context, String name) {
        return insert(context, MediaStore.Images.Media.EXTERNAL_CONTENT_URI, name, ".jpg", "image/jpeg");
    }

    public static Uri createVideoUri(Context context, String name) {
        return insert(context, MediaStore.Video.Media.EXTERNAL_CONTENT_URI, name, ".mp4", "video/mp4");
    }

    /**
     * An empty name gives a time-stamped one.
     */
    private static Uri insert(Context context, Uri table, String name, String extension, String mimeType) {
        if (name == null || name.isEmpty()) {
            // The pattern gives year down to seconds followed by fraction-of-second digits, with
            // Locale.US so the digits are ASCII. The extension is added only to a generated name;
            // a name the caller gives is used unchanged.
            name = new SimpleDateFormat("yyyyMMdd_HHmmss_S", Locale.US).format(new Date()) + extension;
        }

        ContentValues values = new ContentValues();
        values.put(MediaStore.MediaColumns.DISPLAY_NAME, name);
        values.put(MediaStore.MediaColumns.MIME_TYPE, mimeType);
        return context.getContentResolver().insert(table, values);
    }
}
