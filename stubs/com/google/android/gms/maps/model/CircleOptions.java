// Stand-in for the Google Maps SDK (a renderer that needs Play services): what a new circle shows.
// The stand-in draws nothing, so it keeps only the centre.
package com.google.android.gms.maps.model;

public final class CircleOptions {
    LatLng center;

    public CircleOptions center(LatLng center) {
        this.center = center;
        return this;
    }

    public CircleOptions radius(double radius) {
        return this;
    }

    public CircleOptions strokeColor(int color) {
        return this;
    }

    public CircleOptions fillColor(int color) {
        return this;
    }

    public CircleOptions strokeWidth(float width) {
        return this;
    }
}
