// Stand-in for the Google Maps SDK (a renderer that needs Play services): a marker image, which the
// stand-in does not draw.
package com.google.android.gms.maps.model;

public final class BitmapDescriptor {
    BitmapDescriptor() {
    }
}
