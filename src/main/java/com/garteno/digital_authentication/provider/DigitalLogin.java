/*
 * Holds one stored login row: domain, user id, token key, login type and a used flag, plus the
 * database id when read back. It is built either from values for saving or from a cursor row.
 * toContentValues turns it into the column map the provider writes. The nested column class names
 * the table, its columns and the query flag that turns an insert into an upsert, and the MIME
 * helpers give the content types the provider reports.
 */
package com.garteno.digital_authentication.provider;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;

public class DigitalLogin {
    /**
     * Type value for fingerprint logins, stored in the digital type column.
     */
    public static final int TYPE_FINGER = 1;

    private long id;
    private String domain;
    private String userId;
    private String tokenKey;
    private int digitalType;
    private boolean used;

    /**
     * Example: when the package name is com.example, this yields
     * vnd.android.cursor.dir/com.example.tb_digital_login.
     */
    public static String getDirMimeType(Context context) {
        return "vnd.android.cursor.dir/" + com.garteno.digital_authentication.provider.AppPackage.getPackageName(context) + "." + DigitalLoginColumns.TABLE_NAME;
    }

    public static String getItemMimeType(Context context) {
        return "vnd.android.cursor.item/" + com.garteno.digital_authentication.provider.AppPackage.getPackageName(context) + "." + DigitalLoginColumns.TABLE_NAME;
    }

    /**
     * Leaves id at 0; the database assigns the real id on insert.
     */
    public DigitalLogin( String domain, String userId, int digitalType, String tokenKey, boolean used) {
        this.domain = domain;
        this.userId = userId;
        this.tokenKey = tokenKey;
        this.digitalType = digitalType;
        this.used = used;
    }

    /**
     * The cursor must already sit on a row that holds all six columns; used is true for any stored
     * value above 0.
     */
    public DigitalLogin(Cursor c) {
        this.id = c.getLong(c.getColumnIndex(DigitalLoginColumns.ID));
        this.domain = c.getString(c.getColumnIndex(DigitalLoginColumns.DOMAIN));
        this.userId = c.getString(c.getColumnIndex(DigitalLoginColumns.USER_ID));
        this.tokenKey = c.getString(c.getColumnIndex(DigitalLoginColumns.TOKEN_KEY));
        this.digitalType = c.getInt(c.getColumnIndex(DigitalLoginColumns.DIGITAL_TYPE));
        this.used = c.getInt(c.getColumnIndex(DigitalLoginColumns.USED)) > 0;
    }

    public static class DigitalLoginColumns {
        public static final String TABLE_NAME = "tb_digital_login";

        /**
         * Query parameter name; DigitalProvider.insert upserts whenever the URI carries it with a
         * non-empty value.
         */
        public static final String UI_PARAM_INSERT_DIGITAL = "INSERT_OR_UPDATE_DIGITAL";

        public static final String ID = "r_db_id";
        public static final String DOMAIN = "r_domain";
        public static final String USER_ID = "r_user_id";
        public static final String TOKEN_KEY = "r_token_key";
        public static final String DIGITAL_TYPE = "r_digital_type";
        public static final String USED = "r_used";
    }

    public String getDomain() {
        return domain;
    }

    public String getUserId() {
        return userId;
    }

    public String getTokenKey() {
        return tokenKey;
    }

    public int getDigitalType() {
        return digitalType;
    }

    public boolean isUsed() {
        return used;
    }

    /**
     * The id is left out, so inserts get a new autoincrement id and updates never change it; used
     * is stored as 1 or 0.
     */
    public ContentValues toContentValues() {
        ContentValues values = new ContentValues();
        values.put(DigitalLoginColumns.DOMAIN, getDomain());
        values.put(DigitalLoginColumns.USER_ID, getUserId());
        values.put(DigitalLoginColumns.TOKEN_KEY, getTokenKey());
        values.put(DigitalLoginColumns.DIGITAL_TYPE, getDigitalType());
        values.put(DigitalLoginColumns.USED, isUsed() ? 1 : 0);
        return values;
    }
}
