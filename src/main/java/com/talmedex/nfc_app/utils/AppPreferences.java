/*
 * Keeps the app's persistent state in the default SharedPreferences: device id and token, the last
 * location, the last login, the login session, fetched app settings, auto-punch flags, screen
 * visibility, API mode and a rolling notification id. init must run before any other method,
 * because every reader and writer uses the static preferences field it sets. Several public
 * methods are aliases that read or write the same key under another name, for example getDomain
 * and getAccountDomain. Fourteen writers use commit, which writes synchronously. The API-mode,
 * in/out, notification id, branch and background writers use apply. clearUserData reaches the
 * session, the punch history store and notifications together.
 */
package com.talmedex.nfc_app.utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.location.Location;
import android.preference.PreferenceManager;
import android.support.v4.app.NotificationManagerCompat;
import android.text.TextUtils;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.talmedex.nfc_app.database.PunchHistoryDao;
import com.talmedex.nfc_app.model.AccessModel;
import com.talmedex.nfc_app.service.client.common.AppSettingResponse;
import com.talmedex.nfc_app.settings.AppSession;
import com.talmedex.nfc_app.settings.SessionManager;

import java.lang.reflect.Type;
import java.util.List;

public final class AppPreferences {

    private static final String
            PREF_DEVICE_ID =  "pref_device_id";

    private static final String
            PREF_PREVIOUS_LATITUDE =  "pref_previous_latitude";

    private static final String
            PREF_PREVIOUS_LONGITUDE =  "pref_previous_longitude";

    private static final String
            PREF_PREVIOUS_MOCK_LOCATION =  "pref_previous_mock_location";

    private static final String
            PREF_DUMMY_TOKEN =  "pref_dummy_token";

    private static final String
            PREF_LAST_LOGIN_DOMAIN =  "pref_last_domain";

    private static final String
            PREF_LAST_LOGIN_USERNAME =  "pref_last_username";

    private static final String
            PREF_LAST_LOGIN_PASSWORD =  "pref_last_password";

    private static final String
            PREF_LAST_LOGIN_AUTO =  "pref_last_auto_login";

    private static final String
            PREF_LOGIN_SESSION =  "pref_login_session";

    private static final String
            PREF_LOGIN_HMAIL_KEY =  "pref_login_hmail_key";

    private static final String
            PREF_LOGIN_PWD_CHANGE =  "pref_login_pwd_change";

    private static final String
            PREF_LOGIN_EMAIL_DOMAIN =  "pref_login_email_domain";

    private static final String
            PREF_APP_SETTING_HOMEMENU_EVENT =  "setAppSettingRequestDay";

    private static final String
            PREF_APP_SETTING_RESPONSE_FETCHED =  "is_get_app_setting";

    private static final String
            PREF_APP_SETTING_ATTEND_TIME =  "pref_app_setting_attend_time";

    private static final String
            PREF_APP_SETTING_LEAVE_TIME =  "pref_app_setting_leave_time";

    private static final String
            PREF_APP_SETTING_IS_ADMIN =  "pref_app_setting_is_admin";

    private static final String
            PREF_APP_SETTING_IS_INOUT =  "pref_app_setting_is_inout";

    private static final String
            PREF_APP_SETTING_IS_AMTS =  "pref_app_setting_is_amts";

    private static final String
            PREF_APP_SETTING_IS_BEACON_AUTO =  "pref_app_setting_is_beacon_auto";

    private static final String
            PREF_APP_SETTING_IS_BEACON_AUTO_IN =  "pref_app_setting_is_beacon_auto_in";

    private static final String
            PREF_APP_SETTING_IS_BEACON_AUTO_OUT =  "pref_app_setting_is_beacon_auto_out";

    private static final String
            PREF_APP_SETTING_USED_MENU =  "pref_app_setting_used_menu";

    private static final String
            IS_AUTO_PUNCH_IN_ENABLE =  "is_auto_punch_in_enable";

    private static final String
            IS_AUTO_PUNCH_OUT_ENABLE =  "is_auto_punch_out_enable";

    private static final String
            PREF_ACTIVITY_VISABLE =  "pref_activity_visible";

