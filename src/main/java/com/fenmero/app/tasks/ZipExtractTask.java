/*
 * Extracts a zip archive into a folder on AsyncTask's worker, entry by entry, publishing one
 * Progress per entry. The archive comes either from a file, whose entry count is read first with
 * ZipFile so progress can show a total, or from an asset, where the total stays 0. An I/O error
 * calls cancel, so the listener gets onExtractCancelled instead of onExtractFinished, with
 * extractPath still null. deleteArchive applies only to file archives.
 */
package com.fenmero.app.tasks;

import android.content.Context;
import android.os.AsyncTask;

import com.fenmero.app.utilities.FileUtility;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipInputStream;

/**
 * Extracts a zip, from a file or from the app's assets, into a folder. A failure ends the task as
 * cancelled.
 */
public class ZipExtractTask extends AsyncTask<ZipExtractTask.Parameter, ZipExtractTask.Progress, ZipExtractTask.Result> {

    public interface Listener {
        void onExtractStarted(ZipExtractTask task);

        void onExtractProgress(ZipExtractTask task, Progress progress);

        void onExtractCancelled(ZipExtractTask task, Result result);

        void onExtractFinished(ZipExtractTask task, Result result);
    }

    public class Parameter {
        final String assetPath;
        final File archiveFile;
        final File extractTo;
        final boolean clearTarget;
        final boolean deleteArchive;

        /**
         * @param assetPath     the zip in the assets, read when archiveFile is null
         * @param archiveFile   the zip file
         * @param extractTo     the target folder
         * @param clearTarget   empties the target folder first
         * @param deleteArchive deletes archiveFile afterwards
         */
        public Parameter(String assetPath, File archiveFile, File extractTo, boolean clearTarget, boolean deleteArchive) {
            this.assetPath = assetPath;
            this.archiveFile = archiveFile;
            this.extractTo = extractTo;
            this.clearTarget = clearTarget;
            this.deleteArchive = deleteArchive;
        }
    }

    public class Progress {
        public String archiveFilePath;
        public File extractingFile;
        public int totalEntryCount;
        public int currentEntry;
        public long fileLength;
        public long extractedLength;
    }

    public class Result {
        public String extractPath;
    }

    /**
     * The application context is kept so that an activity passed in is not held while the task
     * runs.
     */
    private final Context context;
    private Listener listener;

    public ZipExtractTask(Context context) {
        this.context = context.getApplicationContext();
    }

    public void setListener(Listener listener) {
        this.listener = listener;
    }

    @Override
    protected void onPreExecute() {
        if (listener != null) {
            listener.onExtractStarted(this);
        }
    }

    @Override
    protected Result doInBackground(Parameter... params) {
        // Only the first Parameter is read.
        Parameter param = params[0];
        Result result = new Result();

        try {
            if (param.clearTarget) {
                // Deletes the target folder itself and everything in it; mkdirs recreates folders
                // as entries are written.
                delete(param.extractTo);
            }

            String archivePath;
            int totalEntryCount = 0;
            InputStream input;
            if (param.archiveFile != null) {
                archivePath = param.archiveFile.getAbsolutePath();
                try (ZipFile zipFile = new ZipFile(param.archiveFile)) {
                    // The zip's central directory gives the count, for example 12 for an archive
                    // of 3 folders and 9 files; the file is then reopened as a stream for
                    // extraction.
                    totalEntryCount = zipFile.size();
                }
                input = new FileInputStream(param.archiveFile);
            } else {
                archivePath = param.assetPath;
                // An asset stream cannot be opened as a ZipFile, so no total is known and
                // totalEntryCount stays 0.
                input = context.getAssets().open(param.assetPath);
            }

            try (ZipInputStream zip = new ZipInputStream(input)) {
                int currentEntry = 0;
                ZipEntry entry;
                // A cancel takes effect before the next entry; the entry being copied is finished
                // first.
                while ((entry = zip.getNextEntry()) != null && !isCancelled()) {
                    Progress progress = new Progress();
                    progress.archiveFilePath = archivePath;
                    progress.extractingFile = new File(param.extractTo, entry.getName());
                    progress.totalEntryCount = totalEntryCount;
                    // Counts from 1, so the last of 12 entries reports currentEntry 12.
                    progress.currentEntry = ++currentEntry;
                    // May be -1 when the entry's local header gives no size.
                    progress.fileLength = entry.getSize();

                    if (entry.isDirectory()) {
                        // A folder entry only creates the folder and reports extractedLength 0.
                        progress.extractingFile.mkdirs();
                    } else {
                        // Parents are created here because a file entry may come before its folder
                        // entry, or without one.
                        progress.extractingFile.getParentFile().mkdirs();
                        try (OutputStream output = new FileOutputStream(progress.extractingFile)) {
                            // Closing output closes only the file; the ZipInputStream stays open
                            // and moves on with getNextEntry.
                            progress.extractedLength = FileUtility.copy(zip, output);
                        }
                    }
                    publishProgress(progress);
                }
            }

            if (param.deleteArchive && param.archiveFile != null) {
                // Reached only when no I/O error occurred.
                param.archiveFile.delete();
            }
            result.extractPath = param.extractTo.getAbsolutePath();
        } catch (IOException ex) {
            // cancel(false) routes the result to onCancelled; extractPath stays null because it is
            // set only at the end of the try block.
            cancel(false);
        }

        return result;
    }

    @Override
    protected void onProgressUpdate(Progress... progress) {
        if (listener != null) {
            // Each publishProgress call passes one Progress, so only the first element is
            // forwarded.
            listener.onExtractProgress(this, progress[0]);
        }
    }

    @Override
    protected void onCancelled(Result result) {
        if (listener != null) {
            listener.onExtractCancelled(this, result);
        }
    }

    @Override
    protected void onPostExecute(Result result) {
        if (listener != null) {
            listener.onExtractFinished(this, result);
        }
    }

    private static void delete(File file) {
        File[] children = file.listFiles();
        if (children != null) {
            for (File child : children) {
                delete(child);
            }
        }
        // Children are removed first because File.delete fails on a folder that is not empty.
        file.delete();
    }
}
