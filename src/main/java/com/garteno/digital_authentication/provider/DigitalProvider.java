package com.garteno.digital_authentication.provider;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.net.Uri;
import android.os.Build;
import android.text.TextUtils;

import java.util.HashMap;

import com.garteno.digital_authentication.provider.DigitalLogin.DigitalLoginColumns;

import net.sqlcipher.SQLException;
import net.sqlcipher.database.SQLiteDatabase;
import net.sqlcipher.database.SQLiteOpenHelper;
import net.sqlcipher.database.SQLiteQueryBuilder;

public class DigitalProvider extends ContentProvider {

    /**
     * Built once from the first context passed in and then reused, so later contexts do not change
     * the URI.
     */
    private static Uri contentUri;
    private static UriMatcher uriMatcher;
    private DatabaseHelper dbHelper;

    /**
     * Maps each column to itself, so queries expose only these six columns.
     */
    private static HashMap<String, String> projectionMap;

    static {
        projectionMap = new HashMap<String, String>();
        projectionMap.put(DigitalLoginColumns.ID, DigitalLoginColumns.ID);
        projectionMap.put(DigitalLoginColumns.DOMAIN, DigitalLoginColumns.DOMAIN);
        projectionMap.put(DigitalLoginColumns.USER_ID, DigitalLoginColumns.USER_ID);
        projectionMap.put(DigitalLoginColumns.TOKEN_KEY, DigitalLoginColumns.TOKEN_KEY);
        projectionMap.put(DigitalLoginColumns.DIGITAL_TYPE, DigitalLoginColumns.DIGITAL_TYPE);
        projectionMap.put(DigitalLoginColumns.USED, DigitalLoginColumns.USED);
    }
    public static String getAuthority(Context context) {
        return com.garteno.digital_authentication.provider.AppPackage.getPackageName(context) + ".digital_login";
    }

    public static Uri getContentUri(Context context) {
        if (contentUri == null) {
            contentUri = Uri.parse("content://" + getAuthority(context) + "/" + DigitalLoginColumns.TABLE_NAME);
        }
        return contentUri;
    }
    /**
     * Code 1 matches the table path and code 2 the table path plus any one segment, taken as a row
     * id; the matcher is cached like the content URI.
     */
    public static UriMatcher getUriMatcher(Context context) {
        if (uriMatcher == null) {
            uriMatcher = new UriMatcher(UriMatcher.NO_MATCH);
            uriMatcher.addURI(getAuthority(context), DigitalLoginColumns.TABLE_NAME, 1);
            uriMatcher.addURI(getAuthority(context), DigitalLoginColumns.TABLE_NAME + "/*", 2);
        }
        return uriMatcher;
    }

