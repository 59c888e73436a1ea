/*
 * Holds the settings reply: a success flag, a list of benchmark strings, an attr object of int
 * fields and two time strings, and rows of AccessModel entries. Apart from the plain accessors,
 * the one lookup is getSetting, which scans rows for the entry whose name equals a given key.
 */
package com.talmedex.nfc_app.service.client.common;

import android.text.TextUtils;

import com.talmedex.nfc_app.model.AccessModel;

import java.util.List;

public class AppSettingResponse {

    public static final String APP_SETTING = "APP_SETTING";
    public static final String SETTING_BUNDLE = "SETTING_BUNDLE";

    public static final String KEY_USE_NFC = "nfc";
    public static final String KEY_USE_GPS = "gps";
    public static final String KEY_USE_WIFI = "wifi";
    public static final String KEY_USE_BEACON = "beacon";
    public static final String KEY_USE_AUTO_BEACON = "beacon_auto";

    /**
     * Stays false when never set, as with any boolean field.
     */
    private boolean success;
    private List<String> benchmark;
    private AttrBean attr;
    private List<AccessModel> rows;

    public boolean isSuccess() {
        return success;
    }

    public void setSuccess(boolean success) {
        this.success = success;
    }

    public AttrBean getAttr() {
        return attr;
    }

    public void setAttr(AttrBean attr) {
        this.attr = attr;
    }

    public List<AccessModel> getRows() {
        return rows;
    }

    public void setRows(List<AccessModel> rows) {
        this.rows = rows;
    }

    public List<String> getBenchmark() {
        return benchmark;
    }

    public void setBenchmark(List<String> benchmark) {
        this.benchmark = benchmark;
    }

    /**
     * Returns the first row whose name equals key, using case-sensitive String.equals, so later
     * rows with the same name are never reached. Returns null when rows is null, when key is null
     * or empty (TextUtils.isEmpty covers both), or when no row matches. Because key is the
     * receiver of equals, a row with a null name is skipped rather than throwing. Example: with
     * rows named "gps", "nfc", "gps", key "gps" yields the first entry and "GPS" yields null.
     */
    public AccessModel getSetting(String key){
        if (null != getRows() && !TextUtils.isEmpty(key)) {
            for (AccessModel model : getRows()) {
                if (key.equals(model.getName())) {
                    return model;
                }
            }
            return null;
        }
        return null;
    }

    /**
     * Nested attr object with six int fields and two strings; if never set, the ints stay 0 and
     * the strings null.
     */
    public static class AttrBean {
        private int inout;
        private int amts;
        private int admin;
        private int beacon_auto;
        private int beacon_auto_in;
        private int beacon_auto_out;

        private String attend_time;
        private String leave_time;

        public int getInout() {
            return inout;
        }

        public void setInout(int inout) {
            this.inout = inout;
        }

        public int getAmts() {
            return amts;
        }

        public void setAmts(int amts) {
            this.amts = amts;
        }

        public int getAdmin() {
            return admin;
        }

        public void setAdmin(int admin) {
            this.admin = admin;
        }

        public int getBeacon_auto() {
            return beacon_auto;
        }

        public void setBeacon_auto(int beacon_auto) {
            this.beacon_auto = beacon_auto;
        }

        public int getBeacon_auto_in() {
            return beacon_auto_in;
        }

        public void setBeacon_auto_in(int beacon_auto_in) {
            this.beacon_auto_in = beacon_auto_in;
        }

        public int getBeacon_auto_out() {
            return beacon_auto_out;
        }

        public void setBeacon_auto_out(int beacon_auto_out) {
            this.beacon_auto_out = beacon_auto_out;
        }

        public String getAttend_time() {
            return attend_time;
        }

        public void setAttend_time(String attend_time) {
            this.attend_time = attend_time;
        }

        public String getLeave_time() {
            return leave_time;
        }

        public void setLeave_time(String leave_time) {
            this.leave_time = leave_time;
        }
    }
}
