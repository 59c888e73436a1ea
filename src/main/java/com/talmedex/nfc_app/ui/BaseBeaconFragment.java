/*
 * Runs a beacon scan session that ends after a fixed time, and passes the results to subclasses
 * through onBeaconsUpdated. startScan sets the scanning flag, optionally downloads the registered
 * beacon list into the local database, tells the host Bluetooth is on, checks the adapter state
 * and arms a five-minute timeout. BeaconService lists arrive by local broadcast at scanReceiver,
 * which hands them to updateBeacons. Lists are sorted and shown only while scanning is true. The
 * receiver and timer follow onResume and onPause, and onDestroy stops the service and cancels this
 * fragment's requests.
 */
package com.talmedex.nfc_app.ui;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import com.android.volley.VolleyError;
import com.talmedex.nfc_app.R;
import com.talmedex.nfc_app.database.PunchHistoryDao;
import com.talmedex.nfc_app.model.BeaconModel;
import com.talmedex.nfc_app.service.client.beacon_new_api.BeaconListResponse;
import com.talmedex.nfc_app.service.client.beacon_new_api.GetListBeaconRequest;
import com.talmedex.nfc_app.service.client.beacon_old_api.BeaconListOldApiResponse;
import com.talmedex.nfc_app.service.client.beacon_old_api.GetListBeaconOldApiRequest;
import com.talmedex.nfc_app.service.manager.RequestManager;
import com.talmedex.nfc_app.services.BeaconService;
import com.talmedex.nfc_app.ui.base.BaseProgressFragment;
import com.talmedex.nfc_app.utils.AppPreferences;
import com.talmedex.nfc_app.utils.BeaconNameComparator;
import com.talmedex.nfc_app.utils.NetworkUtils;
import com.melrelix.beaconset.BluetoothState;
import com.melrelix.beaconset.MinewBeaconManager;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;
import java.util.UUID;

public abstract class BaseBeaconFragment extends BaseProgressFragment {

    /**
     * Holds at most one pending timeout: each start replaces it, and pause, destroy and stopScan
     * cancel it.
     */
    Timer scanTimer;
    private BeaconScanListener scanListener;
    /**
     * These are the last lists received. The timeout clears them in place, so a subclass adapter
     * holding the same list objects also sees them empty.
     */
    private List<BeaconModel> beacons, rawBeacons;