    /**
     * Before Honeycomb the raw BEGIN IMMEDIATE statement is used, and endTransaction closes it
     * with COMMIT or ROLLBACK.
     */
    private void beginTransaction(SQLiteDatabase db) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            db.beginTransaction();
        } else {
            db.execSQL("BEGIN IMMEDIATE");
        }
    }

    /**
     * Always returns true, so the caller records success in one assignment. On older releases
     * there is no flag to set, and endTransaction commits directly.
     */
    private boolean markTransactionSuccessful(SQLiteDatabase db) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            db.setTransactionSuccessful();
        }
        return true;
    }

    /**
     * On newer releases endTransaction commits only if the transaction was marked successful and
     * rolls back otherwise; older releases choose COMMIT or ROLLBACK from the flag.
     */
    private void endTransaction(SQLiteDatabase db, boolean successful) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            db.endTransaction();
        } else {
            if (successful) {
                db.execSQL("COMMIT");
            } else /* do rollback */{
                db.execSQL("ROLLBACK");
            }
        }
    }


    @Override
    public boolean onCreate() {
        // Only builds the helper; the database is opened on the first request.
        dbHelper = new DatabaseHelper(getContext());
        return true;
    }

    @Override
    public String getType(Uri uri) {
        switch (getUriMatcher(getContext()).match(uri)) {
            case 1:
                return DigitalLogin.getDirMimeType(getContext());
            case 2:
                return DigitalLogin.getItemMimeType(getContext());
            default:
                throw new IllegalArgumentException("Unknown URI " + uri);
        }
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection,
                        String[] selectionArgs, String sortOrder) {
        SQLiteQueryBuilder qb = new SQLiteQueryBuilder();

        switch (getUriMatcher(getContext()).match(uri)) {

            case 1:
                qb.setTables(DigitalLoginColumns.TABLE_NAME);
                qb.setProjectionMap(projectionMap);
                break;

            case 2:
                qb.setTables(DigitalLoginColumns.TABLE_NAME);
                qb.setProjectionMap(projectionMap);
                String dbId = uri.getLastPathSegment();
                // The id is escaped as a literal and the caller's selection is wrapped in
                // parentheses, so an OR inside it cannot widen the id test. For
                // .../tb_digital_login/5 with selection r_used = ? the result is r_db_id = '5' AND
                // (r_used = ?).
                selection = DigitalLoginColumns.ID + " = " + DatabaseUtils.sqlEscapeString(dbId)
                        + (!TextUtils.isEmpty(selection) ? " AND ("
                        + selection + ')' : "");
                break;

            default:
                throw new IllegalArgumentException("Unknown URI " + uri);
        }
        // SQLCipher's native libraries must be loaded before any database is opened.
        SQLiteDatabase.loadLibs(getContext());
        final SQLiteDatabase db = dbHelper.getReadableDatabase("DB_PASSWORD_PLACEHOLDER");
        Cursor c = qb.query(db, projection, selection, selectionArgs, null, null, sortOrder);
        // Lets the cursor refresh when a later insert, update or delete calls notifyChange on this
        // URI.
        c.setNotificationUri(getContext().getContentResolver(), uri);
        return c;
    }

    @Override
    public Uri insert(Uri uri, ContentValues initialValues) {
        // The upsert flag is checked before matching, so it applies to any URI, and its result is
        // the request URI rather than a row URI.
        if (!TextUtils.isEmpty(uri.getQueryParameter(DigitalLoginColumns.UI_PARAM_INSERT_DIGITAL))) {
            return upsert(uri, initialValues);
        }

        SQLiteDatabase.loadLibs(getContext());
        final SQLiteDatabase db = dbHelper.getWritableDatabase("DB_PASSWORD_PLACEHOLDER");
        long rowId = -1;
        switch (getUriMatcher(getContext()).match(uri)) {
            case 1:
                try {
                    // A failing insert is only logged: rowId stays -1, observers are still
                    // notified and the method returns null.
                    rowId = db.insertOrThrow(DigitalLoginColumns.TABLE_NAME, null,
                            initialValues);
                } catch (SQLException e) {
                    e.printStackTrace();
                }
                break;
            // Inserts on a single-row URI return null without a notification.
            default:
                return null;
        }
        getContext().getContentResolver().notifyChange(uri, null);
        if (rowId >= 0) {
            return ContentUris.withAppendedId(uri, rowId);
        } else {
            return null;
        }
    }

    @Override
    public int delete(Uri uri, String where, String[] whereArgs) {
        SQLiteDatabase.loadLibs(getContext());
        final SQLiteDatabase db = dbHelper.getWritableDatabase("DB_PASSWORD_PLACEHOLDER");
        int count;
        switch (getUriMatcher(getContext()).match(uri)) {
            case 1:
                // With a null where this removes every row, which DigitalLoginStore.clearLogins
                // relies on.
                count = db.delete(DigitalLoginColumns.TABLE_NAME, where, whereArgs);
                break;

            case 2:
                // Same id scoping as in query, so the caller's condition can only narrow the
                // single-row match.
                String rowId = uri.getLastPathSegment();
                where = DigitalLoginColumns.ID + " = " + DatabaseUtils.sqlEscapeString(rowId)
                        + (!TextUtils.isEmpty(where) ? " AND (" + where
                        + ')' : "");
                count = db.delete(DigitalLoginColumns.TABLE_NAME, where,
                        whereArgs);
                break;

            default:
                throw new IllegalArgumentException("Unknown URI " + uri);
        }
        getContext().getContentResolver().notifyChange(uri, null);
        return count;
    }

    @Override
    public int update(Uri uri, ContentValues values, String where,
                      String[] whereArgs) {
        SQLiteDatabase.loadLibs(getContext());
        final SQLiteDatabase db = dbHelper.getWritableDatabase("DB_PASSWORD_PLACEHOLDER");
        int count;
        switch (getUriMatcher(getContext()).match(uri)) {
            case 1:
                count = db.update(DigitalLoginColumns.TABLE_NAME, values, where, whereArgs);
                break;

            case 2:
                // Same id scoping as in query and delete.
                String rowId = uri.getLastPathSegment();
                where = DigitalLoginColumns.ID + " = " + DatabaseUtils.sqlEscapeString(rowId)
                        + (!TextUtils.isEmpty(where) ? " AND (" + where
                        + ')' : "");
                count = db.update(DigitalLoginColumns.TABLE_NAME, values, where,
                        whereArgs);
                break;

            default:
                throw new IllegalArgumentException("Unknown URI " + uri);
        }
        getContext().getContentResolver().notifyChange(uri, null);
        return count;
    }


    /**
     * Ignores the used flag and returns the first matching row's id, or -1 when none matches; the
     * type is bound as text.
     */
    private long findRowId(SQLiteDatabase db, String domain, String userId, int digitalType) {
        StringBuilder query = new StringBuilder();
        query.append("SELECT * FROM ").append(DigitalLoginColumns.TABLE_NAME);
        query.append(" WHERE ").append(DigitalLoginColumns.DOMAIN).append("= ? AND ").append(DigitalLoginColumns.USER_ID).append("= ? AND ").append(DigitalLoginColumns.DIGITAL_TYPE).append("= ?");
        Cursor c = null;
        try {
            c = db.rawQuery(query.toString(), new String[]{domain, userId, digitalType + ""});
            if (c != null && c.moveToFirst()) {
                return c.getLong(c.getColumnIndex(DigitalLoginColumns.ID));
            }
            return -1;
        } finally {
            if (c != null) {
                c.close();
            }
        }
    }

    private Uri upsert(Uri uri, ContentValues values) {
        SQLiteDatabase.loadLibs(getContext());
        final SQLiteDatabase db = dbHelper.getWritableDatabase("DB_PASSWORD_PLACEHOLDER");

        // Opening the transaction before the lookup makes the lookup and the write commit or roll
        // back together.
        beginTransaction(db);
        String domain = values.getAsString(DigitalLoginColumns.DOMAIN);
        String userId = values.getAsString(DigitalLoginColumns.USER_ID);
        // The values must carry domain, user id and type; toContentValues always sets all three.
        int digitalType = values.getAsInteger(DigitalLoginColumns.DIGITAL_TYPE);
        boolean successful = false;
        try {
            long existsId = findRowId(db, domain, userId, digitalType);
            if (existsId < 0) {
                db.insertOrThrow(DigitalLoginColumns.TABLE_NAME, null, values);
            } else {
                // The existing row keeps its id; only the supplied columns are overwritten.
                db.update(DigitalLoginColumns.TABLE_NAME, values, DigitalLoginColumns.ID + " = " + existsId, null);
            }
            // successful turns true only after the write returns. An exception skips this line, so
            // the finally block rolls back and the exception still reaches the caller.
            successful = markTransactionSuccessful(db);
        } finally {
            endTransaction(db, successful);
        }
        getContext().getContentResolver().notifyChange(uri, null);
        return uri;
    }



    /**
     * Opens and versions AuthenticationModule.db. On each open it also keeps its own handle to the
     * same file, which getReadableDatabase returns once it is set, while writable requests go
     * through the base class.
     */
    private static class DatabaseHelper extends SQLiteOpenHelper {
        private SQLiteDatabase openDatabase;
        private Context context;

        /**
         * Drop then create; these statements run only in onUpgrade, so an upgrade discards every
         * stored login.
         */
        private static final String[] schemaStatements = {
                "DROP TABLE IF EXISTS " + DigitalLoginColumns.TABLE_NAME,
                "CREATE TABLE " + DigitalLoginColumns.TABLE_NAME + " ( " +
                        DigitalLoginColumns.ID +" INTEGER NOT NULL PRIMARY KEY AUTOINCREMENT," +
                        DigitalLoginColumns.DOMAIN +" TEXT," +
                        DigitalLoginColumns.USER_ID +" TEXT," +
                        DigitalLoginColumns.TOKEN_KEY +" TEXT," +
                        DigitalLoginColumns.DIGITAL_TYPE + " INTEGER," +
                        DigitalLoginColumns.USED + " INTEGER DEFAULT 0)"
        };
        DatabaseHelper(Context dbContext) {
            super(dbContext, "AuthenticationModule.db", null, 1);
            this.context = dbContext;
        }

        @Override
        public void onCreate(SQLiteDatabase db) {
            // IF NOT EXISTS lets onUpgrade call this after its own CREATE without failing.
            db.execSQL("CREATE TABLE IF NOT EXISTS " + DigitalLoginColumns.TABLE_NAME + " ( " +
                    DigitalLoginColumns.ID +" INTEGER NOT NULL PRIMARY KEY AUTOINCREMENT," +
                    DigitalLoginColumns.DOMAIN +" TEXT," +
                    DigitalLoginColumns.USER_ID +" TEXT," +
                    DigitalLoginColumns.TOKEN_KEY +" TEXT," +
                    DigitalLoginColumns.DIGITAL_TYPE + " INTEGER," +
                    DigitalLoginColumns.USED + " INTEGER DEFAULT 0)"
                    );
        }

        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            for (String statement : schemaStatements) {
                db.execSQL(statement);
            }
            onCreate(db);
        }
        @Override
        public void onOpen(SQLiteDatabase db) {
            // Runs each time the base class opens the database and overwrites the cached handle.
            openDatabase = SQLiteDatabase.openOrCreateDatabase(context.getDatabasePath("AuthenticationModule.db").getPath(), "DB_PASSWORD_PLACEHOLDER",  null);
        }

        @Override
        public synchronized SQLiteDatabase getReadableDatabase(char[] passwords) {
            // Once onOpen has run, every read gets the cached handle instead of the base class's
            // one.
            if (openDatabase != null) {
                return openDatabase;
            }

            return super.getReadableDatabase(passwords);
        }

        @Override
        public synchronized void close() {
            // Errors closing the cached handle are ignored, including when none was cached, so the
            // base class is still closed.
            try {
                openDatabase.close();
            } catch (Exception e) {
            }
            openDatabase = null;
            super.close();
        }
    }
}
