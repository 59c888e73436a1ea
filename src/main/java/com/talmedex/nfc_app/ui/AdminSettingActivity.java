/*
 * Admin settings hub that hosts AdminSettingFragment and answers its callbacks by opening the NFC,
 * GPS, Wi-Fi, Beacon or access screens after checking what each one needs: NFC hardware and NFC
 * turned on, or location permission. On every onResume, and again when access is chosen, it
 * fetches the access settings from the server. AppPreferences.isNewApi picks either the
 * app-setting request or the older access request. Each returned entry's on/off state is written
 * to the default shared preferences under the key_pref_* keys that AdminSettingAccessActivity
 * reads and edits. Only the access callback opens AdminSettingAccessActivity, and only after a
 * successful fetch, so that screen starts from server values. Requests carry the class name as
 * their tag and are cancelled in onDestroy.
 */
package com.talmedex.nfc_app.ui;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.location.LocationManager;
import android.net.wifi.WifiManager;
import android.nfc.NfcAdapter;
import android.nfc.NfcManager;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.support.v7.app.ActionBar;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.talmedex.nfc_app.R;
import com.talmedex.nfc_app.model.AccessModel;
import com.talmedex.nfc_app.service.client.access.GetAccessRequest;
import com.talmedex.nfc_app.service.client.access.GetAccessResponse;
import com.talmedex.nfc_app.service.client.common.AppSettingRequest;
import com.talmedex.nfc_app.service.client.common.AppSettingResponse;
import com.talmedex.nfc_app.service.manager.RequestManager;
import com.talmedex.nfc_app.ui.base.BaseActivity;
import com.talmedex.nfc_app.utils.AppPreferences;
import com.talmedex.nfc_app.utils.NfcHelper;
import com.talmedex.nfc_app.utils.ToastHelper;
import com.talmedex.nfc_app.utils.TraceLogger;

import java.util.List;

public class AdminSettingActivity extends BaseActivity implements AdminSettingFragment.OnSettingsActionListener  {
    private static final String logTag = AdminSettingActivity.class.getSimpleName();

    NfcManager nfcManager;
    /**
     * Null when the device has no NFC hardware; checkNfcEnabled uses that null as the "not
     * supported" case.
     */
    NfcAdapter nfcAdapter;
    WifiManager wifiManager;
    LocationManager locationManager;

