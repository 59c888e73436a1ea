/*
 * Lets a user punch in or out by hand at a beacon picked in the hosted fragment. The fragment
 * reports a choice through onPunchIn or onPunchOut, and a yes/no dialog confirms it. punchBeacon
 * then sends a BeaconPunchRequest through the shared request queue while the inherited loading
 * dialog shows. A reply goes to the inherited handlePunchResponse, marked "manual"; a failure is
 * shown as a toast. The visible flag in AppPreferences stays true from onStart to onStop.
 */
package com.talmedex.nfc_app.ui;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.widget.Toast;

import com.android.volley.VolleyError;
import com.talmedex.nfc_app.R;
import com.talmedex.nfc_app.model.BeaconModel;
import com.talmedex.nfc_app.service.client.beacon_new_api.BeaconPunchRequest;
import com.talmedex.nfc_app.service.client.wifipunch_new_api.PunchResponse;
import com.talmedex.nfc_app.service.manager.RequestManager;
import com.talmedex.nfc_app.ui.base.PunchNotifier;
import com.talmedex.nfc_app.utils.AppPreferences;

/**
 * Screen for punching in and out by hand at a registered beacon in range, chosen in
 * BeaconPunchFragment. TAG also tags the beacon service's automatic punches, so this screen
 * cancels no requests by it when it closes.
 */
public class BeaconPunchActivity extends PunchNotifier implements BeaconPunchFragment.PunchListener {

    public static final String TAG = "BeaconPunchActivity";

    private BeaconPunchFragment punchFragment;

    public static void start(Activity activity) {
        activity.startActivity(new Intent(activity, BeaconPunchActivity.class));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_beacon_punch);

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolBar);
        setSupportActionBar(toolbar);
        ActionBar actionBar = getSupportActionBar();
        actionBar.setHomeButtonEnabled(true);
        actionBar.setDisplayHomeAsUpEnabled(true);
        actionBar.setDisplayShowHomeEnabled(true);

        // After the activity is recreated, the fragment manager restores the fragment under this
        // tag, so looking it up first stops a second copy from being added on top.
        punchFragment = (BeaconPunchFragment) getSupportFragmentManager().findFragmentByTag("BEACON_PUNCH_FRAGMENT_TAG");
        if (punchFragment == null) {
            punchFragment = BeaconPunchFragment.newInstance(null);
            getSupportFragmentManager()
                    .beginTransaction()
                    .add(R.id.fragment_beacon_punch, punchFragment, "BEACON_PUNCH_FRAGMENT_TAG")
                    .commit();
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        // While this screen shows, a stop request leaves the beacon service scanning.
        AppPreferences.setActivityVisible(true);
    }

    @Override
    protected void onStop() {
        super.onStop();
        // Cleared in onStop rather than onPause, so the flag stays true while the screen is only
        // partly covered.
        AppPreferences.setActivityVisible(false);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            // The toolbar's up arrow acts like the back button.
            onBackPressed();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onPunchIn(BeaconModel beacon) {
        // "startTime" or "endTime" is sent as the punch type and passed on to handlePunchResponse
        // with the reply.
        confirmPunch("startTime", getString(R.string.confirm_punch_in), beacon);
    }

    @Override
    public void onPunchOut(BeaconModel beacon) {
        confirmPunch("endTime", getString(R.string.confirm_punch_out), beacon);
    }

    /**
     * With no beacon selected nothing is asked or sent.
     */
    private void confirmPunch(final String punchType, String message, final BeaconModel beacon) {
        if (beacon == null) {
            return;
        }
        buildDialog(this, getString(R.string.str_confirm), message, getString(R.string.no), getString(R.string.yes),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // buildDialog puts the yes text on the positive button, so only yes sends
                        // a punch; no just closes the dialog.
                        if (which == DialogInterface.BUTTON_POSITIVE) {
                            punchBeacon(punchType, beacon);
                        } else {
                            dialog.dismiss();
                        }
                    }
                }).show();
    }

    private void punchBeacon(final String punchType, BeaconModel beacon) {
        // Both listeners below call hideProgress, so the loading dialog closes whether the request
        // succeeds or fails.
        showLoading();
        BeaconPunchRequest request = new BeaconPunchRequest(punchType, beacon, this, new com.android.volley.Response.Listener<PunchResponse>() {
            @Override
            public void onResponse(PunchResponse response) {
                // Passing false keeps the onProgressHidden hook from running; that hook is for a
                // cancel by the user.
                hideProgress(false);
                handlePunchResponse(punchType, AppPreferences.getLastUsername(), response,
                        getString(R.string.str_beacon_name), R.drawable.ic_beacon_notification, "manual");
            }
        }, new com.android.volley.Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                hideProgress(false);
                Toast.makeText(BeaconPunchActivity.this, error.getMessage(), Toast.LENGTH_SHORT).show();
            }
        });
        request.setTag(TAG);
        RequestManager.getInstance(this).addToRequestQueue(request);
    }

    @Override
    public void onBluetoothOn() {
        // The list and its empty view show the scan state on this screen.
    }

    @Override
    public void onBluetoothOff() {
    }

    @Override
    public void onListLoaded() {
        // punchFragment is assigned in onCreate before the fragment can report a loaded list, so
        // it is set by the time this runs.
        punchFragment.stopRefreshing();
    }
}
