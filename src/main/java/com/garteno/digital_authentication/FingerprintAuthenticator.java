/*
 * Checks device readiness in a fixed order and, once the device is ready, runs a fingerprint scan
 * tied to a new key store cipher, passing each outcome to the caller's ResultCallback tagged
 * AuthSource.PRIMARY. authenticate and reportState both start from getStatusCode. Only code 1003
 * goes on to KeyStoreHelper.createCipher and startListening, while codes 999 to 1002 are reported
 * at once with a localized message. cancellationSignal is shared state: startListening replaces it
 * for each scan, the scan callbacks read it to set done, and cancel() trips it.
 */
package com.garteno.digital_authentication;

import android.Manifest;
import android.app.KeyguardManager;
import android.content.Context;
import android.content.pm.PackageManager;
import android.hardware.fingerprint.FingerprintManager;
import android.os.Build;
import android.support.v4.app.ActivityCompat;
import android.support.v4.hardware.fingerprint.FingerprintManagerCompat;
import android.support.v4.os.CancellationSignal;

import javax.crypto.Cipher;

/**
 * A fingerprint authenticator using {@link FingerprintManagerCompat} with an AES key stored in the AndroidKeyStore.
 * <p/>
 * Status codes: 999 not supported, 1000 permission missing, 1001 no fingerprint registered,
 * 1002 no secure lock screen, 1003 ready. Attempt codes: 100 authentication failed, 101 security exception.
 */
public class FingerprintAuthenticator implements Authenticator {
    private KeyguardManager keyguardManager;
    private FingerprintManagerCompat fingerprintManager;
    /**
     * Read live by the scan callbacks, so once a newer scan starts, callbacks of an older scan see
     * the newer signal.
     */
    private CancellationSignal cancellationSignal;
    private Context context;

    @SuppressWarnings("MissingPermission")
    FingerprintAuthenticator(Context context) {
        this.context=context;
        keyguardManager = (KeyguardManager) context.getSystemService(Context.KEYGUARD_SERVICE);
        fingerprintManager = FingerprintManagerCompat.from(context);
        // A signal exists from construction so cancel() has a target before any scan;
        // startListening swaps in a new one, so that early cancel does not stop a later scan.
        cancellationSignal = new CancellationSignal();
    }

    @Override
    public void authenticate(ResultCallback callback) {
        runAuthentication(callback);
    }

    @Override
    public void reportState(ResultCallback callback) {
        // getStatusCode yields only 999 to 1003, so each call invokes the callback exactly once,
        // with result true only for 1003.
        int statusCode = getStatusCode();
        switch (statusCode) {
            case 999:
                callback.onResult(false, new AuthResult(999, true,  true, context.getString(Resources.StringRes.fingermodule_finger_not_support)), AuthSource.PRIMARY);
                break;
            case 1000:
                callback.onResult(false, new AuthResult(1000, true, true, context.getString(Resources.StringRes.fingermodule_finger_permission_required)), AuthSource.PRIMARY);
                break;
            case 1001:
                callback.onResult(false, new AuthResult(1001, true, true, context.getString(Resources.StringRes.fingermodule_finger_register_required)), AuthSource.PRIMARY);
                break;
            case 1002:
                callback.onResult(false, new AuthResult(1002, true, true, context.getString(Resources.StringRes.fingermodule_finger_lock_screen_required)), AuthSource.PRIMARY);
                break;
            case 1003:
                callback.onResult(true, new AuthResult(1003, true, true, ""), AuthSource.PRIMARY);
                break;
        }
    }

    private void runAuthentication(final ResultCallback callback) {
        try {
            int statusCode = getStatusCode();
            if (statusCode == 1003) {
                // Reached only on API 23 or later, which the key generation needs; each call
                // generates a new key under the same alias.
                Cipher cipher = KeyStoreHelper.createCipher();
                FingerprintManagerCompat.CryptoObject cryptoObject = new FingerprintManagerCompat.CryptoObject(cipher);
                startListening(fingerprintManager, cryptoObject, callback);
            } else {
                // Same code-to-message mapping as reportState, so callers get identical results
                // from either path while the device is not ready.
                switch (statusCode) {
                    case 999:
                        callback.onResult(false, new AuthResult(999, true, true, context.getString(Resources.StringRes.fingermodule_finger_not_support)), AuthSource.PRIMARY);
                        break;
                    case 1000:
                        callback.onResult(false, new AuthResult(1000, true, true, context.getString(Resources.StringRes.fingermodule_finger_permission_required)), AuthSource.PRIMARY);
                        break;
                    case 1001:
                        callback.onResult(false, new AuthResult(1001, true, true, context.getString(Resources.StringRes.fingermodule_finger_register_required)), AuthSource.PRIMARY);
                        break;
                    case 1002:
                        callback.onResult(false, new AuthResult(1002, true, true, context.getString(Resources.StringRes.fingermodule_finger_lock_screen_required)), AuthSource.PRIMARY);
                        break;
                }

            }
        } catch (KeyStoreHelper.CryptoException e) {
            // A key store or cipher failure looks the same to the caller as missing hardware: code
            // 999 with the not-supported message.
            callback.onResult(false, new AuthResult(999, true, true, context.getString(Resources.StringRes.fingermodule_finger_not_support)), AuthSource.PRIMARY);
            e.printStackTrace();
        }
    }

