package com.garteno.digital_authentication;

import android.hardware.fingerprint.FingerprintManager;
import android.os.Build;

/**
 * Describes the result of a fingerprint authentication attempt.
 */
@SuppressWarnings("UnusedDeclaration")
public class AuthResult {
    /**
     * Holds one of three kinds of number: this module's state codes (999 to 1003), its attempt
     * codes (100, 101), or a platform error or help code passed through unchanged. Platform help
     * and error codes share this field.
     */
    private int code;
    private String message;
    private boolean retryable;
    private boolean done;

    /**
     * Argument order is code, done, retryable, message. done and retryable are both booleans, so
     * swapping them still compiles.
     */
    public AuthResult(int code, boolean done, boolean retryable,
                       String message) {
        this.code = code;
        this.message = message;
        this.retryable = retryable;
        this.done = done;
    }

    public String getMessage() {
        return message;
    }

    /**
     * true if the request may be tried again; false when the attempt was canceled.
     */
    public boolean isRetryable() {
        return retryable;
    }

    /**
     * true for this module's own device state codes (999 to 1003) rather than platform fingerprint codes.
     */
    public boolean isStateError() {
        // The attempt codes 100 and 101 fall below 999, so they never count as state errors.
        return code >= 999 && code <= 1003;
    }

    public boolean isDone() {
        return done;
    }

    public boolean isCancelled() {
        // Below API 23 this is always false, whatever the code.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            // 5: the fingerprint operation was canceled
            return code == FingerprintManager.FINGERPRINT_ERROR_CANCELED;
        }
        return false;
    }
}
