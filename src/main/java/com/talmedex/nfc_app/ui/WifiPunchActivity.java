/*
 * Lets the user punch in or out while connected to a listed wifi network. Each resume clears the
 * fragment and reloads the wifi list through the new or the old API, as AppPreferences.isNewApi
 * chooses, and hands the reply to WifiPunchFragment. The fragment calls back onPunchIn or
 * onPunchOut, which ask for confirmation; punchWifi then matches the device's current BSSID
 * against the list before sending the punch. Every request carries TAG so onDestroy can cancel
 * those still pending, and each success or error callback hides the progress shown for it.
 */
package com.talmedex.nfc_app.ui;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.widget.Toast;

import com.android.volley.VolleyError;
import com.talmedex.nfc_app.R;
import com.talmedex.nfc_app.service.client.IBGetListWifiResponse;
import com.talmedex.nfc_app.service.client.model.WifiModel;
import com.talmedex.nfc_app.service.client.wifipunch_new_api.GetListWifiRequest;
import com.talmedex.nfc_app.service.client.wifipunch_new_api.PunchResponse;
import com.talmedex.nfc_app.service.client.wifipunch_new_api.WifiPunchRequest;
import com.talmedex.nfc_app.service.client.wifipunch_new_api.WifiPunchResponse;
import com.talmedex.nfc_app.service.client.wifipunch_old_api.GetListWifiOldApiRequest;
import com.talmedex.nfc_app.service.client.wifipunch_old_api.PunchOldApiResponse;
import com.talmedex.nfc_app.service.client.wifipunch_old_api.WifiPunchOldApiRequest;
import com.talmedex.nfc_app.service.client.wifipunch_old_api.WifiPunchOldApiResponse;
import com.talmedex.nfc_app.service.manager.RequestManager;
import com.talmedex.nfc_app.ui.base.PunchNotifier;
import com.talmedex.nfc_app.utils.AppPreferences;
import com.talmedex.nfc_app.utils.NetworkUtils;
import com.talmedex.nfc_app.utils.ToastHelper;
import com.talmedex.nfc_app.utils.TraceLogger;
import com.talmedex.nfc_app.utils.WifiUtils;

public class WifiPunchActivity extends PunchNotifier implements WifiPunchFragment.PunchListener {

    /**
     * The Tag.
     */
    public static final String TAG = "WifiPunchActivity";

