/*
 * Lets an admin pick a GPS point on a Google map, set a radius with a seek bar and save the point
 * under a name. The point lives in one shared GPSModel that map clicks, marker drags, location
 * fixes, cursor rows and the seek bar all overwrite. Each change redraws through showGpsMarker,
 * which clears the map and draws one draggable marker and a circle of the model's range in metres.
 * The host must be an AdminSettingGPSActivity implementing GpsSaveListener; it is told when the
 * fragment's activity is created, feeds it location fixes, and receives the model when the name
 * dialog is confirmed.
 */
package com.talmedex.nfc_app.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.location.Location;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.SeekBar;
import android.widget.TextView;

import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.CircleOptions;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.maps.android.clustering.ClusterManager;
import com.google.maps.android.clustering.view.DefaultClusterRenderer;
import com.talmedex.nfc_app.PunchTimeApp;
import com.talmedex.nfc_app.R;
import com.talmedex.nfc_app.cluster.GpsClusterItem;
import com.talmedex.nfc_app.model.GPSModel;
import com.talmedex.nfc_app.ui.base.LocationAddressFragment;
import com.talmedex.nfc_app.utils.AppPreferences;
import com.talmedex.nfc_app.utils.ToastHelper;
import com.talmedex.nfc_app.utils.TraceLogger;

