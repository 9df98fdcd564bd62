package com.fyber.fairbid.http;

import androidx.annotation.Nullable;

import java.io.UnsupportedEncodingException;

import org.apache.http.Header;
import org.json.JSONObject;

/**
 * Receives exactly one callback per request: onSuccess for a 2xx with a JSON body (null when the
 * body is empty), onError when that body is not JSON, onFailure for any other status or a failed
 * connection (status 0). responseHeaders is filled before the callback.
 */
public abstract class JsonHttpResponseHandler {
    public Header[] responseHeaders;

    public abstract void onSuccess(int statusCode, Header[] headers, @Nullable JSONObject response);

    public abstract void onError(int statusCode, Throwable throwable);

    /**
     * statusCode is 0 when the connection failed and no server status exists.
     */
    public abstract void onFailure(int statusCode, Header[] headers, byte[] errorResponse, Throwable cause);

    /**
     * Subclasses override this for a server that sends its bodies in another charset.
     */
    public String getCharset() {
        return "UTF-8";
    }

    /**
     * The body as text; null for no body or an unknown charset.
     */
    @Nullable
    public String getResponseString(byte[] body, String charset) {
        if (body == null) {
            return null;
        }
        try {
            // A charset name the platform does not know gives null here, not an exception.
            return new String(body, charset);
        } catch (UnsupportedEncodingException e) {
            return null;
        }
    }
}
