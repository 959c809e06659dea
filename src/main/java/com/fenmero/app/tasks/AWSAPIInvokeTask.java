/*
 * Runs one HTTP request with a JSON content type on AsyncTask's background thread and gives the
 * body to the listener on the UI thread. Start, progress, finish and cancel each map to one
 * Listener method, and each call is skipped when no listener is set. The result object is never
 * null; its response is null for a non-2xx status or an I/O failure.
 */
package com.fenmero.app.tasks;

import android.os.AsyncTask;

import com.fenmero.app.utilities.FileUtility;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

/**
 * Invokes a JSON API over HTTP. The answer's body is the result's response when the status is
 * 2xx, else null. Requests are not signed with the Cognito identity.
 */
public class AWSAPIInvokeTask extends AsyncTask<AWSAPIInvokeTask.Param, AWSAPIInvokeTask.Progress, AWSAPIInvokeTask.Result> {

    public interface Listener {
        void onApiInvokeStarted(AWSAPIInvokeTask task);

        void onApiInvokeProgress(AWSAPIInvokeTask task, Progress... progress);

        void onApiInvokeFinished(AWSAPIInvokeTask task, Result result);

        void onApiInvokeCancelled(AWSAPIInvokeTask task, Result result);
    }

    public class Param {
        public String cognitoIdentityId;
        public String url;
        public String method;
        public String body;
    }

    public class Progress {
    }

    public class Result {
        public String response;
    }

    private Listener listener;

    public void setListener(Listener listener) {
        this.listener = listener;
    }

    @Override
    protected void onPreExecute() {
        if (listener != null) {
            listener.onApiInvokeStarted(this);
        }
    }

    @Override
    protected Result doInBackground(Param... params) {
        // Only the first Param is used, so execute must be given at least one.
        Param param = params[0];
        Result result = new Result();
        HttpURLConnection connection = null;

        try {
            connection = (HttpURLConnection) new URL(param.url).openConnection();
            connection.setRequestMethod(param.method);
            connection.setRequestProperty("Content-Type", "application/json");
            // Output is enabled only when there is a body; with a null body, no request body is
            // written.
            if (param.body != null) {
                connection.setDoOutput(true);
                try (OutputStream output = connection.getOutputStream()) {
                    output.write(param.body.getBytes(StandardCharsets.UTF_8));
                }
            }

            int status = connection.getResponseCode();
            // Integer division maps 200 to 299 to 2. For example, 204 gives 2 and the body,
            // possibly empty, is read; 404 gives 4 and response stays null.
            if (status / 100 == 2) {
                try (InputStream input = connection.getInputStream()) {
                    ByteArrayOutputStream body = new ByteArrayOutputStream();
                    FileUtility.copy(input, body);
                    result.response = body.toString("UTF-8");
                }
            }
        } catch (IOException ex) {
            result.response = null;
        } finally {
            if (connection != null) {
                // Disconnect runs on every path, including after an exception.
                connection.disconnect();
            }
        }

        return result;
    }

    @Override
    protected void onProgressUpdate(Progress... progress) {
        if (listener != null) {
            listener.onApiInvokeProgress(this, progress);
        }
    }

    @Override
    protected void onPostExecute(Result result) {
        if (listener != null) {
            listener.onApiInvokeFinished(this, result);
        }
    }

    @Override
    protected void onCancelled(Result result) {
        // AsyncTask calls this instead of onPostExecute after a cancel; result is whatever
        // doInBackground returned, or null if it never ran.
        if (listener != null) {
            listener.onApiInvokeCancelled(this, result);
        }
    }
}
