/*
 * Holds one punch history record as text fields plus a numeric id and code. It persists itself
 * through the PunchHistoryDao singleton, using the Context passed at construction. Domain and user
 * default to the last values kept in AppPreferences, read when the object is created. save adds
 * the record and update rewrites it through the same DAO.
 */
package com.talmedex.nfc_app.model;

import android.content.Context;

import com.talmedex.nfc_app.database.PunchHistoryDao;
import com.talmedex.nfc_app.utils.AppPreferences;

public class PunchHistory {
    /**
     * Kept only to hand to PunchHistoryDao in save and update.
     */
    private Context mContext;
    private String _status;
    /**
     * Field initializers run before the constructor body, so each new record takes AppPreferences'
     * last domain and username at that moment. Later preference changes do not affect it.
     */
    private String _domain = AppPreferences.getLastDomain();
    private String _user = AppPreferences.getLastUsername();
    private String _type_punch;
    private String _punch_mode;
    private String _time_punch;
    private String _date_punch;
    private String _title;
    private String _tpseq;
    private int _id;
    private int _code;
    private String _punch_method;
    /**
     * Public as well as having accessors, so it can be set without set_late.
     */
    public String _late;

    public String get_punch_method() {
        return _punch_method;
    }

    public void set_punch_method(String mPunchMethod) {
        this._punch_method = mPunchMethod;
    }

    public String get_tpseq() {
        return _tpseq;
    }

    public void set_tpseq(String mTpseq) {
        this._tpseq = mTpseq;
    }

    public PunchHistory(Context context) {
        mContext = context;
    }

    public int get_code() {
        return _code;
    }

    public void set_code(int _code) {
        this._code = _code;
    }

    public String get_late() {
        return _late;
    }

    public void set_late(String mLate) {
        this._late = mLate;
    }

    public String get_punch_mode() {
        return _punch_mode;
    }

    public void set_punch_mode(String punchMode) {
        this._punch_mode = punchMode;
    }

    public int get_id() {
        return _id;
    }

    public void set_id(int id) {
        this._id = id;
    }

    public String get_domain() {
        return _domain;
    }

    public void set_domain(String domain) {
        this._domain = domain;
    }

    public String get_user() {
        return _user;
    }

    public void set_user(String user) {
        this._user = user;
    }

    public String get_date_punch() {
        return _date_punch;
    }

    public void set_date_punch(String mDatePunch) {
        this._date_punch = mDatePunch;
    }

    public String get_time_punch() {
        return _time_punch;
    }

    public void set_time_punch(String mTimePunch) {
        this._time_punch = mTimePunch;
    }

    public String get_title() {
        return _title;
    }

    public void set_title(String mTitle) {
        this._title = mTitle;
    }

    public String get_status() {
        return _status;
    }

    public void set_status(String mStatus) {
        this._status = mStatus;
    }

    public String get_type_punch() {
        return _type_punch;
    }

    public void set_type_punch(String mTypePunch) {
        this._type_punch = mTypePunch;
    }

    /**
     * Both save and update pass this whole object, so every field set beforehand reaches the DAO
     * in a single call.
     */
    public void save() {
        PunchHistoryDao mPunchHistoryDao = PunchHistoryDao.getInstance();
        mPunchHistoryDao.addPunchHistory(mContext, this);
    }

    /**
     * Which stored row this object matches is decided inside PunchHistoryDao.updatePunchHistory.
     */
    public void update() {
        PunchHistoryDao mPunchHistoryDao = PunchHistoryDao.getInstance();
        mPunchHistoryDao.updatePunchHistory(mContext, this);
    }


}
