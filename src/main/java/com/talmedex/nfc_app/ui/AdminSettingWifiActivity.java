/*
 * Manages Wi-Fi entries on two tabs: the saved list and a live scan list. fetchWifiList loads the
 * saved list from the server through the new or old API. The fragments' save and delete callbacks
 * send a full list through DeleteWifiRequest, and on success that list is shown in the saved
 * fragment. Scanning runs in two parts. startScanning starts a background loop that calls
 * WifiManager.startScan every five seconds until stopScan is set. The broadcast receiver
 * registered in onResume then rebuilds the scan fragment's list from the results. wifiManager,
 * assigned in onResume, is shared by the receiver and the scan thread.
 */
package com.talmedex.nfc_app.ui;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.wifi.ScanResult;
import android.net.wifi.SupplicantState;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.support.v7.app.ActionBar;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;

import com.android.volley.Response.ErrorListener;
import com.android.volley.Response.Listener;
import com.android.volley.VolleyError;
import com.talmedex.nfc_app.R;
import com.talmedex.nfc_app.model.ListWifiModel;
import com.talmedex.nfc_app.service.client.model.WifiModel;
import com.talmedex.nfc_app.service.client.wifipunch_new_api.DeleteWifiRequest;
import com.talmedex.nfc_app.service.client.wifipunch_new_api.DeleteWifiResponse;
import com.talmedex.nfc_app.service.client.wifipunch_new_api.GetListWifiRequest;
import com.talmedex.nfc_app.service.client.wifipunch_new_api.WifiPunchResponse;
import com.talmedex.nfc_app.service.client.wifipunch_old_api.GetListWifiOldApiRequest;
import com.talmedex.nfc_app.service.client.wifipunch_old_api.WifiPunchOldApiResponse;
import com.talmedex.nfc_app.service.manager.RequestManager;
import com.talmedex.nfc_app.ui.adapter.TabPagerAdapter;
import com.talmedex.nfc_app.ui.base.BaseActivity;
import com.talmedex.nfc_app.ui.widget.SlidingTabLayout;
import com.talmedex.nfc_app.utils.AppLogger;
import com.talmedex.nfc_app.utils.AppPreferences;
import com.talmedex.nfc_app.utils.TraceLogger;
import com.talmedex.nfc_app.utils.ToastHelper;
import com.talmedex.nfc_app.utils.WifiUtils;

import java.util.List;

/**
 * The fragments report user actions through these two listener interfaces, which arrive here as
 * onSaveWifi and onDeleteWifi.
 */
