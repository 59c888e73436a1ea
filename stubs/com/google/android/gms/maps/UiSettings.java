// Stand-in for the Google Maps SDK (a renderer that needs Play services): the map's own controls,
// which the stand-in does not draw.
package com.google.android.gms.maps;

public final class UiSettings {
    public void setZoomControlsEnabled(boolean enabled) {
    }

    public void setCompassEnabled(boolean enabled) {
    }
}
