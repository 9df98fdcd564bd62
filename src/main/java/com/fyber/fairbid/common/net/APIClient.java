/*
 * Sends JSON POST requests off the caller's thread and reports each outcome to a
 * JsonHttpResponseHandler. post queues a task on a cached pool of daemon threads. The task opens
 * an HttpURLConnection with connect and read timeouts, writes the params' JSON as a UTF-8 body,
 * reads the status, headers and body, and disconnects. It then chooses one callback: onFailure for
 * an I/O error or a status outside 2xx, onError for a body that is not a JSON object, and
 * onSuccess otherwise, whose object may be null.
 */
package com.fyber.fairbid.common.net;

import android.content.Context;
import android.text.TextUtils;

import com.fyber.fairbid.http.JsonHttpResponseHandler;
import com.fyber.fairbid.http.RequestParams;
import com.fyber.fairbid.internal.Logger;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;

import org.apache.http.Header;
import org.apache.http.message.BasicHeader;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

public final class APIClient {
    /**
     * In milliseconds; used for both the connect timeout and the read timeout.
     */
    static final int TIMEOUT_MS = 10000;

    // Own threads, so a request never waits behind the callers blocked on its answer.
    private static final ExecutorService executor = Executors.newCachedThreadPool(new ThreadFactory() {
        @Override
        public Thread newThread(Runnable r) {
            final Thread thread = new Thread(r, "fairbid-http");
            thread.setDaemon(true);
            return thread;
        }
    });

    private APIClient() {
    }

    /**
     * Posts the params as a JSON body in the background and ends in exactly one handler callback.
     * A failed connection arrives as onFailure with status 0 and an IOException whose cause is
     * the original one, e.g. a SocketTimeoutException.
     */
    public static void post(Context context, final String url, final RequestParams params,
                            final JsonHttpResponseHandler handler) {
        executor.execute(new Runnable() {
            @Override
            public void run() {
                // These stay 0 and null when the failure comes before a response arrives, and
                // onFailure then receives those values.
                int statusCode = 0;
                Header[] headers = null;
                byte[] body;
                try {
                    final HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
                    try {
                        connection.setConnectTimeout(TIMEOUT_MS);
                        connection.setReadTimeout(TIMEOUT_MS);
                        connection.setRequestMethod("POST");
                        connection.setDoOutput(true);
                        connection.setRequestProperty("Content-Type", params.contentType);
                        final OutputStream out = connection.getOutputStream();
                        out.write(params.toJson().toString().getBytes("UTF-8"));
                        out.close();
                        statusCode = connection.getResponseCode();
                        headers = toHeaders(connection.getHeaderFields());
                        // A status of 400 or above has its body on the error stream;
                        // getErrorStream can return null, which leaves body null.
                        final InputStream in = statusCode >= 400 ? connection.getErrorStream() : connection.getInputStream();
                        body = in != null ? readAll(in) : null;
                    } finally {
                        // Runs both on success and when an IOException is thrown, so the
                        // connection is released either way.
                        connection.disconnect();
                    }
                } catch (IOException e) {
                    Logger.error("APIClient - request to " + url + " failed", e);
                    // Set before the callback so the handler can read the headers from onFailure
                    // as well.
                    handler.responseHeaders = headers;
                    handler.onFailure(statusCode, headers, null, new IOException("Request failed: " + e.getMessage(), e));
                    return;
                }
                handler.responseHeaders = headers;
                // Any status outside 200 to 299 fails; for example, 204 passes, while 301 and 404
                // both reach onFailure with their body.
                if (statusCode < 200 || statusCode >= 300) {
                    handler.onFailure(statusCode, headers, body, new IOException("Unexpected status " + statusCode));
                    return;
                }
                final String text = handler.getResponseString(body, handler.getCharset());
                JSONObject json = null;
                // An empty or null body skips parsing and reaches onSuccess with a null object.
                if (!TextUtils.isEmpty(text)) {
                    try {
                        final Object value = new JSONTokener(text).nextValue();
                        // A valid array or literal, such as [1], becomes a JSONException, so only
                        // objects reach onSuccess.
                        if (!(value instanceof JSONObject)) {
                            throw new JSONException("Not a JSON object: " + text);
                        }
                        json = (JSONObject) value;
                    } catch (JSONException e) {
                        handler.onError(statusCode, e);
                        return;
                    }
                }
                handler.onSuccess(statusCode, headers, json);
            }
        });
    }

    private static Header[] toHeaders(Map<String, List<String>> fields) {
        final List<Header> headers = new ArrayList<>();
        for (Map.Entry<String, List<String>> field : fields.entrySet()) {
            // the status line comes under a null name
            if (field.getKey() != null) {
                for (String value : field.getValue()) {
                    headers.add(new BasicHeader(field.getKey(), value));
                }
            }
        }
        return headers.toArray(new Header[0]);
    }

    private static byte[] readAll(InputStream in) throws IOException {
        final ByteArrayOutputStream out = new ByteArrayOutputStream();
        final byte[] buffer = new byte[4096];
        int read;
        // Reads in 4096-byte chunks until read returns -1 at the end of the stream, then closes
        // the stream.
        while ((read = in.read(buffer)) != -1) {
            out.write(buffer, 0, read);
        }
        in.close();
        return out.toByteArray();
    }
}