    /**
     * Run fingerprint authentication using {@link FingerprintManagerCompat}.
     */
    private void startListening(FingerprintManagerCompat fingerprintManager, FingerprintManagerCompat.CryptoObject cryptoObject, final ResultCallback callback) {
        // A new signal for each scan, because a canceled CancellationSignal cannot be reset.
        cancellationSignal = new CancellationSignal();
        try {
            FingerprintManagerCompat.AuthenticationCallback callbackListener = new FingerprintManagerCompat.AuthenticationCallback() {
                @Override
                public void onAuthenticationError(int errMsgId, CharSequence errString) {
                    super.onAuthenticationError(errMsgId, errString);
                    // Only 5 is not retryable. Every error ends the request (a timeout, a lockout,
                    // an unavailable sensor alike): no further callbacks come, so done is true.
                    if (callback != null) {
                        // 5: canceled
                        boolean retry = errMsgId != FingerprintManager.FINGERPRINT_ERROR_CANCELED;
                        boolean done = true;
                        callback.onResult(false, new AuthResult(errMsgId, done, retry, errString.toString()), AuthSource.PRIMARY);
                    }
                }

                @Override
                public void onAuthenticationHelp(int helpMsgId, CharSequence helpString) {
                    super.onAuthenticationHelp(helpMsgId, helpString);
                    if (callback != null) {
                        // A help hint does not end the scan, so done is true only once the signal
                        // has been canceled.
                        boolean done = cancellationSignal.isCanceled();
                        callback.onResult(false, new AuthResult(helpMsgId, done, true, helpString.toString()), AuthSource.PRIMARY);
                    }
                }

                @Override
                public void onAuthenticationSucceeded(FingerprintManagerCompat.AuthenticationResult result) {
                    super.onAuthenticationSucceeded(result);
                    if (callback != null) {
                        // Success carries a null AuthResult, so callers must check result before
                        // reading it.
                        callback.onResult(true, null, AuthSource.PRIMARY);
                    }
                }

                @Override
                public void onAuthenticationFailed() {
                    super.onAuthenticationFailed();
                    if (callback != null) {
                        boolean done = cancellationSignal.isCanceled();
                        // An unmatched finger does not stop the scan: code 100 is sent with done
                        // false unless cancel() has run, and the user may try again within the
                        // same request.
                        callback.onResult(false, new AuthResult(100, done, true, context.getString(Resources.StringRes.fingermodule_authenticate_failed)), AuthSource.PRIMARY);
                    }
                }
            };
            // The cipher becomes usable only after a successful match, since its key requires user
            // authentication; a null Handler leaves callback delivery to the default.
            fingerprintManager.authenticate(cryptoObject, 0, cancellationSignal, callbackListener, null);
        } catch (SecurityException e) {
            // Report a SecurityException as a failed attempt.
            e.printStackTrace();
            if (callback != null) {
                // Code 101; done mirrors the signal, and the message may be null if the exception
                // carried none.
                callback.onResult(false, new AuthResult(101, cancellationSignal.isCanceled(), true, e.getMessage()), AuthSource.PRIMARY);
            }
        }
    }

    /**
     * The first failing check wins: with hardware and permission present but no enrolled finger
     * and no secure lock screen, the result is 1001, not 1002; below API 23 the answer is 999.
     */
    private int getStatusCode() {
        //Version Check
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            //FingerPrint Support Check
            if (!fingerprintManager.isHardwareDetected()) {
                return 999;
            }
            // Permission Check
            if (ActivityCompat.checkSelfPermission(context, Manifest.permission.USE_FINGERPRINT) != PackageManager.PERMISSION_GRANTED) {
                return 1000;
            }
            //Register FingerPrint Check
            if (!fingerprintManager.hasEnrolledFingerprints()) {
                return 1001;
            }
            //LockScreen Set Check
            if (!keyguardManager.isKeyguardSecure()) {
                // Needed because the key store refuses to create keys that require user
                // authentication when there is no secure lock screen.
                return 1002;
            }
            return 1003;
        } else {
            return 999;
        }
    }

    /**
     * Cancel any in-progress authentication.
     */
    @Override
    public void cancel() {
        // The platform then ends the scan with error 5, which the listener reports as done and not
        // retryable; cancelling an already canceled signal does nothing more.
        if (cancellationSignal != null) {
            cancellationSignal.cancel();
        }
    }

    @Override
    public boolean isAvailable() {
        // Only missing hardware or an API level below 23 counts as unavailable; a missing
        // permission, enrollment or lock screen still returns true.
        return getStatusCode() != 999;
    }
}
