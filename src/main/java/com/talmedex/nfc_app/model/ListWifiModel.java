/*
 * Wraps a Vector of WifiModel entries with appending, removal, and a filter for entries not marked
 * for deletion. A merge method skips networks whose MAC is already present.
 */
package com.talmedex.nfc_app.model;

import com.talmedex.nfc_app.service.client.model.WifiModel;

import java.util.Vector;

public class ListWifiModel {
    private Vector<WifiModel> list = new Vector<>();

    public Vector<WifiModel> getList() {
        return list;
    }

    public WifiModel get(int index) {
        return list.get(index);
    }

    public int getSize() {
        return list.size();
    }

    public void add(WifiModel obj) {
        list.add(obj);
    }

    public void add(WifiModel obj, int _index) {
        list.insertElementAt(obj, _index);
    }

    public void add(ListWifiModel obj) {
        for (int i = 0; i < obj.getSize(); i++) {
            add(obj.get(i));
        }
    }

    public void addAll(ListWifiModel objs) {
        list.addAll(objs.getList());
    }

    /**
     * Each added entry joins this list before the next check, so duplicates inside the incoming
     * list are skipped too. Merging [X, Y, X] into an empty list gives [X, Y], comparing by
     * getWifiMac.
     */
    public void addListNotDupplicate(ListWifiModel listWifiModel) {
        for (int i = 0; i < listWifiModel.getSize(); i++) {
            WifiModel wifiModel = listWifiModel.get(i);
            // If wifi modal not exists -> add
            // Otherwise, ignore
            if (!checkExist(wifiModel)) {
                add(wifiModel);
            }
        }
    }

    public void clear() {
        list.clear();
    }

    public void remove(WifiModel model) {
        list.remove(model);
    }

    /**
     * Keeps the entries whose isCheckedDelete is false, in a new list that shares the same
     * WifiModel objects.
     */
    public ListWifiModel getListCheckWifi() {
        ListWifiModel listCheckWifi = new ListWifiModel();
        for (int i = 0; i < list.size(); i++) {
            WifiModel wifiModel = list.get(i);
            if (!wifiModel.isCheckedDelete){
                listCheckWifi.add(wifiModel);
            }
        }
        return listCheckWifi;
    }

    /**
     * Check if it is exists in list on local
     *
     * @param wifiModelCheck wifi to look for
     */
    private boolean checkExist(WifiModel wifiModelCheck) {
        boolean isExist = false;
        for (int j = 0; j < getSize(); j++) {
            WifiModel wifiModelLoc = get(j);
            // Compare wifiMac to check exist or not
            if (wifiModelLoc.getWifiMac().equals(wifiModelCheck.getWifiMac())) {
                isExist = true;
                break;
            }

        }
        return isExist;
    }
}
