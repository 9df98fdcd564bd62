/*
 * Generic callback with one method that receives a single value of type T.
 */
package com.fyber.fairbid.internal.callback;

public interface Callback<T> {

    void accept(T value);

}
