/*
 * Shows a map of configured GPS places and offers punch, enter/leave and AMTS actions when the
 * device is inside a place's range. The host activity pushes the place list through setGpsResponse
 * and showGpsMarkers, which feed a cluster manager; each location fix goes through
 * onLocationChanged to move the camera and through onLocationUpdate to pick the selected place,
 * fill nearbyGpsModels and set inRange. The button and layout visibility depends on those fields
 * plus setting flags reloaded in onResume. Range circles are redrawn after camera movement,
 * debounced through a Handler, and when clusters change. Button presses go back to the activity
 * through PunchActionListener.
 */
package com.talmedex.nfc_app.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.graphics.Color;
import android.location.Location;
import android.os.Bundle;
import android.os.Handler;
import android.os.Vibrator;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.talmedex.nfc_app.R;
import com.talmedex.nfc_app.cluster.GpsClusterItem;
import com.talmedex.nfc_app.model.GPSModel;
import com.talmedex.nfc_app.model.RectD;
import com.talmedex.nfc_app.service.client.IBGetListGpsResponse;
import com.talmedex.nfc_app.service.client.common.AppSettingResponse;
import com.talmedex.nfc_app.ui.adapter.PlaceListAdapter;
import com.talmedex.nfc_app.ui.base.BaseMapFragment;
import com.talmedex.nfc_app.ui.map_state_listener.TouchableMapFragment;
import com.talmedex.nfc_app.ui.map_state_listener.TouchableWrapper;
import com.talmedex.nfc_app.utils.AppPreferences;
import com.talmedex.nfc_app.utils.GeoDistance;
import com.talmedex.nfc_app.utils.TraceLogger;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Set;

