/*
 * Shows the access settings form and sends the chosen access switches to the server. While the
 * screen is in the foreground it marks itself dirty whenever any default shared preference
 * changes. A save comes from the fragment through onSave, or from the dialog that back shows when
 * there are unsaved edits; both paths run saveAccess, which reads five boolean preferences into an
 * ordered AccessModel list for sendAccessRequest. A server code of 1 clears the dirty flag, copies
 * the beacon_auto choice into the cached app setting, starts or stops BeaconService and closes the
 * screen. Requests carry the class name as their tag so onDestroy can cancel them.
 */
package com.talmedex.nfc_app.ui;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v7.app.ActionBar;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.talmedex.nfc_app.R;
import com.talmedex.nfc_app.model.AccessModel;
import com.talmedex.nfc_app.service.client.access.SetAccessRequest;
import com.talmedex.nfc_app.service.client.common.AppSettingResponse;
import com.talmedex.nfc_app.service.client.model.BaseModelResponse;
import com.talmedex.nfc_app.service.manager.RequestManager;
import com.talmedex.nfc_app.services.BeaconService;
import com.talmedex.nfc_app.ui.base.BaseActivity;
import com.talmedex.nfc_app.utils.AppPreferences;
import com.talmedex.nfc_app.utils.NfcHelper;
import com.talmedex.nfc_app.utils.ToastHelper;
import com.talmedex.nfc_app.utils.TraceLogger;

import java.util.ArrayList;
import java.util.List;

