// Stand-in for the Google Maps SDK (a renderer that needs Play services): a marker image, kept by
// its drawable resource (0 for the default pin) and hue.
package com.google.android.gms.maps.model;

public final class BitmapDescriptor {
    final int resourceId;
    final float hue;

    BitmapDescriptor(int resourceId, float hue) {
        this.resourceId = resourceId;
        this.hue = hue;
    }
}
