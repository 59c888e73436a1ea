package com.talmedex.nfc_app.model;

import android.content.Context;

import com.talmedex.nfc_app.database.PunchHistoryDao;

import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * The tpseq of the day's punch-out that the server returned, kept per domain and user through
 * PunchHistoryDao, so that a later punch-out of the same day sends it back.
 */
public class TpseqModel {
    private Context mContext;
    private int _id;
    private String domain;
    private String user;
    private String date;
    private String tpseq;

    public TpseqModel(Context context) {
        mContext = context;
    }

    /**
     * Today as the tpseq rows store it (yyyy-MM-dd).
     */
    public static String getCurrentDate() {
        return new SimpleDateFormat("yyyy-MM-dd").format(new Date());
    }

    /**
     * Adds the row of the day, or replaces the tpseq of the one already stored.
     */
    public void save() {
        PunchHistoryDao dao = PunchHistoryDao.getInstance();
        if (dao.queryTpseqPerDay(mContext, domain, user, getCurrentDate()).isEmpty()) {
            dao.addTpSeq(mContext, this);
        } else {
            dao.updateTpSeq(mContext, this);
        }
    }

    public void set_id(int id) {
        this._id = id;
    }

    public String getDomain() {
        return domain;
    }

    public void setDomain(String domain) {
        this.domain = domain;
    }

    public String getUser() {
        return user;
    }

    public void setUser(String user) {
        this.user = user;
    }

    public void setDate(String date) {
        this.date = date;
    }

    public String getTpseq() {
        return tpseq;
    }

    public void setTpseq(String tpseq) {
        this.tpseq = tpseq;
    }
}