public class AdminSettingAccessActivity extends BaseActivity implements
        SharedPreferences.OnSharedPreferenceChangeListener, SettingsFragment.OnSaveListener {

    /**
     * Used both as the log tag and as the Volley request tag, so cancelAll in onDestroy matches
     * exactly the requests queued by sendAccessRequest.
     */
    private static final String logTag = AdminSettingAccessActivity.class.getSimpleName();
    /**
     * Dirty flag: set by onSharedPreferenceChanged, read by onBackPressed to decide whether to
     * prompt, and reset only in the success branch of sendAccessRequest.
     */
    boolean changed = false;
    /**
     * Default shared preferences, assigned in onCreate; it holds the key_pref_* values that the
     * fragment edits and saveAccess reads back.
     */
    SharedPreferences preferences;
    /**
     * Assigned only when a new fragment is added; after recreation, when the tagged fragment
     * already exists, it stays null.
     */
    private SettingsFragment accessFragment;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_admin_access);

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolBar);
        setSupportActionBar(toolbar);

        ActionBar actionBar = getSupportActionBar();
        actionBar.setHomeButtonEnabled(true);
        actionBar.setDisplayHomeAsUpEnabled(true);
        actionBar.setDisplayShowHomeEnabled(true);

        // The framework restores an existing fragment on recreation, so the lookup by tag prevents
        // adding a second copy on top of it.
        if(getFragmentManager().findFragmentByTag("fragment_access_tag") == null) {
            accessFragment = SettingsFragment.newInstance(null);
            getFragmentManager().beginTransaction().add(R.id.fragment_access, accessFragment, "fragment_access_tag").commit();
        }

        // Must be set before onResume registers the listener; onCreate always runs before
        // onResume, so the field is non-null there.
        preferences = PreferenceManager.getDefaultSharedPreferences(this);
    }

    /**
     * Registering here and unregistering in onPause means edits made while another screen covers
     * this one do not set the dirty flag.
     */
    @Override
    protected void onResume() {
        super.onResume();
        // Listen for preference changes to detect unsaved edits
        preferences.registerOnSharedPreferenceChangeListener(this);
    }

    @Override
    public void onSharedPreferenceChanged(SharedPreferences preferences, String key) {
        // A change to any key marks the screen dirty, including keys that saveAccess never sends.
        // Only a save the server accepts clears the flag.
        changed = true;
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Unregister preferences listener
        preferences.unregisterOnSharedPreferenceChangeListener(this);
    }

    /**
     * Cancelling by tag keeps the response listeners, which call finish and show toasts on this
     * activity, from running after it is destroyed.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Cancel any pending requests of this screen
        RequestManager.getInstance(this).getRequestQueue().cancelAll(logTag);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        // The Up arrow goes through onBackPressed so it gets the same unsaved-changes prompt; the
        // item is still passed on to super afterwards.
        if(id == android.R.id.home) {
            onBackPressed();
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onBackPressed() {
        // The positive button saves, and the screen stays open until the server accepts; the
        // negative button finishes and drops the edits, which remain in local preferences.
        if(changed) {
            buildDialog(this,
                    getString(R.string.str_access_alert),
                    getString(R.string.str_save_change),
                    getString(R.string.no),
                    getString(R.string.yes),
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            switch (which) {
                                case DialogInterface.BUTTON_POSITIVE:
                                    saveAccess();
                                    break;
                                case DialogInterface.BUTTON_NEGATIVE:
                                    finish();
                                    break;
                            }
                        }
                    }).show();
        } else {
            super.onBackPressed();
        }
    }

    /**
     * Fragment save callback; it shares the saveAccess path with the back dialog, so both give the
     * same dirty-flag and finish behaviour.
     */
    @Override
    public void onSave() {
        TraceLogger.logInfo("fragment_access_tag", "Save");
        saveAccess();
    }

    /**
     * The dirty flag is cleared only when the server accepts the save, so a rejected or failed save
     * followed by back still prompts.
     */
    private void saveAccess() {
        final List<AccessModel> accessModels = new ArrayList<>();
        // A key that was never stored reads as false, so a setting with no local value is sent to
        // the server as off.
        final boolean useNfc = preferences.getBoolean("key_pref_nfc", false);
        final boolean useWifi = preferences.getBoolean("key_pref_wifi", false);
        final boolean useGPS = preferences.getBoolean("key_pref_gps", false);
        final boolean useBeacon = preferences.getBoolean("key_pref_beacon", false);
        final boolean useBeaconAuto = preferences.getBoolean("key_pref_beacon_auto", false);

        accessModels.clear();
        // The nfc entry is added only for the official package, so the list has five entries or
        // four; either way beacon_auto is added last, which the response handler relies on.
        if(NfcHelper.isOfficialPackage(getApplicationContext()))
            accessModels.add(new AccessModel("nfc", useNfc));

        accessModels.add(new AccessModel("gps", useGPS));
        accessModels.add(new AccessModel("wifi", useWifi));
        accessModels.add(new AccessModel("beacon", useBeacon));
        accessModels.add(new AccessModel("beacon_auto", useBeaconAuto));

        sendAccessRequest(true,accessModels);
    }

    private void sendAccessRequest(boolean showLoading, final List<AccessModel> accessModels) {

        if(showLoading)
            showLoading();

        SetAccessRequest request = new SetAccessRequest(this, accessModels,
                new Response.Listener<BaseModelResponse>() {
                    @Override
                    public void onResponse(BaseModelResponse response) {
                        hideProgress(false);
                        // Code 1 means accepted; any other code shows the failure toast and leaves
                        // changed true and the screen open.
                        if(1 == response.getCode()) {
                            changed = false;
                            //The last entry is beacon_auto: update it in AppPreferences and start or stop the Beacon service
                            if(!accessModels.get(accessModels.size() - 1).isSelected()) {
                                // The cached setting is loaded, changed and written back. For
                                // example, sending beacon_auto=false stores 0 and stops the
                                // service, while true stores 1 and starts it.
                                AppSettingResponse res = AppPreferences.loadAppSetting();
                                res.getAttr().setBeacon_auto(0);
                                AppPreferences.saveAppSetting(res);
                                BeaconService.stopBeaconService(AdminSettingAccessActivity.this);
                            } else {
                                AppSettingResponse res = AppPreferences.loadAppSetting();
                                res.getAttr().setBeacon_auto(1);
                                AppPreferences.saveAppSetting(res);
                                BeaconService.startBeaconService(AdminSettingAccessActivity.this);
                            }

                            ToastHelper.showCenteredToast(AdminSettingAccessActivity.this, getString(R.string.str_save_success));
                            finish();
                        } else {
                            ToastHelper.showCenteredToast(AdminSettingAccessActivity.this, getString(R.string.str_save_fail));
                        }
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError volleyError) {
                        // A network error only logs and hides the progress, with no toast; changed
                        // stays true, so pressing back prompts again.
                        TraceLogger.logInfo(logTag, volleyError.getMessage());
                        hideProgress(false);
                    }
                });
        // The tag must be set before queueing so that cancelAll in onDestroy can find the request.
        request.setTag(logTag);
        RequestManager.getInstance(this).addToRequestQueue(request);
    }

    /**
     * Starts the screen with no extras; it expects the preferences to have been filled already by
     * the screen that launches it.
     */
    public static void start(Context context) {
        Intent intent = new Intent(context, AdminSettingAccessActivity.class);
        context.startActivity(intent);
    }
}
