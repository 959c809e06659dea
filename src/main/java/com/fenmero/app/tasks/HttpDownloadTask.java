/*
 * Downloads a URL into saveFile on AsyncTask's worker, reporting byte counts as it goes and a
 * status at the end. options and saveFile are copied into the result, so a listener can match a
 * finished download to its request. A cancel stops the copy loop after the current chunk, and the
 * listener then gets onDownloadCancelled instead of onDownloadFinished.
 */
package com.fenmero.app.tasks;

import android.os.AsyncTask;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Downloads a URL's body into a file, publishing progress. options passes through to the result.
 */
public class HttpDownloadTask extends AsyncTask<HttpDownloadTask.Params, HttpDownloadTask.Progress, HttpDownloadTask.Result> {

    public interface Listener {
        void onDownloadStarted(HttpDownloadTask task);

        void onDownloadProgress(HttpDownloadTask task, Progress... progress);

        void onDownloadFinished(HttpDownloadTask task, Result result);

        void onDownloadCancelled(HttpDownloadTask task, Result result);
    }

    public enum ResultStatus {
        SUCCESS,
        HTTP_ERROR,
        IO_ERROR
    }

    public class Params {
        public URL url;
        public String httpMethod;
        public File saveFile;
        public Object options;
    }

    public class Progress {
        public int currentLength;
        /**
         * Taken from Content-Length; it is -1 when the server sends none.
         */
        public int contentLength;
    }

    public class Result {
        public ResultStatus status;
        public Object options;
        public File saveFile;
    }

    private Listener listener;

    public void setListener(Listener listener) {
        this.listener = listener;
    }

    @Override
    protected void onPreExecute() {
        if (listener != null) {
            listener.onDownloadStarted(this);
        }
    }

    @Override
    protected Result doInBackground(Params... params) {
        Params param = params[0];
        Result result = new Result();
        // Set before any network work, so even an HTTP or I/O error result carries them.
        result.options = param.options;
        result.saveFile = param.saveFile;
        HttpURLConnection connection = null;

        try {
            connection = (HttpURLConnection) param.url.openConnection();
            connection.setRequestMethod(param.httpMethod);
            // A non-2xx status ends early with HTTP_ERROR before the file is opened; disconnect
            // still runs in the finally block.
            if (connection.getResponseCode() / 100 != 2) {
                result.status = ResultStatus.HTTP_ERROR;
                return result;
            }

            Progress progress = new Progress();
            progress.contentLength = connection.getContentLength();
            try (InputStream input = connection.getInputStream();
                 OutputStream output = new FileOutputStream(param.saveFile)) {
                byte[] buffer = new byte[8192];
                int length;
                // Cancellation is checked after each read, so a cancel stops the copy within one
                // 8192-byte buffer.
                while ((length = input.read(buffer)) > 0 && !isCancelled()) {
                    output.write(buffer, 0, length);
                    progress.currentLength += length;
                    // The same Progress instance is published every time, so the UI thread reads
                    // its fields as they are when onProgressUpdate runs, possibly already past
                    // this chunk.
                    publishProgress(progress);
                }
            }
            // Also reached after a cancel ends the loop; AsyncTask then delivers the result to
            // onCancelled, not onPostExecute.
            result.status = ResultStatus.SUCCESS;
        } catch (IOException ex) {
            // Covers connect, read and file write failures alike.
            result.status = ResultStatus.IO_ERROR;
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }

        return result;
    }

    @Override
    protected void onProgressUpdate(Progress... progress) {
        if (listener != null) {
            listener.onDownloadProgress(this, progress);
        }
    }

    @Override
    protected void onPostExecute(Result result) {
        if (listener != null) {
            listener.onDownloadFinished(this, result);
        }
    }

    @Override
    protected void onCancelled(Result result) {
        if (listener != null) {
            listener.onDownloadCancelled(this, result);
        }
    }
}
