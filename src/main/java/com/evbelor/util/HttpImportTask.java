/*
 * Opens an HttpURLConnection with the given method, reads the whole response into memory and
 * decodes it as UTF-8. Exceptions and non-2xx statuses are stored in error and give a null result,
 * which onPostExecute turns into onError.
 */
package com.evbelor.util;

import android.os.AsyncTask;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Runs one HTTP request off the UI thread. execute takes the method and the URL, e.g.
 * execute("GET", "https://host/file.gpx"). The listener gets the response body, or an error
 * message, on the UI thread. A cancelled task calls neither.
 */
public class HttpImportTask extends AsyncTask<String, Void, String> {

    public interface ImportListener {
        void onSuccess(String body);

        void onError(String message);
    }

    private ImportListener listener;
    private String error;

    public void setListener(ImportListener listener) {
        this.listener = listener;
    }

    @Override
    protected String doInBackground(String... params) {
        HttpURLConnection conn = null;
        try {
            conn = (HttpURLConnection) new URL(params[1]).openConnection();
            conn.setRequestMethod(params[0]);
            conn.setConnectTimeout(15000);
            conn.setReadTimeout(30000);
            int code = conn.getResponseCode();
            // Any status outside 200 to 299 is an error; for example, a 404 with the message "Not
            // Found" is stored as "404 Not Found".
            if (code < 200 || code >= 300) {
                error = code + " " + conn.getResponseMessage();
                return null;
            }
            InputStream in = conn.getInputStream();
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            int n;
            // Reading stops early once the task is cancelled.
            while ((n = in.read(buffer)) > 0 && !isCancelled())
                out.write(buffer, 0, n);
            in.close();
            return out.toString("UTF-8");
        } catch (Exception e) {
            error = e.toString();
            return null;
        } finally {
            // The connection is released on every path, whether the request succeeded or failed.
            if (conn != null)
                conn.disconnect();
        }
    }

    @Override
    protected void onPostExecute(String body) {
        // Without a listener the result is dropped.
        if (listener == null)
            return;
        if (body == null)
            listener.onError(error);
        else
            listener.onSuccess(body);
    }
}
