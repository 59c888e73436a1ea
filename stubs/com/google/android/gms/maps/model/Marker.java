// Stand-in for the Google Maps SDK (a renderer that needs Play services): a marker the map keeps
// until it is removed or the map is cleared.
package com.google.android.gms.maps.model;

import java.util.List;

public final class Marker {
    private final String id;
    private final MarkerOptions options;
    private final List<Marker> markers;

    public Marker(String id, MarkerOptions options, List<Marker> markers) {
        this.id = id;
        this.options = options;
        this.markers = markers;
    }

    public String getId() {
        return id;
    }

    public LatLng getPosition() {
        return options.position;
    }

    public void setIcon(BitmapDescriptor icon) {
    }

    public void remove() {
        markers.remove(this);
    }
}
