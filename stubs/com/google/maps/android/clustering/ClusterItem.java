// Stand-in for maps-utils clustering (needs the Google Maps SDK): an item placed on the map.
package com.google.maps.android.clustering;

import com.google.android.gms.maps.model.LatLng;

public interface ClusterItem {
    LatLng getPosition();
}
