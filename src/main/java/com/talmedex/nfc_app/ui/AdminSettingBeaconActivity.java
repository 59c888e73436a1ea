/*
 * Beacon admin screen with two swipeable tabs: page 0 lists registered beacons in
 * AdminBeaconListFragment and page 1 scans for new ones in AdminBeaconFragment. Fragment
 * references are captured in onAttachFragment. The page-change listener then uses them to refresh
 * the list and stop scanning when page 0 is shown, or to clear list loading and start scanning
 * when page 1 is shown. The toolbar spinner shows scanning and follows the Bluetooth on/off
 * callbacks from the fragments. Two receivers live from onCreate to onDestroy: one for the system
 * Bluetooth state broadcast, and a local one that starts BeaconService when the status-change
 * action arrives while Bluetooth is enabled.
 */
package com.talmedex.nfc_app.ui;

import android.bluetooth.BluetoothAdapter;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.graphics.drawable.DrawableCompat;
import android.support.v4.view.ViewPager;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;
import android.widget.ProgressBar;

import com.talmedex.nfc_app.R;
import com.talmedex.nfc_app.broadcast.BluetoothStatusChangeReceiver;
import com.talmedex.nfc_app.model.BeaconModel;
import com.talmedex.nfc_app.services.BeaconService;
import com.talmedex.nfc_app.ui.adapter.TabPagerAdapter;
import com.talmedex.nfc_app.ui.widget.SlidingTabLayout;
import com.talmedex.nfc_app.utils.AppPreferences;
import com.talmedex.nfc_app.utils.BluetoothHelper;

