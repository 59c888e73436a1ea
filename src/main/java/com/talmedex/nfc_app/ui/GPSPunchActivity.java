/*
 * Shows a map of GPS punch locations and sends the user's punches and location reports to the
 * server. On creation it fetches the location list, using the new or old API as a stored
 * preference says, and hands it to the map fragment for markers. Location callbacks from the base
 * class feed position updates to the same fragment. Punch and report actions from the fragment
 * check connectivity, ask for a yes/no confirmation, then queue a Volley request tagged
 * "GPSPunchActivity", so onDestroy can cancel all of them at once. Report results are shown as
 * alerts and, for most codes, stored as punch history.
 */
package com.talmedex.nfc_app.ui;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.util.Log;
import android.widget.Toast;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.google.android.gms.maps.model.LatLng;
import com.talmedex.nfc_app.R;
import com.talmedex.nfc_app.model.GPSModel;
import com.talmedex.nfc_app.model.PunchHistory;
import com.talmedex.nfc_app.service.client.amts.GetDataAmtsRequest;
import com.talmedex.nfc_app.service.client.amts.GetDataAmtsResponse;
import com.talmedex.nfc_app.service.client.common.AppSettingResponse;
import com.talmedex.nfc_app.service.client.gps_new_api.GPSPunchRequest;
import com.talmedex.nfc_app.service.client.gps_new_api.GPSReportLocationRequest;
import com.talmedex.nfc_app.service.client.gps_new_api.GPSReportLocationResponse;
import com.talmedex.nfc_app.service.client.gps_new_api.GetListGpsRequest;
import com.talmedex.nfc_app.service.client.gps_new_api.GetListGpsResponse;
import com.talmedex.nfc_app.service.client.gps_old_api.GPSPunchOldApiRequest;
import com.talmedex.nfc_app.service.client.gps_old_api.GetListGpsOldApiRequest;
import com.talmedex.nfc_app.service.client.gps_old_api.GetListGpsOldApiResponse;
import com.talmedex.nfc_app.service.client.wifipunch_new_api.PunchResponse;
import com.talmedex.nfc_app.service.client.wifipunch_old_api.PunchOldApiResponse;
import com.talmedex.nfc_app.service.manager.RequestManager;
import com.talmedex.nfc_app.ui.base.BaseGPSActivity;
import com.talmedex.nfc_app.ui.base.PunchNotifier;
import com.talmedex.nfc_app.ui.dialog.ConfirmDialogFragment;
import com.talmedex.nfc_app.utils.AppPreferences;
import com.talmedex.nfc_app.utils.DateTimeUtils;
import com.talmedex.nfc_app.utils.NetworkHelper;
import com.talmedex.nfc_app.utils.NetworkUtils;
import com.talmedex.nfc_app.utils.TraceLogger;

import java.util.ArrayList;

public class GPSPunchActivity extends BaseGPSActivity implements ConfirmDialogFragment.ConfirmListener, GpsPunchFragment.PunchActionListener {

