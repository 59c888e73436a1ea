package com.talmedex.nfc_app.ui.map_state_listener;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.google.android.gms.maps.SupportMapFragment;

/**
 * Map fragment whose view is wrapped in a TouchableWrapper that reports touches to the listener set
 * with setOnMapTouchListener().
 */
public class TouchableMapFragment extends SupportMapFragment {

    private static TouchableWrapper.OnMapTouchListener listener;

    /**
     * Sets the listener for the maps created after this call.
     */
    public static void setOnMapTouchListener(TouchableWrapper.OnMapTouchListener onMapTouchListener) {
        listener = onMapTouchListener;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        TouchableWrapper wrapper = new TouchableWrapper(getActivity(), listener);
        wrapper.addView(super.onCreateView(inflater, container, savedInstanceState));
        return wrapper;
    }
}
