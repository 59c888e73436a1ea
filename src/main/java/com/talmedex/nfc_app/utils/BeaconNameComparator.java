/*
 * Orders beacons alphabetically by default name, ignoring case.
 */
package com.talmedex.nfc_app.utils;

import com.talmedex.nfc_app.model.BeaconModel;

import java.util.Comparator;

public class BeaconNameComparator implements Comparator<BeaconModel> {

    @Override
    public int compare(BeaconModel f1, BeaconModel f2) {
        // A null default name on either beacon throws NullPointerException.
        return f1.getName_default().compareToIgnoreCase(f2.getName_default());
    }

}