    private AdminSettingFragment settingFragment;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_admin_setting);

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolBar);
        setSupportActionBar(toolbar);
        ActionBar actionBar = getSupportActionBar();
        actionBar.setHomeButtonEnabled(true);
        actionBar.setDisplayHomeAsUpEnabled(true);
        actionBar.setDisplayShowHomeEnabled(true);

        // The support fragment manager restores the tagged fragment on recreation, and the null
        // check stops a duplicate from being added.
        if(getSupportFragmentManager().findFragmentByTag("SETTING_FRAGMENT_TAG") == null) {
            settingFragment = AdminSettingFragment.newInstance(null);
            getSupportFragmentManager().beginTransaction().add(R.id.fragment_setting, settingFragment, "SETTING_FRAGMENT_TAG").commit();
        }

        nfcManager = (NfcManager) getSystemService(Context.NFC_SERVICE);
        nfcAdapter = nfcManager.getDefaultAdapter();
        // Taken from the application context, which outlives this activity, unlike the other
        // services, which come from the activity.
        wifiManager = (WifiManager) getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Refetches each time the screen returns, for example after AdminSettingAccessActivity
        // finishes, so preferences match the server; openAccess is false so the access screen is
        // not reopened.
        loadAccess(true, false);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Cancel any pending requests of this screen
        RequestManager.getInstance(this).getRequestQueue().cancelAll(logTag);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                // Returns true to consume the Up event after routing it through back handling.
                onBackPressed();
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    @Override
    public void onNfcSelected() {
        checkNfcEnabled();
    }

    @Override
    public void onGpsSelected() {
        // The GPS screen opens only when location permission is granted, mock locations are off
        // and Play Services are available; otherwise nothing opens from here.
        if(checkPermissionLocation(getString(R.string.permission_rationale_location))) {
            if (!isMockLocationEnabled(this) && checkPlayServices()) {
                AdminSettingGPSActivity.start(this, new Bundle());
            }
        }
    }

    @Override
    public void onWifiSelected() {
        if(checkPermissionLocation(getString(R.string.permission_rationale_scan_wifi))) {
            // The Wi-Fi screen needs the same location permission, shown with the Wi-Fi scan
            // rationale text.
            AdminSettingWifiActivity.start(this, null);
        }
    }

    @Override
    public void onBeaconSelected() {
        // The beacon screen opens with no prerequisite check; it handles Bluetooth state itself.
        AdminSettingBeaconActivity.start(this, null);
    }

    @Override
    public void onAccessSelected() {
        // Same fetch as onResume, but on success it opens the access screen after the preferences
        // are written.
        loadAccess(true, true);
    }

    private void loadAccess(boolean showLoading, final boolean openAccess) {
        if(showLoading)
            showLoading();

        //Choose between the new API and the old API
        if(AppPreferences.isNewApi()) {
            //New API
            AppSettingRequest request = new AppSettingRequest(this, new Response.Listener<AppSettingResponse>() {
                @Override
                public void onResponse(AppSettingResponse response) {
                    hideProgress(false);
                    // On success, rows go to preferences and the response is cached. On failure, a
                    // toast is shown and null is written as the cached app setting, and the access
                    // screen is not opened.
                    if (response != null && response.isSuccess()) {
                        //Save Settings to Preferences
                        saveSettingRows(response);
                        if (openAccess) AdminSettingAccessActivity.start(AdminSettingActivity.this);
                        //Save Settings config into AppPreferences
                        AppPreferences.saveAppSetting(response);
                    } else {
                        ToastHelper.showCenteredToast(AdminSettingActivity.this, getString(R.string.cannot_get_access));
                        AppPreferences.saveAppSetting(null);
                    }
                }
            }, new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError volleyError) {
                    // Network errors only log and hide progress; no toast is shown and the access
                    // screen is not opened.
                    TraceLogger.logInfo(logTag, volleyError.getMessage());
                    hideProgress(false);
                }
            });
            request.setTag(logTag);
            RequestManager.getInstance(this).addToRequestQueue(request);
        } else {
            // Old API
            GetAccessRequest request = new GetAccessRequest(this, new Response.Listener<GetAccessResponse>() {
                @Override
                public void onResponse(GetAccessResponse response) {
                    hideProgress(false);
                    // The old API reports success as code 1; code 0 and every other code show the
                    // same toast, and unlike the new API the cached app setting is left untouched.
                    if (1 == response.getCode()) {
                        saveAccessResponse(response);
                        if (openAccess) AdminSettingAccessActivity.start(AdminSettingActivity.this);
                    } else if (response.getCode() == 0) {
                        ToastHelper.showCenteredToast(AdminSettingActivity.this, getString(R.string.cannot_get_access));
                    } else {
                        ToastHelper.showCenteredToast(AdminSettingActivity.this, getString(R.string.cannot_get_access));
                    }
                }
            }, new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError volleyError) {
                    TraceLogger.logInfo(logTag, volleyError.getMessage());
                    hideProgress(false);
                }
            });
            request.setTag(logTag);
            RequestManager.getInstance(this).addToRequestQueue(request);
        }
    }

    /**
     * Maps each server entry to a preference key by name. A use value of "n" means off and
     * anything else means on; for example gps with use "y" stores key_pref_gps=true, and wifi with
     * use "n" stores key_pref_wifi=false. Entries with other names are marked selected but write
     * no key.
     */
    private void saveAccessResponse(GetAccessResponse accessResponse) {

        List<AccessModel> accessModels = accessResponse.getData();
        if(accessModels == null) return;

        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(AdminSettingActivity.this);
        SharedPreferences.Editor editor = preferences.edit();

        for(int i = 0; i < accessModels.size(); i++) {
            AccessModel accessModel = accessModels.get(i);
            // Marks the model in the response list itself, so the list returned by the response
            // carries the same flags.
            accessModel.setSelected(!accessModel.getUse().equals("n"));
            boolean isAccess = accessModels.get(i).isSelected();
            if(accessModels.get(i).getName().equals("nfc")) {
                //Check if use NFC
                if(NfcHelper.isOfficialPackage(getBaseContext())) {
                    editor.putBoolean("key_pref_nfc", isAccess);
                } else {
                    editor.putBoolean("key_pref_nfc", false);
                    accessModels.remove(i);
                    i--;
                }
            } else if(accessModels.get(i).getName().equals("gps")) {
                editor.putBoolean("key_pref_gps", isAccess);
            } else if(accessModels.get(i).getName().equals("wifi")) {
                editor.putBoolean("key_pref_wifi", isAccess);
            } else if(accessModels.get(i).getName().equals("beacon")) {
                editor.putBoolean("key_pref_beacon", isAccess);
            } else if(accessModels.get(i).getName().equals("beacon_auto")) {
                editor.putBoolean("key_pref_beacon_auto", isAccess);
            }
        }
        // apply updates the in-memory preferences at once and writes to disk in the background, so
        // AdminSettingAccessActivity, started right after, already reads the new values.
        editor.apply();
    }

    /**
     * Same mapping as saveAccessResponse, but it reads the rows of the new API response; the key
     * names and the NFC rule must be kept the same in both.
     */
    private void saveSettingRows(AppSettingResponse accessResponse) {
        List<AccessModel> accessModels = accessResponse.getRows();
        if(accessModels == null) return;

        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(AdminSettingActivity.this);
        SharedPreferences.Editor editor = preferences.edit();

        for(int i = 0; i < accessModels.size(); i++) {
            AccessModel accessModel = accessModels.get(i);
            accessModel.setSelected(!accessModel.getUse().equals("n"));
            boolean isAccess = accessModels.get(i).isSelected();
            if(accessModels.get(i).getName().equals("nfc")) {
                //Check if use NFC
                if(NfcHelper.isOfficialPackage(getBaseContext())) {
                    editor.putBoolean("key_pref_nfc", isAccess);
                } else {
                    editor.putBoolean("key_pref_nfc", false);
                    accessModels.remove(i);
                    i--;
                }
            } else if(accessModels.get(i).getName().equals("gps")) {
                editor.putBoolean("key_pref_gps", isAccess);
            } else if(accessModels.get(i).getName().equals("wifi")) {
                editor.putBoolean("key_pref_wifi", isAccess);
            } else if(accessModels.get(i).getName().equals("beacon")) {
                editor.putBoolean("key_pref_beacon", isAccess);
            } else if(accessModels.get(i).getName().equals("beacon_auto")) {
                editor.putBoolean("key_pref_beacon_auto", isAccess);
            }
        }
        editor.apply();
    }

    private void checkNfcEnabled() {
        // Three cases: no adapter gives a "not supported" toast, an enabled adapter opens the NFC
        // screen, and a disabled one offers the system settings.
        if(nfcAdapter == null) {
            ToastHelper.showCenteredToast(this, getString(R.string.str_does_not_support_nfc));
        } else if(nfcAdapter.isEnabled()) {
            AdminSettingNFCActivity.start(this, null);
        } else {
            buildDialog(this,
                    getString(R.string.dialog_title_nfc),
                    getString(R.string.dialog_message_nfc),
                    getString(R.string.cancel),
                    getString(R.string.ok),
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            switch (which) {
                                case DialogInterface.BUTTON_POSITIVE:
                                    // After turning NFC on in system settings, the user must pick
                                    // NFC again; the NFC screen is not opened automatically on
                                    // return.
                                    openNfcSettingsScreen();
                                    break;

                                case DialogInterface.BUTTON_NEGATIVE:
                                    dialog.dismiss();
                                    break;
                            }
                        }
                    }).show();
        }
    }

    private void openNfcSettingsScreen() {
        // Navigate the user to the NFC configuration screen
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD_MR1) {
            startActivity(new Intent(Settings.ACTION_NFC_SETTINGS));
        } else {
            startActivity(new Intent(Settings.ACTION_WIRELESS_SETTINGS));
        }
    }

    /**
     * Extras are copied only when a bundle is given; null starts the screen plain.
     */
    public static void start(Context context, Bundle bundle) {
        Intent intent = new Intent(context, AdminSettingActivity.class);
        if(bundle != null)
            intent.putExtras(bundle);
        context.startActivity(intent);
    }
}
