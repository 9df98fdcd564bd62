/*
 * Turns the callbacks of one JSON HTTP request into the outcome of a SettableFuture of
 * AuctionResponse. A usable body completes the future with a value, and every other path completes
 * it with an exception whose type tells the waiter why. Each callback first records the HTTP
 * status code, and onError also keeps the throwable, so both stay readable in the package after
 * the future settles. NoFillException, ServerErrorException and ErrorResponseException are the
 * three failure kinds the waiter can tell apart from other failures.
 */
package com.fyber.fairbid.auction;

import com.fyber.fairbid.common.concurrency.SettableFuture;
import com.fyber.fairbid.http.JsonHttpResponseHandler;
import com.fyber.fairbid.internal.Logger;

import org.apache.http.Header;
import org.apache.http.HeaderElement;
import org.json.JSONObject;

public final class AuctionResponseHandler extends JsonHttpResponseHandler {
    /**
     * Starts at -1 until a callback runs, then holds the status passed to the most recent
     * callback.
     */
    int statusCode = -1;
    Throwable lastThrowable;
    private final SettableFuture<AuctionResponse> future;

    public AuctionResponseHandler(SettableFuture<AuctionResponse> future) {
        this.future = future;
    }

    @Override
    public final void onError(int statusCode, Throwable throwable) {
        this.statusCode = statusCode;
        final String msg = throwable.getMessage();
        Logger.error("AuctionRequestResponseHandler - Could Not Load Response: " + msg);
        lastThrowable = throwable;
        future.setException(new ErrorResponseException(msg));
    }

    @Override
    public final void onSuccess(int statusCode, Header[] headers, JSONObject jsonBody) {
        this.statusCode = statusCode;
        try {
            // Any status above 200, such as 204, counts as no fill, and so does a 200 whose JSON
            // object has no keys; only a 200 with at least one key produces a response.
            if (statusCode > 200) {
                future.setException(new NoFillException());
            } else if (jsonBody.length() == 0) {
                future.setException(new NoFillException());
            } else {
                future.set(new AuctionResponse(headers, jsonBody));
            }
        } catch (IllegalArgumentException e) {
            Logger.error("Could Not Load Response", e);
            future.setException(e);
        }
    }

    @Override
    public final void onFailure(int statusCode, Header[] headers, byte[] errorResponse, Throwable cause) {
        this.statusCode = statusCode;
        try {
            // Status is checked from the top down: 5xx and 3xx become ServerErrorException, 404
            // becomes NoFillException, any other 4xx becomes ErrorResponseException, and anything
            // below 300 rethrows cause. Every one of these lands in the catch below, which settles
            // the future with that throwable.
            if (statusCode >= 500) {
                throw new ServerErrorException(cause);
            } else if (statusCode == 404) {
                throw new NoFillException();
            } else if (statusCode >= 400) {
                // For a JSON error body the message comes from its "error" key, falling back to
                // the message of cause; for example, a 400 with {"error":"bad placement"} gives
                // ErrorResponseException("bad placement"). A body that does not parse as JSON
                // throws JSONException, and the catch passes that to the future instead.
                String errorMessage = cause.getMessage();
                if (getContentType().equals("application/json")) {
                    final String errorResponseString = getResponseString(errorResponse, getCharset());
                    final JSONObject errorJson = new JSONObject(errorResponseString);
                    errorMessage = errorJson.optString("error", errorMessage);
                }

                throw new ErrorResponseException(errorMessage);
            } else if (statusCode >= 300) {
                throw new ServerErrorException(cause);
            } else {
                throw cause;
            }
        } catch (Throwable throwable) {
            Logger.error("AuctionRequestResponseHandler - Could Not Load Response: " + throwable.getMessage());
            future.setException(throwable);
        }
    }

    /**
     * Returns the media type of the first Content-Type response header without its parameters,
     * e.g. "application/json" for "application/json; charset=utf-8". A missing header, a header
     * with no elements, or any exception yields an empty string.
     */
    private String getContentType() {
        try {
            Header header = null;
            if (responseHeaders != null) {
                for (Header h : responseHeaders) {
                    if (h.getName().equalsIgnoreCase("Content-Type")) {
                        header = h;
                        break;
                    }
                }
            }
            if (header == null) {
                return "";
            }
            HeaderElement[] headerElements = header.getElements();
            if (headerElements.length == 0) {
                return "";
            }
            return headerElements[0].getName();
        } catch (Exception e) {
            return "";
        }
    }

    public static final class NoFillException extends Exception {
        public NoFillException() {
            super("no fill");
        }
    }

    public static final class ServerErrorException extends Exception {
        public ServerErrorException(Throwable cause) {
            super(cause);
        }
    }

    public static final class ErrorResponseException extends Exception {
        public ErrorResponseException(String message) {
            super(message);
        }
    }
}
