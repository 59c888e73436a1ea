/*
 * Stores punch history, beacon registrations and punch-out sequence values in one SQLite database
 * and exposes them through a ContentProvider. Callers pick the operation with a non-empty flag
 * query parameter, not with the URI path. Each public entry point (query, insert, bulkInsert,
 * update, delete) checks its flags in a fixed order and hands off to a private method. Every
 * private method runs its statement inside the transaction helpers at the end of the class and
 * then notifies contentUri or registers it on the returned cursor. The nested helper creates or
 * rebuilds the three tables.
 */
package com.talmedex.nfc_app.database;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.net.Uri;
import android.os.Build;
import android.text.TextUtils;

/**
 * Content Provider - implementation for history and beacon databases
 */

public class PunchDataProvider extends ContentProvider {
    /**
     * Every write notifies this history URI and every returned cursor watches it, so observers of
     * it are told of beacon and sequence changes as well.
     */
    public static final Uri contentUri = Uri.parse("content://com.talmedex.nfc_app.TimePunch/history_table");

    /**
     * The match codes below are used only by getType, which accepts HISTORY alone; the other CRUD
     * methods never consult uriMatcher.
     */
    private static final int HISTORY = 1;
    private static final int HISTORY_ID = 2;
    private static final int BEACON = 3;
    private static final int BEACON_ID = 4;
    private static final int TP_SEQ = 5;
    private static final int TP_SEQ_ID = 6;
    private DatabaseHelper dbHelper;

    private static final UriMatcher uriMatcher;
    static {
        // NO_MATCH makes match() return -1 for an unregistered URI, which getType turns into an
        // IllegalArgumentException.
        uriMatcher = new UriMatcher(UriMatcher.NO_MATCH);
        uriMatcher.addURI("com.talmedex.nfc_app.TimePunch", "history_table", HISTORY);
        uriMatcher.addURI("com.talmedex.nfc_app.TimePunch", "history_table/*", HISTORY_ID);
        uriMatcher.addURI("com.talmedex.nfc_app.TimePunch", "beacon_table", BEACON);
        uriMatcher.addURI("com.talmedex.nfc_app.TimePunch", "beacon_table/*", BEACON_ID);
        uriMatcher.addURI("com.talmedex.nfc_app.TimePunch", "punch_out_tpseq_table", TP_SEQ);
        uriMatcher.addURI("com.talmedex.nfc_app.TimePunch", "punch_out_tpseq_table/*", TP_SEQ_ID);
    }

    /**
     * Owns the on-disk schema and, once the database is opened, keeps an extra read-write
     * connection.
     */
    private static class DatabaseHelper extends SQLiteOpenHelper {
        private static final String DATABASE_NAME = "TimePunch.db";
        private static final int DATABASE_VERSION = 3;
        /**
         * The order is significant: onCreate runs only indexes 3 to 5 (the CREATE statements),
         * while onUpgrade runs all of them so the DROPs come before the CREATEs.
         */
        private static final String[] schemaStatements = {
                "DROP TABLE IF EXISTS history_table",
                "DROP TABLE IF EXISTS beacon_table",
                "DROP TABLE IF EXISTS punch_out_tpseq_table",
                "CREATE TABLE history_table("
                        + "id INTEGER PRIMARY KEY AUTOINCREMENT,"
                        + "domain TEXT," +
                        "user TEXT," +
                        "date_punch TEXT," +
                        "time_punch TEXT," +
                        "title TEXT," +
                        "status TEXT," +
                        "punch_mode TEXT," +
                        "type_punch TEXT," +
                        "punch_method TEXT)",
                "CREATE TABLE beacon_table("
                        + "id INTEGER PRIMARY KEY AUTOINCREMENT,"
                        + "domain TEXT," +
                        "user TEXT," +
                        "name_set TEXT," +
                        "name_default TEXT," +
                        "major TEXT," +
                        "minor TEXT," +
                        "uuid TEXT," +
                        "range REAL)",
                "CREATE TABLE punch_out_tpseq_table("
                        + "id INTEGER PRIMARY KEY AUTOINCREMENT,"
                        + "domain TEXT," +
                        "user TEXT," +
                        "date_punch REAL," +
                        "punch_out_tpseq TEXT)"

        };

