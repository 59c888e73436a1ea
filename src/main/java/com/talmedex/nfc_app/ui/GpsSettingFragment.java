/*
 * Lets an admin place a geofence on a Google map and save it. The geofence is a draggable marker
 * with a circle whose radius comes from a seek bar. An optional GPSModel argument is copied into
 * `originalGps` before any edit. Map clicks, marker drags, the seek bar and loadFromCursor then
 * change the working `gpsModel` and redraw it with drawGeofence. The device location reaches the
 * fragment through setLocation. Until then a progress indicator stays up, and it is drawn as a
 * separate marker on top. Saving asks for a name in a dialog and hands both the untouched original
 * and the edited model to the host activity through OnGpsSavedListener.
 */
package com.talmedex.nfc_app.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.database.Cursor;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.location.Location;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.CircleOptions;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.talmedex.nfc_app.PunchTimeApp;
import com.talmedex.nfc_app.R;
import com.talmedex.nfc_app.model.GPSModel;
import com.talmedex.nfc_app.model.RectD;
import com.talmedex.nfc_app.ui.base.LocationAddressFragment;
import com.talmedex.nfc_app.utils.AppLogger;
import com.talmedex.nfc_app.utils.ToastHelper;

public class GpsSettingFragment extends LocationAddressFragment implements SeekBar.OnSeekBarChangeListener,
        GoogleMap.OnMapClickListener, GoogleMap.OnMarkerDragListener {

    /**
     * Snapshot of the model as it was passed in. It is handed unchanged to the listener as the old
     * value, and loadFromCursor does not touch it.
     */
    GPSModel originalGps;

    /**
     * Working model that every edit changes. It is null when the fragment was created without a
     * model, and then onMapReady draws nothing.
     */
    private GPSModel gpsModel;

    /**
     * Host activity, set in onAttach and cleared in onDetach. The save button checks it for null.
     */
    private OnGpsSavedListener listener;

    private GoogleMap googleMap;
    SupportMapFragment mapFragment;

    private SeekBar rangeBar = null;

    private TextView rangeText;
    private ImageView myLocationButton;
    private Marker myLocationMarker;

    /**
     * Stays null until setLocation is called. While it is null, onResume shows a progress
     * indicator and the my-location code does nothing.
     */
    private Location currentLocation;

    /**
     * Kept in a field so the host can close the name dialog later through dismissDialog.
     */
    AlertDialog dialog = null;

    /**
     * A single reused instance: each getVisibleBounds call overwrites the object that an earlier
     * call returned.
     */
    private RectD visibleBounds = new RectD(0, 0, 0, 0);

    //this variable use for bundle GPSModel parcealable
    private static final String GPS_KEY = "gps_key";

    /**
     * A null bundle leaves the fragment with no arguments, so onActivityCreated loads no model.
     */
    public static GpsSettingFragment newInstance(final Bundle args) {
        final GpsSettingFragment fragment = new GpsSettingFragment();
        if (args != null) {
            fragment.setArguments(args);
        }
        return fragment;
    }

    /**
     * A null model leaves the key out of the bundle, so `gpsModel` and `originalGps` stay null.
     */
    public static GpsSettingFragment newInstance(final GPSModel gpsModel) {
        final Bundle args = new Bundle();
        if (gpsModel != null) {
            args.putParcelable(GPS_KEY, gpsModel);
        }
        return newInstance(args);
    }

    public Location getLocation() {
        return currentLocation;
    }

    /**
     * Hides the progress that onResume showed while no location was known.
     */
    public void setLocation(final Location location) {
        this.currentLocation = location;
        hideProgress(false);
    }

    @Override
    public void onAttach(final Activity activity) {
        super.onAttach(activity);
        // Throws ClassCastException if the host activity does not implement OnGpsSavedListener.
        listener = (OnGpsSavedListener) activity;
    }

    @Override
    public void onDetach() {
        super.onDetach();
        this.listener = null;
    }

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setHasOptionsMenu(true);
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
        final View view = inflater.inflate(R.layout.fragment_setting_gps, container, false);

        // Runs only after inflate, because the map fragment with id map only exists once the
        // layout that declares it has been inflated.
        mapFragment = (SupportMapFragment) getChildFragmentManager().findFragmentById(R.id.map);

        rangeBar = (SeekBar) view.findViewById(R.id.sb_zoom);
        rangeText = (TextView) view.findViewById(R.id.tvRange);
        myLocationButton = (ImageView) view.findViewById(R.id.btn_my_location);
        myLocationButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View view) {
                // Starts location updates, then moves using whatever location is already held.
                // With none yet, moveToMyLocation does nothing.
                getSettingActivity().startLocationUpdates();
                moveToMyLocation();
            }
        });
        // Shows the bar's default progress before any model is applied.
        rangeText.setText(String.format(getString(R.string.txt_range), String.valueOf(rangeBar.getProgress())));

        return view;
    }

    @Override
    public void onActivityCreated(final Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        final Bundle args = getArguments();
        if (args != null && args.containsKey(GPS_KEY)) {
            gpsModel = args.getParcelable(GPS_KEY);
            // A copy is taken so that the later edits to `gpsModel` leave the original values
            // intact for the save callback.
            originalGps = gpsModel.copy();
        }

        // The map arrives asynchronously. Until onMapReady runs, `googleMap` is null, which is why
        // the menu handlers and moveToMyLocation check it.
        mapFragment.getMapAsync(new OnMapReadyCallback() {
            @Override
            public void onMapReady(final GoogleMap map) {
                googleMap = map;
                setupMap(googleMap);
                // initialize map and setup markers if already exists
                if (gpsModel != null) {
                    // The seek bar listener is attached only when a model exists, because
                    // onStopTrackingTouch writes into `gpsModel`.
                    rangeBar.setProgress(gpsModel.getRange());
                    rangeBar.setOnSeekBarChangeListener(GpsSettingFragment.this);

                    // set range, geofence if already exist
                    rangeText.setText(String.format(getString(R.string.txt_range),
                            String.valueOf(rangeBar.getProgress())));
                    drawGeofence(gpsModel);
                    CameraUpdate updateLocation =
                            CameraUpdateFactory.newLatLngZoom(gpsModel.getLatlgn(), 15.0f);
                    googleMap.moveCamera(updateLocation);
                    googleMap.animateCamera(updateLocation);
                }
            }
        });
    }

    @Override
    public void onResume() {
        super.onResume();

        if (getLocation() == null) {
            // Stays visible until setLocation hides it.
            showProgress(getString(R.string.loading_find_location));
        }
    }

    @Override
    public void onCreateOptionsMenu(final Menu menu, final MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);

        inflater.inflate(R.menu.menu_gps_setting, menu);
    }

    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {
        switch (item.getItemId()) {
            case R.id.menu_save_gps:
                showNameDialog();
                break;
            case R.id.menu_map_normal:
                if (googleMap != null) {
                    googleMap.setMapType(GoogleMap.MAP_TYPE_NORMAL);
                }
                break;
            case R.id.menu_map_satelite:
                if (googleMap != null) {
                    googleMap.setMapType(GoogleMap.MAP_TYPE_SATELLITE);
                }
                break;
            case R.id.menu_map_terrain:
                if (googleMap != null) {
                    googleMap.setMapType(GoogleMap.MAP_TYPE_TERRAIN);
                }
                break;
            case R.id.menu_map_hybrid:
                if (googleMap != null) {
                    googleMap.setMapType(GoogleMap.MAP_TYPE_HYBRID);
                }
                break;
        }
        // Every branch falls through to the superclass result, so this method never itself reports
        // the item as handled.
        return super.onOptionsItemSelected(item);
    }

    private void setupMap(final GoogleMap map) {
        if (map != null) {

            // The built-in location layer is off; showMyLocationMarker draws its own marker
            // instead.
            map.setMyLocationEnabled(false);
            map.getUiSettings().setZoomControlsEnabled(true);
            map.setOnMapClickListener(this);
            map.setOnMarkerDragListener(this);
            map.setOnMyLocationButtonClickListener(new GoogleMap.OnMyLocationButtonClickListener() {
                @Override
                public boolean onMyLocationButtonClick() {
                    getSettingActivity().startLocationUpdates();
                    // Returning false lets the map carry out its default response after location
                    // updates are started.
                    return false;
                }
            });
        }
    }

    public void moveToMyLocation() {
        // The map arrives asynchronously; until then there is nothing to move or mark.
        if (getLocation() != null && googleMap != null) {
            LatLng latLng = new LatLng(getLocation().getLatitude(), getLocation().getLongitude());
            zoomTo(latLng);
            showMyLocationMarker();
        }
    }

    /**
     * Expects `googleMap` to be ready; its only caller checks that first.
     */
    private void zoomTo(final LatLng point) {
        CameraUpdate updateLocation = CameraUpdateFactory.newLatLngZoom(point, 15.0f);
        googleMap.moveCamera(updateLocation);
        googleMap.animateCamera(updateLocation);
    }

    private void drawGeofence(final GPSModel gps) {
        AppLogger.logDebug("DrawCircle");

        // clear() also removes the my-location marker, which is why the last step redraws it. The
        // stale `myLocationMarker` reference is removed once more before a new marker replaces it.
        googleMap.clear();

        final MarkerOptions markerOptions = new MarkerOptions();
        markerOptions.position(gps.getLatlgn());
        markerOptions.title(gps.getName());
        markerOptions.icon(PunchTimeApp.getGpsMarkerIcon());
        // Draggable so that onMarkerDragEnd can move the geofence.
        markerOptions.draggable(true);

        // Instantiates a new CircleOptions object and defines the center and radius
        CircleOptions circleOptions = new CircleOptions();
        circleOptions.center(gps.getLatlgn());
        // The range goes straight in as the circle radius, which the map API takes in metres. For
        // example, a range of 200 draws a 200 m circle.
        circleOptions.radius((double) gps.getRange());
        circleOptions.strokeColor(Color.RED);
        circleOptions.fillColor(0x5500ff00);
        circleOptions.strokeWidth(2.0f);

        googleMap.addCircle(circleOptions);
        googleMap.addMarker(markerOptions);
        showMyLocationMarker();
    }

    private void showNameDialog() {
        LayoutInflater li = LayoutInflater.from(getActivity());
        final View promptsView = li.inflate(R.layout.prompt_inputname_layout, null, false);

        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(getActivity());

        alertDialogBuilder.setView(promptsView);

        final EditText editText = (EditText) promptsView.findViewById(R.id.editTextDialogUserInput);
        // Prefilled with the original name rather than the edited one. Moving the cursor to the
        // end lets typing append to it.
        editText.setText(originalGps.getName());
        //move cursor to last position
        editText.setSelection(editText.getText().length());

        // set dialog buttons
        alertDialogBuilder
                .setCancelable(true)
                .setPositiveButton(android.R.string.ok, null)
                .setNegativeButton(android.R.string.cancel, null);

        // create alert dialog
        dialog = alertDialogBuilder.create();
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.DKGRAY));
        // The positive button gets a null listener in the builder and its real listener here.
        // getButton only returns the button once the dialog is shown, and a listener set directly
        // on the button stops the automatic dismiss, so an empty name keeps the dialog open.
        dialog.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(final DialogInterface dialogInterface) {
                Button button = dialog.getButton(AlertDialog.BUTTON_POSITIVE);
                button.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(final View view) {
                        //validate name, keep dialog open if name is not entered
                        if (TextUtils.isEmpty(editText.getText().toString().trim())) {
                            ToastHelper.showCenteredToast(getActivity(), getString(R.string.input_gps_name));
                        } else {
                            // The emptiness check uses the trimmed text, but the name stored is
                            // the text exactly as typed.
                            gpsModel.setName(editText.getText().toString());
                            if (listener != null) {
                                // The dialog stays open after this call; closing it is left to
                                // dismissDialog.
                                listener.onGpsSaved(originalGps, gpsModel);
                            }
                        }
                    }
                });
            }
        });


        // show it
        dialog.show();
    }

    /**
     * Does nothing when no dialog was ever built or it is already closed.
     */
    public void dismissDialog() {
        if (dialog != null && dialog.isShowing()) {
            dialog.dismiss();
        }
    }

    // loads a new gps from the cursor ( do not save on original gps )
    public void loadFromCursor(Cursor data) {
        // Column 0 is the name and columns 1 and 2 are latitude and longitude as text. Each row
        // overwrites the model and redraws, so the last row wins and an empty cursor changes
        // nothing. Text that is not a number makes parseDouble throw NumberFormatException.
        while (data.moveToNext()) {
            gpsModel.setLatlgn(new LatLng(Double.parseDouble(data.getString(1)),
                    Double.parseDouble(data.getString(2))));
            gpsModel.setName(data.getString(0));
            drawGeofence(gpsModel);
            CameraUpdate updateLocation =
                    CameraUpdateFactory.newLatLngZoom(gpsModel.getLatlgn(), 15.0f);
            googleMap.moveCamera(updateLocation);
            googleMap.animateCamera(updateLocation);
        }
    }

    private AdminSettingGPSModifyActivity getSettingActivity() {
        // Requires the host to be an AdminSettingGPSModifyActivity; any other host makes the cast
        // throw.
        return (AdminSettingGPSModifyActivity) getActivity();
    }

    @Override
    public void onMapClick(final LatLng latLng) {
        gpsModel.setLatlgn(latLng);

        // A click replaces any typed or loaded name with the address the base class looks up for
        // the point.
        gpsModel.setName(getAddressFromLatLng(latLng));

        drawGeofence(gpsModel);
    }


    @Override
    public void onMarkerDrag(final Marker marker) {
    }

    @Override
    public void onMarkerDragEnd(final Marker marker) {
        // Only the geofence marker is draggable, so this is always the new position of the
        // geofence centre.
        LatLng location = marker.getPosition();

        gpsModel.setLatlgn(location);

        gpsModel.setName(getAddressFromLatLng(location));

        drawGeofence(gpsModel);
    }

    @Override
    public void onMarkerDragStart(final Marker marker) {

    }

    @Override
    public void onProgressChanged(final SeekBar seekBar, final int progress, final boolean fromUser) {
        // The label follows the drag live, while the model and circle change only on release in
        // onStopTrackingTouch.
        rangeText.setText(String.format(getString(R.string.txt_range), String.valueOf(rangeBar.getProgress())));
    }

    @Override
    public void onStartTrackingTouch(final SeekBar seekBar) {

    }

    @Override
    public void onStopTrackingTouch(final SeekBar seekBar) {
        // Dropping the bar at 350 sets the range to 350 and redraws the circle with a 350 m
        // radius.
        gpsModel.setRange(seekBar.getProgress());

        drawGeofence(gpsModel);
    }

    /**
     * Uses `googleMap` without checking it, so callers must run after the map is ready. Removing
     * the previous marker keeps at most one my-location marker, and zIndex 50 draws it above the
     * geofence marker.
     */
    public void showMyLocationMarker() {
        if (getLocation() != null) {
            final LatLng point = new LatLng(getLocation().getLatitude(), getLocation().getLongitude());
            if (point != null) {
                final MarkerOptions markerOptions = new MarkerOptions();
                markerOptions.position(point)
                        .title("My Location")
                        .zIndex(50f);

                if (myLocationMarker != null) {
                    myLocationMarker.remove();
                    myLocationMarker = null;
                }
                myLocationMarker = googleMap.addMarker(markerOptions);
                myLocationMarker.setIcon(BitmapDescriptorFactory.fromResource(R.drawable.ic_my_location));
            }
        }
    }

    /**
     * Orders each pair so the smaller value is stored first, whichever corner held it. For
     * example, a northeast latitude of 10 and a southwest latitude of 5 give left 5 and right 10.
     * Longitudes are ordered the same way into top and bottom.
     */
    private RectD getVisibleBounds() {
        LatLngBounds latLngBounds = googleMap.getProjection().getVisibleRegion().latLngBounds;

        double left = 0.0;
        double right = 0.0;
        double top = 0.0;
        double bottom = 0.0;

        if (latLngBounds.northeast.latitude < latLngBounds.southwest.latitude) {
            left = latLngBounds.northeast.latitude;
            right = latLngBounds.southwest.latitude;
        } else {
            right = latLngBounds.northeast.latitude;
            left = latLngBounds.southwest.latitude;
        }

        if (latLngBounds.northeast.longitude < latLngBounds.southwest.longitude) {
            top = latLngBounds.northeast.longitude;
            bottom = latLngBounds.southwest.longitude;
        } else {
            bottom = latLngBounds.northeast.longitude;
            top = latLngBounds.southwest.longitude;
        }

        visibleBounds.set(left, top, bottom, right);

        // Returns the shared `visibleBounds` instance, not a fresh one.
        return visibleBounds;
    }

    public void refreshIfVisible() {
        // redraw my location marker if it is in visible region
        if (googleMap != null && getVisibleBounds().contains(getLocation().getLongitude(), getLocation().getLatitude())) {
            // Recentres the camera at zoom 15 on the current location and redraws its marker.
            moveToMyLocation();
            showMyLocationMarker();
        }
    }

    // Gps saved listener, notified with the original and the edited gps
    public interface OnGpsSavedListener {
        /**
         * `oldGps` is the snapshot taken at creation and `newGps` is the edited working model,
         * named in the dialog.
         */
        void onGpsSaved(GPSModel oldGps, GPSModel newGps);
    }
}
