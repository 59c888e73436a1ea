/*
 * Adds reverse geocoding to the progress fragment base. getAddressFromLatLng asks Geocoder for at
 * most one address at a LatLng and joins its address lines into one string.
 */
package com.talmedex.nfc_app.ui.base;

import android.location.Address;
import android.location.Geocoder;

import com.google.android.gms.maps.model.LatLng;
import com.talmedex.nfc_app.utils.AppLogger;

import java.io.IOException;
import java.util.List;

public abstract class LocationAddressFragment extends BaseProgressFragment {
    /**
     * Returns null when no address is found and an empty string when Geocoder throws IOException.
     * getFromLocation blocks until it answers, so the calling thread waits for the lookup.
     */
    protected String getAddressFromLatLng(LatLng latLng) {
        Geocoder geocoder = new Geocoder(getActivity());
        try {
            List<Address> addresses = geocoder.getFromLocation(latLng.latitude, latLng.longitude, 1);
            if (addresses == null || addresses.size() <= 0) {
                return null;
            }
            Address address = addresses.get(0);
            StringBuffer strAddress = new StringBuffer();
            // The highest line index is -1 when the address has no lines, which gives an empty
            // string.
            if (address.getMaxAddressLineIndex() >= 0) {
                strAddress.append(address.getAddressLine(0));
            }
            for (int i = 1; i <= address.getMaxAddressLineIndex(); i++) {
                // Lines are joined with " ,": lines "A", "B" and "C" give "A ,B ,C".
                strAddress.append(" ," + address.getAddressLine(i));
            }
            AppLogger.logDebug("address:" + strAddress.toString());
            return strAddress.toString();
        } catch (IOException _e) {
            AppLogger.logDebug("Geocoder ex: " + _e);
            return "";
        }
    }
}
