/*
 * Wraps a Vector of NFCModel entries with index access, appending, a log dump of names, and a
 * filter that drops entries marked for deletion.
 */
package com.talmedex.nfc_app.model;

import android.util.Log;

import java.util.Vector;

public class ListNFCModel {
    private Vector<NFCModel> list = new Vector<>();

    public NFCModel get(int index) {
        return list.get(index);
    }

    public int getSize() {
        return list.size();
    }

    public void add(NFCModel obj) {
        list.add(obj);
    }

    public void add(NFCModel obj, int _index) {
        list.insertElementAt(obj, _index);
    }

    public void add(ListNFCModel obj) {
        for (int i = 0; i < obj.getSize(); i++) {
            add(obj.get(i));
        }
    }

    public void clear() {
        list.clear();
    }

    public void printLog() {

        for (int i = 0; i < getSize(); i++) {
            NFCModel nfcModel = get(i);
            Log.v("applog", "nfc name:" + nfcModel.name);
        }

    }

    /**
     * Keeps, in order, the entries whose isCheckedDelete is false. They go into a new list that
     * shares the same NFCModel objects, and an empty list gives an empty result.
     */
    public ListNFCModel getListCheckNFC() {
        ListNFCModel listCheckNFC = new ListNFCModel();
        for (int i = 0; i < list.size(); i++) {
            NFCModel nfcModel = list.get(i);
            if (!nfcModel.isCheckedDelete){
                listCheckNFC.add(nfcModel);
            }
        }
        return listCheckNFC;
    }
}
