/*
 * Stand-in for Google sign-in's failure, part of the sign-in stand-in (see GoogleSignIn).
 */
package com.google.android.gms.common.api;

public class ApiException extends Exception {
    /**
     * Google's ApiException is built from a Status and reports getStatusCode; this one holds only
     * a message.
     */
    public ApiException(String message) {
        super(message);
    }
}
