/*
 * Copies an input stream to an output stream in 8 KB chunks and counts the bytes. copyAssetToFile
 * uses this to write a bundled asset into a file, and its try-with-resources closes both streams,
 * even on failure.
 */
package com.fenmero.app.utilities;

import android.content.Context;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public final class FileUtility {
    private FileUtility() {
    }

    public static void copyAssetToFile(Context context, String assetPath, File file) throws IOException {
        try (InputStream input = context.getAssets().open(assetPath);
             OutputStream output = new FileOutputStream(file)) {
            copy(input, output);
        }
    }

    /**
     * Returns the number of bytes copied.
     */
    public static long copy(InputStream input, OutputStream output) throws IOException {
        long copied = 0;
        byte[] buffer = new byte[8192];
        int length;
        // The loop ends at end of stream, when read returns -1. The total is a long, so copies
        // larger than an int can hold are still counted.
        while ((length = input.read(buffer)) > 0) {
            output.write(buffer, 0, length);
            copied += length;
        }
        return copied;
    }
}
