/*
 * Wraps a Vector of GPSModel entries with index access, appending, and searches by marker id or by
 * name. updateListAfterRemove rebuilds the list after a deletion: it keeps unchecked entries, plus
 * checked ones still present in a given list. getListGpsChangedLocation picks out the entries
 * whose position changed.
 */
package com.talmedex.nfc_app.model;

import java.util.Vector;

public class ListGPSModel {
    private Vector<GPSModel> list = new Vector<>();

    public Vector<GPSModel> getList() {
        return list;
    }

    public GPSModel get(int _index) {
        return list.get(_index);
    }

    public int getSize() {
        return list.size();
    }

    public void add(GPSModel obj) {
        list.add(obj);
    }

    public void add(GPSModel obj, int _index) {
        list.insertElementAt(obj, _index);
    }

    public void add(ListGPSModel obj) {
        for (int i = 0; i < obj.getSize(); i++) {
            add(obj.get(i));
        }
    }

    public void addAll(ListGPSModel objs) {
        list.addAll(objs.getList());
    }

    public void remove(GPSModel obj) {
        list.remove(obj);
    }

    public GPSModel remove(int _index) {
        return list.remove(_index);
    }

    /**
     * Update list GPS after delete GPS
     *
     * @param listGPSAfterDeleted list of GPS remaining after delete
     */
    public void updateListAfterRemove(ListGPSModel listGPSAfterDeleted) {
        // GPSModel does not override equals, so presence is checked by identity. With A unchecked,
        // B and C checked, and a remaining list [A, C], the result is [A, C] and B is dropped.
        Vector<GPSModel> gpsModelVector = new Vector<>();
        for (int i = 0; i < list.size(); i++) {
            GPSModel gpsModel = list.get(i);
            // not check to delete -> add to list
            if (!gpsModel.isChecked) {
                gpsModelVector.add(gpsModel);
            } else {
                // gps model is checked -> check is deleted or not
                for (int j = 0; j < listGPSAfterDeleted.getSize(); j++) {
                    // if gps is existed on listGPSAfterDeleted
                    // No deleted
                    if (gpsModel.equals(listGPSAfterDeleted.get(j))) {
                        gpsModelVector.add(gpsModel);
                    }
                }
            }
        }
        // Replaces the Vector instead of editing it, so a Vector obtained earlier from getList
        // keeps the old contents.
        list = gpsModelVector;
    }

    public GPSModel findModelByIdMarker(String idMarker) {
        for (int i = 0; i < list.size(); i++) {
            GPSModel model = list.get(i);
            // Returns the first match or null. A model whose idMarker is null makes this call
            // throw NullPointerException.
            if (model.getIdMarker().equals(idMarker)) {
                return model;
            }
        }
        return null;
    }

    public GPSModel findModelByName(String nameLocation) {
        for (int i = 0; i < list.size(); i++) {
            GPSModel model = list.get(i);
            if (model.getName().equals(nameLocation)) {
                return model;
            }
        }
        return null;
    }

    /**
     * The result is a new list, but it holds the same GPSModel objects, so edits to them show in
     * both lists.
     */
    public ListGPSModel getListGpsChangedLocation() {
        ListGPSModel listChangedGps = new ListGPSModel();
        for (int j = 0; j < list.size(); j++) {
            GPSModel gpsModel = list.get(j);
            if (gpsModel.isChangeLocation()) {
                listChangedGps.add(gpsModel);
            }
        }
        return listChangedGps;
    }

    public void clear() {
        list.clear();
    }

}