    /**
     * The Punch fragment.
     */
    private WifiPunchFragment punchFragment;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The layout must hold the toolBar and the fragment_wifi_punch container used below.
        setContentView(R.layout.activity_wifi_punch);

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolBar);

        setSupportActionBar(toolbar);
        ActionBar actionBar = getSupportActionBar();
        // Together these show the up arrow, which onOptionsItemSelected maps to back.
        actionBar.setHomeButtonEnabled(true);
        actionBar.setDisplayHomeAsUpEnabled(true);
        actionBar.setDisplayShowHomeEnabled(true);

        // The fragment manager restores the tagged fragment after recreation, so it is added only
        // when absent; either way punchFragment is the one on screen.
        punchFragment = (WifiPunchFragment) getSupportFragmentManager().findFragmentByTag("WIFI_PUNCH_FRAGMENT_TAG");
        if (punchFragment == null) {
            //add fragment
            punchFragment = WifiPunchFragment.newInstance(null);
            getSupportFragmentManager()
                    .beginTransaction()
                    .add(R.id.fragment_wifi_punch, punchFragment, "WIFI_PUNCH_FRAGMENT_TAG")
                    .commit();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The list reloads on every resume, including a return from another screen, with progress
        // shown.
        loadWifiList(true);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Cancels list and punch requests still in flight, so their callbacks do not run against a
        // destroyed activity.
        RequestManager.getInstance(this).getRequestQueue().cancelAll(TAG);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle navigation icon press
        int id = item.getItemId();
        switch (id) {
            case android.R.id.home:
                // The up arrow behaves exactly like the back button.
                onBackPressed();
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    /**
     * Loads the wifi list and hands it to the punch fragment.
     *
     * @param isShow if true, shows the progress dialog before calling the api.
     */
    private void loadWifiList(boolean isShow) {
        // With no network a toast shows and the method returns before progress and before clear,
        // so the fragment keeps its current list.
        if (!NetworkUtils.isNetworkAvailable(this)) {
            Toast.makeText(this, getString(R.string.alert_common_error_no_internet), Toast.LENGTH_SHORT).show();
            return;
        }
        if (isShow) {
            showLoading();
        }
        // New and old API branches differ only in request and response types; both tag with TAG
        // and update the same fragment.
        if (AppPreferences.isNewApi()) {
            GetListWifiRequest getListWifiRequest = new GetListWifiRequest(this,
                    new com.android.volley.Response.Listener<WifiPunchResponse>() {
                        @Override
                        public void onResponse(WifiPunchResponse wifiPunchResponse) {
                            // The fragment check guards the callback in case the field is unset
                            // when the reply arrives.
                            if (WifiPunchActivity.this.punchFragment != null) {
                                punchFragment.updateList(wifiPunchResponse);
                            }
                            hideProgress(false);
                        }
                    }, new com.android.volley.Response.ErrorListener() {

                @Override
                public void onErrorResponse(VolleyError error) {
                    // A failed load is only logged; the fragment stays cleared.
                    TraceLogger.logInfo(TAG, error.getMessage());
                    hideProgress(false);
                }
            });
            getListWifiRequest.setTag(TAG);
            RequestManager.getInstance(this).addToRequestQueue(getListWifiRequest);
        } else {
            GetListWifiOldApiRequest getListWifiRequest = new GetListWifiOldApiRequest(this,
                    new com.android.volley.Response.Listener<WifiPunchOldApiResponse>() {
                        @Override
                        public void onResponse(WifiPunchOldApiResponse wifiPunchResponse) {
                            if (WifiPunchActivity.this.punchFragment != null) {
                                punchFragment.updateList(wifiPunchResponse);
                            }
                            hideProgress(false);
                        }
                    }, new com.android.volley.Response.ErrorListener() {

                @Override
                public void onErrorResponse(VolleyError error) {
                    TraceLogger.logInfo(TAG, error.getMessage());
                    hideProgress(false);
                }
            });
            getListWifiRequest.setTag(TAG);
            RequestManager.getInstance(this).addToRequestQueue(getListWifiRequest);
        }
        // Clearing after queuing empties the old entries while the new list loads.
        if (punchFragment != null) {
            punchFragment.clear();
        }
    }

    /**
     * Punch by wifi.
     *
     * @param punchType    the punch type
     * @param wifiResponse the wifi response
     */
    private void punchWifi(final String punchType, final IBGetListWifiResponse wifiResponse) {

        // Compares the connected network's BSSID with the MAC of each listed row; with no match
        // only a toast shows and nothing is sent.
        WifiModel wifiModelMatch = WifiUtils.findWifiByMac(wifiResponse.getRow(), WifiUtils.getBssid(this));
        if (wifiModelMatch == null) {
            ToastHelper.showCenteredToast(this, getString(R.string.str_wifi_not_match));
        } else {
            showLoading();
            // The new API sends only the punch type, while the old one also sends the matched
            // network's name.
            if (AppPreferences.isNewApi()) {
                WifiPunchRequest request = new WifiPunchRequest(this, punchType, new com.android.volley.Response.Listener<PunchResponse>() {
                    @Override
                    public void onResponse(PunchResponse punchModel) {
                        hideProgress(false);
                        // The base class gets the wifi label, the wifi icon and "manual" as the
                        // punch source for its result handling.
                        handlePunchResponse(punchType, AppPreferences.getLastUsername()
                                , punchModel, getString(R.string.btn_wifi)
                                , R.drawable.wifi_icon_noti, "manual");
                    }
                }, new com.android.volley.Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        // The error message is shown as a short toast after progress was raised.
                        Toast.makeText(WifiPunchActivity.this, error.getMessage(), Toast.LENGTH_SHORT).show();
                        hideProgress(false);
                    }
                });
                request.setTag(TAG);
                RequestManager.getInstance(this).addToRequestQueue(request);
            } else
            {
                WifiPunchOldApiRequest request = new WifiPunchOldApiRequest(this, punchType, wifiModelMatch.getWifiName(), new com.android.volley.Response.Listener<PunchOldApiResponse>() {
                    @Override
                    public void onResponse(PunchOldApiResponse punchModel) {
                        hideProgress(false);
                        // Old API replies go to handleOldPunchResponse with the same label, icon
                        // and source as the new path.
                        handleOldPunchResponse(punchType, AppPreferences.getLastUsername()
                                , punchModel, getString(R.string.btn_wifi)
                                , R.drawable.wifi_icon_noti, "manual");
                    }
                }, new com.android.volley.Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        Toast.makeText(WifiPunchActivity.this, error.getMessage(), Toast.LENGTH_SHORT).show();
                        hideProgress(false);
                    }
                });
                request.setTag(TAG);
                RequestManager.getInstance(this).addToRequestQueue(request);
            }
        }
    }

    /**
     * Start.
     *
     * @param context the context
     */
    public static void start(Context context) {
        // No extras are passed; the screen loads everything it needs on resume.
        Intent intent = new Intent(context, WifiPunchActivity.class);
        context.startActivity(intent);
    }

    @Override
    public void onPunchIn(final IBGetListWifiResponse wifiResponse) {
        // A null list is ignored and no dialog opens.
        if (wifiResponse != null) {
            createAlertDialog(
                    this,
                    getString(R.string.str_confirm),
                    getString(R.string.confirm_punch_in),
                    getString(R.string.no),
                    getString(R.string.yes),
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // "No" just dismisses; "yes" sends a punch of type "startTime".
                            switch (which) {
                                case DialogInterface.BUTTON_NEGATIVE:
                                    dialog.dismiss();
                                    break;
                                case DialogInterface.BUTTON_POSITIVE:
                                    punchWifi("startTime", wifiResponse);
                                    break;
                                default:
                                    break;
                            }
                        }
                    }
            ).show();
        }
    }

    @Override
    public void onPunchOut(final IBGetListWifiResponse wifiResponse) {
        // As in onPunchIn, a null list is ignored; punchWifi reads wifiResponse at once.
        if (wifiResponse == null) {
            return;
        }
        // Same dialog as punch in, with the punch-out message.
        createAlertDialog(
                this,
                getString(R.string.str_confirm),
                getString(R.string.confirm_punch_out),
                getString(R.string.no),
                getString(R.string.yes),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_NEGATIVE:
                                dialog.dismiss();
                                break;
                            case DialogInterface.BUTTON_POSITIVE:
                                // "endTime" marks a punch out, against "startTime" for punch in.
                                punchWifi("endTime", wifiResponse);
                                break;
                            default:
                                break;
                        }
                    }
                }
        ).show();
    }
}