public class AdminSettingGPSFragment extends LocationAddressFragment
        implements SeekBar.OnSeekBarChangeListener, GoogleMap.OnCameraChangeListener, GoogleMap.OnMapClickListener,
        GoogleMap.OnMarkerDragListener {

	/**
	 * Set by casting the activity in onAttach, so a host that does not implement GpsSaveListener
	 * fails with ClassCastException on attach; cleared on detach, after which confirming the name
	 * dialog saves nothing.
	 */
	private GpsSaveListener listener;
	private ClusterManager<GpsClusterItem> clusterManager;
	/**
	 * Latest device fix pushed in through setLocation; while it is null, showMyLocationMarker
	 * draws nothing and onResume on page 1 shows the loading overlay.
	 */
	private Location location;
	private SeekBar rangeBar = null;
	private TextView rangeText;
	/**
	 * The single point being edited; created in onCreateView only if absent, and replaced by a
	 * fresh model on every onLocationFound.
	 */
	private GPSModel gpsModel;
	private SupportMapFragment mapFragment;
	private GoogleMap map;
	private ImageButton myLocationButton;
	/**
	 * Kept so the previous my-location marker can be removed before a new one is added, leaving at
	 * most one on the map.
	 */
	private Marker myLocationMarker;
	/**
	 * Public and written by the host; onResume only reacts to the value 1.
	 */
	public int selectedPage = 0;

	public Location getLocation() {
		return location;
	}

	public void setLocation(Location location) {
		this.location = location;
	}

	public void setWaitingForLocation(boolean waiting) {
		if (waiting) {
			showProgress(getString(R.string.loading_find_location));
		} else {
			hideProgress(false);
		}
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		listener = (GpsSaveListener) activity;
	}

	@Override
	public void onDetach() {
		super.onDetach();
		listener = null;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_setting_gps, container, false);
		mapFragment = (SupportMapFragment) getChildFragmentManager().findFragmentById(R.id.map);

		// The map arrives asynchronously and map stays null until this callback runs, which is why
		// the map-type menu items and moveToMyLocation check for null.
		mapFragment.getMapAsync(new OnMapReadyCallback() {
			@Override
			public void onMapReady(GoogleMap googleMap) {
				map = googleMap;
				setupMap(map);
			}
		});
		rangeBar = (SeekBar) view.findViewById(R.id.sb_zoom);
		rangeText = (TextView) view.findViewById(R.id.tvRange);
		myLocationButton = (ImageButton) view.findViewById(R.id.btn_my_location);
		// Seeds the range label from the seek bar's starting progress; onProgressChanged keeps it
		// in step afterwards.
		rangeText.setText(String.format(getString(R.string.txt_range), String.valueOf(rangeBar.getProgress())));

		myLocationButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {

				// Requests fresh updates, then recentres at once on the stored previous
				// coordinates, because the new fix only arrives later through onLocationFound.
				getSettingActivity().startLocationUpdates();
				moveToMyLocation();
			}
		});
		// Keeps an existing model when the view is recreated, so the chosen point survives.
		if (gpsModel == null) gpsModel = new GPSModel();

		return view;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// The host is notified only after the views exist and the seek bar listener is attached.
		rangeBar.setOnSeekBarChangeListener(this);
		getSettingActivity().onGpsFragmentCreated();
	}

	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setHasOptionsMenu(true);
	}

	@Override
	public void onResume() {
		super.onResume();
		// Only on page 1 with no fix yet does resuming show the loading overlay;
		// setWaitingForLocation(false) hides it again.
		if (getLocation() == null && selectedPage == 1) {
			Log.d("AdminSettingGPSFragment", "startProgress");
			showProgress(getString(R.string.loading_find_location));
		}
	}

	@Override
	public void onPause() {
		super.onPause();
		Log.d("AdminSettingGPSFragment", "onPause");
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		super.onCreateOptionsMenu(menu, inflater);
		inflater.inflate(R.menu.menu_gps_setting, menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		int id = item.getItemId();
		// handle item selection
		switch (id) {
			case R.id.menu_save_gps:
				// Saving needs a chosen point; without one the method returns false and skips
				// super.
				if (gpsModel != null && gpsModel.getLatlgn() != null) {
					showNameDialog();
				} else {
					return false;
				}

				break;
			case R.id.menu_map_normal:
				if (map != null)
					map.setMapType(GoogleMap.MAP_TYPE_NORMAL);
				break;
			case R.id.menu_map_hybrid:
				if (map != null)
					map.setMapType(GoogleMap.MAP_TYPE_HYBRID);
				break;
			case R.id.menu_map_satelite:
				if (map != null)
					map.setMapType(GoogleMap.MAP_TYPE_SATELLITE);
				break;
			case R.id.menu_map_terrain:
				if (map != null)
					map.setMapType(GoogleMap.MAP_TYPE_TERRAIN);
				break;
			case R.id.action_search:
				TraceLogger.logInfo("TEST TEST:", "action search action search");
				break;
		}
		return super.onOptionsItemSelected(item);
	}

	private void setupMap(GoogleMap map) {
		if (map != null) {
			// Removes any overlays left from an earlier map before listeners are attached.
			map.clear();

			map.getUiSettings().setZoomControlsEnabled(true);
			map.getUiSettings().setCompassEnabled(true);

			configureMarker(new MarkerOptions());
			map.setOnMapClickListener(this);
			map.setOnMarkerDragListener(this);
			// Without either location permission setup stops here, so the my-location button
			// listener and clustering are never set up, while the click and drag listeners
			// registered above still work.
			if (ActivityCompat.checkSelfPermission(getContext(), "android.permission.ACCESS_FINE_LOCATION") != PackageManager.PERMISSION_GRANTED && ActivityCompat.checkSelfPermission(getContext(), "android.permission.ACCESS_COARSE_LOCATION") != PackageManager.PERMISSION_GRANTED) {
				return;
			}
			// The built-in my-location layer stays off; showMyLocationMarker draws its own marker
			// instead.
			map.setMyLocationEnabled(false);
			map.setOnMyLocationButtonClickListener(new GoogleMap.OnMyLocationButtonClickListener() {
				@Override
				public boolean onMyLocationButtonClick() {
					getSettingActivity().startLocationUpdates();
					return false;
				}
			});
			setupClusters();
		}
	}

	/**
	 * The camera targets the previous coordinates stored in AppPreferences, while the marker uses
	 * the location field, so the two can point at different places.
	 */
	public void moveToMyLocation() {
		if (map == null) {
			return;
		}
		LatLng latLng = new LatLng(AppPreferences.getPreviousLatitude(), AppPreferences.getPreviousLongitude());

		showMyLocationMarker();

		moveCamera(latLng);
	}

	private void showMyLocationMarker() {
		if (getLocation() != null) {
			LatLng myLatLng = new LatLng(getLocation().getLatitude(), getLocation().getLongitude());

			MarkerOptions markerOptions = new MarkerOptions();
			markerOptions.position(myLatLng)
					.title("My Location")
					.zIndex(50.0f);
			if (myLocationMarker != null) {
				myLocationMarker.remove();
				myLocationMarker = null;
			}
			myLocationMarker = map.addMarker(markerOptions);
			// Swaps the marker to the my-location drawable after it is added.
			myLocationMarker.setIcon(BitmapDescriptorFactory.fromResource(R.drawable.ic_my_location));
		}
	}

	/**
	 * Only cluster items whose type is "MyLocation" get the custom icon, title and z-index 100;
	 * other items keep the default marker options.
	 */
	private class MyLocationRenderer extends DefaultClusterRenderer<GpsClusterItem> {
		public MyLocationRenderer() {
			super(getActivity(), map, clusterManager);
		}

		@Override
		protected void onBeforeClusterItemRendered(GpsClusterItem item, MarkerOptions markerOptions) {
			if (item.getType() != null && item.getType().equals("MyLocation")) {
				markerOptions
						.icon(BitmapDescriptorFactory.fromResource(R.drawable.ic_my_location))
						.title(item.getTitle())
						.zIndex(100f);
			}
		}
	}

	private void setupClusters() {
		// Camera-idle and marker-click events are forwarded to the cluster manager so it can
		// recluster and handle clicks; the camera-change listener is this fragment's empty method.
		clusterManager = new ClusterManager<>(getActivity(), map);
		clusterManager.setRenderer(new MyLocationRenderer());
		map.setOnCameraIdleListener(clusterManager);
		map.setOnMarkerClickListener(clusterManager);
		map.setOnCameraChangeListener(this);
		clusterManager.cluster();
	}

	private void configureMarker(MarkerOptions markerOptions) {
		try {
			// Falls back to the default hue if setting the blue icon throws.
			markerOptions.icon(BitmapDescriptorFactory.defaultMarker(BitmapDescriptorFactory.HUE_BLUE));
			markerOptions.title(getString(R.string.str_your_position));
		} catch (Exception e) {
			markerOptions.icon(BitmapDescriptorFactory.defaultMarker());
			markerOptions.title(getString(R.string.str_your_position));
		}
	}

	private void showGpsMarker(GoogleMap map, GPSModel model) {
		// Clearing wipes every marker and circle, including the my-location marker, which is why
		// it is redrawn at the end.
		map.clear();

		MarkerOptions markerOptions = new MarkerOptions();
		markerOptions.position(model.getLatlgn());
		markerOptions.title(model.getName());
		markerOptions.icon(PunchTimeApp.getGpsMarkerIcon());
		markerOptions.draggable(true); // Change position;

		Marker marker = map.addMarker(markerOptions);
		// Stores the new marker id on the model; each redraw creates a new marker, so the id
		// changes every time.
		model.setIdMarker(marker.getId());

		CircleOptions circleOptions = new CircleOptions();
		circleOptions.center(model.getLatlgn());
		// Range is the seek bar progress taken as metres, e.g. progress 250 draws a 250 m circle;
		// the fill is translucent green with alpha 0x55.
		circleOptions.radius(model.getRange());
		circleOptions.strokeColor(Color.RED);
		circleOptions.fillColor(0x5500FF00);
		circleOptions.strokeWidth(1.0f);
		map.addCircle(circleOptions);

		showMyLocationMarker();
	}

	private AdminSettingGPSActivity getSettingActivity() {
		return (AdminSettingGPSActivity) getActivity();
	}

	AlertDialog nameDialog = null;

	private void showNameDialog() {
		View dialogView = LayoutInflater.from(getSettingActivity()).inflate(R.layout.prompt_inputname_layout, null, false);
		AlertDialog.Builder builder = new AlertDialog.Builder(getSettingActivity());
		builder.setView(dialogView);
		final EditText nameInput = (EditText) dialogView.findViewById(R.id.editTextDialogUserInput);

		// Prefills only a real name; null, empty or the placeholder "current location" string
		// leaves the field empty with a hint instead.
		if (gpsModel.getName() != null && !gpsModel.getName().equals(getString(R.string.str_gps_maker_current)) && !"".equals(gpsModel.getName())) {
			nameInput.setText(gpsModel.getName());
			nameInput.setSelection(nameInput.getText().length());
		} else {
			nameInput.setHint(getString(R.string.input_gps_name));
		}

		builder.setCancelable(true);
		// Null listeners here and a click listener attached in onShow replace the default handler,
		// so a failed check keeps the dialog open; a successful save does not close it either,
		// dismissNameDialog does.
		builder.setPositiveButton(android.R.string.ok, null);
		builder.setNegativeButton(android.R.string.cancel, null);
		nameDialog = builder.create();

		nameDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.DKGRAY));
		nameDialog.setOnShowListener(new DialogInterface.OnShowListener() {
			@Override
			public void onShow(DialogInterface dialog) {
				Button positiveBtn = nameDialog.getButton(DialogInterface.BUTTON_POSITIVE);
				positiveBtn.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View view) {
						// A blank or whitespace-only name only shows a toast and leaves the dialog
						// open.
						if (TextUtils.isEmpty(nameInput.getText().toString().trim())) {
							ToastHelper.showCenteredToast(getSettingActivity(), getString(R.string.input_gps_name));
							return;
						}
						if (listener != null) {
							gpsModel.setName(nameInput.getText().toString().trim());
							// Range is read from the seek bar at confirm time, so the saved value
							// matches what is shown.
							gpsModel.setRange(rangeBar.getProgress());
							listener.onGpsSave(gpsModel);

						}
					}
				});
			}
		});
		nameDialog.show();

	}

	public void dismissNameDialog() {
		if (nameDialog != null && nameDialog.isShowing()) {
			nameDialog.dismiss();
		}
	}

	/**
	 * Runs once the map is ready. The model is replaced even when location is null, leaving no
	 * point to save. A mock fix opens the warning dialog and stops. With moveCamera false the
	 * model is updated but the point marker is not redrawn.
	 */
	public void onLocationFound(final Location location, final boolean moveCamera) {
		mapFragment.getMapAsync(new OnMapReadyCallback() {
			@Override
			public void onMapReady(GoogleMap googleMap) {
				Log.d("onLocationChange", "doWhenTheFirstCurrentLocation " + moveCamera);
				gpsModel = new GPSModel();
				if (location != null) {
					if (isMockLocation(location)) {
						showMockLocationDialog(getActivity());
						return;
					}
					LatLng currentLocation = new LatLng(location.getLatitude(), location.getLongitude());
					// Name comes from reverse geocoding the fix through the base class.
					gpsModel.setName(getAddressFromLatLng(currentLocation));
					gpsModel.setRange(rangeBar.getProgress());
					gpsModel.setLatlgn(currentLocation);

					if (moveCamera) {
						showGpsMarker(googleMap, gpsModel);
						CameraUpdate cameraUpdate = CameraUpdateFactory.newLatLngZoom(gpsModel.getLatlgn(), (float) 15);
						googleMap.moveCamera(cameraUpdate);
						// Jumps to zoom 15 on the fix, then animates to the same target.
						googleMap.animateCamera(cameraUpdate);
					}
					showMyLocationMarker();
				}
			}
		});

	}

	private Dialog locationDialog;

	public void showMockLocationDialog(final Activity activity) {
		// Records the mock detection in preferences before the dialog appears.
		AppPreferences.setPreviousMockLocation(true);
		AlertDialog.Builder builder = new AlertDialog.Builder(activity);
		builder.setTitle(R.string.dialog_title_gps);
		builder.setMessage(R.string.str_gps_disable_mock_location);
		builder.setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				activity.startActivity(new Intent(Settings.ACTION_APPLICATION_DEVELOPMENT_SETTINGS));
			}
		});
		builder.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				// Cancelling closes the whole activity, since the dialog cannot be dismissed
				// otherwise.
				activity.finish();
			}
		});

		builder.setCancelable(false);
		// Builds a new dialog only if none is showing, so repeated mock fixes do not stack
		// dialogs.
		if (locationDialog == null || !locationDialog.isShowing()) {
			locationDialog = builder.create();
			locationDialog.show();
		}
	}

	private void moveCamera(LatLng latLng) {
		CameraUpdate cameraUpdate = CameraUpdateFactory.newLatLngZoom(latLng, (float) 15);
		map.moveCamera(cameraUpdate);
		map.animateCamera(cameraUpdate);
	}

	private boolean isMockLocation(Location location) {

		TraceLogger.logVerbose("VKD", "Provider : " + location.getProvider());
		boolean isMock = false;
		// From API 18 the per-fix mock flag is used; on older systems the global allow-mock
		// setting is read, and any value other than "0" counts as mock.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
			isMock = location.isFromMockProvider();
		} else {
			isMock = !Settings.Secure.getString(getActivity().getContentResolver(), Settings.Secure.ALLOW_MOCK_LOCATION).equals("0");
		}
		return isMock;
	}

	public void redrawFromCursor(Cursor cursor) {
		Log.d("AdminSettingGPSFragment", "reDrawLocationSearch");
		Cursor mCursor = cursor;
		while (mCursor.moveToNext()) {
			// Column 0 is the name, columns 1 and 2 hold latitude and longitude as strings; each
			// row overwrites the model and redraws, so the last row is what remains, keeping the
			// previous range.
			gpsModel.setLatlgn(new LatLng(Double.parseDouble(mCursor.getString(1)), Double.parseDouble(mCursor.getString(2))));
			gpsModel.setName(mCursor.getString(0));
			showGpsMarker(map, gpsModel);
			CameraUpdate cameraUpdate = CameraUpdateFactory.newLatLngZoom(gpsModel.getLatlgn(), (float) 15);
			map.moveCamera(cameraUpdate);
			map.animateCamera(cameraUpdate);
		}
	}

	@Override
	public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
		// Updates only the label while dragging; the circle is redrawn on release in
		// onStopTrackingTouch.
		rangeText.setText(String.format(getString(R.string.txt_range), String.valueOf(rangeBar.getProgress())));
	}

	@Override
	public void onStartTrackingTouch(SeekBar seekBar) {

	}

	@Override
	public void onStopTrackingTouch(SeekBar seekBar) {
		// The new range is applied and redrawn only once a point exists; before that the bar
		// changes just the label.
		if (gpsModel != null && gpsModel.getLatlgn() != null) {
			gpsModel.setRange(seekBar.getProgress());
			showGpsMarker(map, gpsModel);
			showMyLocationMarker();
		}
	}

	@Override
	public void onCameraChange(CameraPosition cameraPosition) {

	}

	@Override
	public void onMarkerDrag(Marker marker) {

	}

	@Override
	public void onMapClick(LatLng latLng) {
		// Moves the point to the tap and names it by reverse geocoding, then recentres the camera
		// on the stored previous location, not on the tapped point.
		gpsModel.setLatlgn(latLng);
		gpsModel.setName(getAddressFromLatLng(latLng));
		showGpsMarker(map, gpsModel);

		moveToMyLocation();
	}

	@Override
	public void onMarkerDragStart(Marker marker) {
		// Marks the model as moved by dragging; the flag is not reset here.
		gpsModel.setChangeLocation(true);
	}

	@Override
	public void onMarkerDragEnd(Marker marker) {
		// Takes the drop position from the marker; the redraw then replaces that marker with a new
		// one.
		LatLng latLng = marker.getPosition();
		gpsModel.setLatlgn(latLng);
		gpsModel.setName(getAddressFromLatLng(latLng));
		showGpsMarker(map, gpsModel);

		showMyLocationMarker();
	}

	public interface GpsSaveListener {
		void onGpsSave(GPSModel gpsModel);
	}

}
