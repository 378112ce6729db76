/*
 * Stand-in for Google's task result, part of the sign-in stand-in (see GoogleSignIn): it holds
 * either a result or the exception that getResult throws.
 */
package com.google.android.gms.tasks;

public class Task<T> {
    private final T result;
    private final Exception exception;

    public Task(T result, Exception exception) {
        this.result = result;
        this.exception = exception;
    }

    public <X extends Throwable> T getResult(Class<X> exceptionType) throws X {
        // The stored result is returned for an exception of any other type, where Google's Task
        // throws RuntimeExecutionException.
        if (exceptionType.isInstance(exception)) {
            throw exceptionType.cast(exception);
        }
        return result;
    }
}
