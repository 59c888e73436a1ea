package com.talmedex.nfc_app.settings;

import android.text.TextUtils;

import com.talmedex.nfc_app.utils.AppPreferences;

/**
 * The groupware session that the login gives.
 */
public final class AppSession {

    private AppSession() {
    }

    /**
     * The session is kept in AppPreferences (saveLoginSession / loadLoginSession), so it outlives the
     * process; getInstance() reads it back from there on every call.
     */
    public static final class AppConfig {

        private static AppConfig instance;

        private String session = "";
        private String hmailKey = "";
        private int passwordChange = -1;
        private String emailDomain = "";

        private AppConfig() {
        }

        public static synchronized AppConfig getInstance() {
            if (instance == null) {
                instance = new AppConfig();
            }
            AppPreferences.loadLoginSession(instance);
            return instance;
        }

        /**
         * Stores the session of a successful login.
         */
        public void setSession(String session, String hmailKey, int passwordChange, String emailDomain) {
            AppPreferences.saveLoginSession(session, hmailKey, passwordChange, emailDomain);
            AppPreferences.loadLoginSession(this);
        }

        /**
         * Forgets the session (logout).
         */
        public void clear() {
            setSession("", "", -1, "");
        }

        public void setSession(String session) {
            this.session = session;
        }

        public void setHmailKey(String hmailKey) {
            this.hmailKey = hmailKey;
        }

        public void setPasswordChange(int passwordChange) {
            this.passwordChange = passwordChange;
        }

        public void setEmailDomain(String emailDomain) {
            this.emailDomain = emailDomain;
        }

        /**
         * The groupware session; empty when nobody is logged in.
         */
        public String getAccessToken() {
            return session;
        }

        public String getHmailKey() {
            return hmailKey;
        }

        public boolean isLoggedIn() {
            return !TextUtils.isEmpty(session);
        }

        /**
         * The beacon list is fetched from the server, which needs the session.
         */
        public boolean isBeaconListEnabled() {
            return isLoggedIn();
        }

        /**
         * The beacon service punches through the server with the session, so it runs only while
         * someone is logged in; after a logout it stops itself when it is restarted.
         */
        public boolean isEnabled() {
            return isLoggedIn();
        }
    }
}
