/*
 * Holds either a value or an exception from one operation. Each constructor sets only one of them,
 * and hasError tells which, since a null value is allowed.
 */
package com.jalrono.analytics.api.callback;

public final class Result<T> {
    private T value;
    private Exception error;

    public Result(T value) {
        this.value = value;
    }

    public Result(Exception error) {
        this.error = error;
    }

    public boolean hasError() {
        return this.error != null;
    }

    public T getValue() {
        return value;
    }

    public Exception getError() {
        return error;
    }
}