public class AdminSettingBeaconActivity extends AppCompatActivity
        implements AdminBeaconFragment.BeaconRegistListener {

    private SlidingTabLayout tabLayout;
    private TabPagerAdapter pagerAdapter;
    public ViewPager viewPager;

    /**
     * Both stay null until the pager creates and attaches the matching fragment; onAttachFragment
     * fills them.
     */
    private AdminBeaconListFragment listFragment;
    private AdminBeaconFragment scanFragment;
    public ProgressBar progressBar;

    private final BluetoothStatusChangeReceiver bluetoothStateReceiver = new BluetoothStatusChangeReceiver();
    /**
     * Starts the beacon service only if the local status-change action arrives while Bluetooth is
     * actually enabled; other actions or a disabled adapter are ignored.
     */
    private final BroadcastReceiver statusChangeReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if("BLUETOOTH_STATUS_CHANGE_ACTION".equals(intent.getAction())
                    && BluetoothHelper.isBluetoothEnabled(AdminSettingBeaconActivity.this)) {
                BeaconService.startBeaconService(AdminSettingBeaconActivity.this);
            }
        }
    };

    public static void start(Context context, Bundle bundle) {
        Intent intent = new Intent(context, AdminSettingBeaconActivity.class);
        if(bundle != null) {
            intent.putExtras(bundle);
        }
        context.startActivity(intent);

    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_admin_setting_beacon);

        //Init toolbar
        final Toolbar toolbar = (Toolbar) findViewById(R.id.tool_bar);
        setSupportActionBar(toolbar);

        final ActionBar actionBar = getSupportActionBar();
        actionBar.setHomeButtonEnabled(true);
        actionBar.setDisplayHomeAsUpEnabled(true);
        actionBar.setDisplayShowHomeEnabled(true);

        progressBar = (ProgressBar) toolbar.findViewById(R.id.toolbar_progress_admin);
        // Both branches make the indeterminate spinner white: before Lollipop by tinting a wrapped
        // drawable, from Lollipop on with an SRC_IN color filter.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            Drawable drawable = DrawableCompat.wrap(progressBar.getIndeterminateDrawable());
            DrawableCompat.setTint(drawable, ContextCompat.getColor(this, android.R.color.white));
            progressBar.setIndeterminateDrawable(DrawableCompat.unwrap(drawable));
        } else {
            progressBar.getIndeterminateDrawable().setColorFilter(ContextCompat.getColor(this, android.R.color.white), PorterDuff.Mode.SRC_IN);
        }

        //Swipe layout
        viewPager = (ViewPager)findViewById(R.id.viewpager);
        // With only two pages this keeps both fragments alive while swiping, so the cached
        // fragment references stay attached.
        viewPager.setOffscreenPageLimit(2);
        pagerAdapter = new TabPagerAdapter(this, viewPager);

        //Add pages to the adapter
        pagerAdapter.addPage(AdminBeaconListFragment.class, 0);
        pagerAdapter.addPage(AdminBeaconFragment.class, 1);

        //Set Adapter
        viewPager.setAdapter(pagerAdapter);

        tabLayout = (SlidingTabLayout) findViewById(R.id.sliding_tabs);
        tabLayout.setDistributeEvenly(true);
        tabLayout.setViewPager(viewPager);

        tabLayout.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                //Do not scan Beacon
                if(position == 0) {
                    if(listFragment != null) {
                        listFragment.refresh();
                        //Stop Scan Beacon of Second Tab
                        scanFragment.stopScan(getBaseContext());

                        //Stop Progress Bar
                        progressBar.setVisibility(View.GONE);
                    }
                } else if(position == 1) {
                    listFragment.clearLoading();
                    //Start Scan Beacon of Second Tab
                    scanFragment.onPageVisible(getBaseContext());
                }
                showPage(position);
            }

            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) { }

            @Override
            public void onPageScrollStateChanged(int state) { }
        });

        // Registered once here and removed in onDestroy, so both receivers keep running while the
        // activity is stopped in the background.
        registerReceivers();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        unregisterReceivers();
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onStart() {
        super.onStart();
        // The visibility flag is true only between onStart and onStop of this screen.
        AppPreferences.setActivityVisible(true);
    }

    @Override
    protected void onStop() {
        super.onStop();
        AppPreferences.setActivityVisible(false);
    }

    /**
     * Called for each attached support fragment, including fragments restored on recreation, so
     * the references are rebuilt without extra lookups.
     */
    @Override
    public void onAttachFragment(Fragment fragment) {
        super.onAttachFragment(fragment);
        if(fragment instanceof AdminBeaconListFragment) {
            listFragment = (AdminBeaconListFragment) fragment;
        } else if(fragment instanceof AdminBeaconFragment) {
            scanFragment = (AdminBeaconFragment) fragment;
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        switch (id) {
            case android.R.id.home:
                onBackPressed();
                return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onBeaconRegistered(BeaconModel beaconModel) {
        // After a beacon is registered the list tab is shown; the page listener then refreshes the
        // list and stops scanning.
        showPage(0);
    }

    private void showPage(final int position) {
        viewPager.setCurrentItem(position);
    }

    @Override
    public void onBluetoothOn() {
        // The spinner is shown only while the scan tab is current; turning Bluetooth off hides it
        // on either tab.
        if(viewPager.getCurrentItem() == 1) {
            progressBar.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void onBluetoothOff() {
        progressBar.setVisibility(View.GONE);
    }

    @Override
    public void onListLoaded() {
        // Guarded because the list can finish loading before the scan fragment has been attached.
        if(scanFragment != null) {
            scanFragment.stopRefreshing();
            scanFragment.checkBluetooth();
        }
    }

    private void registerReceivers() {
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(BluetoothAdapter.ACTION_STATE_CHANGED);
        // The system broadcast is registered on the context and the custom action through
        // LocalBroadcastManager; unregisterReceivers must use the same two managers.
        registerReceiver(bluetoothStateReceiver, intentFilter);

        IntentFilter statusIntentFilter = new IntentFilter();
        statusIntentFilter.addAction("BLUETOOTH_STATUS_CHANGE_ACTION");
        LocalBroadcastManager.getInstance(this).registerReceiver(statusChangeReceiver, statusIntentFilter);
    }

    private void unregisterReceivers() {
        unregisterReceiver(bluetoothStateReceiver);
        LocalBroadcastManager.getInstance(this).unregisterReceiver(statusChangeReceiver);
    }
}