    /**
     * Set to true at the end of onCreate and back to false in onDestroy.
     */
    private boolean active;
    float defaultZoom = -1;
    /**
     * Assigned only in onCreate, and only when no fragment with the tag is registered yet; every
     * map update below goes through this reference.
     */
    private GpsPunchFragment punchFragment;
    /**
     * The dialog most recently opened by requestAmts; onResume dismisses it so returning to the
     * screen starts without it.
     */
    private PunchDialogFragment punchDialog;
    /**
     * True from onResume until onStop; requestAmts checks it so its dialog is only shown while the
     * activity is in the foreground.
     */
    protected boolean resumed;
    /**
     * True when the stored app setting's inout attribute equals 1, false for any other value.
     */
    public boolean inOut = false;
    /**
     * Read from AppPreferences in onCreate rather than from the launching intent.
     */
    public AppSettingResponse appSetting = null;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_gps_punch);

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolBar);
        setSupportActionBar(toolbar);
        ActionBar actionBar = getSupportActionBar();
        actionBar.setHomeButtonEnabled(true);
        actionBar.setDisplayHomeAsUpEnabled(true);
        actionBar.setDisplayShowHomeEnabled(true);

        // add map gps fragment
        if (getSupportFragmentManager().findFragmentByTag("GPS_PUNCH_FRAGMENT_TAG") == null) {
            punchFragment = GpsPunchFragment.newInstance(null);
            getSupportFragmentManager().beginTransaction().add(R.id.fragment_gps_punch, punchFragment, "GPS_PUNCH_FRAGMENT_TAG").commit();
        }

        // The list request is asynchronous: markers reach punchFragment only when the response
        // arrives, so a null punchFragment at that point drops them.
        loadGpsList(true);
        active = true;
        appSetting = AppPreferences.loadAppSetting();
        // For example, an inout value of 1 gives true, while 0 or 2 gives false.
        inOut = appSetting.getAttr().getInout() == 1 ? true : false;
    }

    @Override
    protected void onResume() {
        super.onResume();
        resumed = true;


        // Dismissing here means a dialog opened before the activity was stopped is not left over
        // when it comes back.
        if (punchDialog != null) {
            punchDialog.dismiss();
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
        resumed = false;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        active = false;
        // This removes every queued request carrying this activity's tag, so no response callback
        // touches the views after destruction.
        RequestManager.getInstance(this).getRequestQueue().cancelAll("GPSPunchActivity");
    }

    /**
     * The body is empty and super is not called, so the base class does not write its view or
     * fragment state into outState.
     */
    @Override
    protected void onSaveInstanceState(Bundle outState) {

    }

    @Override
    protected void onLocationUpdate(boolean mockAvailable, Location location) {
        // Any fix ends the loading indicator first, whether or not it is then used.
        hideLoadingFragment();
        // A mock flag on this fix, or one stored from an earlier fix, stops the map update and
        // shows the mock-settings prompt instead.
        if (mockAvailable || AppPreferences.isPreviousMockLocation()) {
            //show mock dialog
            showMockSettingsIfNeeded(this);

        } else {
            //not using mock --> let update map
            if (!AppPreferences.isPreviousMockLocation() && punchFragment != null) {
                // The same fix is passed to both fragment callbacks, in this order.
                punchFragment.onLocationUpdate(location);
                punchFragment.onLocationChanged(location);
            }
        }
    }

    @Override
    protected void onFirstLocation(Location location) {
        Log.d("VKD", "onHandleFirstLocation : " + location);
        if (punchFragment != null) {
            // The fragment's location setting is switched off before the first position is
            // applied.
            punchFragment.setLocationEnabled(false);
            punchFragment.onLocationUpdate(location);
            punchFragment.moveMapToPosition(new LatLng(location.getLatitude(), location.getLongitude()));
        }
    }

    @Override
    protected void onProviderStateChanged() {
        // The punch state is reset when either the GPS provider is disabled or the network is
        // down; the location check that follows runs in both cases.
        if (!locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER) || !isNetworkConnected()) {
            punchFragment.resetPunchState();
        }
        checkLocationAvailable();
    }


    @Override
    public void onPunchIn(final GPSModel gps) {
        if (!NetworkHelper.isNetworkConnected(this)) {
            Toast.makeText(this, getString(R.string.err_login_wifi_error), Toast.LENGTH_SHORT).show();
            return;
        }
        buildDialog(GPSPunchActivity.this, getString(R.string.str_confirm), getString(R.string.confirm_punch_in),
                getString(R.string.no), getString(R.string.yes), new DialogInterface.OnClickListener() {

                    public void onClick(DialogInterface dialog, int id) {
                        // Only the negative and positive button ids are handled; any other id does
                        // nothing.
                        switch (id) {
                            case DialogInterface.BUTTON_NEGATIVE:
                                dialog.dismiss();
                                break;
                            case DialogInterface.BUTTON_POSITIVE:
                                // request punch in
                                sendPunch("startTime", gps);
                                break;
                        }
                    }
                }).show();
    }

    @Override
    public void onReportEnter(final GPSModel gps) {

        if (!NetworkHelper.isNetworkConnected(this)) {
            Toast.makeText(this, getString(R.string.err_login_wifi_error), Toast.LENGTH_SHORT).show();
            return;
        }
        buildDialog(GPSPunchActivity.this, getString(R.string.str_confirm), getString(R.string.confirm_enter),
                getString(R.string.no), getString(R.string.yes), new DialogInterface.OnClickListener() {

                    public void onClick(DialogInterface dialog, int id) {
                        switch (id) {
                            case DialogInterface.BUTTON_NEGATIVE:
                                dialog.dismiss();
                                break;
                            case DialogInterface.BUTTON_POSITIVE:
                                // report entering the location
                                reportLocation("in", gps);

                                break;
                        }
                    }
                }).show();

    }

    @Override
    public void onReportLeave(final GPSModel gps) {

        if (!NetworkHelper.isNetworkConnected(this)) {
            Toast.makeText(this, getString(R.string.err_login_wifi_error), Toast.LENGTH_SHORT).show();
            return;
        }
        buildDialog(GPSPunchActivity.this, getString(R.string.str_confirm), getString(R.string.confirm_leave),
                getString(R.string.no), getString(R.string.yes), new DialogInterface.OnClickListener() {

                    public void onClick(DialogInterface dialog, int id) {
                        switch (id) {
                            case DialogInterface.BUTTON_NEGATIVE:
                                dialog.dismiss();
                                break;
                            case DialogInterface.BUTTON_POSITIVE:
                                // report leaving the location
                                reportLocation("out", gps);
                                break;
                        }
                    }
                }).show();

    }

    @Override
    public void onConfirmed(boolean confirmed, int requestCode, Object obj) {


    }

    @Override
    public void onAmtsSelected(ArrayList<GPSModel> models) {

        requestAmts(models);
    }


    @Override
    public void onPunchOut(final GPSModel gps) {
        if (!NetworkHelper.isNetworkConnected(this)) {
            Toast.makeText(this, getString(R.string.err_login_wifi_error), Toast.LENGTH_SHORT).show();
            return;
        }
        buildDialog(GPSPunchActivity.this, getString(R.string.str_confirm), getString(R.string.confirm_punch_out),
                getString(R.string.no), getString(R.string.yes), new DialogInterface.OnClickListener() {

                    public void onClick(DialogInterface dialog, int id) {
                        switch (id) {
                            case DialogInterface.BUTTON_NEGATIVE:
                                dialog.dismiss();
                                break;
                            case DialogInterface.BUTTON_POSITIVE:
                                // request punch out
                                sendPunch("endTime", gps);
                                break;
                        }
                    }
                }).show();

    }


    /**
     * Fetches data for the selected models; on a successful response it opens a
     * PunchDialogFragment built from that response and the same list.
     */
    private void requestAmts(final ArrayList<GPSModel> gps) {
        if (!NetworkUtils.hasInternet(this)) {
            Toast.makeText(this, getString(R.string.alert_common_error_no_internet), Toast.LENGTH_SHORT).show();
            return;
        }
        showLoading();
        GetDataAmtsRequest getDataAmtsRequest = new GetDataAmtsRequest(this, new Response.Listener<GetDataAmtsResponse>() {
            @Override
            public void onResponse(GetDataAmtsResponse response) {
                TraceLogger.logError("VKD", "getDataAmtsRequest : onResponse");
                // A null response skips both the toast and the dialog, but still reaches the
                // hideProgress call at the end of the method.
                if (response != null) {
                    // On failure the server message is shown, and the early return keeps
                    // hideProgress from running a second time.
                    if (!response.isSuccess()) {
                        Toast.makeText(GPSPunchActivity.this, response.getMsg(), Toast.LENGTH_SHORT).show();
                        hideProgress(false);
                        return;
                    } else {
                        // If the activity is stopped when the response arrives, the data is
                        // dropped and no dialog is shown.
                        if (resumed) {
                            punchDialog = PunchDialogFragment.newInstance(response, gps);
                            punchDialog.showDialog(getSupportFragmentManager());
                        }
                    }
                }
                hideProgress(false);
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                TraceLogger.logError("VKD", error.getMessage());
                Toast.makeText(GPSPunchActivity.this, error.getMessage(), Toast.LENGTH_SHORT).show();
                hideProgress(false);
            }
        });
        // The shared tag is what lets onDestroy cancel this request.
        getDataAmtsRequest.setTag("GPSPunchActivity");
        RequestManager.getInstance(this).addToRequestQueue(getDataAmtsRequest);
    }

    /**
     * Loads the GPS location list; isShowProgress only controls whether a loading indicator is
     * shown while the request runs.
     */
    private void loadGpsList(boolean isShowProgress) {
        if (!NetworkUtils.hasInternet(this)) {
            Toast.makeText(this, getString(R.string.alert_common_error_no_internet), Toast.LENGTH_SHORT).show();
            return;
        }
        if (isShowProgress) {
            showLoading();
        }
        // The preference decides which request and response classes are used; the two success
        // handlers below do the same steps.
        if (AppPreferences.isNewApi()) {
            GetListGpsRequest request = new GetListGpsRequest(this, new Response.Listener<GetListGpsResponse>() {
                @Override
                public void onResponse(GetListGpsResponse response) {
                    // Progress is hidden before the fragment is updated, so showLocationHint can
                    // show its own message right after.
                    hideProgress(false);
                    if (punchFragment != null) {
                        punchFragment.setGpsResponse(response);
                        punchFragment.showGpsMarkers(response);
                        // A fix that arrived before the list is passed again so the fragment
                        // receives it after the markers are set.
                        if (lastLocation != null) {
                            punchFragment.onLocationUpdate(lastLocation);
                        }
                        // Shows a "finding location" message only when no fix has been received
                        // yet.
                        showLocationHint();
                    }
                }

            }, new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError error) {
                    TraceLogger.logError("VKD", error.getMessage());
                    Toast.makeText(GPSPunchActivity.this, error.getMessage(), Toast.LENGTH_SHORT).show();
                    hideProgress(false);
                }
            });
            request.setTag("GPSPunchActivity");
            RequestManager.getInstance(this).addToRequestQueue(request);
        } else {
            GetListGpsOldApiRequest request = new GetListGpsOldApiRequest(this, new Response.Listener<GetListGpsOldApiResponse>() {
                @Override
                public void onResponse(GetListGpsOldApiResponse response) {
                    hideProgress(false);
                    if (punchFragment != null) {
                        punchFragment.setGpsResponse(response);
                        punchFragment.showGpsMarkers(response);
                        if (lastLocation != null) {
                            punchFragment.onLocationUpdate(lastLocation);
                        }
                        showLocationHint();
                    }
                }

            }, new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError error) {
                    TraceLogger.logError("VKD", error.getMessage());
                    Toast.makeText(GPSPunchActivity.this, error.getMessage(), Toast.LENGTH_SHORT).show();
                    hideProgress(false);
                }
            });
            request.setTag("GPSPunchActivity");
            RequestManager.getInstance(this).addToRequestQueue(request);
        }
    }

    /**
     * Sends a punch of the given type ("startTime" or "endTime" from the callers), using the API
     * version stored in preferences.
     */
    private void sendPunch(String type, final GPSModel gps) {
        if (!NetworkUtils.hasInternet(this)) {
            Toast.makeText(this, getString(R.string.alert_common_error_no_internet), Toast.LENGTH_SHORT).show();
            return;
        }
        showLoading();
        if (AppPreferences.isNewApi()) {
            // The parameter is copied into a final local so the anonymous listener can capture it.
            final String punchType = type;
            GPSPunchRequest request = new GPSPunchRequest(this, punchType, gps, new Response.Listener<PunchResponse>() {
                @Override
                public void onResponse(PunchResponse response) {
                    hideProgress(false);
                    // The shared handler receives the punch type, username, GPS button label,
                    // notification icon and method "manual"; the old-API branch passes the same
                    // values to handleOldPunchResponse.
                    handlePunchResponse(punchType, AppPreferences.getLastUsername(), response, getString(R.string.btn_gps), R.drawable.gps_icon_noti, "manual");
                }
            }, new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError error) {
                    TraceLogger.logError("GPSPunchActivity", error.getMessage());
                    Toast.makeText(GPSPunchActivity.this, error.getMessage(), Toast.LENGTH_SHORT).show();
                    hideProgress(false);
                }
            });
            request.setTag("GPSPunchActivity");
            RequestManager.getInstance(this).addToRequestQueue(request);
        } else {
            final String punchType = type;
            GPSPunchOldApiRequest request = new GPSPunchOldApiRequest(this, punchType, gps, new Response.Listener<PunchOldApiResponse>() {
                @Override
                public void onResponse(PunchOldApiResponse response) {
                    hideProgress(false);
                    handleOldPunchResponse(punchType, AppPreferences.getLastUsername(), response, getString(R.string.btn_gps), R.drawable.gps_icon_noti, "manual");
                }
            }, new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError error) {
                    TraceLogger.logError("GPSPunchActivity", error.getMessage());
                    Toast.makeText(GPSPunchActivity.this, error.getMessage(), Toast.LENGTH_SHORT).show();
                    hideProgress(false);
                }
            });
            request.setTag("GPSPunchActivity");
            RequestManager.getInstance(this).addToRequestQueue(request);
        }
    }

    /**
     * Sends an entry ("in") or leave ("out") report for the given location; unlike sendPunch, it
     * always uses the new-API request class.
     */
    private void reportLocation(final String mode, GPSModel gps) {
        if (!NetworkUtils.hasInternet(this)) {
            Toast.makeText(this, getString(R.string.alert_common_error_no_internet), Toast.LENGTH_SHORT).show();
            return;
        }
        showLoading();
        GPSReportLocationRequest request = new GPSReportLocationRequest(this, mode, gps, new Response.Listener<GPSReportLocationResponse>() {
            @Override
            public void onResponse(GPSReportLocationResponse response) {
                hideProgress(false);
                // Codes -5, -1 and 1 each show an alert and save a history row; code 0 shows a
                // warning without saving anything, and any other code only hides the progress.
                switch (response.getCode()) {
                    // The server message is used when present; otherwise a per-device string for
                    // the mode is used.
                    case -5:
                        String msg = "";
                        if (TextUtils.isEmpty(response.getMsg())) {
                            if (mode.equals("in")) {
                                msg = getString(R.string.in_per_device);
                            } else {
                                msg = getString(R.string.out_per_device);
                            }
                        } else {
                            msg = response.getMsg();
                        }
                        PunchNotifier.showAlert(AppPreferences.getLastUsername(), msg, GPSPunchActivity.this, false);
                        saveHistory(response, mode);
                        break;
                    case -1:
                        String content = "";
                        if (mode.equals("in")) {
                            content = getString(R.string.gps_enter_double);
                        } else {
                            content = getString(R.string.gps_leave_double);

                        }
                        PunchNotifier.showAlert(AppPreferences.getLastUsername(), content, GPSPunchActivity.this, false);
                        saveHistory(response, mode);
                        break;
                    // The true flag and the warning title set this alert apart from the
                    // username-titled alerts of the other codes.
                    case 0:
                        String msg1 = getResources().getString(R.string.can_not_in_out);
                        String title_punch = getResources().getString(R.string.punch_in_warning);
                        PunchNotifier.showAlert(title_punch, msg1, GPSPunchActivity.this, true);
                        break;
                    case 1:
                        String text = "";
                        if (mode.equals("in")) {
                            text = getString(R.string.gps_enter_success);
                        } else {
                            text = getString(R.string.gps_leave_success);

                        }

                        PunchNotifier.showAlert(AppPreferences.getLastUsername(), text, GPSPunchActivity.this, false);
                        saveHistory(response, mode);
                        break;
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                TraceLogger.logError("GPSPunchActivity", error.getMessage());
                Toast.makeText(GPSPunchActivity.this, error.getMessage(), Toast.LENGTH_SHORT).show();
                hideProgress(false);
            }
        });
        request.setTag("GPSPunchActivity");
        RequestManager.getInstance(this).addToRequestQueue(request);
    }


    /**
     * Builds one history row from the report result and stores it, then posts a notification for
     * it with the GPS icon.
     */
    private void saveHistory(GPSReportLocationResponse result, String mode) {
        // For example, mode "out" with code -1 gives the leave title as the type and the
        // leave-double text as the status.
        String typePunch = getString(mode.equals("in") ? R.string.gps_title_enter : R.string.gps_title_leave);
        String statusText = getStatusText(result, mode);
        PunchHistory history = new PunchHistory(this);
        history.set_code(result.getCode());
        history.set_domain(AppPreferences.getLastDomain());
        history.set_type_punch(typePunch);
        history.set_punch_mode(mode);
        history.set_title(AppPreferences.getLastUsername());
        // Date and time come from the server response, not from the device clock.
        history.set_date_punch(DateTimeUtils.formatDate(result.getDate()));
        history.set_time_punch(DateTimeUtils.formatTime(result.getTime()));
        history.set_status(statusText);
        history.set_punch_method("manual");
        // The row is saved before notifyPunch is called, so the notification is built from the
        // stored history object.
        history.save();
        notifyPunch(R.drawable.gps_icon_noti, history, true);
    }

    /**
     * Derives the history status text for a report result; it returns an empty string for any code
     * other than 1, -1 and -5.
     */
    private String getStatusText(GPSReportLocationResponse result, String mode) {
        String status = "";
        if (result.getCode() == 1 && mode.equals("in")) {
            status = getString(R.string.gps_enter_success);
        } else if (result.getCode() == 1
                && mode.equals("out")) {
            status = getString(R.string.gps_leave_success);
        } else if (result.getCode() == -1 && mode.equals("in")) {
            status = getString(R.string.gps_enter_double);
        } else if (result.getCode() == -1 && mode.equals("out")) {
            status = getString(R.string.gps_leave_double);
        } else if (result.getCode() == -5) {
            // Uses the same message choice as the -5 case in reportLocation, so the saved status
            // matches the alert the user saw.
            status = TextUtils.isEmpty(result.getMsg()) ? (getString(mode.equals("in") ? R.string.in_per_device : R.string.out_per_device)) : result.getMsg();
        }
        return status;
    }

    /**
     * The appSettingResponse argument is not put into the intent; onCreate reads the setting from
     * AppPreferences instead.
     */
    public static void start(Context context, AppSettingResponse appSettingResponse) {
        Intent intent = new Intent(context, GPSPunchActivity.class);
        context.startActivity(intent);
    }

    /**
     * Only shows the message when no fix has arrived yet; a later fix is passed to
     * onLocationUpdate, which hides the loading indicator.
     */
    private void showLocationHint() {
        if (lastLocation == null) {
            showProgress(getString(R.string.loading_find_location));
        }
    }

}
