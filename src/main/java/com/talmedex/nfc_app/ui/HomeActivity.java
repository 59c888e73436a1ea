/*
 * Hosts the home screen. It places a HomeFragment and handles that fragment's NFC, Wi-Fi, GPS and
 * beacon clicks, starting a punch only when the stored app setting allows that method. It builds
 * the options menu from the same setting. Status broadcasts refresh the fragment's buttons, and
 * while the screen is started they may restart BeaconService; onStart starts that service and
 * onStop stops it. Auto punch-in and punch-out switches are sent to the server and stored locally
 * only after a successful response. Logout and account removal clear the session, stop the service
 * and open the login screen. Exit and logout requests can also reach an existing instance as
 * intents.
 */
package com.talmedex.nfc_app.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.location.LocationManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.SwitchCompat;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.Toast;

import com.android.volley.VolleyError;
import com.talmedex.nfc_app.R;
import com.talmedex.nfc_app.broadcast.BluetoothStatusChangeReceiver;
import com.talmedex.nfc_app.broadcast.NFCStatusChangeReceiver;
import com.talmedex.nfc_app.broadcast.WifiStatusChangeReceiver;
import com.talmedex.nfc_app.database.PunchHistoryDao;
import com.talmedex.nfc_app.model.AccessModel;
import com.talmedex.nfc_app.model.BeaconModel;
import com.talmedex.nfc_app.service.client.beacon_new_api.BeaconListResponse;
import com.talmedex.nfc_app.service.client.beacon_new_api.GetListBeaconRequest;
import com.talmedex.nfc_app.service.client.beacon_new_api.SaveAutoPunchRequest;
import com.talmedex.nfc_app.service.client.beacon_new_api.SaveAutoPunchResponse;
import com.talmedex.nfc_app.service.client.common.AppSettingResponse;
import com.talmedex.nfc_app.service.manager.RequestManager;
import com.talmedex.nfc_app.services.BeaconService;
import com.talmedex.nfc_app.settings.AppSession;
import com.talmedex.nfc_app.settings.SessionManager;
import com.talmedex.nfc_app.ui.base.BaseActivity;
import com.talmedex.nfc_app.ui.dialog.ConfirmDialogFragment;
import com.talmedex.nfc_app.ui.login.LoginActivity;
import com.talmedex.nfc_app.utils.AppPreferences;
import com.talmedex.nfc_app.utils.BluetoothHelper;
import com.talmedex.nfc_app.utils.NetworkUtils;
import com.talmedex.nfc_app.utils.NfcHelper;
import com.talmedex.nfc_app.utils.TraceLogger;

import java.lang.ref.WeakReference;
import java.util.List;

