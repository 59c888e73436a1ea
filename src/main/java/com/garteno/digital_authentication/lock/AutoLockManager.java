/*
 * Decides whether the app must ask for fingerprint authentication again when it comes back from
 * the background. A caller arms a lock with requestLock, stamps the time with recordBackgroundTime
 * when the app leaves the foreground, and asks needsAuthentication on return. The answer combines
 * the stored auto-lock delay, the authenticator's availability and whether a used fingerprint
 * login exists for the subclass's domain and user. backgroundSince and lockRequested are static,
 * so every instance shares them, while enabled belongs to each instance. Saved logins are read and
 * written through DigitalLoginStore.
 */
package com.garteno.digital_authentication.lock;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.garteno.digital_authentication.Authenticator;
import com.garteno.digital_authentication.FingerprintFactory;
import com.garteno.digital_authentication.provider.DigitalLogin;
import com.garteno.digital_authentication.provider.DigitalLoginStore;

public abstract class AutoLockManager {
    private static final String PREF_AUTO_LOCK_APP_TIME = "finger_module_pref_auto_lock_app_time"; // value in milliseconds
    private static final int LOCK_DELAY_TIME = 1000; // default auto lock time in milliseconds

    private Authenticator authManager;
    private SharedPreferences prefs;
    private boolean enabled;
    /**
     * -1 means no pending lock. 0, the initial value, counts as elapsed, so the first check after
     * the process starts can require authentication.
     */
    protected static long backgroundSince;

    private static boolean lockRequested;
    protected Context context;

    protected AutoLockManager(Context context) {
        this.context = context;
        prefs = PreferenceManager.getDefaultSharedPreferences(context);
        enabled = true;
        authManager = FingerprintFactory.create(context.getApplicationContext(), DigitalLogin.TYPE_FINGER);
    }

    public Authenticator getAuthManager() {
        return authManager;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    /**
     * Stamps the time only while a lock is armed; when enabled but not armed, the previous value
     * stays. Disabling writes -1, which makes the next check skip authentication.
     */
    public void recordBackgroundTime() {
        if (enabled) {
            if (lockRequested) {
                backgroundSince = System.currentTimeMillis();
            }
        } else {
            backgroundSince = -1;
        }
    }

    public boolean needsAuthentication() {
        long autoLockTime = getAutoLockTime();
        if (autoLockTime < 0 /* disabled */) {
            return false;
        }

        boolean authAvailable = authManager.isAvailable();
        boolean backgroundTimeElapsed = false;
        if (backgroundSince == -1) {
            // Screen is not stopped
        } else {
            // Example with the default 1000 ms delay: a stamp from 400 ms ago counts as not
            // elapsed and is cleared, so a later check will not lock. A stamp from 1500 ms ago
            // counts as elapsed and is kept.
            long beenAway  = System.currentTimeMillis() - backgroundSince;
            backgroundTimeElapsed = !(backgroundSince != 0 && beenAway < autoLockTime);
            if (!backgroundTimeElapsed) {
                // Reset background time
                backgroundSince = -1;
            }
        }
        boolean needsAuth =
                authAvailable &&
                        hasDigitalLoginFor(getDomain(), getUserId()) &&
                        backgroundTimeElapsed;
        // Clearing the request means later moves to the background are not stamped until
        // requestLock is called again.
        if (needsAuth) {
            lockRequested = false;
        }

        return needsAuth;
    }

    public void requestLock() {
        backgroundSince = -1;
        lockRequested =  true;
    }

    public DigitalLogin getDigitalLogin() {
        return findDigitalLogin(getDomain(), getUserId());
    }

    public DigitalLogin findDigitalLogin(String domain, String userId) {
        return DigitalLoginStore.findLogin(context, domain, userId, DigitalLogin.TYPE_FINGER);
    }

    public boolean hasDigitalLogin() {
        return getDigitalLogin() != null;
    }

    public boolean hasDigitalLoginFor(String domain, String userId) {
        return findDigitalLogin(domain, userId) != null;
    }

    public void saveDigitalLogin() {
        // Clearing first keeps at most one stored login. It is saved as used, which findLogin
        // requires in order to find it.
        DigitalLoginStore.clearLogins(context);
        DigitalLogin digitalLogin = new DigitalLogin(getDomain(), getUserId(), DigitalLogin.TYPE_FINGER, getTokenKey(), true);
        DigitalLoginStore.saveLogin(context, digitalLogin);

    }
    public void logout(boolean clearDigitalLogins) {
        getAuthManager().cancel();
        if (clearDigitalLogins) {
            DigitalLoginStore.clearLogins(context);
        }
    }
    public void setAutoLockTime(long autoLockTime) {
        prefs.edit().putLong(PREF_AUTO_LOCK_APP_TIME, autoLockTime).apply();
    }

    /**
     * Negative values turn locking off in needsAuthentication; when nothing is stored, the delay
     * is 1000 ms.
     */
    public long getAutoLockTime() {
        return prefs.getLong(PREF_AUTO_LOCK_APP_TIME, LOCK_DELAY_TIME);
    }

    protected abstract String getDomain();

    protected abstract String getUserId();

    protected abstract String getTokenKey();
}
