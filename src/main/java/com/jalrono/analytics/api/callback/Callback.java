/*
 * Single-method hook that receives the outcome of an asynchronous request.
 */
package com.jalrono.analytics.api.callback;

public interface Callback<T> {
    void onResult(T result);
}
