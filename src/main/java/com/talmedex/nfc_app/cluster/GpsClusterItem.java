package com.talmedex.nfc_app.cluster;

import com.google.android.gms.maps.model.LatLng;
import com.google.maps.android.clustering.ClusterItem;

/**
 * A GPS place on the map: its position, name, range in metres and type ("MyLocation" for the user).
 */
public class GpsClusterItem implements ClusterItem {
    private final LatLng position;
    private final String title;
    private final int range;
    private final String type;

    public GpsClusterItem(LatLng position, String title, String snippet, int range, String type) {
        this.position = position;
        this.title = title;
        this.range = range;
        this.type = type;
    }

    @Override
    public LatLng getPosition() {
        return position;
    }

    public String getTitle() {
        return title;
    }

    public int getRange() {
        return range;
    }

    public String getType() {
        return type;
    }
}
