// Stand-in for maps-utils clustering (needs the Google Maps SDK): groups each item not yet taken with
// the items within 100 dp of it at the given zoom, on a Mercator world 256 dp wide at zoom 0.
package com.google.maps.android.clustering.algo;

import com.google.android.gms.maps.model.LatLng;
import com.google.maps.android.clustering.Cluster;
import com.google.maps.android.clustering.ClusterItem;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

public class NonHierarchicalDistanceBasedAlgorithm<T extends ClusterItem> {
    private final List<T> items = new ArrayList<T>();

    public void addItem(T item) {
        items.add(item);
    }

    public void clearItems() {
        items.clear();
    }

    public Set<Cluster<T>> getClusters(double zoom) {
        double span = 100 / Math.pow(2, (int) zoom) / 256;
        Set<Cluster<T>> clusters = new LinkedHashSet<Cluster<T>>();
        Set<T> taken = new HashSet<T>();
        for (T candidate : items) {
            if (taken.add(candidate)) {
                StaticCluster<T> cluster = new StaticCluster<T>(candidate.getPosition());
                cluster.items.add(candidate);
                for (T item : items) {
                    if (!taken.contains(item) && Math.abs(x(item) - x(candidate)) <= span / 2 && Math.abs(y(item) - y(candidate)) <= span / 2) {
                        taken.add(item);
                        cluster.items.add(item);
                    }
                }
                clusters.add(cluster);
            }
        }
        return clusters;
    }

    private static double x(ClusterItem item) {
        return item.getPosition().longitude / 360 + 0.5;
    }

    private static double y(ClusterItem item) {
        double sin = Math.sin(Math.toRadians(item.getPosition().latitude));
        return 0.5 - Math.log((1 + sin) / (1 - sin)) / (4 * Math.PI);
    }

    private static class StaticCluster<T extends ClusterItem> implements Cluster<T> {
        private final LatLng position;
        final List<T> items = new ArrayList<T>();

        StaticCluster(LatLng position) {
            this.position = position;
        }

        @Override
        public LatLng getPosition() {
            return position;
        }

        @Override
        public Collection<T> getItems() {
            return items;
        }
    }
}