    private static final String
            PREF_ACTIVITY_HOME_VISABLE =  "pref_activity_home_visible";

    private static final String
            PREF_IS_NEW_API =  "pref_is_new_api";

    private static final String
            PREF_IS_IN_OUT =  "pref_is_in_out";

    private static final String
            PREF_NOTIFICATION_INT_ID =  "pref_notification_int_id";

    private static final String
            PREF_API_BRANCH_APP =  "pref_api_branch_app";

    private static final String
            PREF_IS_APP_BACKGROUND =  "pref_is_app_background";

    /**
     * This is null until init runs. Every accessor dereferences it, so a call before init throws
     * NullPointerException.
     */
    private static SharedPreferences preferences;

    public static void init(Context context) {
        preferences = PreferenceManager.getDefaultSharedPreferences(context);
    }

    /**
     * Each read helper returns the default when the key is absent. SharedPreferences throws
     * ClassCastException if the key was stored as a different type.
     */
    private static String readString(String label, String defaultValue) {
        return preferences.getString(label, defaultValue);
    }

    private static int readInt(String label, int defaultValue) {
        return preferences.getInt(label, defaultValue);
    }

    private static boolean readBoolean(String label, boolean defaultValue) {
        return preferences.getBoolean(label, defaultValue);
    }

    private static float readFloat(String label, float defaultValue) {
        return preferences.getFloat(label, defaultValue);
    }

    public static void setDeviceId(String deviceId) {
        // commit writes to disk before returning. Its success flag is ignored here.
        preferences.edit().putString(PREF_DEVICE_ID, deviceId).commit();
    }

    public static void setDummyToken(String token) {
        preferences.edit().putString(PREF_DUMMY_TOKEN, token).commit();
    }

    public static void setPreviousMockLocation(boolean isMocking) {
        preferences.edit().putBoolean(PREF_PREVIOUS_MOCK_LOCATION, isMocking).commit();
    }

    public static boolean isPreviousMockLocation() {return readBoolean(PREF_PREVIOUS_MOCK_LOCATION, false); }

    public static void setPreviousLatitude(Location location) {
        // The latitude is narrowed to float. Near 37 degrees one float step is about 0.000004
        // degrees, roughly 0.4 m.
        preferences.edit().putFloat(PREF_PREVIOUS_LATITUDE, (float) location.getLatitude()).commit();
    }

    /**
     * A stored 0 and a missing value both read as 0f.
     */
    public static float getPreviousLatitude() {return readFloat(PREF_PREVIOUS_LATITUDE, 0f); }

    public static void setPreviousLongitude(Location location) {
        preferences.edit().putFloat(PREF_PREVIOUS_LONGITUDE, (float) location.getLongitude()).commit();
    }

    public static float getPreviousLongitude() {return readFloat(PREF_PREVIOUS_LONGITUDE, 0f); }

    public static String getDummyToken() {return readString(PREF_DUMMY_TOKEN, "");}

    /**
     * All four values go into one editor and one commit, so they are saved together.
     */
    public static void saveLastLogin(String domain, String username, String password, boolean autoLogin) {
        SharedPreferences.Editor editor = preferences.edit();
        editor.putString(PREF_LAST_LOGIN_DOMAIN, domain);
        editor.putString(PREF_LAST_LOGIN_USERNAME, username);
        editor.putString(PREF_LAST_LOGIN_PASSWORD, password);
        editor.putBoolean(PREF_LAST_LOGIN_AUTO, autoLogin);
        editor.commit();
    }

    public static boolean isLastAutoLogin() {
        return readBoolean(PREF_LAST_LOGIN_AUTO, false);
    }

    public static String getLastDomain() {return readString(PREF_LAST_LOGIN_DOMAIN, "");}

    public static String getLastUsername() {return readString(PREF_LAST_LOGIN_USERNAME, "");}

    public static String getLastPassword() {return readString(PREF_LAST_LOGIN_PASSWORD, "");}

    /**
     * The domain and user of the logged-in account, under which its punches, beacons and tpseq are
     * kept, are those of the last login.
     */
    public static String getDomain() {return getLastDomain();}

