/*
 * Reads and writes punch history, beacon registrations and per-day tpseq values, all through the
 * Android ContentResolver rather than a direct database handle. Each call starts from
 * PunchDataProvider.contentUri and adds one query parameter set to "true" that names the
 * operation. Queries pass their filters as EXTRA_ parameters on the same Uri instead of a
 * selection string. Writes copy model getters into ContentValues under fixed column names, and
 * reads walk the returned Cursor once, copying each row into a new model object. The single shared
 * instance keeps no data of its own, so results depend only on the arguments and on what the
 * provider returns.
 */
package com.talmedex.nfc_app.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;

import com.talmedex.nfc_app.model.BeaconModel;
import com.talmedex.nfc_app.model.ListHistoryModel;
import com.talmedex.nfc_app.model.PunchHistory;
import com.talmedex.nfc_app.model.TpseqModel;
import com.talmedex.nfc_app.utils.AppPreferences;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class PunchHistoryDao {
    /**
     * Created on the first getInstance call and returned unchanged by every later call; the class
     * has no other fields, so the instance carries no data from one call to the next.
     */
    private static PunchHistoryDao instance;

    public static PunchHistoryDao getInstance() {
        if (instance == null)
            instance = new PunchHistoryDao();
        return instance;
    }

    /**
     * Private, so getInstance is the only way to obtain an instance.
     */
    private PunchHistoryDao() {
    }

    /**
     * Copies nine model fields into columns of the same name; the model's id is not among them, so
     * it is never written by this insert.
     */
    public void addPunchHistory(Context context, PunchHistory model) {
        ContentValues cv = new ContentValues();
        cv.put("domain", model.get_domain());
        cv.put("user", model.get_user());
        cv.put("date_punch", model.get_date_punch());
        cv.put("time_punch", model.get_time_punch());
        cv.put("title", model.get_title());
        cv.put("status", model.get_status());
        cv.put("punch_mode", model.get_punch_mode());
        cv.put("type_punch", model.get_type_punch());
        cv.put("punch_method", model.get_punch_method());

        // Every method here uses the same base Uri, so this flag parameter is the only thing that
        // tells the provider which operation is wanted.
        Uri punchUri = PunchDataProvider.contentUri.buildUpon().appendQueryParameter("ADD_PUNCH_HISTORY", "true").build();
        context.getContentResolver().insert(punchUri, cv);
    }

    /**
     * Rewrites all nine columns from the model, so any field the model holds as null is stored as
     * null rather than left as it was.
     */
    public void updatePunchHistory(Context context, PunchHistory model) {
        ContentValues cv = new ContentValues();
        cv.put("domain", model.get_domain());
        cv.put("user", model.get_user());
        cv.put("date_punch", model.get_date_punch());
        cv.put("time_punch", model.get_time_punch());
        cv.put("title", model.get_title());
        cv.put("status", model.get_status());
        cv.put("punch_mode", model.get_punch_mode());
        cv.put("type_punch", model.get_type_punch());
        cv.put("punch_method", model.get_punch_method());

        Uri punchUri = PunchDataProvider.contentUri.buildUpon().appendQueryParameter("UPDATE_PUNCH_HISTORY", "true").build();
        // The row is matched on domain, user and id together; the int id becomes text through +
        // "", so 42 is sent as "42", because selection arguments are strings. Since the model's
        // domain and user are both the match keys and the values written, this call cannot move a
        // row to another account.
        context.getContentResolver().update(punchUri, cv, "domain= ? and user= ? and id= ?", new String[]{model.get_domain(), model.get_user(), model.get_id() + ""});
    }

    /**
     * Sends no selection and no arguments, so the DELETE_ALL_HISTORY flag alone determines which
     * rows the provider removes.
     */
    public void deleteAllHistory(Context context) {
        Uri punchUri = PunchDataProvider.contentUri.buildUpon().
                appendQueryParameter("DELETE_ALL_HISTORY", "true").build();
        context.getContentResolver().delete(punchUri, null, null);
    }



    /**
     * Stores a batch of beacons under the account last saved in AppPreferences, not under any
     * account held by the models. A null list does nothing at all.
     */
    public void addBeaconRegHistoryList(Context context, List<BeaconModel> models) {

        if (models != null) {
            // One ContentValues per model, kept at the same index as its model in the list.
            ContentValues[] mContentArray = new ContentValues[models.size()];

            for (int i = 0; i < models.size(); i++) {
                BeaconModel model = models.get(i);
                ContentValues contentValues = new ContentValues();
                // Domain and user are re-read from AppPreferences for each model, so every row in
                // the batch is stamped with the current saved account.
                contentValues.put("domain", AppPreferences.getLastDomain());
                contentValues.put("user", AppPreferences.getLastUsername());
                contentValues.put("name_set", model.getName_set());
                contentValues.put("name_default", model.getName_default());
                contentValues.put("major", model.getMajor());
                contentValues.put("minor", model.getMinor());
                contentValues.put("uuid", model.getUuid());
                // The range value written here is read back with getFloat in
                // queryBeaconByDomainAccount.
                contentValues.put("range", model.getRange());

                mContentArray[i] = contentValues;
            }

            // An empty list produces a zero-length array, and the bulkInsert is skipped; three
            // models, by contrast, give an array of three rows sent in one bulkInsert call.
            if (mContentArray.length > 0) {
                Uri punchUri = PunchDataProvider.contentUri.buildUpon().
                        appendQueryParameter("ADD_BEACON_REG_HISTORY_LIST", "true").build();
                context.getContentResolver().bulkInsert(punchUri, mContentArray);
            }

        }
    }


    /**
     * Like deleteAllHistory, passes no selection, so the DELETE_ALL_BEACON flag alone determines
     * which rows go.
     */
    public void deleteAllBeacon(Context context) {
        Uri punchUri = PunchDataProvider.contentUri.buildUpon().
                appendQueryParameter("DELETE_ALL_BEACON", "true").build();
        context.getContentResolver().delete(punchUri, null, null);
    }

    /**
     * Returns a list that is empty rather than null when the cursor is null, when it has no rows,
     * or when an exception is thrown. If an exception interrupts the loop, the beacons already
     * added stay in the returned list.
     */
    public List<BeaconModel> queryBeaconByDomainAccount(Context context, String domain, String user) {
        List<BeaconModel> models = new ArrayList<>();
        try {
            // Domain and user travel as Uri query parameters; Uri.Builder encodes them, so values
            // containing spaces or symbols still form a valid Uri.
            Uri punchUri = PunchDataProvider.contentUri.buildUpon()
                    .appendQueryParameter("QUERY_BEACON_BY_DOMAIN_ACCOUNT", "true")
                    .appendQueryParameter("EXTRA_DOMAIN", domain)
                    .appendQueryParameter("EXTRA_USER", user)
                    .build();

            // Projection, selection, arguments and sort order are all null, so the rows and
            // columns returned depend entirely on how the provider handles this flag and its
            // parameters.
            Cursor cursor = context.getContentResolver().query(punchUri, null, null,
                    null, null);

            if (cursor != null) {
                try {
                    // moveToFirst returns false on an empty cursor, which skips the loop.
                    // Otherwise the cursor already sits on the first row, which is why a do-while
                    // is used: it reads that row before moveToNext advances.
                    if (cursor.moveToFirst()) {
                        // Column indexes are looked up once, after the first move, and reused for
                        // every row.
                        int indexId = cursor.getColumnIndex("id");
                        int indexDomain = cursor.getColumnIndex("domain");
                        int indexUser = cursor.getColumnIndex("user");
                        int indexNameSet = cursor.getColumnIndex("name_set");
                        int indexNameDefault = cursor.getColumnIndex("name_default");
                        int indexMajor = cursor.getColumnIndex("major");
                        int indexMinor = cursor.getColumnIndex("minor");
                        int indexUuid = cursor.getColumnIndex("uuid");
                        int indexRange = cursor.getColumnIndex("range");

                        do {
                            BeaconModel model = new BeaconModel();
                            model.setName_set(cursor.getString(indexNameSet));
                            model.setName_default(cursor.getString(indexNameDefault));
                            model.setMajor(cursor.getString(indexMajor));
                            model.setMinor(cursor.getString(indexMinor));
                            model.setUuid(cursor.getString(indexUuid));
                            // Range is read as a float, matching the value stored by
                            // addBeaconRegHistoryList.
                            model.setRange(cursor.getFloat(indexRange));

                            models.add(model);

                        } while (cursor.moveToNext());

                    }
                } finally {
                    // Closing in finally releases the cursor even when a read inside the loop
                    // throws.
                    cursor.close();
                }
            }
        } catch (Exception e) {
            // The exception is printed and swallowed, so a caller cannot tell a failed query from
            // an account with no beacons.
            e.printStackTrace();
        }
        return models;
    }

    /**
     * Offset and len reach the provider as text: offset 20 with len 10 is sent as EXTRA_OFFSET
     * "20" and EXTRA_LEN "10". Which rows those values select is decided by the provider's
     * handling of this flag.
     */
    public ListHistoryModel queryHistoryByDomainAccountOffset(Context context, String domain, String user, int offset,
                                                            int len) {
        // Returned empty, never null, when the cursor is null, has no rows, or the query throws.
        ListHistoryModel histories = new ListHistoryModel();
        try {
            Uri punchUri = PunchDataProvider.contentUri.buildUpon()
                    .appendQueryParameter("QUERY_HISTORY_BY_DOMAIN_ACCOUNT_OFFSET", "true")
                    .appendQueryParameter("EXTRA_DOMAIN", domain)
                    .appendQueryParameter("EXTRA_USER", user)
                    .appendQueryParameter("EXTRA_OFFSET", offset + "")
                    .appendQueryParameter("EXTRA_LEN", len + "")
                    .build();
            Cursor cursor = context.getContentResolver().query(punchUri, null, null,
                    null, null);

            if (cursor != null) {
                try {
                    if (cursor.moveToFirst()) {
                        int indexId = cursor.getColumnIndex("id");
                        int indexDomain = cursor.getColumnIndex("domain");
                        int indexUser = cursor.getColumnIndex("user");
                        int indexDatePunch = cursor.getColumnIndex("date_punch");
                        int indexTimePunch = cursor.getColumnIndex("time_punch");
                        int indexTitle = cursor.getColumnIndex("title");
                        int indexStatus = cursor.getColumnIndex("status");
                        int indexPunchMode = cursor.getColumnIndex("punch_mode");
                        int indexTypePunch = cursor.getColumnIndex("type_punch");
                        int indexPunchMethod = cursor.getColumnIndex("punch_method");


                        do {
                            // Each row becomes a fresh PunchHistory built with the caller's
                            // context.
                            PunchHistory punch = new PunchHistory(context);
                            // The id is copied here, so a PunchHistory from this query can be
                            // passed to updatePunchHistory, whose match depends on that id.
                            punch.set_id(cursor.getInt(indexId));
                            punch.set_domain(cursor.getString(indexDomain));
                            punch.set_user(cursor.getString(indexUser));
                            punch.set_date_punch(cursor.getString(indexDatePunch));
                            punch.set_time_punch(cursor.getString(indexTimePunch));
                            punch.set_title(cursor.getString(indexTitle));
                            punch.set_status(cursor.getString(indexStatus));
                            punch.set_type_punch(cursor.getString(indexTypePunch));
                            punch.set_punch_mode(cursor.getString(indexPunchMode));
                            punch.set_punch_method(cursor.getString(indexPunchMethod));

                            histories.add(punch);

                        } while (cursor.moveToNext());

                    }
                } finally {
                    // Same rule as the other queries: the cursor is closed whether or not a read
                    // throws.
                    cursor.close();
                }
            }
        } catch (Exception e) {
            // A failure mid-loop keeps the histories already added and returns them as if the
            // query had ended normally.
            e.printStackTrace();
        }
        return histories;
    }

    /**
     * Fetches one account's rows for the given date. The date is passed through unchanged as text,
     * so it has to be in the same form the caller used for date_punch when the rows were added.
     */
    public ListHistoryModel queryPunchInPerDay(Context context, String domain, String user, String date) {
        // Empty rather than null on a null cursor, no rows, or an exception.
        ListHistoryModel models = new ListHistoryModel();
        try {
            Uri punchUri = PunchDataProvider.contentUri.buildUpon()
                    .appendQueryParameter("QUERY_PUNCH_IN_PER_DAY", "true")
                    .appendQueryParameter("EXTRA_DOMAIN", domain)
                    .appendQueryParameter("EXTRA_USER", user)
                    .appendQueryParameter("EXTRA_DATE", date)
                    .build();

            Cursor cursor = context.getContentResolver().query(punchUri, null, null,
                    null, null);

            if (cursor != null) {
                try {
                    // An empty result skips the index lookup and the loop, leaving the list empty.
                    if (cursor.moveToFirst()) {
                        int indexId = cursor.getColumnIndex("id");
                        int indexDomain = cursor.getColumnIndex("domain");
                        int indexUser = cursor.getColumnIndex("user");
                        int indexDatePunch = cursor.getColumnIndex("date_punch");
                        int indexTimePunch = cursor.getColumnIndex("time_punch");
                        int indexTitle = cursor.getColumnIndex("title");
                        int indexStatus = cursor.getColumnIndex("status");
                        int indexPunchMode = cursor.getColumnIndex("punch_mode");
                        int indexTypePunch = cursor.getColumnIndex("type_punch");
                        int indexPunchMethod = cursor.getColumnIndex("punch_method");

                        do {
                            PunchHistory history = new PunchHistory(context);
                            // All ten punch columns, including id, are copied, so these rows can
                            // also be handed to updatePunchHistory.
                            history.set_id(cursor.getInt(indexId));
                            history.set_domain(cursor.getString(indexDomain));
                            history.set_user(cursor.getString(indexUser));
                            history.set_date_punch(cursor.getString(indexDatePunch));
                            history.set_time_punch(cursor.getString(indexTimePunch));
                            history.set_title(cursor.getString(indexTitle));
                            history.set_status(cursor.getString(indexStatus));
                            history.set_type_punch(cursor.getString(indexTypePunch));
                            history.set_punch_mode(cursor.getString(indexPunchMode));
                            history.set_punch_method(cursor.getString(indexPunchMethod));

                            models.add(history);

                        } while (cursor.moveToNext());

                    }
                } finally {
                    cursor.close();
                }
            }
        } catch (Exception e) {
            // Swallowed like the other queries; the caller sees only the rows read before the
            // failure.
            e.printStackTrace();
        }
        return models;
    }

    /**
     * Same as queryPunchOutPerDay but also sends a status value as EXTRA_STATUS, leaving the
     * provider to narrow the day's rows by it.
     */
    public ListHistoryModel queryPunchOutPerDayWithStatus(Context context, String domain, String user, String date,
                                                        String status) {
        // Empty rather than null when nothing is returned or the query throws.
        ListHistoryModel models = new ListHistoryModel();
        try {
            // The status is appended as a plain parameter, so null, empty and other values are all
            // passed on as given.
            Uri punchUri = PunchDataProvider.contentUri.buildUpon()
                    .appendQueryParameter("QUERY_PUNCH_OUT_PER_DAY_WITH_STATUS", "true")
                    .appendQueryParameter("EXTRA_DOMAIN", domain)
                    .appendQueryParameter("EXTRA_USER", user)
                    .appendQueryParameter("EXTRA_DATE", date)
                    .appendQueryParameter("EXTRA_STATUS", status)
                    .build();

            Cursor cursor = context.getContentResolver().query(punchUri, null, null,
                    null, null);

            if (cursor != null) {
                try {
                    if (cursor.moveToFirst()) {
                        int indexId = cursor.getColumnIndex("id");
                        int indexDomain = cursor.getColumnIndex("domain");
                        int indexUser = cursor.getColumnIndex("user");
                        int indexDatePunch = cursor.getColumnIndex("date_punch");
                        int indexTimePunch = cursor.getColumnIndex("time_punch");
                        int indexTitle = cursor.getColumnIndex("title");
                        int indexStatus = cursor.getColumnIndex("status");
                        int indexPunchMode = cursor.getColumnIndex("punch_mode");
                        int indexTypePunch = cursor.getColumnIndex("type_punch");
                        int indexPunchMethod = cursor.getColumnIndex("punch_method");

                        // Rows are copied exactly as in the other punch queries; only the Uri
                        // parameters differ.
                        do {
                            PunchHistory history = new PunchHistory(context);
                            history.set_id(cursor.getInt(indexId));
                            history.set_domain(cursor.getString(indexDomain));
                            history.set_user(cursor.getString(indexUser));
                            history.set_date_punch(cursor.getString(indexDatePunch));
                            history.set_time_punch(cursor.getString(indexTimePunch));
                            history.set_title(cursor.getString(indexTitle));
                            history.set_status(cursor.getString(indexStatus));
                            history.set_type_punch(cursor.getString(indexTypePunch));
                            history.set_punch_mode(cursor.getString(indexPunchMode));
                            history.set_punch_method(cursor.getString(indexPunchMethod));

                            models.add(history);

                        } while (cursor.moveToNext());

                    }
                } finally {
                    cursor.close();
                }
            }
        } catch (Exception e) {
            // Failures are printed and swallowed, so callers must treat an empty list as either no
            // match or an error.
            e.printStackTrace();
        }
        return models;
    }

    /**
     * Fetches one account's rows for a date under the QUERY_PUNCH_OUT_PER_DAY flag, with no status
     * filter sent.
     */
    public ListHistoryModel queryPunchOutPerDay(Context context, String domain, String user, String date) {
        // Returned empty, never null, on a null cursor, no rows, or an exception.
        ListHistoryModel models = new ListHistoryModel();
        try {
            Uri punchUri = PunchDataProvider.contentUri.buildUpon()
                    .appendQueryParameter("QUERY_PUNCH_OUT_PER_DAY", "true")
                    .appendQueryParameter("EXTRA_DOMAIN", domain)
                    .appendQueryParameter("EXTRA_USER", user)
                    .appendQueryParameter("EXTRA_DATE", date)
                    .build();

            Cursor cursor = context.getContentResolver().query(punchUri, null, null,
                    null, null);

            if (cursor != null) {
                try {
                    if (cursor.moveToFirst()) {
                        int indexId = cursor.getColumnIndex("id");
                        int indexDomain = cursor.getColumnIndex("domain");
                        int indexUser = cursor.getColumnIndex("user");
                        int indexDatePunch = cursor.getColumnIndex("date_punch");
                        int indexTimePunch = cursor.getColumnIndex("time_punch");
                        int indexTitle = cursor.getColumnIndex("title");
                        int indexStatus = cursor.getColumnIndex("status");
                        int indexPunchMode = cursor.getColumnIndex("punch_mode");
                        int indexTypePunch = cursor.getColumnIndex("type_punch");
                        int indexPunchMethod = cursor.getColumnIndex("punch_method");

                        // The loop mirrors queryPunchInPerDay column for column; only the flag on
                        // the Uri differs.
                        do {
                            PunchHistory history = new PunchHistory(context);
                            history.set_id(cursor.getInt(indexId));
                            history.set_domain(cursor.getString(indexDomain));
                            history.set_user(cursor.getString(indexUser));
                            history.set_date_punch(cursor.getString(indexDatePunch));
                            history.set_time_punch(cursor.getString(indexTimePunch));
                            history.set_title(cursor.getString(indexTitle));
                            history.set_status(cursor.getString(indexStatus));
                            history.set_type_punch(cursor.getString(indexTypePunch));
                            history.set_punch_mode(cursor.getString(indexPunchMode));
                            history.set_punch_method(cursor.getString(indexPunchMethod));

                            models.add(history);

                        } while (cursor.moveToNext());

                    }
                } finally {
                    cursor.close();
                }
            }
        } catch (Exception e) {
            // On an exception the rows read so far are still returned.
            e.printStackTrace();
        }
        return models;
    }

    /**
     * Reads tpseq rows for one account and date; date_punch and punch_out_tpseq are the same two
     * columns that addTpSeq and updateTpSeq write. Those methods stamp dates as yyyy-MM-dd, so a
     * date in that form is the one their rows carry.
     */
    public List<TpseqModel> queryTpseqPerDay(Context context, String domain, String user, String date) {
        // Empty rather than null when nothing is found or the query throws.
        List<TpseqModel> models = new ArrayList<>();
        try {
            Uri punchUri = PunchDataProvider.contentUri.buildUpon()
                    .appendQueryParameter("QUERY_TPSEQ_PER_DAY", "true")
                    .appendQueryParameter("EXTRA_DOMAIN", domain)
                    .appendQueryParameter("EXTRA_USER", user)
                    .appendQueryParameter("EXTRA_DATE", date)
                    .build();

            Cursor cursor = context.getContentResolver().query(punchUri, null, null,
                    null, null);

            if (cursor != null) {
                try {
                    if (cursor.moveToFirst()) {
                        int indexId = cursor.getColumnIndex("id");
                        int indexDomain = cursor.getColumnIndex("domain");
                        int indexUser = cursor.getColumnIndex("user");
                        // date_punch feeds the model's date and punch_out_tpseq feeds its tpseq
                        // value.
                        int indexDATEPUNCH = cursor.getColumnIndex("date_punch");
                        int indexTPSEQ = cursor.getColumnIndex("punch_out_tpseq");

                        do {
                            TpseqModel tpseq = new TpseqModel(context);
                            tpseq.set_id(cursor.getInt(indexId));
                            tpseq.setDomain(cursor.getString(indexDomain));
                            tpseq.setUser(cursor.getString(indexUser));
                            tpseq.setDate(cursor.getString(indexDATEPUNCH));
                            // The tpseq is read as text, matching the value passed to put in
                            // addTpSeq.
                            tpseq.setTpseq(cursor.getString(indexTPSEQ));

                            models.add(tpseq);

                        } while (cursor.moveToNext());

                    }
                } finally {
                    cursor.close();
                }
            }
        } catch (Exception e) {
            // Swallowed like the other queries, so an empty list can also mean a failed read.
            e.printStackTrace();
        }
        return models;
    }

    /**
     * Files the tpseq under the day the call runs; no date is taken from the model.
     */
    public void addTpSeq(Context context, TpseqModel model) {
        ContentValues cv = new ContentValues();

        // The yyyy-MM-dd pattern gives a four-digit year, then two-digit month and day joined by
        // hyphens. A SimpleDateFormat built from a pattern alone uses the device's default locale
        // and time zone, so today means the local day. A new formatter is made per call, so no
        // instance is shared between calls.
        SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd");
        String strDate = formatter.format(new Date());

        cv.put("domain", model.getDomain());
        cv.put("user", model.getUser());
        cv.put("date_punch", strDate);
        // The tpseq is stored under punch_out_tpseq, the column queryTpseqPerDay reads back.
        cv.put("punch_out_tpseq", model.getTpseq());

        Uri punchUri = PunchDataProvider.contentUri.buildUpon()
                .appendQueryParameter("ADD_TP_SEQ", "true").build();
        context.getContentResolver().insert(punchUri, cv);
    }

    /**
     * Writes the model's tpseq into the account's row for today, using the same columns addTpSeq
     * fills.
     */
    public void updateTpSeq(Context context, TpseqModel model) {
        ContentValues cv = new ContentValues();

        SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd");
        // Computed separately from the date in addTpSeq, so an add just before local midnight and
        // an update just after produce different dates, and this update's where clause will not
        // match the row that was added.
        String strDate = formatter.format(new Date());

        // Domain and user are both written and used as match keys, so this update cannot move a
        // row to another account.
        cv.put("domain", model.getDomain());
        cv.put("user", model.getUser());
        // The date written is the same string used in the where clause, so a matched row keeps its
        // date_punch.
        cv.put("date_punch", strDate);
        cv.put("punch_out_tpseq", model.getTpseq());

        Uri punchUri = PunchDataProvider.contentUri.buildUpon()
                .appendQueryParameter("UPDATE_TP_SEQ", "true").build();
        // Only today's row of the account is rewritten; earlier days keep their tpseq.
        context.getContentResolver().update(punchUri, cv, "domain= ? and user= ? and date_punch= ?", new String[]{model.getDomain(), model.getUser(), strDate});
    }
}
