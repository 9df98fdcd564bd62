/*
 * Callback that receives the HTTPAsyncTask, a success flag and its result string.
 */
package com.landetor.sdk.util.net;

public interface HTTPListener {
    public void OnResponse(HTTPAsyncTask task, boolean isSuccess, String result);
}
