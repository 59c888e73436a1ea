/*
 * Wraps a Vector of PunchHistory records with index access, insertion, removal and a debug dump to
 * the Android log.
 */
package com.talmedex.nfc_app.model;

import android.util.Log;

import java.util.Vector;

public class ListHistoryModel {
    private Vector<PunchHistory> list = new Vector<PunchHistory>();

    public PunchHistory get(int _index)
    {
        return list.get(_index);
    }

    public int getSize() {
        return list.size();
    }

    public void add(PunchHistory obj) {
        list.add(obj);
    }

    public void add(PunchHistory obj, int _index) {
        list.insertElementAt(obj, _index);
    }

    /**
     * Appends each record of the other list in order; the records themselves are shared, not
     * duplicated.
     */
    public void add(ListHistoryModel obj) {
        for (int i = 0; i < obj.getSize(); i++) {
            add(obj.get(i));
        }
    }

    public void remove(PunchHistory obj) {
        list.remove(obj);
    }

    public PunchHistory remove(int _index) {
        return list.remove(_index);
    }

    public void clear() {
        list.clear();
    }

    public void printLog() {

        for (int i = 0; i < getSize(); i++) {
            PunchHistory punchHistory = get(i);
            // Writes one verbose entry per record under the tag "applog", with status, domain and
            // user on separate lines. Null fields print as "null".
            String log = "Status:" + punchHistory.get_status() + "\n" +
                        "Domain: " + punchHistory.get_domain() + "\n" +
                         "User: " + punchHistory.get_user();
            Log.v("applog", log);
        }

    }
}
