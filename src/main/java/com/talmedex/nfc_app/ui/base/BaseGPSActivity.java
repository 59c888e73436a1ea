/*
 * Base activity that gets fixes from the GPS and network providers through LocationManager and
 * passes them to subclasses through three abstract hooks. onCreate restores the saved flag and
 * last fix, gets the LocationManager and registers receivers. onResume resets the attempt counter
 * and starts updates only when checkLocationAvailable finds GPS on and a network connected. The
 * listener sends the first real fix straight to onFirstLocation and filters later fixes through
 * selectBestLocation before onLocationUpdate, sharing lastLocation, bestLocation and attemptCount
 * across calls. Mock fixes skip the filter and go to onLocationUpdate flagged as mock.
 */
package com.talmedex.nfc_app.ui.base;

import android.Manifest;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.IntentSender;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;

import com.google.android.gms.common.api.ResultCallback;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.location.LocationSettingsResult;
import com.talmedex.nfc_app.R;
import com.talmedex.nfc_app.broadcast.WifiStatusChangeReceiver;
import com.talmedex.nfc_app.ui.GPSPunchActivity;
import com.talmedex.nfc_app.utils.AppPreferences;
import com.talmedex.nfc_app.utils.TraceLogger;

public abstract class BaseGPSActivity extends PunchNotifier implements ResultCallback<LocationSettingsResult> {
    private Dialog settingsDialog;
    public LocationManager locationManager;
    /**
     * Registered for both providers by startLocationUpdates, so fixes from GPS and network arrive
     * here mixed and pass through the same filter.
     */
    LocationListener locationListener = new LocationListener() {
        public void onLocationChanged(Location _location) {
            boolean isLocationMock = isMockLocation(_location);
            if (!isLocationMock) {
                Location acceptedLocation;
                // The first fix since lastLocation was cleared is taken as is; later fixes are
                // held by selectBestLocation, which returns null until it releases one.
                if (lastLocation == null) {
                    acceptedLocation = _location;
                } else {
                    acceptedLocation = selectBestLocation(_location);
                }
                Log.d("LocationManager", "onLocationChanged--bestLocation--------------------------: " + acceptedLocation);
                // Null means the filter is still holding fixes or dropped an inaccurate one;
                // nothing is stored and the progress indicator stays up.
                if (acceptedLocation == null) {
                    return;
                }
                // This check must come before lastLocation is assigned below, or every fix would
                // be treated as an update.
                if (lastLocation == null) {
                    Log.d("LocationManager", "onLocationChanged: onHandleFirstLocation:  " + _location);
                    onFirstLocation(acceptedLocation);
                } else {
                    onLocationUpdate(isLocationMock, acceptedLocation);
                }
                // Only accepted fixes are stored and saved as the previous latitude and longitude;
                // hiding progress here means it stays up until the first accepted fix.
                lastLocation = acceptedLocation;
                AppPreferences.setPreviousLatitude(lastLocation);
                AppPreferences.setPreviousLongitude(lastLocation);
                hideProgress(false);
                return;
            }
            // Mock fixes reach the subclass with isMock true but never change lastLocation or the
            // saved coordinates.
            onLocationUpdate(isLocationMock, _location);
        }

        public void onStatusChanged(String _name, int i, Bundle bundle) {
            Log.d("BaseGPSActivity", "status change: " + _name + " - " + i);
        }

        public void onProviderEnabled(String s) {
        }

        public void onProviderDisabled(String s) {
        }
    };
    /**
     * Handles local broadcasts about GPS, Wi-Fi and screen state, restarting updates when GPS is
     * on and a network is connected, and then telling the subclass that provider state may have
     * changed.
     */
    private final BroadcastReceiver statusReceiver = new BroadcastReceiver() {
        public void onReceive(Context _context, Intent _intent) {
            TraceLogger.logDebug("HomeActivity", "receiver :: " + _intent.getAction());
            if (_intent != null) {
                // The subclass hook below runs whether or not updates were restarted.
                if (locationManager.isProviderEnabled("gps") && isNetworkConnected()) {
                    startLocationUpdates();
                }
                onProviderStateChanged();
            }
        }
    };
    /**
     * Registered for the system Wi-Fi and connectivity broadcasts only when the target SDK is 24
     * or higher.
     */
    private WifiStatusChangeReceiver wifiReceiver = new WifiStatusChangeReceiver();

    /**
     * Boxed Boolean; onCreate sets it to false before restoring, so onSaveInstanceState can unbox
     * it.
     */
    protected Boolean requestingUpdates;
    protected Location lastLocation;
    /**
     * Number of fixes fed to selectBestLocation since the last release by count, or since
     * onResume.
     */
    private int attemptCount;
    /**
     * Most accurate fix held so far by selectBestLocation; it is cleared whenever a fix is
     * released.
     */
    private Location bestLocation;

