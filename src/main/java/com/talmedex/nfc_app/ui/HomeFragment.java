/*
 * Home screen with punch buttons for NFC, beacon, Wi-Fi, GPS and close; every click is forwarded
 * to the host activity through HomeListener. Each button icon shows whether its radio or provider
 * is on. When AppPreferences.useAppSetting() is set, the icon is also forced off unless the server
 * access setting for that method has use "y". While logged in, the fragment fetches either the app
 * setting or the admin check through Volley under one tag. The response updates AppPreferences and
 * beacon scanning, reports the admin status to the listener, and refreshes the buttons. A local
 * broadcast receiver, registered only between onResume and onPause, writes in/out status onto the
 * beacon button.
 */
package com.talmedex.nfc_app.ui;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.wifi.WifiManager;
import android.nfc.NfcAdapter;
import android.nfc.NfcManager;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.support.v4.content.LocalBroadcastManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.VolleyError;
import com.talmedex.nfc_app.R;
import com.talmedex.nfc_app.customview.ButtonMain;
import com.talmedex.nfc_app.model.AccessModel;
import com.talmedex.nfc_app.service.client.admin.CheckAdminModel;
import com.talmedex.nfc_app.service.client.admin.CheckAdminRequest;
import com.talmedex.nfc_app.service.client.common.AppSettingRequest;
import com.talmedex.nfc_app.service.client.common.AppSettingResponse;
import com.talmedex.nfc_app.service.manager.RequestManager;
import com.talmedex.nfc_app.services.BeaconService;
import com.talmedex.nfc_app.settings.AppSession;
import com.talmedex.nfc_app.ui.base.BaseProgressFragment;
import com.talmedex.nfc_app.utils.AppPreferences;
import com.talmedex.nfc_app.utils.BluetoothHelper;
import com.talmedex.nfc_app.utils.NetworkHelper;
import com.talmedex.nfc_app.utils.NfcHelper;
import com.talmedex.nfc_app.utils.TraceLogger;
import com.talmedex.nfc_app.utils.ToastHelper;

import java.util.ArrayList;

/**
 * Home page.
 */
