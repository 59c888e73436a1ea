package com.talmedex.nfc_app.settings;

import android.content.Context;

import com.garteno.digital_authentication.Authenticator;
import com.garteno.digital_authentication.lock.AutoLockManager;
import com.garteno.digital_authentication.provider.DigitalLogin;
import com.garteno.digital_authentication.provider.DigitalLoginStore;
import com.talmedex.nfc_app.utils.AppPreferences;

/**
 * The app's side of the fingerprint login library. The account is the last login
 * (AppPreferences), and its token key is that login's password, kept in the library's store so
 * that a fingerprint can log in again. Fingerprint login is enabled for an account while its
 * stored login is in use.
 */
public class SessionManager extends AutoLockManager {
    private static SessionManager instance;

    /**
     * Set when the fingerprint could not be checked after a login; finishAuth then leaves the
     * stored login as it is.
     */
    private boolean authPending;

    private SessionManager(Context context) {
        super(context);
    }

    public static synchronized SessionManager getInstance(Context context) {
        if (instance == null) {
            instance = new SessionManager(context.getApplicationContext());
        }
        return instance;
    }

    public Authenticator getAuthenticator() {
        return getAuthManager();
    }

    public Authenticator getFingerprintHelper() {
        return getAuthManager();
    }

    public DigitalLogin getCredentials() {
        return getDigitalLogin();
    }

    public boolean isFingerprintEnabled() {
        return hasDigitalLogin();
    }

    public boolean isFingerprintEnabled(String domain, String userId) {
        return hasDigitalLoginFor(domain, userId);
    }

    public boolean hasFingerprintFor(String domain, String userId) {
        return hasDigitalLoginFor(domain, userId);
    }

    /**
     * Stores the account's login with the current password, in use or not.
     */
    public void setFingerprintState(boolean enabled) {
        DigitalLoginStore.saveLogin(context, new DigitalLogin(getDomain(), getUserId(), DigitalLogin.TYPE_FINGER, getTokenKey(), enabled));
    }

    public void saveFingerprintAccount() {
        saveDigitalLogin();
    }

    /**
     * Stores the current password with the account's login, keeping its state.
     */
    public void saveFingerprintKey() {
        setFingerprintState(isFingerprintEnabled());
    }

    public void setAuthPending(boolean authPending) {
        this.authPending = authPending;
    }

    /**
     * Ends a login: unless the fingerprint could not be checked, the login is stored with the
     * password just used; then the auto-lock is armed.
     */
    public void finishAuth() {
        if (!authPending) {
            saveFingerprintKey();
        }
        authPending = false;
        requestLock();
    }

    public long getAutoLockDelay() {
        return getAutoLockTime();
    }

    public void setAutoLockDelay(long delay) {
        setAutoLockTime(delay);
    }

    public void setLoggedOut(boolean clearDigitalLogins) {
        logout(clearDigitalLogins);
    }

    public void setLastUpdateTime(long time) {
        backgroundSince = time;
    }

    @Override
    protected String getDomain() {
        return AppPreferences.getLastDomain();
    }

    @Override
    protected String getUserId() {
        return AppPreferences.getLastUsername();
    }

    @Override
    protected String getTokenKey() {
        return AppPreferences.getLastPassword();
    }
}