public class AdminSettingWifiActivity extends BaseActivity implements AdminSettingWifiFragment.WifiSaveListener, AdminSettingWifiListFragment.WifiDeleteListener {
    public static final String TAG = AdminSettingWifiActivity.class.getSimpleName();
    private ViewPager viewPager;
    private SlidingTabLayout slidingTabs;
    private TabPagerAdapter pagerAdapter;
    private AdminSettingWifiListFragment savedFragment;
    private AdminSettingWifiFragment scanFragment;
    private WifiManager wifiManager;
    /**
     * Written on the UI thread by startScanning and stopScanning, and read by WifiScanLoop on its
     * own thread to decide whether to keep looping.
     */
    private boolean stopScan;
    /**
     * Null while no scan loop is running; startScanning creates a thread only when this is null.
     */
    private Thread scanThread;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_admin_setting_wifi);

        Toolbar toolbar = findViewById(R.id.toolBar);
        setSupportActionBar(toolbar);
        ActionBar actionBar = getSupportActionBar();
        actionBar.setHomeButtonEnabled(true);
        actionBar.setDisplayHomeAsUpEnabled(true);
        actionBar.setDisplayShowHomeEnabled(true);

        viewPager = findViewById(R.id.viewpager);
        viewPager.setOffscreenPageLimit(2);

        pagerAdapter = new TabPagerAdapter(this, viewPager);

        pagerAdapter.addPage(AdminSettingWifiListFragment.class, 0);
        pagerAdapter.addPage(AdminSettingWifiFragment.class, 1);
        selectPage(0);

        viewPager.setAdapter(pagerAdapter);
        slidingTabs = findViewById(R.id.sliding_tabs);
        slidingTabs.setDistributeEvenly(true);
        slidingTabs.setViewPager(viewPager);

        // Position 0 is the saved list and position 1 is the scan page. Each change tells the
        // fragment being shown and the one being hidden.
        viewPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

            }

            @Override
            public void onPageSelected(int position) {
                if (position == 0) {
                    if (savedFragment != null) {
                        savedFragment.onPageVisible();
                    }
                    if (scanFragment != null) {
                        scanFragment.onPageHidden();
                    }
                } else if (position == 1) {
                    if (savedFragment != null) {
                        savedFragment.onPageHidden();
                    }
                    if (scanFragment != null) {
                        // Showing the scan page triggers the fragment's GPS check instead of a
                        // visible callback.
                        scanFragment.checkGps();
                    }
                }
            }

            @Override
            public void onPageScrollStateChanged(int state) {

            }
        });

    }

    @Override
    protected void onResume() {
        super.onResume();
        // Assigned before the receiver is registered, because wifiReceiver reads wifiManager as
        // soon as a broadcast arrives.
        wifiManager = (WifiManager) getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        registerWifiReceiver();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            // Respond to the action bar's Up/Home button
            case android.R.id.home:
                onBackPressed();
                return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onAttachFragment(Fragment fragment) {
        super.onAttachFragment(fragment);
        if (fragment instanceof AdminSettingWifiListFragment) {
            savedFragment = (AdminSettingWifiListFragment) fragment;
        }else if (fragment instanceof AdminSettingWifiFragment){
            scanFragment = (AdminSettingWifiFragment) fragment;
        }
    }

    /**
     * Fetches the saved Wi-Fi list through the new or old API, chosen by
     * AppPreferences.isNewApi(), and hands it to savedFragment. The loading indicator is shown
     * only when showLoading is true but hidden on every outcome.
     */
    public void fetchWifiList(boolean showLoading) {
        if (showLoading) {
            showLoading();
        }
        if (AppPreferences.isNewApi()){
            GetListWifiRequest rq = new GetListWifiRequest(this, new Listener<WifiPunchResponse>() {
                @Override
                public void onResponse(WifiPunchResponse response) {
                    TraceLogger.logVerbose(TAG, "code = " + response.isSuccess() + "   size list = " + response.getRow().getSize());
                    if (savedFragment != null) {
                        savedFragment.showWifiListResponse(response);
                    }

                    // The progress indicator is hidden on both success and error, whether or not
                    // showLoading displayed it.
                    hideProgress(false);
                }
            }, new ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError error) {
                    TraceLogger.logInfo(TAG, error.getMessage());
                    hideProgress(false);
                }
            });
            rq.setTag(TAG);
            RequestManager.getInstance(this).addToRequestQueue(rq);

        }else {
            GetListWifiOldApiRequest rq = new GetListWifiOldApiRequest(this, new Listener<WifiPunchOldApiResponse>() {
                @Override
                public void onResponse(WifiPunchOldApiResponse response) {
                    TraceLogger.logVerbose(TAG, "size list = " + response.getRow().getSize());
                    if (savedFragment != null) {
                        savedFragment.showWifiListResponse(response);
                    }

                    hideProgress(false);
                }
            }, new ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError error) {
                    TraceLogger.logInfo(TAG, error.getMessage());
                    hideProgress(false);
                }
            });
            rq.setTag(TAG);
            RequestManager.getInstance(this).addToRequestQueue(rq);
        }

    }

    /**
     * Sends listWifi, the list that remains after the user's removals, to the server as a whole.
     * On code 1 the saved fragment shows that same list. Any other code shows the failure toast,
     * and a network error only hides the progress indicator.
     */
    private void deleteWifis(boolean showDialog, final ListWifiModel listWifi) {
        if (showDialog) {
            showLoading();
        }
        DeleteWifiRequest rq = new DeleteWifiRequest(this, listWifi, new Listener<DeleteWifiResponse>() {
            @Override
            public void onResponse(DeleteWifiResponse response) {
                hideProgress(false);
                // A code of 1 counts as success; any other value counts as failure.
                if (1 == response.getCode()) {
                    ToastHelper.showCenteredToast(AdminSettingWifiActivity.this, getString(R.string.str_delete_success));
                    if (savedFragment != null) {

                        savedFragment.updateWifiList(listWifi);

                    }
                } else {
                    ToastHelper.showCenteredToast(AdminSettingWifiActivity.this, getString(R.string.str_save_fail));
                }
            }
        }, new ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                TraceLogger.logInfo(TAG, error.getMessage());
                hideProgress(false);
            }
        });
        rq.setTag(TAG);
        RequestManager.getInstance(this).addToRequestQueue(rq);
    }

    /**
     * Builds a new ListWifiModel from the saved fragment's current items, adds listWifi through
     * addListNotDupplicate, and sends that combined list. The fragment is updated only after the
     * server confirms.
     */
    private void saveWifis(boolean showDialog, final ListWifiModel listWifi) {
        if (showDialog) {
            showLoading();
        }
        final ListWifiModel wifies = new ListWifiModel();
        if (savedFragment != null) {
            ListWifiModel oldWifis = savedFragment.getWifiItems();
            if (oldWifis != null) {
                wifies.addAll(oldWifis);
            }
        }
        wifies.addListNotDupplicate(listWifi);
        DeleteWifiRequest rq = new DeleteWifiRequest(this, wifies, new Listener<DeleteWifiResponse>() {
            @Override
            public void onResponse(DeleteWifiResponse response) {
                hideProgress(false);
                if (1 == response.getCode()) {
                    ToastHelper.showCenteredToast(AdminSettingWifiActivity.this, getString(R.string.str_save_success));
                    if (savedFragment != null) {

                        savedFragment.updateWifiList(wifies);

                    }
                    // After a successful save, returns the user to the saved-list tab.
                    selectPage(0);
                    TraceLogger.logInfo(TAG, response.getCode() + "");
                } else {
                    ToastHelper.showCenteredToast(AdminSettingWifiActivity.this, getString(R.string.str_save_fail));
                }
            }
        }, new ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                TraceLogger.logInfo(TAG, error.getMessage());
                hideProgress(false);
            }
        });
        rq.setTag(TAG);
        RequestManager.getInstance(this).addToRequestQueue(rq);
    }

    private void selectPage(int pageIndex) {
        viewPager.setCurrentItem(pageIndex);
    }


    public static void start(Context context, Bundle bundle) {
        Intent intent = new Intent(context, AdminSettingWifiActivity.class);
        if (bundle != null) {
            intent.putExtras(bundle);
        }
        context.startActivity(intent);
    }


    /**
     * Resets the flag before checking the thread, so a loop that is still running keeps going and
     * no second thread is created.
     */
    public void startScanning() {
        stopScan = false;
        if (scanThread == null) {
            scanThread = new Thread(new WifiScanLoop());
            scanThread.start();
        }
    }

    /**
     * The interrupt wakes the loop from Thread.sleep, which ends it through the catch block.
     * Clearing the reference lets the next startScanning create a fresh thread.
     */
    public void stopScanning() {
        stopScan = true;
        if (scanThread != null) {
            scanThread.interrupt();
        }
        scanThread = null;
    }

    public void registerWifiReceiver() {

        IntentFilter intentFilter = new IntentFilter();

        intentFilter.addAction(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION);
        intentFilter.addAction(WifiManager.SUPPLICANT_STATE_CHANGED_ACTION);
        intentFilter.addAction(WifiManager.WIFI_STATE_CHANGED_ACTION);

        registerReceiver(wifiReceiver, intentFilter);

    }

    /**
     * Android throws IllegalArgumentException when the receiver is not registered; here it is
     * logged instead of crashing.
     */
    public void unregisterWifiReceiver() {
        try {
            unregisterReceiver(wifiReceiver);
        } catch (IllegalArgumentException e) {
            AppLogger.logError(e.getMessage());
        }
    }

    private final BroadcastReceiver wifiReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();

            // Read once up front because it serves both the supplicant-state check and the SSID
            // comparison below.
            WifiInfo connectionInfo = wifiManager.getConnectionInfo();
            if (WifiManager.SUPPLICANT_STATE_CHANGED_ACTION.equals(action)) {
                //Make sure we're connected first, return otherwise
                SupplicantState supplicantState = connectionInfo.getSupplicantState();
                // Supplicant changes to DISCONNECTED are ignored. Other supplicant changes fall
                // through, but only scan-result or Wi-Fi-state actions rebuild the list.
                if (SupplicantState.DISCONNECTED.equals(supplicantState)) {
                    return;
                }
            }

            if (WifiManager.SCAN_RESULTS_AVAILABLE_ACTION.equals(action) || WifiManager.WIFI_STATE_CHANGED_ACTION.equals(action)) {

                // Without an attached scan fragment there is nowhere to show results, so the
                // broadcast is dropped.
                if (scanFragment!=null)
                {
                    //Get Old wifies from fragment

                    ListWifiModel wifies = scanFragment.getWifiItems();
                    ListWifiModel oldWifis = new ListWifiModel();

                    // The fragment's list is emptied and refilled in place, so its entries are
                    // copied first; they are then looked up by BSSID so existing models are reused
                    // instead of recreated.
                    if (wifies != null && wifies.getSize() > 0) {
                        for (int i = 0; i < wifies.getSize(); i++)
                        {
                            oldWifis.add(wifies.get(i));
                        }

                        wifies.clear();
                    }

                    List<ScanResult> scanResults = wifiManager.getScanResults();
                    String ssid = WifiUtils.getSsid(context, connectionInfo);

                    // Each scan result reuses the old model with the same BSSID, or gets a new
                    // one. Example: current SSID "Office", results Office/AA and Guest/BB, where
                    // AA was listed before. AA's model is reused with connected=true, and BB gets
                    // a new model with connected=false.
                    for (int i = 0; i < scanResults.size(); i++) {

                        WifiModel wifi = WifiUtils.findWifiByMac(oldWifis, scanResults.get(i).BSSID);
                        if (wifi == null){
                            wifi = new WifiModel();
                        }
                        wifi.setConnected(scanResults.get(i).SSID.equals(ssid));
                        wifi.setWifiName(scanResults.get(i).SSID);
                        wifi.setWifiMac(scanResults.get(i).BSSID);
                        wifies.add(wifi);
                    }
                    // Hands the fragment its own list instance, now refilled with this scan's
                    // results.
                    scanFragment.showWifiList(wifies);
                }

            }
        }
    };

    @Override
    public void onDeleteWifi(ListWifiModel remainingWifis) {
        deleteWifis(true, remainingWifis);
    }

    @Override
    public void onSaveWifi(ListWifiModel selectedWifies) {
        saveWifis(true, selectedWifies);
    }

    /**
     * Runs on scanThread. lastScanTime belongs to each loop instance, so every new thread starts
     * with an immediate scan.
     */
    class WifiScanLoop implements Runnable {

        private long lastScanTime;

        @Override
        public void run() {
            try {
                lastScanTime = -1;

                // Start a new scan at most every 5 seconds, polling every 100 ms
                while (!stopScan) {
                    // -1 forces the first scan right away. After that, with polls every 100 ms, a
                    // scan at t=0 is followed by the next at the first poll at or after t=5000.
                    if (lastScanTime < 0 || System.currentTimeMillis() - lastScanTime >= 5000L) {
                        lastScanTime = System.currentTimeMillis();
                        wifiManager.startScan();
                    }

                    Thread.sleep(100L);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

    }

}
