/*
 * Static helpers that reach the login table through the content resolver and DigitalProvider's
 * URI. Lookups return only rows flagged as used, saves go through the provider's upsert path, and
 * clearing deletes every row.
 */
package com.garteno.digital_authentication.provider;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;

import com.garteno.digital_authentication.provider.DigitalLogin.DigitalLoginColumns;

public class DigitalLoginStore {
    /**
     * Finds the used DigitalLogin for the domain, user id and type, or null if there is none.
     */
    public static DigitalLogin findLogin(Context context, String domain, String userId, int type) {
        Cursor c = null;
        try {
            Uri uri = DigitalProvider.getContentUri(context);
            // The four placeholders are bound in order. The type is turned into text, so
            // TYPE_FINGER binds as "1", and used must equal 1.
            String selection = DigitalLoginColumns.DOMAIN + "= ? AND " + DigitalLoginColumns.USER_ID + "= ? AND " + DigitalLoginColumns.DIGITAL_TYPE + "= ? AND " + DigitalLoginColumns.USED +"= ?";
            String[] selectionArgs = new String[] {domain, userId, type + "", "1"};
            c = context.getContentResolver().query(uri, null, selection, selectionArgs, null);

            if (c != null) {
                // Only the first matching row is returned; its values are copied into the object
                // before the finally block closes the cursor.
                if (c.moveToFirst()) {
                    return new DigitalLogin(c);
                }
            }
            return null;

        } finally {
            if (c != null) {
                c.close();
            }
        }
    }

    public static void saveLogin(Context context, DigitalLogin digitalLogin) {
        // The flag makes the provider update an existing row with the same domain, user id and
        // type instead of adding a second one.
        Uri uri = DigitalProvider.getContentUri(context).buildUpon()
                .appendQueryParameter(DigitalLoginColumns.UI_PARAM_INSERT_DIGITAL,
                        "true").build();
        ContentValues values = digitalLogin.toContentValues();
        context.getContentResolver().insert(uri, values);
    }

    public static void clearLogins(Context context) {
        Uri uri = DigitalProvider.getContentUri(context);
        // A null selection deletes every row, for all domains and users.
        context.getContentResolver().delete(uri, null, null);
    }

}