    /**
     * Called once for the first accepted non-mock fix after lastLocation was null.
     */
    protected abstract void onFirstLocation(Location location);

    /**
     * Called for each later accepted fix, and for every mock fix with isMock true.
     */
    protected abstract void onLocationUpdate(boolean isMock, Location location);

    /**
     * Called after each broadcast received by statusReceiver.
     */
    protected abstract void onProviderStateChanged();

    protected void onSaveInstanceState(Bundle outState) {
        outState.putBoolean("requesting-location-updates", this.requestingUpdates);
        outState.putParcelable("location", this.lastLocation);
        super.onSaveInstanceState(outState);
    }

    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The default is set before restoreState so that a saved value, if present, overrides it.
        this.requestingUpdates = false;
        this.restoreState(savedInstanceState);
        this.locationManager = (LocationManager) this.getSystemService(Context.LOCATION_SERVICE);
        this.registerReceivers();
    }

    /**
     * Falls back to 0 when the package lookup fails, which makes registerReceivers and
     * unregisterReceivers both skip the Wi-Fi receiver.
     */
    private int getTargetSdkVersion() {
        try {
            PackageInfo info = this.getPackageManager().getPackageInfo(this.getPackageName(), 0);
            return info.applicationInfo.targetSdkVersion;
        } catch (PackageManager.NameNotFoundException e) {
            return 0;
        }
    }

    private void registerReceivers() {
        // unregisterReceivers uses the same test, so the Wi-Fi receiver is only unregistered when
        // it was registered here.
        if (this.getTargetSdkVersion() >= 24) {
            IntentFilter filter = new IntentFilter();
            filter.addAction("android.net.wifi.WIFI_STATE_CHANGED");
            filter.addAction("android.net.conn.CONNECTIVITY_CHANGE");
            this.registerReceiver(this.wifiReceiver, filter);
        }

        // These actions are only delivered through LocalBroadcastManager, which only passes
        // intents sent inside this process.
        IntentFilter locationFilter = new IntentFilter();
        locationFilter.addAction("GPS_STATUS_CHANGE_ACTION");
        locationFilter.addAction("WIFI_STATUS_CHANGE_ACTION");
        locationFilter.addAction("android.intent.action.SCREEN_OFF");
        locationFilter.addAction("android.intent.action.SCREEN_ON");
        LocalBroadcastManager.getInstance(this).registerReceiver(this.statusReceiver, locationFilter);
    }

    private void unregisterReceivers() {
        if (this.getTargetSdkVersion() >= 24) {
            this.unregisterReceiver(this.wifiReceiver);
        }

        LocalBroadcastManager.getInstance(this).unregisterReceiver(this.statusReceiver);
    }

    /**
     * Checks GPS first and then the network, showing at most one settings prompt at a time; it
     * returns true only when both are available.
     */
    public boolean checkLocationAvailable() {
        TraceLogger.logVerbose("BaseGPSActivity", "can go to gps: show popup");
        if (!locationManager.isProviderEnabled("gps")) {
            // A prompt that is already showing is kept rather than stacked with a second one.
            if (settingsDialog == null || !settingsDialog.isShowing()) {
                settingsDialog = createAlertDialog(this, getString(R.string.dialog_title_gps),
                        getString(R.string.msg_gps),
                        getString(R.string.cancel),
                        getString(R.string.ok), new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_NEGATIVE:
                                        dialog.dismiss();
                                        break;
                                    case DialogInterface.BUTTON_POSITIVE:
                                        // The positive button opens the system settings screen;
                                        // when the user comes back, onResume runs this check
                                        // again.
                                        startActivity(new Intent(Settings.ACTION_SETTINGS));
                                }

                            }
                        });
                settingsDialog.show();
            }
            // The result is false even while the prompt is open, so onResume does not start
            // updates until GPS is on.
            return false;
        } else if (!isNetworkConnected()) {
            if (settingsDialog == null || !settingsDialog.isShowing()) {
                settingsDialog = createAlertDialog(this, getString(R.string.dialog_title_network),
                        getString(R.string.msg_network),
                        getString(R.string.cancel),
                        getString(R.string.ok), new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_NEGATIVE:
                                        dialog.dismiss();
                                        break;
                                    case DialogInterface.BUTTON_POSITIVE:
                                        startActivity(new Intent(Settings.ACTION_SETTINGS));
                                }

                            }
                        });
                settingsDialog.show();
            }
            return false;
        } else {
            return true;
        }
    }

    /**
     * The result works out to Wi-Fi or mobile connected, since mobileStatus stays false when there
     * is no mobile network info. For example, a device with no mobile info and Wi-Fi connected
     * gives true; mobile present and both disconnected gives false.
     */
    public boolean isNetworkConnected() {
        ConnectivityManager cm = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        boolean wifistatus = false;
        if (cm.getNetworkInfo(ConnectivityManager.TYPE_WIFI) != null) {
            wifistatus = cm.getNetworkInfo(ConnectivityManager.TYPE_WIFI).isConnected();
        }
        boolean mobileStatus = false;
        if (cm.getNetworkInfo(ConnectivityManager.TYPE_MOBILE) != null) {
            mobileStatus = cm.getNetworkInfo(ConnectivityManager.TYPE_MOBILE).isConnected();
        }
        if (cm.getNetworkInfo(ConnectivityManager.TYPE_MOBILE) == null) {
            if (wifistatus) {
                return true;
            }
        } else if (wifistatus || mobileStatus) {
            return true;
        }
        return false;
    }

    protected void onStart() {
        super.onStart();
    }

    protected void onResume() {
        super.onResume();
        // Resets the count-based release in selectBestLocation each time the activity comes back
        // to the foreground.
        attemptCount = 0;
        if (checkLocationAvailable()) {
            startLocationUpdates();
        }
    }

    protected void onDestroy() {
        super.onDestroy();
        unregisterReceivers();
        // Subclasses other than GPSPunchActivity keep their updates through onStop; they end here.
        locationManager.removeUpdates(locationListener);
    }

    protected void onPause() {
        super.onPause();
        // The reference is dropped as well, so the next check builds a new prompt.
        if (settingsDialog != null && settingsDialog.isShowing()) {
            settingsDialog.dismiss();
            settingsDialog = null;
        }
    }

    protected void onStop() {
        // Only GPSPunchActivity stops updates on stop; clearing lastLocation makes its next fix
        // after restart go to onFirstLocation again.
        if (this instanceof GPSPunchActivity) {
            lastLocation = null;
            Log.d("BaseGPSActivity", "onStop---------------");
            Log.d("BaseGPSActivity", "remove listener---------------");
            locationManager.removeUpdates(locationListener);
        }
        super.onStop();
    }

    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        switch (requestCode) {
            // Request code 1 matches startResolutionForResult in onResult.
            case 1:
                switch (resultCode) {
                    // Approval only logs; updates are not started from here.
                    case RESULT_OK:
                        TraceLogger.logInfo("BaseGPSActivity", "User agreed to make required location settings changes.");
                        return;
                    case RESULT_CANCELED:
                        TraceLogger.logInfo("BaseGPSActivity", "User chose not to make required location settings changes.");
                        // Clearing the flag lets a later checkLocationSettings call request
                        // updates again.
                        this.requestingUpdates = false;
                        return;
                }
        }

    }

    /**
     * Registers the shared listener with each enabled provider, with a 1000 ms minimum interval
     * and a 1 m minimum distance. It returns the network provider's last known fix, or null when
     * the network provider is off, neither location permission is granted, or an exception is
     * thrown.
     */
    public Location startLocationUpdates() {
        Location loc = null;
        try {
            locationManager = (LocationManager) BaseGPSActivity.this.getSystemService(Context.LOCATION_SERVICE);

            boolean isGPSEnabled = locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
            boolean isNetworkEnabled = locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
            if (isGPSEnabled || isNetworkEnabled) {

                if (isGPSEnabled) {
                    // Registration goes ahead if either fine or coarse permission is granted;
                    // returning here skips the network provider as well.
                    if (ActivityCompat.checkSelfPermission(BaseGPSActivity.this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED
                            && ActivityCompat.checkSelfPermission(BaseGPSActivity.this, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
                        return null;
                    }
                    locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 1000L, 1.0F, locationListener);
                }
                if (isNetworkEnabled) {
                    if (ActivityCompat.checkSelfPermission(BaseGPSActivity.this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED
                            && ActivityCompat.checkSelfPermission(BaseGPSActivity.this, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
                        return null;
                    }
                    locationManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, 1000L, 1.0F, locationListener);
                    // Only the network provider's cached fix is returned; the GPS cache is not
                    // read.
                    loc = locationManager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
                }
            }
        } catch (Exception _e) {
            // A failure after GPS registration leaves that registration in place and returns
            // whatever loc held.
            _e.printStackTrace();
        }

        return loc;
    }

    // Keeps the most accurate fix and releases it after 3 updates or 10 seconds, if accurate to 50 m
    private Location selectBestLocation(Location newLocation) {
        if (newLocation == null) {
            return null;
        } else {
            // Counts every non-null fix, including ones that do not become the best.
            ++attemptCount;
            if (bestLocation == null) {
                bestLocation = newLocation;
            } else if (newLocation.hasAccuracy() && bestLocation.getAccuracy() >= newLocation.getAccuracy()) {
                bestLocation = newLocation;
            }

            Location releasedLocation = null;
            // The third fix forces a release. For example, fixes of 30 m, 20 m and 40 m release
            // the 20 m fix, which passes the 50 m limit below, and the counter goes back to 0.
            if ((float) attemptCount >= 3.0F) {
                releasedLocation = bestLocation;
                bestLocation = null;
                attemptCount = 0;
            } else {
                if (bestLocation == null) {
                    return null;
                }

                // Before the count is reached, the held fix is released early once the new fix is
                // at least 10 s newer. For example, best at time 0 and new at 12000 ms gives a
                // release; attemptCount is not reset on this path.
                long milsiTime = newLocation.getTime() - bestLocation.getTime();
                if (milsiTime < 10000L) {
                    return null;
                }

                releasedLocation = bestLocation;
                bestLocation = null;
            }

            // Released fixes that lack accuracy or are worse than 50 m are dropped; the held best
            // was already cleared, so the next fix starts a fresh window.
            if (releasedLocation != null && releasedLocation.hasAccuracy() && releasedLocation.getAccuracy() <= 50.0F) {
                return releasedLocation;
            } else if (releasedLocation != null) {
                Log.d("BaseGPSActivity", "Accuracy is small, ignore it " + releasedLocation.toString());
                return null;
            } else {
                Log.d("BaseGPSActivity", "Accuracy is small or null location, ignore it");
                return null;
            }
        }
    }

    /**
     * Removes the shared listener from all providers at once, since one listener serves both GPS
     * and network.
     */
    public synchronized void stopLocationUpdates() {
        TraceLogger.logInfo("BaseGPSActivity", "Location services disconnecting.");
        this.locationManager.removeUpdates(this.locationListener);
    }

    public void checkLocationSettings() {
        TraceLogger.logVerbose("VKD", "checkLocationSettings --- mRequestingLocationUpdates : " + this.requestingUpdates);
        // The flag is set before starting so repeated calls do not register the listener again; it
        // is only cleared by a cancelled resolution or an unfixable settings result.
        if (!this.requestingUpdates.booleanValue()) {
            this.requestingUpdates = true;
            this.startLocationUpdates();
        }
    }

    /**
     * Uses the status codes for the settings check outcome, as the log text states: 0 starts
     * updates, 6 asks the user to change settings, and 8502 gives up. Any other code is ignored.
     */
    public void onResult(LocationSettingsResult result) {
        Status status = result.getStatus();
        switch (status.getStatusCode()) {
            case 0:
                TraceLogger.logInfo("BaseGPSActivity", "All location settings are satisfied.");
                this.startLocationUpdates();
                break;
            case 6:
                TraceLogger.logInfo("BaseGPSActivity", "Location settings are not satisfied. Show the user a dialog toupgrade location settings ");

                try {
                    // The result comes back to onActivityResult under request code 1.
                    status.startResolutionForResult(this, 1);
                } catch (IntentSender.SendIntentException e) {
                    TraceLogger.logInfo("BaseGPSActivity", "PendingIntent unable to execute request.");
                }
                break;
            case 8502:
                TraceLogger.logInfo("BaseGPSActivity", "Location settings are inadequate, and cannot be fixed here. Dialog not created.");
                // Clears the flag so a later checkLocationSettings call can try again.
                this.requestingUpdates = false;
        }

    }

    private boolean isMockLocation(Location location) {
        TraceLogger.logVerbose("VKD", "Provider : " + location.getProvider());
        boolean isMock = false;
        // From API 18 each fix carries its own mock flag; before that the global "mock_location"
        // secure setting decides, and any value other than "0" marks every fix as mock.
        if (Build.VERSION.SDK_INT >= 18) {
            isMock = location.isFromMockProvider();
        } else {
            String mockSetting = Settings.Secure.getString(this.getContentResolver(), "mock_location");
            isMock = !mockSetting.equals("0");
        }

        return isMock;
    }

    /**
     * Only keys that are present replace the defaults, so a fresh start keeps requestingUpdates
     * false and lastLocation null.
     */
    private void restoreState(Bundle savedInstanceState) {
        if (savedInstanceState != null) {
            if (savedInstanceState.keySet().contains("requesting-location-updates")) {
                this.requestingUpdates = savedInstanceState.getBoolean("requesting-location-updates");
            }

            if (savedInstanceState.keySet().contains("location")) {
                this.lastLocation = (Location) savedInstanceState.getParcelable("location");
            }
        }
    }
}
