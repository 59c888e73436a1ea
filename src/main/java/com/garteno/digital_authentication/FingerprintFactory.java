package com.garteno.digital_authentication;

import android.content.Context;

import com.garteno.digital_authentication.provider.DigitalLogin;

/**
 * Creates an {@link Authenticator} for the requested type. Type 1 is fingerprint; any other type yields null.
 */
public final class FingerprintFactory {
    /**
     * Returns null for every authType except 1, so callers must null-check the result. This is the
     * only way to obtain a FingerprintAuthenticator from outside this package.
     */
    public static Authenticator create(Context context, int authType) {
        if(authType == DigitalLogin.TYPE_FINGER) {
            return new FingerprintAuthenticator(context);
        }
        return null;
    }
}
