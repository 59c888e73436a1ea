package com.garteno.digital_authentication;

/**
 * Generic interface for fingerprint authenticator implementations.
 */
public interface Authenticator {
    /**
     * Called when authentication has completed, regardless of success or failure. For some errors like a timeout, the request
     * may be retried. For fatal errors, use {@link AuthResult#isRetryable} to
     * determine whether the request should be retried.
     * <p/>
     * May be called multiple times, such as authentication retries for a single authenticate() call.
     */
    interface ResultCallback {
        /**
         * result is true only for a successful scan or a ready state. On success after a scan,
         * authResult is null.
         */
        void onResult(boolean result, AuthResult authResult, AuthSource authSource);
    }

    /**
     * Initiate authentication. Returns immediately pending completion of the request. When authentication is complete, a
     * callback will be invoked.
     */
    void authenticate(ResultCallback callback);

    /**
     * Reports readiness through the callback without starting a scan.
     */
    void reportState(ResultCallback callback);

    /**
     * Cancels the pending request.
     */
    void cancel();

    /**
     * Returns true if fingerprint authentication is supported on the device.
     */
    boolean isAvailable();
}
