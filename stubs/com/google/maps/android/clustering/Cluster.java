// Stand-in for maps-utils clustering (needs the Google Maps SDK): items shown together at one point.
package com.google.maps.android.clustering;

import com.google.android.gms.maps.model.LatLng;

import java.util.Collection;

public interface Cluster<T extends ClusterItem> {
    LatLng getPosition();

    Collection<T> getItems();
}