    /**
     * getUser is the same as getLastUsername, so saveLastLogin changes it too.
     */
    public static String getUser() {return getLastUsername();}

    /**
     * getAccountDomain and getAccount are further aliases of the last login domain and username.
     */
    public static String getAccountDomain() {return getLastDomain();}

    public static String getAccount() {return getLastUsername();}

    /**
     * When nothing has been saved, the session, hmail key and email domain load as "" and
     * passwordChange loads as -1.
     */
    public static void loadLoginSession(AppSession.AppConfig appConfig) {
        appConfig.setSession(readString(PREF_LOGIN_SESSION, ""));
        appConfig.setHmailKey(readString(PREF_LOGIN_HMAIL_KEY, ""));
        appConfig.setPasswordChange(readInt(PREF_LOGIN_PWD_CHANGE, -1));
        appConfig.setEmailDomain(readString(PREF_LOGIN_EMAIL_DOMAIN, ""));
    }

    /**
     * The four session values are written in one commit, so loadLoginSession never sees a mix of
     * old and new values.
     */
    public static void saveLoginSession(String session, String hmailKey, int passwordChange, String emailDomain) {
        SharedPreferences.Editor editor = preferences.edit();
        editor.putString(PREF_LOGIN_SESSION, session);
        editor.putString(PREF_LOGIN_HMAIL_KEY, hmailKey);
        editor.putInt(PREF_LOGIN_PWD_CHANGE, passwordChange);
        editor.putString(PREF_LOGIN_EMAIL_DOMAIN, emailDomain);
        editor.commit();
    }

    public static void setAppSettingFetched(boolean isFetched) {
        SharedPreferences.Editor editor = preferences.edit();
        editor.putBoolean(PREF_APP_SETTING_RESPONSE_FETCHED, isFetched);
        editor.commit();
    }

    public static boolean isAppSettingFetched() {
        return readBoolean(PREF_APP_SETTING_RESPONSE_FETCHED, false);
    }

    /**
     * The admin check is done once the app setting (or, on the old API, the admin flag) is fetched.
     */
    public static void setAdminChecked(boolean isChecked) {
        // This uses the same key as setAppSettingFetched, so setting one changes the other.
        setAppSettingFetched(isChecked);
    }

    public static boolean isAdminChecked() {
        return isAppSettingFetched();
    }

    /**
     * Each numeric attribute is stored as true only when it is exactly 1, so 0, 2 or -1 are stored
     * as false. A non-null response must have a non-null attr.
     */
    public static void saveAppSetting(AppSettingResponse response) {
        SharedPreferences.Editor editor = preferences.edit();

        if (response != null) {
            editor.putBoolean(PREF_APP_SETTING_IS_ADMIN, response.getAttr().getAdmin() == 1);
            editor.putBoolean(PREF_APP_SETTING_IS_INOUT, response.getAttr().getInout() == 1);
            editor.putBoolean(PREF_APP_SETTING_IS_AMTS, response.getAttr().getAmts() == 1);
            editor.putBoolean(PREF_APP_SETTING_IS_BEACON_AUTO, response.getAttr().getBeacon_auto() == 1);
            editor.putBoolean(PREF_APP_SETTING_IS_BEACON_AUTO_IN, response.getAttr().getBeacon_auto_in() == 1);
            editor.putBoolean(PREF_APP_SETTING_IS_BEACON_AUTO_OUT, response.getAttr().getBeacon_auto_out() == 1);
            editor.putString(PREF_APP_SETTING_ATTEND_TIME, response.getAttr().getAttend_time());
            editor.putString(PREF_APP_SETTING_LEAVE_TIME, response.getAttr().getLeave_time());

            // stringfy rows array
            Gson gson = new Gson();
            // Gson turns the rows list into a JSON string. A null list becomes the text "null",
            // which loadAppSetting reads back as null rows.
            String rows = gson.toJson(response.getRows());
            editor.putString(PREF_APP_SETTING_USED_MENU, rows);

            editor.commit();
        } else {
            // A null response resets only admin, inout, amts and the menu. The beacon flags and
            // the attend and leave times keep their previous values.
            editor.putBoolean(PREF_APP_SETTING_IS_ADMIN, false);
            editor.putBoolean(PREF_APP_SETTING_IS_INOUT, false);
            editor.putBoolean(PREF_APP_SETTING_IS_AMTS, false);
            // The empty menu string is read back by Gson in loadAppSetting as null rows.
            editor.putString(PREF_APP_SETTING_USED_MENU, "");

            editor.commit();
        }

    }

