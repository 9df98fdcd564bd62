/*
 * Sends one UTF-8 JSON POST on AsyncTask's background thread and reports the outcome from
 * onPostExecute on the main thread. The listener receives the task itself, the success flag set in
 * the background, and the answer text.
 */
package com.landetor.sdk.util.net;

import android.os.AsyncTask;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

/**
 * Posts a JSON body to the game server off the main thread and hands the answer to the listener
 * on the main thread. Only HTTP 200 counts as success; otherwise result holds the failure.
 */
public class HTTPAsyncTask extends AsyncTask<Void, Void, String> {
    /**
     * The value is in milliseconds and applies separately to connecting and to reading, so a slow
     * server can take longer than five seconds in total.
     */
    private static final int TIMEOUT = 5000;

    private final String url;
    private final String body;
    private final HTTPListener listener;
    private boolean isSuccess = false;

    public HTTPAsyncTask(String url, String body, HTTPListener listener) {
        this.url = url;
        this.body = body;
        this.listener = listener;
    }

    @Override
    protected String doInBackground(Void... params) {
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(url).openConnection();
            connection.setConnectTimeout(TIMEOUT);
            connection.setReadTimeout(TIMEOUT);
            connection.setRequestMethod("POST");
            connection.setRequestProperty("Content-Type", "application/json; charset=utf-8");
            connection.setDoOutput(true);
            try (OutputStream out = connection.getOutputStream()) {
                out.write(body.getBytes(StandardCharsets.UTF_8));
            }
            int code = connection.getResponseCode();
            // Codes of 400 and above put their body on the error stream, which can be null, hence
            // the check below.
            InputStream in = code < 400 ? connection.getInputStream() : connection.getErrorStream();
            ByteArrayOutputStream text = new ByteArrayOutputStream();
            if (in != null) {
                byte[] buffer = new byte[4096];
                for (int n; (n = in.read(buffer)) > 0; )
                    text.write(buffer, 0, n);
                in.close();
            }
            isSuccess = code == HttpURLConnection.HTTP_OK;
            // A 404 with body "gone" gives "HTTP 404 gone". A 201 also lands here, since only 200
            // sets isSuccess.
            return isSuccess ? text.toString("UTF-8") : "HTTP " + code + " " + text.toString("UTF-8");
        } catch (Exception e) {
            // Network errors, timeouts and a bad URL end here with isSuccess still false, so the
            // listener gets the exception text.
            return e.toString();
        } finally {
            if (connection != null)
                connection.disconnect();
        }
    }

    @Override
    protected void onPostExecute(String result) {
        listener.OnResponse(this, isSuccess, result);
    }
}