    private BeaconNameComparator beaconSorter = new BeaconNameComparator();
    /**
     * True from startScan until the timeout fires, and it decides whether updateBeacons sorts and
     * dispatches. stopScan does not reset it.
     */
    private boolean scanning = false;
    private String requestTag;
    private TimerTask timeoutTask;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Each fragment instance gets its own random tag, so onDestroy cancels only the requests
        // this fragment put on the shared Volley queue.
        requestTag = UUID.randomUUID().toString();
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return super.onCreateView(inflater, container, savedInstanceState);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // The cast throws ClassCastException unless the host activity implements
        // BeaconScanListener. The reference is nulled on detach, so late callbacks skip the
        // listener.
        scanListener = (BeaconScanListener) activity;
    }

    @Override
    public void onDetach() {
        super.onDetach();
        scanListener = null;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Each resume restarts the session: the list is fetched again and the five-minute timeout
        // is reset. The receiver is registered before the service starts, so the service's first
        // broadcasts can reach this fragment.
        startScan(true);
        registerScanReceiver(getContext());
        BeaconService.startBeaconService(getActivity());
    }


    @Override
    public void onPause() {
        super.onPause();
        // Cancelling here keeps the timeout from firing while the fragment is paused.
        // Unregistering balances the registration in onResume, and the service keeps running until
        // onDestroy or a timeout stops it.
        if (scanTimer != null) {
            scanTimer.cancel();
            scanTimer = null;
        }
        unregisterScanReceiver(getContext());
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (scanTimer != null) {
            scanTimer.cancel();
            scanTimer = null;
        }
        BeaconService.stopBeaconService(getActivity());

        // Volley drops the callbacks of cancelled requests, so a list response cannot arrive after
        // the fragment is destroyed.
        RequestManager.getInstance(getActivity()).getRequestQueue().cancelAll(requestTag);
    }

    /**
     * beacons refers to the same object as beaconList, so sorting in place also sorts the stored
     * list before the subclass receives both lists.
     */
    public void updateBeacons(ArrayList<BeaconModel> beaconList, ArrayList<BeaconModel> rawBeaconList) {
        beacons = beaconList;
        rawBeacons = rawBeaconList;
        if (scanning) {
            Collections.sort(beaconList, beaconSorter);
            Collections.sort(rawBeaconList, beaconSorter);
            dispatchBeacons(beacons, rawBeaconList);
        }
    }


    public void checkBluetooth() {
        try {
            // Only two states lead to action: unsupported shows a toast, and powered off asks the
            // user to enable Bluetooth.
            BluetoothState bluetoothState = MinewBeaconManager.getInstance(getContext()).checkBluetoothState();
            switch (bluetoothState) {
                case BluetoothStateNotSupported:
                    Toast.makeText(getActivity(), "Not Support BLE", Toast.LENGTH_SHORT).show();
                    break;
                case BluetoothStatePowerOff:
                    requestBluetoothEnable();
                    break;
                default:
                    break;
            }
        } catch (NoClassDefFoundError exception) {
            Toast.makeText(getActivity(), "Not Support BLE", Toast.LENGTH_SHORT).show();
        }
    }

    private void requestBluetoothEnable() {
        Intent enableBtIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
        // Opens the system dialog that asks the user to turn Bluetooth on, with request code 2
        // identifying the result.
        startActivityForResult(enableBtIntent, 2);
    }

    /**
     * Runs on the Timer's own thread and clears the lists on the UI thread. Clearing the lists and
     * setting scanning to false means later broadcasts are stored but not shown until startScan
     * runs again.
     */
    private TimerTask createScanTimeoutTask() {
        timeoutTask =  new TimerTask() {
            @Override
            public void run() {
                Log.d("BeaconFragment", "stop scan-----------");
                // The listener is nulled in onDetach, so this check also skips the UI work, which
                // needs getActivity(), once the fragment is detached.
                if (scanListener != null) {
                    // Clearing the lists, view updates and listener calls are posted to the UI
                    // thread, which sorts and shows the same lists, because this task runs on a
                    // background thread.
                    getActivity().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            if (beacons != null) {
                                beacons.clear();
                            }
                            if (rawBeacons != null) {
                                rawBeacons.clear();
                            }
                            scanning = false;
                            onBeaconsUpdated(beacons, rawBeacons);
                            scanListener.onBluetoothOff();
                        }
                    });
                }


                // The service is stopped whether or not the fragment is still attached, which ends
                // scanning for this session.
                BeaconService.stopBeaconService(getContext());

            }
        };
        return timeoutTask;
    }

    private void startScanTimer() {

        if (scanTimer != null) {
            scanTimer.cancel();
            scanTimer = null;
        }

        scanTimer = new Timer();
        // 1000 × 60 × 5 = 300000 ms, and the task runs once, not repeatedly.
        scanTimer.schedule(createScanTimeoutTask(), 1000 * 60 * 5 /* after 5 minutes*/);
    }

    public void onPageVisible(Context context) {
        Log.d("BeaconFragment", "onPage visible");
        // This does the same as the scan start in onResume, including a fresh list download and a
        // new timeout.
        startScan(true);
    }

    public void startScan(boolean refreshList) {
        // The flag is set first so that broadcasts arriving during the list fetch are already
        // shown.
        scanning = true;

        // Passing false skips the network fetch and only repeats the listener call, the Bluetooth
        // check and the timer reset.
        if (refreshList) {
            fetchBeaconList(true);
        }

        if (scanListener != null) {
            scanListener.onBluetoothOn();
        }

        checkBluetooth();
        startScanTimer();
    }

    /**
     * Cancels the pending timeout so the session does not end by itself. scanning is left
     * unchanged, so incoming lists keep reaching the subclass.
     */
    public void stopScan(Context context) {
        hideProgress(false);
        if (scanTimer != null) {
            scanTimer.cancel();
            scanTimer = null;
        }

        if (timeoutTask != null) {
            timeoutTask.cancel();
        }
    }


    public interface BeaconScanListener {
        void onBluetoothOn();
        void onBluetoothOff();
        void onListLoaded();
    }


    public void fetchBeaconList(boolean isShow) {
        // With no network, the method returns after the toast, so neither a progress display nor
        // onListLoaded follows.
        if (!NetworkUtils.isNetworkAvailable(getActivity())) {
            Toast.makeText(getActivity(), getString(R.string.alert_common_error_no_internet), Toast.LENGTH_SHORT).show();
            return;
        }
        if (isShow) {
            showLoading();
        }

        // The API mode selects the request and response types; both branches store the list and
        // notify the host the same way.
        if(AppPreferences.isNewApi()) {
            final GetListBeaconRequest getListBeaconRequest = new GetListBeaconRequest(getActivity(), new com.android.volley.Response.Listener<BeaconListResponse>() {
                @Override
                public void onResponse(BeaconListResponse response) {
                    final List<BeaconModel> listBeacon = response != null ? response.getListBeacon() : null;
                    // A null response or list leaves the stored beacons as they were.
                    if (listBeacon != null) {
                        PunchHistoryDao.getInstance().deleteAllBeacon(getContext());
                        PunchHistoryDao.getInstance().addBeaconRegHistoryList(getContext(), listBeacon);
                    }

                    // Success and error both end with hideProgress and onListLoaded, so the host
                    // hears back once for each queued request.
                    hideProgress(false);
                    if (scanListener != null) {
                        scanListener.onListLoaded();
                    }
                }

            }, new com.android.volley.Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError error) {
                    Log.d("BeaconFragment", "getListBeaconRequest onErrorResponse");
                    hideProgress(false);
                    if (scanListener != null) {
                        scanListener.onListLoaded();
                    }
                }
            });
            // The tag lets onDestroy cancel this request.
            getListBeaconRequest.setTag(requestTag);
            RequestManager.getInstance(getActivity()).addToRequestQueue(getListBeaconRequest);
        } else {
            final GetListBeaconOldApiRequest getListBeaconOldApiRequest = new GetListBeaconOldApiRequest(getActivity(), false,new com.android.volley.Response.Listener<BeaconListOldApiResponse>() {
                @Override
                public void onResponse(BeaconListOldApiResponse response) {
                    final List<BeaconModel> listBeacon = response != null ? response.getListBeacon() : null;
                    if (listBeacon != null) {
                        PunchHistoryDao.getInstance().deleteAllBeacon(getContext());
                        PunchHistoryDao.getInstance().addBeaconRegHistoryList(getContext(), listBeacon);
                    }

                    hideProgress(false);
                    if (scanListener != null) {
                        scanListener.onListLoaded();
                    }
                }

            }, new com.android.volley.Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError error) {
                    Log.d("BeaconFragment", "getListBeaconRequest onErrorResponse");
                    // Only the old-API path shows the error message to the user.
                    Toast.makeText(getActivity(), error.getMessage(), Toast.LENGTH_SHORT).show();
                    hideProgress(false);
                    if (scanListener != null) {
                        scanListener.onListLoaded();
                    }
                }
            });
            getListBeaconOldApiRequest.setTag(requestTag);
            RequestManager.getInstance(getActivity()).addToRequestQueue(getListBeaconOldApiRequest);
        }


    }

    /**
     * Called on the UI thread, both from the receiver while scanning and from the timeout with
     * cleared lists. Either list may be null if no broadcast has arrived yet.
     */
    protected abstract void onBeaconsUpdated(List<BeaconModel> beacons, List<BeaconModel> rawBeacons);

    private void dispatchBeacons(List<BeaconModel> beacons, List<BeaconModel> rawBeacons) {
        onBeaconsUpdated(beacons, rawBeacons);
    }

    private void registerScanReceiver(Context context) {
        IntentFilter intentFilter = new IntentFilter();
        // This action string must match the one used by the side that sends the broadcast.
        intentFilter.addAction("ACTION_UPDATE_NEW_BEACON_LIST");
        // LocalBroadcastManager delivers only broadcasts from inside this process, and it runs
        // receivers on the main thread.
        LocalBroadcastManager.getInstance(context).registerReceiver(scanReceiver, intentFilter);

    }

    private void unregisterScanReceiver(Context context) {
        LocalBroadcastManager.getInstance(context).unregisterReceiver(scanReceiver);
    }

    private BroadcastReceiver scanReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("ACTION_UPDATE_NEW_BEACON_LIST".equals(action)) {
                ArrayList<BeaconModel> beaconList = intent.getParcelableArrayListExtra("BUNDLE_EXT_BEACON_DATA");
                ArrayList<BeaconModel> rawBeaconList = intent.getParcelableArrayListExtra("BUNDLE_EXT_BEACON_RAW");
                updateBeacons(beaconList, rawBeaconList);
                // A missing state extra defaults to true, so such a broadcast reports Bluetooth on
                // to the host.
                boolean isBTon = intent.getBooleanExtra("BUNDLE_EXT_BLUETOOTH_STATE", true);
                if (scanListener != null) {
                    if (!isBTon) {
                        scanListener.onBluetoothOff();
                    } else {
                        scanListener.onBluetoothOn();
                    }
                }
            }
        }
    };
}
