/*
 * Lists Wi-Fi networks and lets the user tick the ones to save. The fragment starts the host
 * AdminSettingWifiActivity's scanning in onActivityCreated and onResume, and stops scanning and
 * unregisters the receiver in onStop. showWifiList replaces the shown rows with a given list.
 * Tapping toggles a WifiModel's selected flag. The save menu gathers the ticked rows with
 * getCheckedWifi and passes them to the host through WifiSaveListener. checkGps offers to open
 * system settings when the GPS provider is off.
 */
package com.talmedex.nfc_app.ui;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.location.LocationManager;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.talmedex.nfc_app.R;
import com.talmedex.nfc_app.model.ListWifiModel;
import com.talmedex.nfc_app.service.client.model.WifiModel;
import com.talmedex.nfc_app.ui.base.BaseProgressFragment;
import com.talmedex.nfc_app.utils.AppLogger;
import com.talmedex.nfc_app.utils.ToastHelper;

public class AdminSettingWifiFragment extends BaseProgressFragment implements AdapterView.OnItemClickListener {

    private ListView wifiList;
    private WifiAdapter adapter;
    private TextView noDataView;
    /**
     * Set from the host activity in onAttach and cleared in onDetach, so save checks it for null
     * before calling it.
     */
    private WifiSaveListener listener;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);
    }

    @Override
    public void onResume() {
        super.onResume();
        AppLogger.logDebug("AdminSettingWifiFragment onResume----");
        // Scanning stops in onStop, so it starts again here when the screen comes back.
        getWifiActivity().startScanning();

    }

    @Override
    public void onStop() {
        super.onStop();

        // Pairs with startScanning in onActivityCreated and onResume, so scanning and the
        // receiver stop whenever the screen stops.
        getWifiActivity().stopScanning();
        getWifiActivity().unregisterWifiReceiver();
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        inflater.inflate(R.menu.menu_wifi_setting, menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        final int id = item.getItemId();
        if (id == R.id.menu_save) {
            final ListWifiModel listCheckedWifis = getCheckedWifi();
            // Saving needs at least one ticked network; otherwise a toast asks the user to pick
            // one.
            if (listCheckedWifis != null && listCheckedWifis.getSize() > 0) {
                if (listener != null) {
                    listener.onSaveWifi(listCheckedWifis);
                }
            } else {
                ToastHelper.showCenteredToast(getWifiActivity(), getString(R.string.str_choose_item_for_delete));
            }
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // The host activity must implement WifiSaveListener, or this cast throws
        // ClassCastException on attach.
        listener = (WifiSaveListener) activity;
    }

    @Override
    public void onDetach() {
        super.onDetach();
        listener = null;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_setting_wifi, container, false);
        wifiList = (ListView) rootView.findViewById(R.id.lv_wifi);
        noDataView = (TextView) rootView.findViewById(R.id.nodata);

        return rootView;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // The adapter is created before scanning starts, and showWifiList checks it for null in
        // case it is called earlier.
        adapter = new WifiAdapter(getActivity());

        wifiList.setAdapter(adapter);
        wifiList.setOnItemClickListener(this);


        getWifiActivity().startScanning();
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        final WifiModel wifi = (WifiModel) adapter.getItem(position);
        // The flag lives on the WifiModel held by the adapter, so it survives redraws until the
        // list is replaced.
        wifi.setSelected(!wifi.isSelected());
        adapter.notifyDataSetChanged();
    }

    public void showWifiList(ListWifiModel wifiModels) {
        // Unlike the NFC list, a null or empty list is still handed to the adapter, so old rows
        // are cleared instead of only hidden.
        boolean hasData = wifiModels != null && wifiModels.getSize() > 0;
        wifiList.setVisibility(hasData ? View.VISIBLE : View.GONE);
        noDataView.setVisibility(hasData ? View.GONE : View.VISIBLE);
        if (adapter != null) {
            adapter.setItems(wifiModels);
            adapter.notifyDataSetChanged();
        }
    }

    public ListWifiModel getWifiItems() {
        return adapter != null ? adapter.getItems() : null;
    }

    private class WifiAdapter extends BaseAdapter {

        private Context context;
        private ListWifiModel items;

        public WifiAdapter(Context context) {
            this.context = context;
        }

        @Override
        public int getCount() {
            return items == null ? 0 : items.getSize();
        }

        @Override
        public Object getItem(int position) {
            return items.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder holder;
            if (convertView == null) {
                LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                convertView = inflater.inflate(R.layout.item_wifi_admin, parent, false);

                holder = new ViewHolder(convertView);
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }

            final WifiModel wifi = items.get(position);

            // A connected network's name gets the text_connected string appended to it.
            if (wifi.isConnected()) {
                holder.ssidText.setText(wifi.getWifiName() + context.getString(R.string.text_connected));
            } else {
                holder.ssidText.setText(wifi.getWifiName());
            }

            // The MAC address is inserted into the format_mac_wifi string resource with
            // String.format.
            holder.macText.setText(String.format(context.getString(R.string.format_mac_wifi), wifi.getWifiMac()));

            // Both branches set the icon, so a recycled row shows the state of its current
            // network.
            if (wifi.isSelected()) {
                holder.checkIcon.setImageResource(R.drawable.icon_checked);
            } else {
                holder.checkIcon.setImageResource(R.drawable.icon_unchecked);
            }

            return convertView;
        }

        public void setItems(ListWifiModel list) {
            this.items = list;
            notifyDataSetChanged();
        }

        public ListWifiModel getItems() {
            // Never returns null; an unset list yields a new empty list, which lets getCheckedWifi
            // loop without a null check.
            if (this.items != null) {
                return this.items;
            } else {
                return new ListWifiModel();
            }
        }

        class ViewHolder {
            public TextView ssidText;
            public TextView macText;
            public ImageView checkIcon;

            public ViewHolder(View row) {
                ssidText = (TextView) row.findViewById(R.id.wifi_name_admin);
                macText = (TextView) row.findViewById(R.id.wifi_mac_address_admin);
                checkIcon = (ImageView) row.findViewById(R.id.cbo_wifi_admin);
            }
        }
    }

    /**
     * Walks the adapter list in order and keeps the selected entries. For example, 4 networks with
     * the 2nd and 4th selected give a list of those 2.
     */
    private ListWifiModel getCheckedWifi() {
        ListWifiModel checkedWifis = new ListWifiModel();

        for (int i = 0; i < adapter.getItems().getSize(); i++) {
            final WifiModel wifi = adapter.getItems().get(i);
            if (wifi.isSelected()) {
                checkedWifis.add(wifi);
            }
        }

        return checkedWifis;
    }

    public void checkGps() {
        AppLogger.logDebug("AdminSettingWifiFragment - onPageVisible");

        // SDK_INT above LOLLIPOP (21) means API 22 and later; older versions skip the GPS check
        // entirely.
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.LOLLIPOP)
        {
            LocationManager locationManager = (LocationManager) getActivity()
                    .getSystemService(Context.LOCATION_SERVICE);
            if (!locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
                // The dialog appears only when the GPS provider is disabled; when it is on,
                // nothing happens.
                createAlertDialog(getWifiActivity(), getString(R.string.dialog_title_gps), getString(R.string.msg_gps), getString(R.string.cancel), getString(R.string.ok), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                // Opens the general system Settings screen, not a
                                // location-specific page.
                                startActivity(new Intent(Settings.ACTION_SETTINGS));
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
        }
    }

    /**
     * Only logs; it does not stop scanning or touch the list.
     */
    public void onPageHidden() {
        AppLogger.logDebug("AdminSettingWifiFragment - onPageInvisible");
    }


    private AdminSettingWifiActivity getWifiActivity() {
        return (AdminSettingWifiActivity) getActivity();
    }

    /**
     * Implemented by the host activity, which receives only the ticked networks.
     */
    public interface WifiSaveListener {
        void onSaveWifi(ListWifiModel listCheckedWifis);
    }
}