    /**
     * Reverses saveAppSetting: each stored boolean becomes 1 or 0, and times that were never
     * stored load as "00:00".
     */
    public static AppSettingResponse loadAppSetting() {
        AppSettingResponse response = new AppSettingResponse();

        AppSettingResponse.AttrBean attr = new AppSettingResponse.AttrBean();
        attr.setAdmin(readBoolean(PREF_APP_SETTING_IS_ADMIN, false) ? 1 : 0);
        attr.setInout(readBoolean(PREF_APP_SETTING_IS_INOUT, false) ? 1 : 0);
        attr.setAmts(readBoolean(PREF_APP_SETTING_IS_AMTS, false) ? 1 : 0);
        attr.setBeacon_auto(readBoolean(PREF_APP_SETTING_IS_BEACON_AUTO, false) ? 1 : 0);
        attr.setBeacon_auto_in(readBoolean(PREF_APP_SETTING_IS_BEACON_AUTO_IN, false) ? 1 : 0);
        attr.setBeacon_auto_out(readBoolean(PREF_APP_SETTING_IS_BEACON_AUTO_OUT, false) ? 1 : 0);
        attr.setAttend_time(readString(PREF_APP_SETTING_ATTEND_TIME, "00:00"));
        attr.setLeave_time(readString(PREF_APP_SETTING_LEAVE_TIME, "00:00"));

        // The anonymous TypeToken subclass keeps the generic List<AccessModel> type, so Gson
        // builds AccessModel elements and not generic maps.
        Type listType = new TypeToken<List<AccessModel>>(){}.getType();
        String stringfiedRows = readString(PREF_APP_SETTING_USED_MENU, "");
        List<AccessModel> rows = new Gson().fromJson(stringfiedRows, listType);

        response.setAttr(attr);
        response.setRows(rows);

        return response;
    }

    /**
     * An alias of loadAppSetting. Each call builds a new response from storage.
     */
    public static AppSettingResponse getAccessSettings() {
        return loadAppSetting();
    }

    public static void setAppSettingRequestDay(String day) {
        SharedPreferences.Editor editor = preferences.edit();
        editor.putString(PREF_APP_SETTING_HOMEMENU_EVENT, day);
        editor.commit();
    }

    public static String getAppSettingRequestDay() {
        // Returns "" until a day has been stored.
        return readString(PREF_APP_SETTING_HOMEMENU_EVENT, "");
    }

    public static void setAutoPunchInEnabled(boolean enabled) {
        SharedPreferences.Editor editor = preferences.edit();
        editor.putBoolean(IS_AUTO_PUNCH_IN_ENABLE, enabled);
        editor.commit();
    }

    public static boolean isAutoPunchInEnabled() {
        return readBoolean(IS_AUTO_PUNCH_IN_ENABLE, false);
    }

    public static void setAutoPunchOutEnabled(boolean enabled) {
        SharedPreferences.Editor editor = preferences.edit();
        editor.putBoolean(IS_AUTO_PUNCH_OUT_ENABLE, enabled);
        editor.commit();
    }

    public static boolean isAutoPunchOutEnabled() {
        return readBoolean(IS_AUTO_PUNCH_OUT_ENABLE, false);
    }

    /**
     * The beacon auto-in and auto-out aliases share keys with the auto-punch flags. They do not
     * use the beacon_auto_in and beacon_auto_out keys that saveAppSetting writes.
     */
    public static void setBeaconAutoIn(boolean enabled) {
        setAutoPunchInEnabled(enabled);
    }

    public static boolean isBeaconAutoIn() {
        return isAutoPunchInEnabled();
    }

    public static void setBeaconAutoOut(boolean enabled) {
        setAutoPunchOutEnabled(enabled);
    }

    public static boolean isBeaconAutoOut() {
        return isAutoPunchOutEnabled();
    }