public class GpsPunchFragment extends BaseMapFragment implements View.OnClickListener, GoogleMap.OnCameraChangeListener,
    GoogleMap.OnCameraIdleListener, TouchableWrapper.OnMapTouchListener {
  private static final double[] RADIUS_STEPS = {180.0, 160.0, 144.0, 120.0, 96.0};
  private LinearLayout enterLeaveLayout, buttonPunchLayout, amtsLayout;
  private ImageButton punchInButton, punchOutButton, currentLocationButton, reportEnterButton, reportLeaveButton, amtsButton;
  private boolean inRange;
  private Handler handler;
  private RelativeLayout mapLayout;
  private com.google.android.gms.maps.model.Marker myLocationMarker;
  private Location currentLocation;
  /**
   * Place chosen by onLocationUpdate for single-choice actions; null when no place is in range,
   * which makes the punch and report buttons do nothing.
   */
  GPSModel selectedGps;
  private boolean mapTouched;
  private boolean inOutEnabled;
  private boolean amtsEnabled;
  private com.google.maps.android.clustering.ClusterManager<GpsClusterItem> clusterManager;
  /**
   * Kept as a field so refreshCircles can ask it for clusters directly at the current zoom.
   */
  com.google.maps.android.clustering.algo.NonHierarchicalDistanceBasedAlgorithm clusterAlgorithm;
  GpsClusterRenderer clusterRenderer;
  /**
   * Every place whose range contains the last fix; rebuilt on each onLocationUpdate and used by
   * the chooser dialog and the AMTS callback.
   */
  private ArrayList<GPSModel> nearbyGpsModels;
  private IBGetListGpsResponse gpsResponse;
  private AppSettingResponse appSetting;
  /**
   * A negative value means the next moveMapToPosition call zooms to 15; any other value makes it
   * only pan and keep the current zoom.
   */
  float zoomLevel;
  
  private PunchActionListener listener;
  
  public GpsPunchFragment() {
    // Starts negative so the first camera move also sets the zoom.
    zoomLevel = -1;
    inOutEnabled = false;
    inRange = false;
    refreshTask = new MapRefreshTask(this);
    handler = new Handler();
    amtsEnabled = false;
       // One instance reused by getVisibleBounds, which overwrites and returns it on every call.
       visibleBounds = new RectD(0, 0, 0, 0);
       gpsCircles = new HashMap<String, com.google.android.gms.maps.model.Circle>();
  }
  
  /**
   * One shared Runnable, so scheduleCircleRefresh can cancel a pending run before posting again.
   */
  private MapRefreshTask refreshTask;

  /**
   * The host activity must implement this; onAttach casts it and every button action ends in one
   * of these calls.
   */
  public interface PunchActionListener {
    public void onPunchIn(GPSModel gps);

    public void onPunchOut(GPSModel gps);

    public void onReportEnter(GPSModel gps);

    public void onReportLeave(GPSModel gps);

    public void onAmtsSelected(ArrayList<GPSModel> gpsModels);
  }

  /**
   * Debounces circle refreshes: each camera change cancels the pending run and posts a new one, so
   * a pan producing many changes leads to one refresh about 1000 ms after the last change.
   */
  private void scheduleCircleRefresh() {
    handler.removeCallbacks(refreshTask);
    handler.postDelayed(refreshTask, 1000);
  }

  @Override
  public void onMapTouchDown() {
    TraceLogger.logVerbose("VKD", "TOUCH : ");
    // Stops onLocationChanged from recentring the map until a location button clears the flag.
    mapTouched = true;
  }

  @Override
  public void onMapTouchUp() {
  }

  @Override
  public void onMapReady(GoogleMap googleMap) {

    // setupClusterManager is also called from onMapAvailable, and each call replaces the previous
    // cluster manager, renderer and algorithm.
    setupClusterManager();
  }

  @Override
  public void onCameraIdle() {
    Log.d("GPSPunchFragment", "onCameraIdle");
  }

  public void setLocationEnabled(boolean enabled) {
    if (map != null) {
      map.setMyLocationEnabled(enabled);
    }
  }

  public Location getCurrentLocation() {
    return currentLocation;
  }

  public void setCurrentLocation(Location currentLocation) {
    this.currentLocation = currentLocation;
  }

  @Override
  public void onAttach(Activity activity) {
    super.onAttach(activity);
    // Throws ClassCastException if the activity does not implement PunchActionListener.
    listener = (PunchActionListener) activity;
  }

  @Override
  public void onDetach() {
    super.onDetach();
    listener = null;
  }

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    View view = inflater.inflate(R.layout.fragment_gps_punch, container, false);
    buttonPunchLayout = (LinearLayout) view.findViewById(R.id.layout_button_punch);
    enterLeaveLayout = (LinearLayout) view.findViewById(R.id.ln_enter_leave);
    amtsLayout = (LinearLayout) view.findViewById(R.id.layout_amts);
    punchInButton = (ImageButton) view.findViewById(R.id.btn_punch_in);

    punchOutButton = (ImageButton) view.findViewById(R.id.btn_punch_out);
    reportEnterButton = (ImageButton) view.findViewById(R.id.btn_report_enter);
    reportLeaveButton = (ImageButton) view.findViewById(R.id.btn_report_leave);
    currentLocationButton = (ImageButton) view.findViewById(R.id.btn_current_location);
    amtsButton = (ImageButton) view.findViewById(R.id.btn_amts);
    mapLayout = (RelativeLayout) view.findViewById(R.id.layout_map);
    punchInButton.setOnClickListener(this);

    punchOutButton.setOnClickListener(this);
    reportEnterButton.setOnClickListener(this);
    reportLeaveButton.setOnClickListener(this);
    currentLocationButton.setOnClickListener(this);
    amtsButton.setOnClickListener(this);

    // Called for its side effect of preparing the map fragment; the returned value is not kept
    // here.
    getMapFragment();

    // Static registration, so map touches reach this fragment's onMapTouchDown.
    TouchableMapFragment.setOnMapTouchListener(this);
    // Runs before onResume loads the setting flags, so it starts with the enter/leave row hidden.
    updatePunchButtonVisibility();
    return view;

  }

  @Override
  public void onActivityCreated(Bundle savedInstanceState) {
    super.onActivityCreated(savedInstanceState);
    setHasOptionsMenu(true);
  }

  @Override
  public void onResume() {
    super.onResume();
    // Reloads the flags on every resume so setting changes apply when returning to the screen.
    updateSettingFlags();
    TraceLogger.logVerbose("VKD", "GPSPunchFragment Resume disable punch button");
    // disable punch button
    buttonPunchLayout.setVisibility(View.GONE);
    enterLeaveLayout.setVisibility(View.GONE);
    amtsLayout.setVisibility(View.GONE);
    // Clears the last fix so buttons only reappear after a fresh onLocationUpdate.
    setCurrentLocation(null);
    // Progress is shown only when a place list is already loaded.
    if (getGpsResponse() != null) {
      showProgress(getString(R.string.loading_find_location));
    }
  }

  private void updateSettingFlags() {
    appSetting = AppPreferences.loadAppSetting();
    boolean newApi;
    newApi = AppPreferences.isNewApi();
    // The older API gives only the in/out flag; amtsEnabled then keeps whatever value it already
    // had.
    if (!newApi) {
      inOutEnabled = AppPreferences.getInOut() == 1;
    } else {
      // With no stored setting or attributes both flags keep their previous values.
      if (appSetting != null && appSetting.getAttr() != null) {
        amtsEnabled = (appSetting.getAttr().getAmts() == 1);
        inOutEnabled = (appSetting.getAttr().getInout() == 1);
      }
    }
  }

  /**
   * Returns the screen to the no-fix state; it matches onResume except that it also removes the
   * location marker and shows no progress.
   */
  public void resetPunchState() {
    buttonPunchLayout.setVisibility(View.GONE);
    enterLeaveLayout.setVisibility(View.GONE);
    amtsLayout.setVisibility(View.GONE);
    setCurrentLocation(null);
    if (myLocationMarker != null) {
      myLocationMarker.remove();
      myLocationMarker = null;
    }
  }

  @Override
  public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
    super.onCreateOptionsMenu(menu, inflater);
    inflater.inflate(R.menu.menu_gps_punch, menu);

  }

  @Override
  public boolean onOptionsItemSelected(MenuItem item) {
    switch (item.getItemId()) {
      case R.id.menu_map_normal:

        map.setMapType(GoogleMap.MAP_TYPE_NORMAL);
        break;
      case R.id.menu_map_hybrid:
        map.setMapType(GoogleMap.MAP_TYPE_HYBRID);
        break;
      case R.id.menu_map_satelite:
        map.setMapType(GoogleMap.MAP_TYPE_SATELLITE);
        break;
      case R.id.menu_map_terrain:
        map.setMapType(GoogleMap.MAP_TYPE_TERRAIN);
        break;
      // Only this case consumes the event directly; the map type cases fall through to the
      // superclass call.
      case android.R.id.home:
        getActivity().onBackPressed();
        return true;
    }
    return super.onOptionsItemSelected(item);
  }

  @Override
  protected void onMapAvailable() {
    setupClusterManager();

    // Runs after setupClusterManager, which already needs map, so map must be non-null when this
    // hook fires.
    map.getUiSettings().setZoomControlsEnabled(true);
    map.getUiSettings().setCompassEnabled(true);
    map.setOnMyLocationButtonClickListener(new GoogleMap.OnMyLocationButtonClickListener() {

      @Override
      public boolean onMyLocationButtonClick() {
        // Restarts updates, hands camera control back to location tracking and forces a zoom back
        // to 15 via the negative zoomLevel; the camera first goes to the last stored coordinates.
        getPunchActivity().startLocationUpdates();
        mapTouched = false;
        zoomLevel = -15;
        LatLng latLng = new LatLng(AppPreferences.getPreviousLatitude(), AppPreferences.getPreviousLongitude());
        moveMapToPosition(latLng);
        // Returning true suppresses the map's built-in move to the current location.
        return true;
      }
    });

  }

  /**
   * Does nothing without a current fix; otherwise it replaces any earlier marker, so at most one
   * location marker exists.
   */
  private void showMyLocationMarker() {

    // Show marker on the map
    if (getCurrentLocation() != null) {
      LatLng latlng = new LatLng(getCurrentLocation().getLatitude(), getCurrentLocation().getLongitude());
      Log.d("GPSPunchFragment", "addMyPossionMarker: " + latlng);

      com.google.android.gms.maps.model.MarkerOptions markerOptions = new com.google.android.gms.maps.model.MarkerOptions();
      // The z-index of 50 draws the marker above markers with a lower z-index, such as the cluster
      // markers if they keep the default.
      markerOptions.position(latlng).title("My Location").zIndex(50.0f);
      if (myLocationMarker != null) {
        myLocationMarker.remove();
        myLocationMarker = null;
      }
      myLocationMarker = map.addMarker(markerOptions);
      myLocationMarker.setIcon(com.google.android.gms.maps.model.BitmapDescriptorFactory.fromResource(R.drawable.ic_my_location));
    }

  }

  @Override
  public void onCameraChange(CameraPosition cameraPosition) {
    scheduleCircleRefresh();
  }

  @Override
  public void onPause() {

    super.onPause();
    // The marker is added again by the next showMyLocationMarker call from a cluster change,
    // marker reload or location change.
    if (myLocationMarker != null) {
      myLocationMarker.remove();
      myLocationMarker = null;
    }
  }

  @Override
  public void onClick(View v) {
    switch (v.getId()) {
      case R.id.btn_punch_in:
        // With more than one place in range the user picks from a dialog; with one, the selected
        // place goes straight to the listener; with none, the press is ignored.
        if (selectedGps != null) {
          if (nearbyGpsModels.size() > 1) {
            showPlaceChooser(v.getId());
          } else {
            listener.onPunchIn(selectedGps);
          }
        }
        break;
      case R.id.btn_punch_out:
        if (selectedGps != null) {
          if (nearbyGpsModels.size() > 1) {
            showPlaceChooser(v.getId());
          } else {
            listener.onPunchOut(selectedGps);
          }
        }
        break;
      case R.id.btn_report_enter:
        if (selectedGps != null) {
          if (nearbyGpsModels.size() > 1) {
            showPlaceChooser(v.getId());
          } else {
            listener.onReportEnter(selectedGps);
          }
        }
        break;
      case R.id.btn_report_leave:
        if (selectedGps != null) {
          if (nearbyGpsModels.size() > 1) {
            showPlaceChooser(v.getId());
          } else {
            listener.onReportLeave(selectedGps);
          }
        }
        break;
      case R.id.btn_current_location:

        // Ignored until a fix exists; the camera goes to the stored previous coordinates and
        // zoomLevel -15 makes moveMapToPosition zoom back to 15.
        if (getCurrentLocation() != null) {
          getPunchActivity().startLocationUpdates();
          mapTouched = false;
          zoomLevel = -15;
          LatLng latLng = new LatLng(AppPreferences.getPreviousLatitude(), AppPreferences.getPreviousLongitude());
          moveMapToPosition(latLng);
        }
        break;
      case R.id.btn_amts:
        // Passes the current in-range list, which may be empty or null before any location update.
        listener.onAmtsSelected(nearbyGpsModels);
        break;

      default:
        break;
    }
  }

  private List<GPSModel> getNearbyGpsModels() {
    return nearbyGpsModels;
  }

  private GPSPunchActivity getPunchActivity() {
    // Casts without checking, so this fragment must be hosted by GPSPunchActivity.
    return (GPSPunchActivity) getActivity();
  }

  private void updatePunchButtonVisibility() {
    // The enter/leave row is shown only when the in/out setting is on and the last fix was in
    // range.
    if (inOutEnabled) {
      if (inRange) {

        enterLeaveLayout.setVisibility(View.VISIBLE);
      } else {
        enterLeaveLayout.setVisibility(View.GONE);
      }
    } else {
      enterLeaveLayout.setVisibility(View.GONE);
    }
  }

  private void setupClusterManager() {
    // The manager must be assigned first because the GpsClusterRenderer constructor reads the
    // clusterManager field.
    clusterManager = new com.google.maps.android.clustering.ClusterManager<GpsClusterItem>(getActivity(), map);
    clusterRenderer = new GpsClusterRenderer();
    clusterManager.setRenderer(clusterRenderer);
    // Camera idle goes to the cluster manager, which reclusters and calls onClustersChanged;
    // camera changes go to this fragment for the debounced circle refresh.
    map.setOnCameraIdleListener(clusterManager);
    map.setOnMarkerClickListener(clusterManager);
    map.setOnCameraChangeListener(this);
    clusterAlgorithm = new com.google.maps.android.clustering.algo.NonHierarchicalDistanceBasedAlgorithm<GpsClusterItem>();
    clusterManager.setAlgorithm(clusterAlgorithm);

  }

  /**
   * Works asynchronously through getMapAsync, so the camera moves only once the map callback runs.
   */
  public void moveMapToPosition(final LatLng latLng) {

    Log.d("VKD", "moveMapToMyPosition");

    getMapFragment().getMapAsync(new com.google.android.gms.maps.OnMapReadyCallback() {
      @Override
      public void onMapReady(GoogleMap googleMap) {
        map = googleMap;

        showMyLocationMarker();
        if (map != null) {
          
          // Example: after a location button sets zoomLevel to -15, this branch zooms to 15 and
          // stores 15, so later fixes only pan and keep any zoom the user chose.
          if (zoomLevel < 0) {
            zoomLevel = 15;
          
            com.google.android.gms.maps.CameraUpdate cu = com.google.android.gms.maps.CameraUpdateFactory.newLatLngZoom(latLng, zoomLevel);
            map.moveCamera(cu);
          } else {
            com.google.android.gms.maps.CameraUpdate cu = com.google.android.gms.maps.CameraUpdateFactory.newLatLng(latLng);
            
            map.moveCamera(cu);
          }
        }
      }
    });
  }

  /**
   * Picks the place to act on from the loaded list and updates the range-dependent views; if no
   * list or an empty list is loaded, only the fix and an empty nearbyGpsModels are set and
   * selectedGps is left as it was.
   */
  public void onLocationUpdate(final android.location.Location location) {
    
    setCurrentLocation(location);
    Log.d("VKD", "locationUpdate: " + getGpsResponse() + Thread.currentThread().getName());
    double distance = 0;
    nearbyGpsModels = new ArrayList<GPSModel>();
    List<GPSModel> listGPS = null;
    if (getGpsResponse() != null) {
      listGPS = getGpsResponse().getGpsModelList();
    }
    if (listGPS != null && listGPS.size() > 0) {
      // Starts from the first place: its distance and range margin (distance minus range, negative
      // when inside) seed the search.
      selectedGps = listGPS.get(0);
      distance = GeoDistance.calculateDistance(location.getLatitude(), location.getLongitude(), listGPS.get(0).getLatlgn().latitude,
          listGPS.get(0).getLatlgn().longitude);
      listGPS.get(0).setRangeCurrent(distance);
      double nearest = distance - listGPS.get(0).getRange();
      // replcae selected gps

      for (int i = 0; i < listGPS.size(); i++) {
        double distanceNew = GeoDistance.calculateDistance(location.getLatitude(), location.getLongitude(),
            listGPS.get(i).getLatlgn().latitude, listGPS.get(i).getLatlgn().longitude);
        listGPS.get(i).setRangeCurrent(distanceNew);

        double currentNearest = distanceNew - listGPS.get(i).getRange();
        if (currentNearest < 0) {
          if (distance > distanceNew || nearest >= 0) {
            selectedGps = listGPS.get(i);
            nearest = currentNearest;
          }
          if (nearest < 0) {
            nearbyGpsModels.add(listGPS.get(i));
          }
        }
      }
      Log.d("GPSPunchFragment", "list gps report: " + nearbyGpsModels.size());
      // Out of range clears the selection and re-arms the vibration, so the next entry into range
      // vibrates again.
      inRange = nearest < 0;
      if (!inRange) {
        selectedGps = null;
        vibrated = false;
      }

      vibrateOnce(getActivity(), inRange);

      // With AMTS enabled the punch row stays hidden and the AMTS row replaces it.
      buttonPunchLayout.setVisibility(inRange && !amtsEnabled ? View.VISIBLE : View.GONE);
      if (inRange && amtsEnabled) {
        amtsLayout.setVisibility(View.VISIBLE);
        final RelativeLayout.LayoutParams param = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT,
            RelativeLayout.LayoutParams.WRAP_CONTENT);
        // Places the map above the AMTS row so that row does not cover it.
        param.addRule(RelativeLayout.ABOVE, R.id.layout_amts);
        mapLayout.setLayoutParams(param);

      } else {
        amtsLayout.setVisibility(View.GONE);
      }
      updatePunchButtonVisibility();
    }

  }

  /**
   * Default clustering, except that each cluster change also redraws range circles for unclustered
   * places and restores a missing location marker.
   */
  private class GpsClusterRenderer extends com.google.maps.android.clustering.view.DefaultClusterRenderer<GpsClusterItem> {

    public GpsClusterRenderer() {
      super(getActivity(), map, clusterManager);
    }

    @Override
    public boolean shouldRenderAsCluster(com.google.maps.android.clustering.Cluster<GpsClusterItem> cluster) {
      return super.shouldRenderAsCluster(cluster);
    }

    @Override
    public void onClustersChanged(Set<? extends com.google.maps.android.clustering.Cluster<GpsClusterItem>> clusters) {
      super.onClustersChanged(clusters);
      // Old circles are removed first so that each circle on the map has an entry in gpsCircles.
      if (gpsCircles != null) {
        for (com.google.android.gms.maps.model.Circle c : gpsCircles.values()) {
          c.remove();
        }
        gpsCircles.clear();
      }

      float cirlceStroke = 1;
      // Falls back to a stroke of 1 when the fragment is detached.
      if (getActivity() != null) {
        cirlceStroke = getActivity().getResources().getDimension(R.dimen.circle_stroke_width);
      }
      RectD bounds = getVisibleBounds();
      for (com.google.maps.android.clustering.Cluster<GpsClusterItem> cluster : clusters) {
        if (!shouldRenderAsCluster(cluster)) {
          // Not a Cluster.
          for (GpsClusterItem item : cluster.getItems()) {

            // Circles are drawn only for visible items at zoom 10 or more; the key is the position
            // text, so two places at the same coordinates share one circle.
            if (bounds.contains(item.getPosition().longitude, item.getPosition().latitude) && map.getCameraPosition().zoom >= 10
                && !gpsCircles.containsKey(item.getPosition().toString())) {
              com.google.android.gms.maps.model.Circle circle = map.addCircle(new com.google.android.gms.maps.model.CircleOptions().center(item.getPosition())
                  .fillColor(0x5500FF00).strokeWidth(cirlceStroke).strokeColor(Color.RED).radius((double) item.getRange()));
              gpsCircles.put(circle.getCenter().toString(), circle);

            }

          }
        }
      }

      if (myLocationMarker == null) {
        showMyLocationMarker();
      }

      Log.d("GPSPunchFragment", "onClustersChanged" + 0);
    }

    @Override
    protected void onBeforeClusterItemRendered(GpsClusterItem item, com.google.android.gms.maps.model.MarkerOptions markerOptions) {

    }

    @Override
    protected void onBeforeClusterRendered(com.google.maps.android.clustering.Cluster<GpsClusterItem> cluster, com.google.android.gms.maps.model.MarkerOptions markerOptions) {
      super.onBeforeClusterRendered(cluster, markerOptions);
    }

    @Override
    protected void onClusterRendered(com.google.maps.android.clustering.Cluster<GpsClusterItem> cluster, com.google.android.gms.maps.model.Marker marker) {

    }
  }

  /**
   * Holds the fragment weakly so a pending delayed post does not keep a destroyed fragment alive;
   * it does nothing once the fragment is gone or has no map.
   */
  private static class MapRefreshTask implements Runnable {
    private WeakReference<GpsPunchFragment> fragment;

    public MapRefreshTask(GpsPunchFragment fragment) {
      this.fragment = new WeakReference<GpsPunchFragment>(fragment);
    }

    @Override
    public void run() {
      GpsPunchFragment g = fragment.get();
      if (g != null && g.map != null) {

        g.refreshCircles();
      }

    }
  }

  /**
   * Set after one vibration and cleared by onLocationUpdate when out of range, so vibration
   * happens once per entry into range.
   */
  private boolean vibrated = false;

  /**
   * Same circle drawing as onClustersChanged, but the clusters come straight from clusterAlgorithm
   * at the current zoom, so it can run after a camera change without waiting for the cluster
   * manager.
   */
  private void refreshCircles() {

    if (gpsCircles != null) {
      for (com.google.android.gms.maps.model.Circle c : gpsCircles.values()) {
        c.remove();
      }
      gpsCircles.clear();
    }

    float cirlceStroke = 1;
    if (getActivity() != null) {
      cirlceStroke = getActivity().getResources().getDimension(R.dimen.circle_stroke_width);
    }
    // Requires setupClusterManager to have run; clusterAlgorithm and clusterRenderer are null
    // before that.
    Set<com.google.maps.android.clustering.Cluster<GpsClusterItem>> clusters = clusterAlgorithm.getClusters(map.getCameraPosition().zoom);
    RectD bounds = getVisibleBounds();

    for (com.google.maps.android.clustering.Cluster<GpsClusterItem> cluster : clusters) {
      if (!clusterRenderer.shouldRenderAsCluster(cluster)) {
        for (GpsClusterItem item : cluster.getItems()) {

          if (bounds.contains(item.getPosition().longitude, item.getPosition().latitude) && map.getCameraPosition().zoom >= 10
              && !gpsCircles.containsKey(item.getPosition().toString())) {

            com.google.android.gms.maps.model.Circle circle = map.addCircle(new com.google.android.gms.maps.model.CircleOptions().center(item.getPosition())
                .fillColor(0x5500FF00).strokeWidth(cirlceStroke).strokeColor(Color.RED).radius((double) item.getRange()));
            gpsCircles.put(circle.getCenter().toString(), circle);

          }
        }
      }

    }
  }

  /**
   * Does nothing without a context, for example when the fragment is detached.
   */
  private void vibrateOnce(Context context, boolean on) {
    TraceLogger.logDebug("GPSPunchFragment", "context == " + context + " :: canVibration == " + on);

    if (context == null) {
      return;
    }
    if (on && !vibrated) {
      Vibrator v = (Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE);
      // Vibrates for 300 ms.
      v.vibrate(300);
      vibrated = true;
    }
  }

  private RectD visibleBounds;
  private HashMap<String, com.google.android.gms.maps.model.Circle> gpsCircles;

  private RectD getVisibleBounds() {
    double top, left, bottom, right;
    // Requires map; the result lies in the shared visibleBounds object, so a caller must read it
    // before the next call.
    LatLngBounds bounds = map.getProjection().getVisibleRegion().latLngBounds;
    // top and left get the smaller latitude and longitude of the visible corners
    if (bounds.northeast.latitude < bounds.southwest.latitude) {
      top = bounds.northeast.latitude;
      bottom = bounds.southwest.latitude;
    } else {
      bottom = bounds.northeast.latitude;
      top = bounds.southwest.latitude;
    }

    if (bounds.northeast.longitude < bounds.southwest.longitude) {
      left = bounds.northeast.longitude;
      right = bounds.southwest.longitude;
    } else {
      right = bounds.northeast.longitude;
      left = bounds.southwest.longitude;
    }

    // The argument order is top, left, right, bottom.
    visibleBounds.set(top, left, right, bottom);
    return visibleBounds;
  }

  /**
   * Replaces all markers and circles with the given list; map.clear also removes the location
   * marker and old circles from the map, which the later refreshCircles and showMyLocationMarker
   * calls redraw.
   */
  public void showGpsMarkers(final IBGetListGpsResponse response) {

    getMapFragment().getMapAsync(new com.google.android.gms.maps.OnMapReadyCallback() {
      @Override
      public void onMapReady(GoogleMap googleMap) {
        map.clear();
        clusterManager.clearItems();

        // A null or empty response leaves the map empty apart from the location marker.
        if (response != null && response.getGpsModelList() != null && response.getGpsModelList().size() > 0) {

          List<GPSModel> listGps = response.getGpsModelList();
          for (int i = 0; i < listGps.size(); i++) {
            GPSModel gps = listGps.get(i);
            GpsClusterItem clusterItem = new GpsClusterItem(gps.getLatlgn(), gps.getName(), null, gps.getRange(), null);
            // Only the items are checked against a null manager, while clearItems above uses it
            // without a check.
            if (clusterManager != null) {
              clusterManager.addItem(clusterItem);
            }
          }
        }
        if (clusterManager != null) {
          // Starts clustering, which later ends in onClustersChanged; refreshCircles draws circles
          // straight away instead of waiting for it.
          clusterManager.cluster();
        }
        refreshCircles();
        showMyLocationMarker();
      }
    });
  }

  public IBGetListGpsResponse getGpsResponse() {
    return gpsResponse;
  }

  public void setGpsResponse(IBGetListGpsResponse gpsResponse) {
    this.gpsResponse = gpsResponse;
  }

  public static GpsPunchFragment newInstance(Bundle bundle) {
    
    GpsPunchFragment newFragment = new GpsPunchFragment();
    // With a null bundle the fragment gets no arguments.
    if (bundle != null) {
      newFragment.setArguments(bundle);
    }
    return newFragment;
  }
  
  /**
   * Redraws the location marker on each fix and follows the fix with the camera only until the
   * user touches the map.
   */
  public void onLocationChanged(final Location location) {
    TraceLogger.logVerbose("VKD", "updateLocationMap ======== " + mapTouched);
    getMapFragment().getMapAsync(new com.google.android.gms.maps.OnMapReadyCallback() {
      @Override
      public void onMapReady(GoogleMap googleMap) {
        showMyLocationMarker();
        if (!mapTouched) {
          LatLng latLng = new LatLng(location.getLatitude(), location.getLongitude());
          moveMapToPosition(latLng);
        }
      }
    });

  }

  /**
   * Lists the in-range places; viewId picks which listener call receives the tapped place.
   */
  private void showPlaceChooser(final int viewId) {
    // Captured when the dialog opens, so the tapped position indexes the same list the adapter
    // shows even if later fixes rebuild nearbyGpsModels.
    final List<GPSModel> places = getNearbyGpsModels();
    final AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
    LayoutInflater inflater = getActivity().getLayoutInflater();
    View dialogView = inflater.inflate(R.layout.dialog_list_place, null);
    builder.setView(dialogView);
    PlaceListAdapter adapter = new PlaceListAdapter(getActivity(), places);
    ListView listview = (ListView) dialogView.findViewById(R.id.lv_place);
    listview.setAdapter(adapter);
    final AlertDialog dialog = builder.create();
    // Tapping outside closes the dialog without any callback.
    dialog.setCanceledOnTouchOutside(true);

    listview.setOnItemClickListener(new AdapterView.OnItemClickListener() {
      @Override
      public void onItemClick(AdapterView<?> arg0, View arg1, int position, long arg3) {
        dialog.dismiss();

        // Only the four punch and report button ids lead to a call; any other id just dismisses
        // the dialog.
        switch (viewId) {
          case R.id.btn_punch_in:
            listener.onPunchIn(places.get(position));
           break;
          case R.id.btn_punch_out:
            listener.onPunchOut(places.get(position));
            break;
          case R.id.btn_report_enter:
            listener.onReportEnter(places.get(position));
            break;
          case R.id.btn_report_leave:
            listener.onReportLeave(places.get(position));
            break;

        }

      }
    });
    dialog.show();

  }
}
