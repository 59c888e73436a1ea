// Stand-in for the Google Maps SDK (a renderer that needs Play services): a circle the map keeps
// until it is removed or the map is cleared.
package com.google.android.gms.maps.model;

import java.util.List;

public final class Circle {
    private final CircleOptions options;
    private final List<Circle> circles;

    public Circle(CircleOptions options, List<Circle> circles) {
        this.options = options;
        this.circles = circles;
    }

    public LatLng getCenter() {
        return options.center;
    }

    public void remove() {
        circles.remove(this);
    }
}