public class HomeFragment extends BaseProgressFragment implements
    ButtonMain.OnButtonMainListener {
  /**
   * Host activity stored in onAttach; dialogs and toasts use it.
   */
  private Context context;
  /**
   * The host activity is cast to this type in onAttach and cleared in onDetach, which is why every
   * callback is null-checked first.
   */
  private HomeListener listener;

  private TextView timeLateView;
  private ButtonMain nfcButton;
  private ButtonMain beaconButton;
  private ButtonMain wifiButton;
  private ButtonMain gpsButton;
  private ButtonMain closeButton;
  /**
   * Set from server responses (admin code equal to 1) and kept across state saves under
   * "outStateIsAdmin".
   */
  private boolean isAdmin;

  /**
   * Looked up in onAttach. The NFC and Bluetooth adapters can be null on devices without that
   * hardware, which startNfcPunch and startBeaconPunch check for.
   */
  NfcManager nfcManager;
  NfcAdapter nfcAdapter;
  WifiManager wifiManager;
  LocationManager locationManager;
  BluetoothAdapter bluetoothAdapter;

  public interface HomeListener {
    void onNfcClicked();

    void onBeaconClicked();
    void onWifiClicked();
    void onGpsClicked(LocationManager locationManager);
    void onCloseClicked();
    void onBluetoothUnavailable();
    /**
     * Receives true only when the server's admin value is 1. On failed app-setting loads it
     * receives false with inOut 0.
     */
    void onAdminStatusChanged(boolean isAdmin, int inOut);
  }

  public static HomeFragment newInstance(Bundle args) {
    HomeFragment fragment = new HomeFragment();
    if (args != null) fragment.setArguments(args);
    return fragment;
  }

  @Override
  public void onAttach(Activity activity) {
    super.onAttach(activity);
    this.context = activity;
    // The cast throws if the host activity does not implement HomeListener.
    this.listener = (HomeListener) activity;
    this.nfcManager = (NfcManager) context.getSystemService(Context.NFC_SERVICE);
    this.nfcAdapter = nfcManager.getDefaultAdapter();
    this.wifiManager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
    this.locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
    // Above JELLY_BEAN_MR1 the adapter comes from BluetoothManager; on older releases it comes
    // from the static default adapter.
    bluetoothAdapter = Build.VERSION.SDK_INT > Build.VERSION_CODES.JELLY_BEAN_MR1 ?
            ((BluetoothManager) context.getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter() :
            BluetoothAdapter.getDefaultAdapter();
  }

  @Override
  public void onDetach() {
    super.onDetach();
    this.listener = null;
  }

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    View view = inflater.inflate(R.layout.fragment_home_layout, container, false);
    bindViews(view);
    return view;
  }

  @Override
  public void onActivityCreated(Bundle savedInstanceState) {
    super.onActivityCreated(savedInstanceState);
    // The views were bound in onCreateView, so the icons can be set before any listener is
    // attached.
    refreshButtons();

    // nfcButton is bound only for the official package. When it is null, the close button gets the
    // click listener; otherwise the close button gets none here.
    if (nfcButton != null){
      nfcButton.setOnButtonMainListener(this);
    }
    else {
      closeButton.setOnButtonMainListener(this);
    }
    beaconButton.setOnButtonMainListener(this);
    wifiButton.setOnButtonMainListener(this);
    gpsButton.setOnButtonMainListener(this);

    TraceLogger.logDebug("SamPark", "onActivityCreated ::");
    // On every creation while logged in, this fetches either the full app setting or only the
    // admin check, depending on the stored preference.
    if (AppSession.AppConfig.getInstance().isLoggedIn()) {
      if (AppPreferences.useAppSetting()) {
        loadAppSetting(getActivity());
      } else {
        checkAdmin(getActivity());
      }
    }
  }

  @Override
  public void onButtonMainClick(View relatedView) {
    // Dispatches on the clicked view's id; ids not listed here are ignored.
    switch (relatedView.getId()) {
      case R.id.btn_beacon:
        if (listener != null) listener.onBeaconClicked();
        break;
      case R.id.btn_nfc:
        if (listener != null) listener.onNfcClicked();
        break;
      case R.id.btn_wifi:
        if (listener != null) listener.onWifiClicked();
        break;
      case R.id.btn_gps:
        if (listener != null) listener.onGpsClicked(this.locationManager);
        break;
      case R.id.btn_close:
        if (listener != null) listener.onCloseClicked();
        break;
    }
  }

  @Override
  public void onSaveInstanceState(Bundle outState) {
    outState.putBoolean("outStateIsAdmin", isAdmin);
    super.onSaveInstanceState(outState);
    TraceLogger.logDebug("SamPark","outState ::");
  }

  @Override
  public void onResume() {
    super.onResume();
    TraceLogger.logDebug("SamPark", "onResumeFragment ::");
    // onResume fetches again only while no successful response has set the admin-checked flag, so
    // a failed load is retried on each resume.
    if (AppSession.AppConfig.getInstance().isLoggedIn() && !AppPreferences.isAdminChecked()) {
      if (AppPreferences.useAppSetting()) {
        loadAppSetting(getActivity());
      } else {
        checkAdmin(getActivity());
      }
    }
    // Registered only while resumed, and paired with the unregister in onPause.
    registerBeaconReceiver(getContext());
  }

  @Override
  public void onPause() {
    super.onPause();
    unregisterBeaconReceiver(getContext());
  }

  @Override
  public void onDestroy() {
    super.onDestroy();
    // Clearing the flag makes the next instance fetch again on resume.
    AppPreferences.setAdminChecked(false);
    unregisterBeaconReceiver(getContext());
  }

  @Override
  public void onViewStateRestored(Bundle savedInstanceState) {
    super.onViewStateRestored(savedInstanceState);
    // The saved value is used only when the key is present, so a fresh start keeps the default
    // false.
    if (savedInstanceState != null && savedInstanceState.containsKey("outStateIsAdmin")) {
        isAdmin = savedInstanceState.getBoolean("outStateIsAdmin");
    }
    TraceLogger.logDebug("SamPark", "savedInstanceState ::");
  }

  // ====================================================
  // DATA BUSINESS
  // ====================================================

  public void refreshButtons(){
    // Each button first gets an on or off icon from the hardware state. In app-setting mode, a
    // missing setting or any use value other than "y" then forces the off icon; for example, Wi-Fi
    // that is enabled but has wifi use "n" shows wifi_off.
    if (nfcButton!= null) {
      if (nfcAdapter != null && nfcAdapter.isEnabled())
        nfcButton.setIcons(R.drawable.nfc_tap, R.drawable.nfc_on);
      else
        nfcButton.setIcons(R.drawable.nfc_tap, R.drawable.nfc_off);
      nfcButton.findViewById(R.id.tv_status).setVisibility(View.INVISIBLE);
      if (AppPreferences.useAppSetting()) {
        AccessModel nfcSetting = AppPreferences.getAccessSettings().getSetting("nfc");
        if (nfcSetting == null || !"y".equals(nfcSetting.getUse()))
          nfcButton.setIcons(R.drawable.nfc_tap, R.drawable.nfc_off);
      }
    }

    if (wifiManager.isWifiEnabled())
      wifiButton.setIcons(R.drawable.wifi_tap, R.drawable.wifi_on);
    else
      wifiButton.setIcons(R.drawable.wifi_tap, R.drawable.wifi_off);
    wifiButton.findViewById(R.id.tv_status).setVisibility(View.INVISIBLE);
    if (AppPreferences.useAppSetting()) {
      AccessModel wifiSetting = AppPreferences.getAccessSettings().getSetting("wifi");
      if (wifiSetting == null || !"y".equals(wifiSetting.getUse()))
        wifiButton.setIcons(R.drawable.wifi_tap, R.drawable.wifi_off);
    }

    if (locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER))
      gpsButton.setIcons(R.drawable.gps_tap, R.drawable.gps_on);
    else
      gpsButton.setIcons(R.drawable.gps_tap, R.drawable.gps_off);
    gpsButton.findViewById(R.id.tv_status).setVisibility(View.INVISIBLE);
    if (AppPreferences.useAppSetting()) {
      AccessModel gpsSetting = AppPreferences.getAccessSettings().getSetting("gps");
      if (gpsSetting == null || !"y".equals(gpsSetting.getUse()))
        gpsButton.setIcons(R.drawable.gps_tap, R.drawable.gps_off);
    }

    // The beacon icon is on only when Bluetooth is enabled and app-setting mode is active with
    // beacon use "y". Without app-setting mode, it is always off.
    if (BluetoothHelper.isBluetoothEnabled(getActivity())) {
      beaconButton.setIcons(R.drawable.beacon_tap, R.drawable.beacon_on);
      if (AppPreferences.useAppSetting()) {
        AccessModel beaconSetting = AppPreferences.getAccessSettings().getSetting("beacon");
        if (beaconSetting == null || !"y".equals(beaconSetting.getUse()))
          beaconButton.setIcons(R.drawable.beacon_tap, R.drawable.beacon_off);
      } else {
        beaconButton.setIcons(R.drawable.beacon_tap, R.drawable.beacon_off);
      }
    }
    else {
      beaconButton.setIcons(R.drawable.beacon_tap, R.drawable.beacon_off);
    }
    // The beacon_auto check below sets the status label visibility again, so its result is the one
    // that remains.
    if (AppPreferences.isBeaconAutoIn() || AppPreferences.isBeaconAutoOut()) {
      beaconButton.findViewById(R.id.tv_status).setVisibility(View.VISIBLE);
    }
    else {
      beaconButton.findViewById(R.id.tv_status).setVisibility(View.INVISIBLE);
    }
    AccessModel beaconAutoSetting = AppPreferences.getAccessSettings().getSetting("beacon_auto");
    if (beaconAutoSetting != null && "y".equals(beaconAutoSetting.getUse())) {
        beaconButton.findViewById(R.id.tv_status).setVisibility(View.VISIBLE);
    }
    else {
      beaconButton.findViewById(R.id.tv_status).setVisibility(View.INVISIBLE);
    }

    // The close button may be absent from the layout.
    if (closeButton != null) {
      closeButton.setIcons(R.drawable.close_tap, R.drawable.close);
    }
  }

  /**
   * Opens the Wi-Fi punch screen when Wi-Fi is on. Otherwise it shows a dialog whose positive
   * button opens the system Wi-Fi settings.
   */
  public void startWifiPunch() {
    if (wifiManager.isWifiEnabled())
      WifiPunchActivity.start(getActivity());
    else
      showNegativeDialog(context, getString(R.string.dialog_title_wifi),
              getString(R.string.dialog_message_wifi),
              getString(R.string.cancel), getString(R.string.ok),
              new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                  switch (which) {
                    // Positive opens the system settings, negative only closes the dialog.
                    case DialogInterface.BUTTON_POSITIVE:
                      startActivity(new Intent(Settings.ACTION_WIFI_SETTINGS));
                      break;
                    case DialogInterface.BUTTON_NEGATIVE:
                      dialog.dismiss();
                      break;
                    default:
                      break;
                  }
                }
              }).show();
  }

  /**
   * A null adapter means the device has no NFC, so only a toast is shown. If NFC is enabled, the
   * user is told to touch a tag. If it is off, NFC settings are opened.
   */
  public void startNfcPunch() {
    if (nfcAdapter == null) {
      ToastHelper.showCenteredToast(
              context,
              getString(R.string.str_does_not_support_nfc));
    } else if (nfcAdapter.isEnabled()) {
      ToastHelper.showCenteredToast(context,
              getString(R.string.str_touch_tag));
    } else {
      openNfcSettings();
    }
  }

  /**
   * If Bluetooth is present but off, the host activity decides how to react through
   * onBluetoothUnavailable.
   */
  public void startBeaconPunch() {
    if (bluetoothAdapter == null) { // For the devices that do not support Bluetooth
      ToastHelper.showCenteredToast(
              context,
              getString(R.string.str_does_not_support_bluetooth));
    } else if (bluetoothAdapter.isEnabled()) {
      BeaconPunchActivity.start(getActivity());
    } else {
      if (listener != null) listener.onBluetoothUnavailable();
    }
  }

  /**
   * Returns true only when the GPS provider is on and a network is connected. Otherwise it shows
   * one dialog, checking GPS before network, and returns false; the network dialog's positive
   * button opens Wi-Fi settings.
   */
  public boolean checkLocationReady() {
    if (!locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
      showNegativeDialog(context, getString(R.string.dialog_title_gps),
              getString(R.string.msg_gps), getString(R.string.cancel),
              getString(R.string.ok), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                  switch (which) {
                    case DialogInterface.BUTTON_POSITIVE:
                      startActivity(new Intent(
                              Settings.ACTION_LOCATION_SOURCE_SETTINGS));
                      break;
                    case DialogInterface.BUTTON_NEGATIVE:
                      dialog.dismiss();
                      break;
                    default:
                      break;
                  }
                }

              }).show();
    } else if (!isNetworkConnected()) {
      showNegativeDialog(context, getString(R.string.dialog_title_network),
              getString(R.string.msg_network),
              getString(R.string.cancel), getString(R.string.ok),
              new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                  switch (which) {
                    case DialogInterface.BUTTON_POSITIVE:
                      startActivity(new Intent(Settings.ACTION_WIFI_SETTINGS));
                      break;
                    case DialogInterface.BUTTON_NEGATIVE:
                      dialog.dismiss();
                      break;
                    default:
                      break;
                  }
                }

              }).show();
    } else
      return true;
    return false;
  }

  /**
   * Returns false when the fragment is detached.
   */
  private boolean isNetworkConnected() {
    if (getActivity() != null) {
      ConnectivityManager connectivityManager = (ConnectivityManager) getActivity()
              .getSystemService(Context.CONNECTIVITY_SERVICE);
      boolean isWifiVailable = false;
      boolean isMobileVailable = false;
      if(connectivityManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI) != null){
        isWifiVailable = connectivityManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI).isConnected();
      }
      if(connectivityManager.getNetworkInfo(ConnectivityManager.TYPE_MOBILE) != null){
        isMobileVailable = connectivityManager.getNetworkInfo(ConnectivityManager.TYPE_MOBILE).isConnected();
      }

      // With no mobile network info, as on a Wi-Fi-only device, only Wi-Fi counts. Otherwise
      // either connection is enough; for example, Wi-Fi off and mobile connected returns true.
      if (connectivityManager.getNetworkInfo(ConnectivityManager.TYPE_MOBILE) == null) {
        if (!isWifiVailable)
          return false;
        else
          return true;
      } else {
        if (isWifiVailable || isMobileVailable)
          return true;
        else
          return false;
      }
    }
    return false;
  }

  // ====================================================
  // VIEW MANAGEMENT
  // ====================================================

  private void bindViews(View view) {
    // Outside the official package nfcButton stays null, which refreshButtons and
    // onActivityCreated both check for.
    if (NfcHelper.isOfficialPackage(getContext()))
      nfcButton = (ButtonMain) view.findViewById(R.id.btn_nfc);
    beaconButton = (ButtonMain) view.findViewById(R.id.btn_beacon);
    timeLateView = (TextView) view.findViewById(R.id.tvTimeLate);
    wifiButton = (ButtonMain) view.findViewById(R.id.btn_wifi);
    gpsButton = (ButtonMain) view.findViewById(R.id.btn_gps);
    closeButton = (ButtonMain) view.findViewById(R.id.btn_close);
  }

  private void openNfcSettings() {
    // From GINGERBREAD_MR1 on, this opens the NFC settings page; older releases get the general
    // wireless settings instead.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD_MR1) {
      startActivity(new Intent(Settings.ACTION_NFC_SETTINGS));
    } else {
      startActivity(new Intent(Settings.ACTION_WIRELESS_SETTINGS));
    }
  }

  public void cancelRequests(Context context) {
    // Both the admin check and the app-setting request use this tag, so this call cancels either
    // one.
    RequestManager.getInstance(context).getRequestQueue().cancelAll("home_fragment_app_setting");
  }

  private void checkAdmin(final Context context) {
    // The stored app setting is cleared first, so icons and beacon state stop relying on a stale
    // server response.
    AppPreferences.saveAppSetting(null);
    // Without a network, only a toast is shown: no loading indicator starts and the admin-checked
    // flag stays false for a later retry.
    if (!NetworkHelper.isNetworkConnected(context)) {
      Toast.makeText(context, getString(R.string.err_login_wifi_error), Toast.LENGTH_SHORT).show();
      return;
    }
    showLoading();
    CheckAdminRequest request = new CheckAdminRequest(context,
            new com.android.volley.Response.Listener<CheckAdminModel>() {
              @Override
              public void onResponse(CheckAdminModel response) {
                hideProgress(false);
                if (response != null) {
                  TraceLogger.logVerbose("XYZ",
                          "Check admin response : ........................");
                  // The flag stops onResume from sending the request again. The server's in/out
                  // value is stored and passed on as well.
                  AppPreferences.setAdminChecked(true);
                  isAdmin = response.getCode() == 1;
                  AppPreferences.setInOutState(response.getInout());
                  if (listener != null) {
                    listener.onAdminStatusChanged(response.getCode() == 1, response.getInout());
                  }
                }
              }
            }, new com.android.volley.Response.ErrorListener() {
              @Override
              public void onErrorResponse(VolleyError error) {
                hideProgress(false);
                error.printStackTrace();
              }
            });
    request.setTag("home_fragment_app_setting");
    RequestManager.getInstance(context).addToRequestQueue(request);
  }

  /**
   * On success, the admin flag and the beacon auto-in and auto-out flags are taken from the
   * response, and beacon scanning starts or stops to match. A failure response or a network error
   * clears these flags and reports a non-admin user with inOut 0. The app setting is saved or
   * cleared only while a listener is attached.
   */
  private void loadAppSetting(final Context context) {
    if (!NetworkHelper.isNetworkConnected(context)) {
      Toast.makeText(context, getString(R.string.err_login_wifi_error), Toast.LENGTH_SHORT).show();
      return;
    }
    showLoading();
    AppSettingRequest request = new AppSettingRequest(context,
            new com.android.volley.Response.Listener<AppSettingResponse>() {
              @Override
              public void onResponse(AppSettingResponse response) {
                hideProgress(false);
                if (response != null) {
                  if (response.isSuccess()) {
                    TraceLogger.logVerbose("XYZ",
                            "Check admin response : ");
                    AppPreferences.setAdminChecked(true);
                    isAdmin = response.getAttr().getAdmin() == 1;
                    // beacon_auto 0 turns off both auto modes and stops scanning unless
                    // keepBeaconService is set. Otherwise a scan starts when either auto mode is 1
                    // and Bluetooth is enabled; if Bluetooth is off, the listener is told instead.
                    if (response.getAttr().getBeacon_auto() == 0) {
                      AppPreferences.setBeaconAutoIn(false);
                      AppPreferences.setBeaconAutoOut(false);
                      if (!AppPreferences.keepBeaconService()) {
                        BeaconService.stopBeaconScan(getActivity());
                      }
                    }
                    else {
                      AppPreferences.setBeaconAutoIn(response.getAttr().getBeacon_auto_in() == 1);
                      AppPreferences.setBeaconAutoOut(response.getAttr().getBeacon_auto_out() == 1);
                      if (response.getAttr().getBeacon_auto_in() == 1 || response.getAttr().getBeacon_auto_out() == 1) {
                        if (BluetoothHelper.isBluetoothEnabled(getActivity())) {
                          BeaconService.startBeaconScan(getActivity());
                        } else {
                          if (listener != null) listener.onBluetoothUnavailable();
                        }
                      } else {
                        if (!AppPreferences.keepBeaconService()) {
                          BeaconService.stopBeaconScan(getActivity());
                        }
                      }
                    }
                    if (listener != null) {
                      listener.onAdminStatusChanged(response.getAttr().getAdmin() == 1, response.getAttr().getInout());
                      AppPreferences.saveAppSetting(response);
                    }
                  } else {
                    AppPreferences.setAdminChecked(false);
                    AppPreferences.setBeaconAutoIn(false);
                    AppPreferences.setBeaconAutoOut(false);
                    if (listener != null) {
                      listener.onAdminStatusChanged(false, 0);
                      AppPreferences.saveAppSetting(null);
                    }
                  }
                  // Runs after the preferences are updated so the icons reflect the new settings.
                  // The error path below does not call it.
                  refreshButtons();
                }
              }
            }, new com.android.volley.Response.ErrorListener() {
      @Override
      public void onErrorResponse(VolleyError error) {
        AppPreferences.setAdminChecked(false);
        isAdmin = false;
        if (listener != null) {
          listener.onAdminStatusChanged(false, 0);
          AppPreferences.saveAppSetting(null);
        }
        hideProgress(false);
        error.printStackTrace();
      }
    });
    request.setTag("home_fragment_app_setting");
    RequestManager.getInstance(context).addToRequestQueue(request);
  }

  /**
   * Handles only ACTION_UPDATE_NEW_BEACON_LIST. While either auto mode is on, a non-empty beacon
   * list shows the "in" text and an empty or missing list shows "out". With both modes off, the
   * label is cleared.
   */
  private BroadcastReceiver beaconReceiver = new BroadcastReceiver() {
    @Override
    public void onReceive(Context context, Intent intent) {
      String action = intent.getAction();
      if ("ACTION_UPDATE_NEW_BEACON_LIST".equals(action)) {
        if (AppPreferences.isBeaconAutoIn() || AppPreferences.isBeaconAutoOut()) {
          ArrayList listNewBeacon = intent.getParcelableArrayListExtra("BUNDLE_EXT_BEACON_DATA");
          if (beaconButton != null) {
            if (context != null) {
              if (listNewBeacon != null && listNewBeacon.size() > 0) {
                ((TextView) beaconButton.findViewById(R.id.tv_status)).setText(context.getString(R.string.status_in));
              }
              else{
                ((TextView) beaconButton.findViewById(R.id.tv_status)).setText(context.getString(R.string.status_out));
              }
            }
          }
        }
        else {
          if (beaconButton != null) {
            if (context != null) {
              ((TextView) beaconButton.findViewById(R.id.tv_status)).setText("");
            }
          }
        }
      }
    }
  };

  private void registerBeaconReceiver(Context context) {
    IntentFilter filter = new IntentFilter();
    filter.addAction("ACTION_UPDATE_NEW_BEACON_LIST");
    // LocalBroadcastManager delivers only broadcasts sent inside this app's process.
    LocalBroadcastManager.getInstance(context).registerReceiver(beaconReceiver, filter);
  }

  private void unregisterBeaconReceiver(Context context) {
    LocalBroadcastManager.getInstance(context).unregisterReceiver(beaconReceiver);
  }

}