        /**
         * Kept so onOpen can resolve the database file path.
         */
        private Context context;

        protected DatabaseHelper(Context context) {
            super(context, DATABASE_NAME, null, DATABASE_VERSION);
            this.context = context;
        }

        /**
         * Runs only when the database file does not yet exist, on the first getWritableDatabase or
         * getReadableDatabase call.
         */
        @Override
        public void onCreate(SQLiteDatabase db) {
            // create the three tables (the DROP statements are skipped)
            db.execSQL(schemaStatements[3]);
            db.execSQL(schemaStatements[4]);
            db.execSQL(schemaStatements[5]);
            schemaCreated = true;
        }

        /**
         * Any version change discards every row in all three tables, because the DROP statements
         * run before the CREATE statements.
         */
        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            if (oldVersion != newVersion) {
                // drop and recreate
                for (String statement : schemaStatements) {
                    db.execSQL(statement);
                }
                schemaCreated = true;
            }
        }

        /**
         * Runs each time the helper opens its database. The path comes from
         * context.getDatabasePath, so it is the same file the helper manages, opened through a
         * second connection.
         */
        @Override
        public void onOpen(SQLiteDatabase db) {
            // keep a separate read-write connection that getReadableDatabase hands out
            mDatabase = SQLiteDatabase.openDatabase(context.getDatabasePath(DATABASE_NAME).getPath(), null, SQLiteDatabase.OPEN_READWRITE);
        }

        private boolean schemaCreated;
        /**
         * Stays null until onOpen runs and is reset to null by close().
         */
        private SQLiteDatabase mDatabase;

        /**
         * Returns the connection from onOpen when there is one, otherwise lets the superclass open
         * the database, which in turn runs onOpen.
         */
        @Override
        public SQLiteDatabase getReadableDatabase() {
            return mDatabase != null ? mDatabase : super.getReadableDatabase();
        }