public class HomeActivity extends BaseActivity
        implements ConfirmDialogFragment.ConfirmListener,
        SettingFragment.OnFragmentInteractionListener,
        HomeFragment.HomeListener {
    private static final String TAG = "HomeActivity";

    /**
     * Lets onCreate find the fragment that the fragment manager restored after recreation, instead
     * of adding a second one.
     */
    private static final String HOME_FRAGMENT_TAG = "HOME_FRAGMENT_TAG";
    private static final String FINGER_PRINT_FRAGMENT_TAG = "FINGER_PRINT_FRAGMENT_TAG";
    /**
     * Actions set by startExit and startLogout and checked in handleIntent.
     */
    private static final String ACTION_HOME_EXIT = "ACTION_HOME_EXIT";
    private static final String ACTION_HOME_LOGOUT_AND_SHOW_LOGIN = "ACTION_HOME_LOGOUT_AND_SHOW_LOGIN";

    /**
     * Request codes passed to ConfirmDialogFragment and matched in onConfirmed to pick logout or
     * account removal.
     */
    private static final int DIALOG_REQ_CODE_LOGOUT = 1000;
    private static final int DIALOG_REQ_CODE_DELETE_USER = 2000;


    /**
     * Under the new API, onCreateOptionsMenu overwrites this from the stored setting. Otherwise it
     * keeps the value last passed to onAdminStatusChanged.
     */
    private boolean isAdmin = false;
    private AppSettingResponse appSetting = null;
    private int inOut = 0;

    private SwitchCompat autoPunchInSwitch;
    private SwitchCompat autoPunchOutSwitch;
    private ViewGroup rootView;
    private HomeFragment homeFragment;

    /**
     * Kept so that onBluetoothUnavailable shows at most one dialog at a time and onDestroy can
     * dismiss a showing one.
     */
    private AlertDialog bluetoothDialog;

    private boolean loggingOut;


    /**
     * 蓝牙的状态改变广播
     */
    private final BluetoothStatusChangeReceiver bluetoothReceiver = new BluetoothStatusChangeReceiver();
    /**
     * wifi的状态改变广播
     */
    private WifiStatusChangeReceiver wifiReceiver = new WifiStatusChangeReceiver();
    /**
     * nfc的状态改变广播
     */
    private NFCStatusChangeReceiver nfcReceiver = new NFCStatusChangeReceiver();

    /**
     * 应用内的通知
     */
    private final BroadcastReceiver statusReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            TraceLogger.logDebug(TAG, "receiver :: " + action);
            // Reacts only to the four in-app status actions, which arrive through
            // LocalBroadcastManager as registered in registerStatusReceivers.
            if (intent != null
                    && ("BLUETOOTH_STATUS_CHANGE_ACTION".equals(action)
                    || "GPS_STATUS_CHANGE_ACTION".equals(action)
                    || "WIFI_STATUS_CHANGE_ACTION".equals(action)
                    || "NFC_STATUS_CHANGE_ACTION".equals(action))) {

                if (null != homeFragment) {
                    homeFragment.refreshButtons();
                }

                // Same start condition as onStart: Bluetooth must be on, the stored setting must
                // have beacon_auto == 1, and at least one of auto punch-in or punch-out must be
                // enabled; and only while the screen is started, since onStop stops the service
                // and onStart starts it again.
                if (AppPreferences.isHomeActivityVisible()
                        && BluetoothHelper.isBluetoothEnabled(HomeActivity.this)
                        && AppPreferences.loadAppSetting().getAttr().getBeacon_auto() == 1
                        && (AppPreferences.isAutoPunchInEnabled() || AppPreferences.isAutoPunchOutEnabled())) {
                    BeaconService.startBeaconService(HomeActivity.this);
                }
            }
        }
    };

    /**
     * Also registered for GPS_STATUS_CHANGE_ACTION, so a GPS change runs both this receiver and
     * statusReceiver. This one also resets the stored previous-mock-location flag.
     */
    private final BroadcastReceiver gpsReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {

            if (null != intent && "GPS_STATUS_CHANGE_ACTION".equals(intent.getAction())) {
                AppPreferences.setPreviousMockLocation(false);

                if (null != homeFragment) {
                    homeFragment.refreshButtons();
                }
            }
        }
    };


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_home);

        rootView = (ViewGroup) findViewById(R.id.root_view);

        Toolbar toolBar = (Toolbar) findViewById(R.id.toolBar);
        setSupportActionBar(toolBar);
        getSupportActionBar().setHomeButtonEnabled(true);
        getSupportActionBar().setDisplayShowHomeEnabled(true);

        // After a configuration change the fragment manager restores the tagged fragment. Adding a
        // new one without this lookup would stack two HomeFragments in the same container.
        homeFragment = (HomeFragment) getSupportFragmentManager().findFragmentByTag(HOME_FRAGMENT_TAG);
        if (null == homeFragment) {
            homeFragment = HomeFragment.newInstance(null);

            getSupportFragmentManager().beginTransaction().add(R.id.fragment_home, homeFragment, HOME_FRAGMENT_TAG).commit();
        }


        // Paired with unregisterStatusReceivers in onDestroy, so the receivers live as long as
        // this instance.
        registerStatusReceivers();

        // The beacon list is fetched once per creation, with a progress indicator, and only when
        // the config enables it.
        if (AppSession.AppConfig.getInstance().isBeaconListEnabled()) {
            loadBeaconList(true);
        }

        // The launching intent may already carry the exit or logout action.
        handleIntent(getIntent());
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        handleIntent(intent);
    }

    private void handleIntent(Intent intent) {
        // Exit is checked before logout. An intent with neither action changes nothing.
        if (handleExitIntent(intent)) {
            return;
        }

        if (handleLogoutIntent(intent)) {
            return;
        }

    }


    @Override
    protected void onStart() {
        super.onStart();

        // statusReceiver reads this flag, so a status broadcast that arrives while the screen is
        // stopped does not restart the service.
        AppPreferences.setHomeActivityVisible(true);


        // The service runs only when Bluetooth is on, the setting has beacon_auto == 1, and at
        // least one of auto punch-in or auto punch-out is enabled.
        if (BluetoothHelper.isBluetoothEnabled(HomeActivity.this)
                && AppPreferences.loadAppSetting().getAttr().getBeacon_auto() == 1
                && (AppPreferences.isAutoPunchInEnabled() || AppPreferences.isAutoPunchOutEnabled())) {
            BeaconService.startBeaconService(HomeActivity.this);
        }


    }

    @Override
    protected void onStop() {
        super.onStop();

        AppPreferences.setHomeActivityVisible(false);

        TraceLogger.logVerbose("DKM", "onStop");

        // The service stops each time the screen leaves the foreground, and the visible flag above
        // keeps statusReceiver from starting it again.
        BeaconService.stopBeaconService(this);
    }

    @Override
    protected void onResume() {
        super.onResume();

        //判断登录
        if (TextUtils.isEmpty(AppSession.AppConfig.getInstance().getAccessToken())) {
            // An empty access token means no session. The user is sent to login, and from API 16
            // the whole task is finished so Back cannot return here. The step is skipped while
            // loggingOut is set.
            if (!loggingOut) {
                LoginActivity.start(this);
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                    finishAffinity();
                } else {
                    finish();
                }
            }
        } else {
            // With a session, the menu is rebuilt because the admin flag or the setting may have
            // changed while the screen was away.
            invalidateOptionsMenu();
            if (null != homeFragment) {
                homeFragment.refreshButtons();
            }
        }

    }


    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Cancels every request tagged with TAG, which covers those from saveAutoPunchSetting and
        // loadBeaconList, so their callbacks do not run against a destroyed activity.
        RequestManager.getInstance(this).getRequestQueue().cancelAll(TAG);

        if (null != homeFragment) {
            homeFragment.cancelRequests(this);
        }

        unregisterStatusReceivers();

        // A dialog still showing at destroy is dismissed and the reference dropped, so the window
        // is not left attached to a finished activity.
        if (null != bluetoothDialog && bluetoothDialog.isShowing()) {
            bluetoothDialog.dismiss();
            bluetoothDialog = null;
        }
    }

    /*复盖menu*/
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {

        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.main, menu);
        // Under the new API, admin means the setting's attr admin == 1. For example, admin 0 hides
        // the settings item even if onAdminStatusChanged passed true.
        isAdmin = AppPreferences.isNewApi() ? AppPreferences.loadAppSetting().getAttr().getAdmin() == 1 : isAdmin;
        Log.d(TAG, "isAdmin:" + isAdmin);
        //更多里面的设置
        menu.findItem(R.id.menu_settings).setVisible(isAdmin);
        //自动打卡
        boolean autoBeacon = AppPreferences.loadAppSetting().getAttr().getBeacon_auto() == 1;
        menu.findItem(R.id.menu_beacon_auto_punch).setVisible(autoBeacon);
        //指纹识别
        boolean supportsFinger = SessionManager.getInstance(this).getFingerprintHelper().isAvailable();
        menu.findItem(R.id.menu_finger_print).setVisible(supportsFinger);

        // Quit is shown only when NfcHelper.isOfficialPackage reports true for this application.
        if (NfcHelper.isOfficialPackage(getApplicationContext())) {
            menu.findItem(R.id.menu_quit).setVisible(true);
        } else {
            menu.findItem(R.id.menu_quit).setVisible(false);
        }

        return true;
    }


    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();


        switch (id) {

            // History, settings, permission and logout return the superclass result, while the
            // remaining handled items return true directly.
            case R.id.menu_history:

                HistoryPunchActivity.start(this, null);

                // Sets the transition for the history screen just started.
                overridePendingTransition(R.anim.slide_out_left, R.anim.slide_out_right);
                return super.onOptionsItemSelected(item);


            case R.id.menu_settings:
                AdminSettingActivity.start(this, null);
                return super.onOptionsItemSelected(item);


            case R.id.menu_permission:
                this.openAppSettings(this.getApplicationContext().getPackageName());
                return super.onOptionsItemSelected(item);
            case R.id.menu_logout:
                // The answer returns through onConfirmed with DIALOG_REQ_CODE_LOGOUT, which logs
                // out at once.
                ConfirmDialogFragment.newInstance(R.string.alert_confirm_title, R.string.dlg_logout_confirm_msg, DIALOG_REQ_CODE_LOGOUT, null)
                        .showDialog(getSupportFragmentManager());
                return super.onOptionsItemSelected(item);
            case R.id.menu_remove_account:
                //show remove dialog
                ConfirmDialogFragment.newInstance(R.string.common_delete_account, R.string.common_delete_account_confirm_desc, DIALOG_REQ_CODE_DELETE_USER, null)
                        .showDialog(getSupportFragmentManager());
                return true;
            case R.id.menu_beacon_auto_punch:
                showAutoPunchSettingDialog();
                return true;
            case R.id.menu_finger_print:
                showFingerPrintDialog();
                return true;
            case R.id.menu_quit:
                onCloseClicked();
                return true;
        }

        return super.onOptionsItemSelected(item);
    }


    // region 生物识别

    public void showFingerPrintDialog() {
        // Returns without showing anything unless the resumed flag is true.
        if (!resumed) {
            return;
        }

        new SettingFragment(this).show(getSupportFragmentManager(), FINGER_PRINT_FRAGMENT_TAG);
    }

    //endregion


    //region HomeListener

    @Override
    public void onBluetoothUnavailable() {
        // A tap while the Bluetooth dialog is already showing does nothing. Otherwise a fresh
        // dialog replaces the old reference.
        if (null != bluetoothDialog && bluetoothDialog.isShowing()) {
            return;
        }

        bluetoothDialog = BluetoothHelper.createBluetoothDialog(this);
        bluetoothDialog.show();
    }

    @Override
    public void onCloseClicked() {
        // Closing is the same as a Back press.
        onBackPressed();
    }

    @Override
    public void onWifiClicked() {

        // Under the new API, a Wi-Fi punch starts only when the setting has a wifi entry whose use
        // is "y". A missing entry or any other value ignores the click. Without the new API the
        // punch always starts.
        if (null != homeFragment) {
            if (AppPreferences.isNewApi()) {
                AccessModel wfInfo = AppPreferences.loadAppSetting().getSetting("wifi");
                if (null != wfInfo) {
                    //能不能使用
                    if ("y".equals(wfInfo.getUse())) {
                        homeFragment.startWifiPunch();
                    }
                }
            } else {
                homeFragment.startWifiPunch();
            }
        }
    }

    @Override
    public void onGpsClicked(LocationManager locationManager) {

        // Each check must pass in order: use is "y" (new API only), the fragment reports location
        // ready, location permission is granted, showMockSettingsIfNeeded returns false, and
        // checkPlayServices returns true. The first failing step stops the chain, and
        // GPSPunchActivity starts only after all of them pass.
        if (null != homeFragment) {
            if (AppPreferences.isNewApi()) {
                AccessModel gpsInfo = AppPreferences.loadAppSetting().getSetting("gps");
                if (null != gpsInfo) {
                    //设置可使用GPS以及地址列表不为空打卡
                    if ("y".equals(gpsInfo.getUse()) && homeFragment.checkLocationReady()) {
                        if (checkPermissionLocation(getString(R.string.permission_rationale_location))) {
                            if (!showMockSettingsIfNeeded(this)) {
                                if (checkPlayServices()) {
                                    GPSPunchActivity.start(this, appSetting);
                                }
                            }
                        }
                    }

                }
            } else {
                if (homeFragment.checkLocationReady()) {
                    if (checkPermissionLocation(getString(R.string.permission_rationale_location))) {
                        if (!showMockSettingsIfNeeded(this)) {
                            if (checkPlayServices()) {
                                GPSPunchActivity.start(this, appSetting);
                            }
                        }
                    }
                }

            }

        }
    }

    @Override
    public void onNfcClicked() {
        //判断NFC有效
        if (null != homeFragment) {
            // Same gate as Wi-Fi: under the new API, an nfc entry with use "y" is required.
            // Otherwise the NFC punch always starts.
            if (AppPreferences.isNewApi()) {
                AccessModel nfcInfo = AppPreferences.loadAppSetting().getSetting("nfc");
                if (null != nfcInfo) {
                    //能不能使用
                    if ("y".equals(nfcInfo.getUse())) {
                        homeFragment.startNfcPunch();
                    }
                }
            } else {
                homeFragment.startNfcPunch();
            }

        }
    }

    @Override
    public void onBeaconClicked() {
        // Beacon punching exists only under the new API. Without it, this click does nothing.
        if (null != homeFragment) {
            if (AppPreferences.isNewApi()) {
                AccessModel beaconInfo = AppPreferences.loadAppSetting().getSetting("beacon");
                if (null != beaconInfo) {
                    //能不能使用
                    if ("y".equals(beaconInfo.getUse())) {
                        homeFragment.startBeaconPunch();
                    }
                }
            }
        }
    }

    /**
     * 用户身份变化时调用
     */
    @Override
    public void onAdminStatusChanged(boolean isAdmin, int inOut) {
        // Both values are stored, and the menu is rebuilt so that onCreateOptionsMenu applies the
        // new admin flag.
        this.isAdmin = isAdmin;
        this.inOut = inOut;

        invalidateOptionsMenu();
    }

    //endregion


    @Override
    public void onConfirmed(boolean positive, int dialogRequestCode, Object data) {
        // A negative answer is ignored for both request codes.
        if (positive) {
            if (dialogRequestCode == DIALOG_REQ_CODE_LOGOUT) {
                logout();
            }
            if (dialogRequestCode == DIALOG_REQ_CODE_DELETE_USER) {
                startLogoutTask();
            }
        }
    }


    private void showAutoPunchSettingDialog() {
        AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(this);
        View layoutView = getLayoutInflater().inflate(R.layout.layout_setting_auto_punch, null);
        dialogBuilder.setView(layoutView);
        dialogBuilder.setCancelable(true);

        autoPunchInSwitch = (SwitchCompat) layoutView.findViewById(R.id.sw_compat_auto_punch_in);
        // The listener is cleared before setChecked, so showing the stored state does not trigger
        // a save.
        autoPunchInSwitch.setOnCheckedChangeListener(null);
        autoPunchInSwitch.setChecked(AppPreferences.isAutoPunchInEnabled());
        autoPunchInSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // a switch set back after a failed save is already what is stored: nothing to send
                if (isChecked == AppPreferences.isAutoPunchInEnabled()) {
                    return;
                }
                // The server takes 1 for on and 0 for off.
                saveAutoPunchSetting("beacon_auto_in", isChecked
                        ? 1 : 0);
                Log.d(TAG, " auto punch in switchCompat.isChecked(): " + autoPunchInSwitch.isChecked());
            }
        });

        autoPunchOutSwitch = (SwitchCompat) layoutView.findViewById(R.id.sw_compat_auto_punch_out);
        autoPunchOutSwitch.setOnCheckedChangeListener(null);
        autoPunchOutSwitch.setChecked(AppPreferences.isAutoPunchOutEnabled());
        autoPunchOutSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // a switch set back after a failed save is already what is stored: nothing to send
                if (isChecked == AppPreferences.isAutoPunchOutEnabled()) {
                    return;
                }
                saveAutoPunchSetting("beacon_auto_out", isChecked
                        ? 1 : 0);
                Log.d(TAG, " auto punch in switchCompat.isChecked(): " + autoPunchOutSwitch.isChecked());
            }
        });

        AlertDialog dialog = dialogBuilder.create();
        dialog.show();
    }

    /**
     * Sends one auto-punch flag to the server, with key beacon_auto_in or beacon_auto_out. On any
     * failure the switch is set back to !onState. For example, turning punch-in on while offline
     * gives value 1, so the switch is set to false. The listener then sees false equal to the
     * stored false and returns without another request.
     */
    private void saveAutoPunchSetting(final String key, final int value) {

        if (!NetworkUtils.isNetworkConnected(this)) {
            String message = getString(R.string.alert_common_error_no_internet);
            Toast.makeText(this, message, Toast.LENGTH_SHORT).show();

            boolean onState = value == 1;
            if ("beacon_auto_in".equals(key)) {
                autoPunchInSwitch.setChecked(!onState);
            } else {
                autoPunchOutSwitch.setChecked(!onState);
            }

            return;
        }

        // The loading indicator is hidden in both the success and the error callback.
        showLoading();

        SaveAutoPunchRequest request = new SaveAutoPunchRequest(this, key, value, new com.android.volley.Response.Listener<SaveAutoPunchResponse>() {
            @Override
            public void onResponse(SaveAutoPunchResponse saveAutoPunchResponse) {
                Log.e(TAG, "SaveAutoPunchRequest onResponse");

                hideProgress(false);

                // Only a non-null, successful response stores the flag. Turning a flag on starts
                // the service if Bluetooth is on, or asks for Bluetooth otherwise. Turning one off
                // stops the service only when both flags are now off. For example, turning
                // punch-in off while punch-out stays on keeps the service running.
                if (null != saveAutoPunchResponse && saveAutoPunchResponse.isSuccess()) {
                    storeAutoPunchSetting(key, value);

                    if (value == 1) {
                        if (BluetoothHelper.isBluetoothEnabled(HomeActivity.this)) {
                            BeaconService.startBeaconService(HomeActivity.this);
                        } else {
                            onBluetoothUnavailable();
                        }
                    } else {
                        if (!AppPreferences.isAutoPunchInEnabled() && !AppPreferences.isAutoPunchOutEnabled()) {
                            BeaconService.stopBeaconService(HomeActivity.this);

                        }
                    }
                } else {
                    // A null or unsuccessful response leaves the stored flag unchanged and flips
                    // the switch back to match it.
                    boolean onState = value == 1;
                    if ("beacon_auto_in".equals(key)) {
                        autoPunchInSwitch.setChecked(!onState);
                    } else {
                        autoPunchOutSwitch.setChecked(!onState);
                    }
                }

                // Runs after both the success and the rejected branch, so the buttons reflect the
                // stored flags.
                if (null != homeFragment) {
                    homeFragment.refreshButtons();
                }
            }
        }, new com.android.volley.Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError volleyError) {
                Log.e(TAG, "SaveAutoPunchRequest onErrorResponse");

                hideProgress(false);

                // Network or server errors revert the switch the same way as an offline attempt.
                boolean onState = value == 1;
                if ("beacon_auto_in".equals(key)) {
                    autoPunchInSwitch.setChecked(!onState);
                } else {
                    autoPunchOutSwitch.setChecked(!onState);
                }

            }
        });
        // The tag lets onDestroy cancel this request.
        request.setTag(TAG);

        RequestManager.getInstance(this).addToRequestQueue(request);

    }


    private void storeAutoPunchSetting(String key, int value) {
        // Any key other than beacon_auto_in is treated as the punch-out flag.
        if ("beacon_auto_in".equals(key)) {
            AppPreferences.setAutoPunchInEnabled(value == 1);
        } else {
            AppPreferences.setAutoPunchOutEnabled(value == 1);
        }
    }

    // Loads the beacon list from the server and replaces the stored beacons.
    public void loadBeaconList(boolean showProgress) {

        // Offline, the stored list is left as it is.
        if (!NetworkUtils.isNetworkConnected(this)) {
            String message = getString(R.string.alert_common_error_no_internet);
            Toast.makeText(this, message, Toast.LENGTH_SHORT).show();
            return;
        }

        if (showProgress) {
            // With showProgress false the request runs silently, but both callbacks still call
            // hideProgress.
            showLoading();
        }

        GetListBeaconRequest request = new GetListBeaconRequest(this, new com.android.volley.Response.Listener<BeaconListResponse>() {
            @Override
            public void onResponse(BeaconListResponse beaconListResponse) {
                // A null response or null list keeps the stored beacons. A non-null list, even an
                // empty one, deletes all stored beacons and then adds the new ones, so an empty
                // list leaves none.
                List<BeaconModel> list = null == beaconListResponse ? null : beaconListResponse.getListBeacon();
                if (null != list) {
                    PunchHistoryDao.getInstance().deleteAllBeacon(HomeActivity.this);
                    PunchHistoryDao.getInstance().addBeaconRegHistoryList(HomeActivity.this, list);
                }
                TraceLogger.logError(TAG, "GetListBeaconRequest success");

                hideProgress(false);


            }
        }, new com.android.volley.Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError volleyError) {
                Log.e(TAG, "getListBeaconRequest onErrorResponse");

                hideProgress(false);

            }
        });
        // Tagged so that onDestroy cancels it with the other requests from this screen.
        request.setTag(TAG);

        RequestManager.getInstance(this).addToRequestQueue(request);
    }

    private int getTargetSdkVersion() {
        try {
            // Reads this app's own package info to get its targetSdkVersion.
            PackageInfo packageInfo = getPackageManager().getPackageInfo(this.getPackageName(), 0);
            return packageInfo.applicationInfo.targetSdkVersion;
        } catch (PackageManager.NameNotFoundException exception) {
        }
        // Returns 0 if the package is not found. Register and unregister then both skip the system
        // receivers, so the two calls stay paired.
        return 0;
    }

    private void registerStatusReceivers() {

        // The system-broadcast receivers are registered only when the app targets API 24 (N) or
        // higher.
        if (this.getTargetSdkVersion() >= Build.VERSION_CODES.N) {
            IntentFilter wifiFilter = new IntentFilter();
            wifiFilter.addAction("android.net.wifi.WIFI_STATE_CHANGED");
            wifiFilter.addAction("android.net.conn.CONNECTIVITY_CHANGE");
            wifiFilter.addAction("android.location.PROVIDERS_CHANGED");
            // One receiver handles Wi-Fi state, connectivity and location-provider changes.
            registerReceiver(wifiReceiver, wifiFilter);
            IntentFilter nfcFilter = new IntentFilter();
            nfcFilter.addAction("android.nfc.action.ADAPTER_STATE_CHANGED");
            registerReceiver(nfcReceiver, nfcFilter);

            IntentFilter blueFilter = new IntentFilter();
            blueFilter.addAction("android.bluetooth.adapter.action.STATE_CHANGED");
            registerReceiver(bluetoothReceiver, blueFilter);
        }

        // These in-app actions are received through LocalBroadcastManager, not system broadcasts.
        IntentFilter statusFilter = new IntentFilter();
        statusFilter.addAction("GPS_STATUS_CHANGE_ACTION");
        statusFilter.addAction("WIFI_STATUS_CHANGE_ACTION");
        statusFilter.addAction("NFC_STATUS_CHANGE_ACTION");
        statusFilter.addAction("BLUETOOTH_STATUS_CHANGE_ACTION");

        LocalBroadcastManager.getInstance(this).registerReceiver(statusReceiver, statusFilter);
        LocalBroadcastManager.getInstance(this).registerReceiver(gpsReceiver, new IntentFilter("GPS_STATUS_CHANGE_ACTION"));
    }

    private void unregisterStatusReceivers() {

        // Uses the same condition as registerStatusReceivers, so it unregisters exactly the
        // receivers that were registered.
        if (this.getTargetSdkVersion() >= Build.VERSION_CODES.N) {
            unregisterReceiver(nfcReceiver);
            unregisterReceiver(wifiReceiver);
            unregisterReceiver(bluetoothReceiver);
        }

        LocalBroadcastManager.getInstance(this).unregisterReceiver(statusReceiver);
        LocalBroadcastManager.getInstance(this).unregisterReceiver(gpsReceiver);
    }

    public static void startExit(Activity context) {
        Intent intent = new Intent(context, HomeActivity.class);
        intent.setAction(ACTION_HOME_EXIT);
        // CLEAR_TOP removes activities above an existing HomeActivity, and SINGLE_TOP delivers the
        // intent to onNewIntent, which then finishes it.
        intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }

    public static void startLogout(Activity context) {
        Intent intent = new Intent(context, HomeActivity.class);
        intent.setAction(ACTION_HOME_LOGOUT_AND_SHOW_LOGIN);
        // Same routing as startExit, but handleLogoutIntent runs logout on the existing instance.
        intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }

    private boolean handleExitIntent(Intent intent) {
        if (ACTION_HOME_EXIT.equals(intent.getAction())) {
            finish();
            return true;
        }
        return false;
    }

    private boolean handleLogoutIntent(Intent intent) {
        if (ACTION_HOME_LOGOUT_AND_SHOW_LOGIN.equals(intent.getAction())) {
            logout();
            return true;
        }
        return false;
    }

    /**
     * Clears the session, stops the beacon service, opens login and finishes. Unlike LogoutTask,
     * it leaves the user data in AppPreferences untouched.
     */
    private void logout() {
        //清空用户信息
        AppSession.AppConfig.getInstance().clear();
        //stop beacon service
        BeaconService.stopBeaconService(HomeActivity.this);

        LoginActivity.startAfterLogout(this);
        this.finish();
    }


    private void startLogoutTask() {
        // Runs on AsyncTask's executor. The activity is held only weakly while the task runs.
        new LogoutTask(this).execute();
    }

    /**
     * Clears the user's data and returns to the login screen.
     */
    private static class LogoutTask extends AsyncTask<Void, Void, Boolean> {

        /**
         * If the activity has been collected, doInBackground returns false and onPostExecute does
         * nothing.
         */
        WeakReference<HomeActivity> activityRef;

        LogoutTask(HomeActivity context) {
            activityRef = new WeakReference<>(context);
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();

            HomeActivity activity = activityRef.get();

            if (null != activity) {
                activity.showLoading();
            }
        }

        @Override
        protected Boolean doInBackground(Void... params) {

            // AppPreferences.clearUserData runs here, off the main thread.
            HomeActivity activity = activityRef.get();
            if (null != activity) {
                //clear user related data..
                AppPreferences.clearUserData(activity);
                return true;
            }

            return false;
        }

        @Override
        protected void onPostExecute(Boolean ok) {
            super.onPostExecute(ok);

            HomeActivity activity = activityRef.get();

            if (null != activity) {
                activity.hideProgress(true);

                // The session is cleared and the login screen is opened only after the stored user
                // data was cleared.
                if (ok) {
                    //clear user data
                    AppSession.AppConfig.getInstance().clear();

                    //stop beacon service
                    BeaconService.stopBeaconService(activity);

                    LoginActivity.startAfterLogout(activity);
                    activity.finish();

                }
            }
        }
    }

    private void openAppSettings(String packageName) {
        // Opens this app's details page in system settings. If no activity handles that intent, it
        // falls back to the general application list.
        try {
            Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
            Uri uri = Uri.parse("package:" + packageName);
            intent.setData(uri);
            startActivity(intent);
        } catch (ActivityNotFoundException e) {
            Intent intent = new Intent(Settings.ACTION_MANAGE_APPLICATIONS_SETTINGS);
            startActivity(intent);
        }
    }
}
