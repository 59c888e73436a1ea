/*
 * Embeds a TouchableMapFragment as a child fragment in the R.id.map_user container and hands
 * subclasses a GoogleMap through onMapAvailable. onViewCreated finds or adds the child fragment,
 * and onResume then asks it for the map asynchronously, so the fragment must exist before the
 * first resume. The map field is the shared state: null means a request is still due, and only the
 * getMapAsync callback sets it.
 */
package com.talmedex.nfc_app.ui.base;

import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.View;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.talmedex.nfc_app.R;
import com.talmedex.nfc_app.ui.map_state_listener.TouchableMapFragment;

public abstract class BaseMapFragment extends BaseProgressFragment implements OnMapReadyCallback {

    protected GoogleMap map;

    private TouchableMapFragment mapFragment;

    public BaseMapFragment() {

    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // A new view has a new map, so a map kept from an earlier view is requested again on resume.
        map = null;
        initMapFragment();
    }

    @Override
    public void onResume() {
        super.onResume();
        initMap();
    }

    private void initMapFragment() {
        FragmentManager fm = getChildFragmentManager();
        // Reusing a child fragment already registered under the container id keeps a recreated
        // view from stacking a second map fragment.
        mapFragment = (TouchableMapFragment) fm.findFragmentById(R.id.map_user);

        if (mapFragment == null) {
            // Subclasses can override createMapFragment to supply their own TouchableMapFragment.
            mapFragment = (TouchableMapFragment) createMapFragment();
            FragmentTransaction ft = fm.beginTransaction();
            ft.add(R.id.map_user, mapFragment);
            ft.commit();
        }
    }

    protected TouchableMapFragment createMapFragment() {
        return new TouchableMapFragment();
    }

    protected TouchableMapFragment getMapFragment() {
        return mapFragment;
    }

    private void initMap() {
        // Once a map has arrived, later resumes skip the request.
        if (map == null) {
            mapFragment.getMapAsync(new OnMapReadyCallback() {

                @Override
                public void onMapReady(GoogleMap googleMap) {
                    map = googleMap;
                    // onMapAvailable runs only with a non-null map, so subclasses can use the
                    // field there without a check.
                    if (map != null) {
                        onMapAvailable();
                    }
                }
            });
        }
    }

    protected abstract void onMapAvailable();

}