        @Override
        public synchronized void close() {
            // If onOpen never ran, mDatabase is null; the resulting exception is swallowed so
            // super.close() still runs.
            try {
                mDatabase.close();
            } catch (Exception e) {
                //Ignore
            }

            // Clearing the field makes the next getReadableDatabase go back through the
            // superclass.
            mDatabase = null;
            super.close();
        }

    }

    /**
     * Only builds the helper; the database is not opened until the first query or write asks for
     * it.
     */
    @Override
    public boolean onCreate() {
        dbHelper = new DatabaseHelper(getContext());
        return true;
    }

    /**
     * Only history_table has a MIME type; any other URI, including a beacon or item URI, throws.
     */
    @Override
    public String getType(Uri uri) {
        switch (uriMatcher.match(uri)) {
            case HISTORY:
                return "vnd.android.cursor.dir/com.talmedex.nfc_app.history_table";
            default:
                throw new IllegalArgumentException("Unknown URI " + uri);
        }
    }

    /**
     * The first non-empty flag in the order below decides the query, so a URI with two flags runs
     * only the earlier one. projection, selection, selectionArgs and sortOrder are ignored; every
     * filter comes from EXTRA_* query parameters.
     */
    @Override
    public Cursor query(Uri uri, String[] projection, String selection,
                        String[] selectionArgs, String sortOrder) {

        String quetyBeaconByDomainAccountParam = uri.getQueryParameter("QUERY_BEACON_BY_DOMAIN_ACCOUNT");
        if (!TextUtils.isEmpty(quetyBeaconByDomainAccountParam)) {
            return queryBeaconByDomainAccount(uri.getQueryParameter("EXTRA_DOMAIN"), uri.getQueryParameter("EXTRA_USER"));
        }

        String queryHistoryByDomainAccountParam = uri.getQueryParameter("QUERY_HISTORY_BY_DOMAIN_ACCOUNT_OFFSET");
        if (!TextUtils.isEmpty(queryHistoryByDomainAccountParam)) {
            // Integer.parseInt throws NumberFormatException when EXTRA_OFFSET or EXTRA_LEN is
            // missing or not an integer, so a paged query needs both.
            return queryHistoryByDomainAccountOffset(uri.getQueryParameter("EXTRA_DOMAIN"), uri.getQueryParameter("EXTRA_USER"),
                    Integer.parseInt(uri.getQueryParameter("EXTRA_OFFSET")), Integer.parseInt(uri.getQueryParameter("EXTRA_LEN")));
        }

        String queryPunchIn = uri.getQueryParameter("QUERY_PUNCH_IN_PER_DAY");
        if (!TextUtils.isEmpty(queryPunchIn)) {
            return queryPunchInPerDay(uri.getQueryParameter("EXTRA_DOMAIN"), uri.getQueryParameter("EXTRA_USER"), uri.getQueryParameter("EXTRA_DATE"));
        }

        String queryPunchOutWithStatus = uri.getQueryParameter("QUERY_PUNCH_OUT_PER_DAY_WITH_STATUS");
        if (!TextUtils.isEmpty(queryPunchOutWithStatus)) {
            return queryPunchOutPerDayWithStatus(uri.getQueryParameter("EXTRA_DOMAIN"), uri.getQueryParameter("EXTRA_USER"), uri.getQueryParameter("EXTRA_DATE"),  uri.getQueryParameter("EXTRA_STATUS"));
        }

        String queryPunchOut = uri.getQueryParameter("QUERY_PUNCH_OUT_PER_DAY");
        if (!TextUtils.isEmpty(queryPunchOut)) {
            return queryPunchOutPerDay(uri.getQueryParameter("EXTRA_DOMAIN"), uri.getQueryParameter("EXTRA_USER"), uri.getQueryParameter("EXTRA_DATE"));
        }

        String querytpSeqPerDay = uri.getQueryParameter("QUERY_TPSEQ_PER_DAY");
        if (!TextUtils.isEmpty(querytpSeqPerDay)) {
            return queryTpseqPerDay(uri.getQueryParameter("EXTRA_DOMAIN"), uri.getQueryParameter("EXTRA_USER"), uri.getQueryParameter("EXTRA_DATE"));
        }

        // A URI that carries none of the flags gets a null cursor instead of an exception.
        return null;
    }

    /**
     * Works the same way as query: the flags are checked in order and the URI path is ignored.
     * Without a matching flag, nothing is written and null is returned.
     */
    @Override
    public Uri insert(Uri uri, ContentValues values) {
        String insertPunchHistoryParam = uri.getQueryParameter("ADD_PUNCH_HISTORY");
        if (!TextUtils.isEmpty(insertPunchHistoryParam)) {
            return insertPunchHistory(uri, values);
        }

        String insertRegBeaconHistoryParam = uri.getQueryParameter("ADD_BEACON_REG_HISTORY");
        if (!TextUtils.isEmpty(insertRegBeaconHistoryParam)) {
            return insertBeaconRegHistory(uri, values);
        }

        String insertTpSeqParam = uri.getQueryParameter("ADD_TP_SEQ");
        if (!TextUtils.isEmpty(insertTpSeqParam)) {
            return insertTpSeq(uri, values);
        }

        return null;
    }

    /**
     * Only the beacon list flag gets a single shared transaction; any other URI goes to the
     * ContentProvider default, which calls insert once for each value.
     */
    @Override
    public int bulkInsert(Uri uri, ContentValues[] values) {
        String isBulkInsert = uri.getQueryParameter("ADD_BEACON_REG_HISTORY_LIST");
        if (!TextUtils.isEmpty(isBulkInsert)) {
            return bulkInsertBeaconRegHistory(uri, values);
        } else {
            return super.bulkInsert(uri, values);
        }
    }

    /**
     * selection and selectionArgs are ignored; the only deletes available empty a whole table.
     */
    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        String isDeleteAll = uri.getQueryParameter("DELETE_ALL_HISTORY");
        if (!TextUtils.isEmpty(isDeleteAll)) {
            return deleteAllHistory();
        }

        String isDeleteAllBeacon = uri.getQueryParameter("DELETE_ALL_BEACON");
        if (!TextUtils.isEmpty(isDeleteAllBeacon)) {
            return deleteAllBeacon();
        }

        return 0;
    }

    /**
     * The caller's selection and selectionArgs go straight to SQLiteDatabase.update, so a null
     * selection updates every row of the chosen table.
     */
    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        String updatePunchHistoryParam = uri.getQueryParameter("UPDATE_PUNCH_HISTORY");
        if (!TextUtils.isEmpty(updatePunchHistoryParam)) {
            return updatePunchHistory(values, selection, selectionArgs);
        }

        String updateTpSeqParam = uri.getQueryParameter("UPDATE_TP_SEQ");
        if (!TextUtils.isEmpty(updateTpSeqParam)) {
            return updateTpSeq(values, selection, selectionArgs);
        }

        return 0;
    }

    /**
     * Returns the request URI unchanged, not a URI with the new row id, and gives no sign of
     * whether the insert failed.
     */
    private Uri insertPunchHistory(Uri uri, ContentValues values) {
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        boolean ok = false;
        beginTransaction(db);
        try {
            db.insert("history_table", null, values);
            // This sets ok only when insert returns normally. If it throws, ok stays false and the
            // older-platform path rolls back.
            ok = markTransactionSuccessful(db);
        }finally {
            endTransaction(db, ok);
        }
        // Runs after endTransaction, so observers re-query only once the change is committed.
        getContext().getContentResolver().notifyChange(contentUri, null);

        return uri;
    }

    private Uri insertBeaconRegHistory(Uri uri, ContentValues values) {
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        boolean ok = false;
        beginTransaction(db);
        try {
            db.insert("beacon_table", null, values);
            ok = markTransactionSuccessful(db);
        }finally {
            endTransaction(db, ok);
        }
        getContext().getContentResolver().notifyChange(contentUri, null);

        return uri;
    }

    /**
     * All rows share one transaction. SQLiteDatabase.insert returns -1 on a failed row instead of
     * throwing, so that row is skipped and the rest are still committed; for example, three values
     * with one failing return 2.
     */
    private int bulkInsertBeaconRegHistory(Uri uri, ContentValues[] values) {
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        boolean ok = false;
        int count = 0;
        beginTransaction(db);
        try {
            for (ContentValues item : values) {
                if (db.insert("beacon_table", null, item) != -1) {
                    count++;
                }
            }
            ok = markTransactionSuccessful(db);
        }finally {
            endTransaction(db, ok);
        }
        getContext().getContentResolver().notifyChange(contentUri, null);

        // This is the count of rows actually inserted, not values.length.
        return count;
    }

    /**
     * Returns the number of rows SQLiteDatabase.update reports as changed; zero matches still send
     * a change notification.
     */
    private int updatePunchHistory(ContentValues values, String selection, String[] selectionArgs) {
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        boolean ok = false;
        int count;
        beginTransaction(db);
        try {
            count = db.update("history_table", values, selection, selectionArgs);
            ok = markTransactionSuccessful(db);
        }finally {
            endTransaction(db, ok);
        }
        getContext().getContentResolver().notifyChange(contentUri, null);

        return count;
    }

    /**
     * Returns 1 however many rows were removed, including when the table was already empty.
     */
    private int deleteAllHistory() {
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        boolean ok = false;
        beginTransaction(db);
        try {
            db.delete("history_table", null, null);
            ok = markTransactionSuccessful(db);
        }finally {
            endTransaction(db, ok);
        }
        getContext().getContentResolver().notifyChange(contentUri, null);

        // The result is a constant, not the row count from db.delete.
        return 1;
    }

    private int deleteAllBeacon() {
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        boolean ok = false;
        beginTransaction(db);
        try {
            db.delete("beacon_table", null, null);
            ok = markTransactionSuccessful(db);
        }finally {
            endTransaction(db, ok);
        }
        getContext().getContentResolver().notifyChange(contentUri, null);

        return 1;
    }

    /**
     * Lists one account's beacons, newest first.
     */
    private Cursor queryBeaconByDomainAccount(String domain, String username) {
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        Cursor ret = null;
        boolean ok = false;
        beginTransaction(db);
        try {
            // The ORDER BY clause is placed in the selection string because db.query adds it after
            // WHERE; orderBy is passed as null.
            String selection = "domain = ? and user= ? ORDER BY id DESC";
            ret = db.query("beacon_table", null, selection, new String[]{domain, username}, null, null, null);
            ok = markTransactionSuccessful(db);
        } finally {
            endTransaction(db, ok);
        }

        if (ret != null) {
            ret.setNotificationUri(getContext().getContentResolver(), contentUri);
        }

        return ret;
    }

    /**
     * Pages through one account's history, newest first: with len 20 and offset 40 it skips the 40
     * newest matching rows and returns the next 20.
     */
    private Cursor queryHistoryByDomainAccountOffset(String domain, String username, int offset, int len) {
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        Cursor ret = null;
        boolean ok = false;
        beginTransaction(db);
        try {
            // len and offset are ints, so only digits are concatenated; domain and user stay bound
            // parameters.
            String selectQuery = "SELECT * FROM history_table WHERE domain = ? AND user = ?  ORDER BY id DESC LIMIT "
                    + len + " OFFSET " + offset;
            ret = db.rawQuery(selectQuery, new String[]{domain, username});
            ok = markTransactionSuccessful(db);
        } finally {
            endTransaction(db, ok);
        }

        if (ret != null) {
            ret.setNotificationUri(getContext().getContentResolver(), contentUri);
        }

        return ret;
    }

    /**
     * Punch-in rows are those whose punch_mode is the literal "startTime"; date must match the
     * stored date_punch text exactly.
     */
    private Cursor queryPunchInPerDay(String domain, String username, String date) {
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        Cursor ret = null;
        boolean ok = false;
        beginTransaction(db);
        try {
            String selectQuery = "SELECT * FROM history_table WHERE domain = ? AND user = ?  AND punch_mode = ?  AND date_punch = ?  ORDER BY id DESC";

            ret = db.rawQuery(selectQuery, new String[]{domain, username, "startTime", date});
            ok = markTransactionSuccessful(db);
        } finally {
            endTransaction(db, ok);
        }

        if (ret != null) {
            ret.setNotificationUri(getContext().getContentResolver(), contentUri);
        }

        return ret;
    }

    /**
     * Like queryPunchOutPerDay but also filters on status. The bound values follow the order of
     * the placeholders: mode, status, then date.
     */
    private Cursor queryPunchOutPerDayWithStatus(String domain, String username, String date, String status) {
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        Cursor ret = null;
        boolean ok = false;
        beginTransaction(db);
        try {
            String selectQuery = "SELECT * FROM history_table WHERE domain = ? AND user = ?  AND punch_mode = ?  AND status = ?  AND date_punch = ?  ORDER BY id DESC";
            ret = db.rawQuery(selectQuery, new String[]{domain, username, "endTime", status, date});
            ok = markTransactionSuccessful(db);
        } finally {
            endTransaction(db, ok);
        }

        if (ret != null) {
            ret.setNotificationUri(getContext().getContentResolver(), contentUri);
        }

        return ret;
    }

    /**
     * Punch-out rows are those whose punch_mode is the literal "endTime", for one account and one
     * date_punch value.
     */
    private Cursor queryPunchOutPerDay(String domain, String username, String date) {
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        Cursor ret = null;
        boolean ok = false;
        beginTransaction(db);
        try {
            String selectQuery = "SELECT * FROM history_table WHERE domain = ? AND user = ?  AND punch_mode = ?  AND date_punch = ?  ORDER BY id DESC";
            ret = db.rawQuery(selectQuery, new String[]{domain, username, "endTime", date});
            ok = markTransactionSuccessful(db);
        } finally {
            endTransaction(db, ok);
        }

        if (ret != null) {
            ret.setNotificationUri(getContext().getContentResolver(), contentUri);
        }

        return ret;
    }

    /**
     * Reads punch_out_tpseq_table instead of history_table, filtered by account and date_punch,
     * newest id first.
     */
    private Cursor queryTpseqPerDay(String domain, String username, String date) {
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        Cursor ret = null;
        boolean ok = false;
        beginTransaction(db);
        try {
            String selectQuery = "SELECT * FROM punch_out_tpseq_table WHERE domain = ? AND user = ?  AND date_punch = ?  ORDER BY id DESC";
            ret = db.rawQuery(selectQuery, new String[]{domain, username, date});
            ok = markTransactionSuccessful(db);
        } finally {
            endTransaction(db, ok);
        }

        if (ret != null) {
            ret.setNotificationUri(getContext().getContentResolver(), contentUri);
        }

        return ret;
    }

    /**
     * Same pattern as insertPunchHistory but for punch_out_tpseq_table; it returns the request
     * URI, not a row URI.
     */
    private Uri insertTpSeq(Uri uri, ContentValues values) {
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        boolean ok = false;
        beginTransaction(db);
        try {
            db.insert("punch_out_tpseq_table", null, values);
            ok = markTransactionSuccessful(db);
        }finally {
            endTransaction(db, ok);
        }
        getContext().getContentResolver().notifyChange(contentUri, null);

        return uri;
    }

    /**
     * The caller's selection decides which sequence rows change; the return value is the number of
     * rows SQLiteDatabase.update changed.
     */
    private int updateTpSeq(ContentValues values, String selection, String[] selectionArgs) {
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        boolean ok = false;
        int count;
        beginTransaction(db);
        try {
            count = db.update("punch_out_tpseq_table", values, selection, selectionArgs);
            ok = markTransactionSuccessful(db);
        }finally {
            endTransaction(db, ok);
        }
        getContext().getContentResolver().notifyChange(contentUri, null);

        return count;
    }

    /**
     * Both branches start an immediate transaction, which takes the write lock at once so another
     * writer waits. beginTransactionNonExclusive exists only from Honeycomb on, so older platforms
     * send the raw SQL instead.
     */
    private void beginTransaction(SQLiteDatabase db) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            db.beginTransactionNonExclusive();
        } else {
            db.execSQL("BEGIN IMMEDIATE");
        }
    }

    /**
     * Always returns true. On older platforms that value is the only record of success, and
     * endTransaction turns it into COMMIT.
     */
    private boolean markTransactionSuccessful(SQLiteDatabase db) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            db.setTransactionSuccessful();
        }
        return true;
    }

    /**
     * From Honeycomb on, the framework commits only if setTransactionSuccessful was called and
     * ignores ok. On older platforms, ok chooses between COMMIT and ROLLBACK, so callers must
     * initialise it to false and set it only after the statement succeeds.
     */
    private void endTransaction(SQLiteDatabase db, boolean ok) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            db.endTransaction();
        } else {
            db.execSQL(ok ? "COMMIT" : "ROLLBACK");
        }
    }
}