    public static void setActivityVisible(boolean isVisible) {
        SharedPreferences.Editor editor = preferences.edit();
        editor.putBoolean(PREF_ACTIVITY_VISABLE, isVisible);
        editor.commit();
    }

    public static boolean isActivityVisible() {
        return readBoolean(PREF_ACTIVITY_VISABLE, false);
    }

    /**
     * The beacon service keeps scanning while the beacon admin screen, which lists what it finds,
     * is shown.
     */
    public static boolean keepBeaconService() {
        return isActivityVisible();
    }

    public static void setHomeActivityVisible(boolean isVisible) {
        SharedPreferences.Editor editor = preferences.edit();
        editor.putBoolean(PREF_ACTIVITY_HOME_VISABLE, isVisible);
        editor.commit();
    }

    public static boolean isHomeActivityVisible() {
        return readBoolean(PREF_ACTIVITY_HOME_VISABLE, false);
    }

    public static void setNewApi(int newApi) {
        // apply updates the in-memory value right away and writes to disk in the background, so
        // isNewApi sees the new value at once.
        preferences.edit().putInt(PREF_IS_NEW_API, newApi).apply();
    }

    public static boolean isNewApi() {
        // Only a stored value of exactly 1 counts as the new API. The default 0 and any other
        // number mean the old one.
        int newApi = readInt(PREF_IS_NEW_API, 0);
        return newApi == 1;
    }

    /**
     * This is the same flag as isNewApi, so app settings are used only in new-API mode.
     */
    public static boolean useAppSetting() {
        return isNewApi();
    }

    /**
     * The tpseq of a punch-out comes with the new API's replies.
     */
    public static boolean isTpseqEnabled() {
        return isNewApi();
    }

    public static void setInOut(int in_out) {
        preferences.edit().putInt(PREF_IS_IN_OUT, in_out).apply();
    }

    public static int getInOut() {
        // Returns 0 when no in/out state has been stored.
        return readInt(PREF_IS_IN_OUT, 0);
    }

    public static void setInOutState(int in_out) {
        setInOut(in_out);
    }

    /**
     * Each call reads the last id, adds one, stores it and returns it. The first call returns 1.
     * After 10000 the id wraps: a stored 10000 becomes 10001, which is over the limit, so 0 is
     * stored and returned.
     */
    public static int nextNotificationId() {
        int lastId = readInt(PREF_NOTIFICATION_INT_ID, 0);

        lastId++;
        if (lastId > 10000) {
            lastId = 0;
        }

        preferences.edit().putInt(PREF_NOTIFICATION_INT_ID, lastId).apply();
        return lastId;
    }

    /**
     * Despite its name, this also advances the counter, so each call returns a new id.
     */
    public static int getNotificationId() {
        return nextNotificationId();
    }

    public static void setApiBranchApp(String branchId) {
        preferences.edit().putString(PREF_API_BRANCH_APP, branchId).apply();
    }

    public static String getApiBranchApp() {
        // "ngw" is returned both when the key is missing and when an empty string was stored.
        String branchId = readString(PREF_API_BRANCH_APP, "ngw");
        if (TextUtils.isEmpty(branchId)) {
            branchId = "ngw";
        }

        return branchId;
    }

    public static void setAppBackground(boolean isAppBackground) {
        preferences.edit().putBoolean(PREF_IS_APP_BACKGROUND, isAppBackground).apply();
    }

    /**
     * In order, this marks the session logged out, resets the last update time to -1, blanks the
     * saved login and its auto-login flag, deletes stored punch history and beacons, and cancels
     * this app's notifications. The saved login session and app setting keys are left unchanged.
     */
    public static void clearUserData(Context context) {
        SessionManager.getInstance(context).setLoggedOut(true);
        SessionManager.getInstance(context).setLastUpdateTime(-1L);
        AppPreferences.saveLastLogin("", "", "", false);
        PunchHistoryDao.getInstance().deleteAllHistory(context);
        PunchHistoryDao.getInstance().deleteAllBeacon(context);

        NotificationManagerCompat notificationManager = NotificationManagerCompat.from(context);
        notificationManager.cancelAll();
    }

}
