/*
 * Shows the saved Wi-Fi list and lets the user tick entries to remove. onCreate asks the host
 * AdminSettingWifiActivity to fetch the list. showWifiListResponse and updateWifiList load results
 * into the adapter. Tapping toggles a WifiModel's isCheckedDelete flag. The delete menu takes the
 * list from getListCheckWifi as the entries to keep, and when it is shorter than the full list it
 * passes that remainder to the host through WifiDeleteListener.
 */
package com.talmedex.nfc_app.ui;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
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
import com.talmedex.nfc_app.service.client.IBGetListWifiResponse;
import com.talmedex.nfc_app.service.client.model.WifiModel;
import com.talmedex.nfc_app.ui.base.BaseProgressFragment;
import com.talmedex.nfc_app.utils.AppLogger;
import com.talmedex.nfc_app.utils.TraceLogger;
import com.talmedex.nfc_app.utils.ToastHelper;

public class AdminSettingWifiListFragment extends BaseProgressFragment implements AdapterView.OnItemClickListener {

    private ListView wifiList;
    private WifiListAdapter adapter;
    private TextView noDataView;
    /**
     * Taken from the host activity in onAttach and cleared in onDetach, so the delete action
     * checks it for null.
     */
    private WifiDeleteListener listener;

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // The host activity must implement WifiDeleteListener, or this cast throws
        // ClassCastException.
        listener = (WifiDeleteListener) activity;
    }

    @Override
    public void onDetach() {
        super.onDetach();
        listener = null;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_setting_wifi_list, container, false);
        wifiList = (ListView) view.findViewById(R.id.lv_list_wifi);
        noDataView = (TextView) view.findViewById(R.id.nodata);

        return view;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        adapter = new WifiListAdapter(getWifiActivity());
        wifiList.setOnItemClickListener(this);
        wifiList.setAdapter(adapter);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setHasOptionsMenu(true);
        // The fetch is requested once per creation; onResume only calls super and does not reload.
        getWifiActivity().fetchWifiList(true);
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        inflater.inflate(R.menu.menu_list_wifi_setting, menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        final int id = item.getItemId();
        if (id == R.id.menu_delete) {
            // A null adapter list gives null here, which the next check treats the same as nothing
            // ticked.
            final ListWifiModel remainingWifis = adapter.getItems() != null ? adapter.getItems().getListCheckWifi() : null;
            // Short-circuiting on null stops the size call on a null list. For example, 5 entries
            // with 2 ticked leave 3, and 3 differs from 5, so the remainder goes to the listener.
            if (remainingWifis == null || remainingWifis.getSize() == adapter.getItems().getSize()) {
                ToastHelper.showCenteredToast(getWifiActivity(), getString(R.string.str_choose_item_for_delete));
            } else {
                TraceLogger.logInfo("AdminSettingWifiListFragment", "list size : " + adapter.getItems().getSize() + "----- list size no checked:  " + remainingWifis.getSize());
                if (listener != null) {
                    listener.onDeleteWifi(remainingWifis);
                }
            }
        }

        return super.onOptionsItemSelected(item);
    }

    public void showWifiListResponse(IBGetListWifiResponse response) {
        ListWifiModel wifiModels = null;
        if (response != null) {
            wifiModels = response.getRow();
        }

        // A null response, null row list and an empty list all show the no-data view, and the
        // adapter keeps its previous rows.
        boolean hasData = wifiModels != null && wifiModels.getSize() > 0;
        wifiList.setVisibility(hasData ? View.VISIBLE : View.GONE);
        noDataView.setVisibility(hasData ? View.GONE : View.VISIBLE);
        if (hasData) {
            adapter.setItems(wifiModels);
        }
    }

    public ListWifiModel getWifiItems() {
        return adapter != null ? adapter.getItems() : null;
    }

    public void updateWifiList(ListWifiModel models) {
        if (adapter != null) {
            // Visibility changes only when there is data, so an empty update clears the rows but
            // leaves any no-data view hidden or shown as before.
            if (models != null && models.getSize() > 0) {
                wifiList.setVisibility(View.VISIBLE);
                noDataView.setVisibility(View.GONE);
            }
            adapter.setItems(models);
            adapter.notifyDataSetChanged();
        }
    }

    public void onPageVisible() {
        AppLogger.logDebug("AdminSettingWifiListFragment - onPageVisible");
    }

    public void onPageHidden() {
        AppLogger.logDebug("AdminSettingWifiListFragment - onPageInvisible");
    }


    private AdminSettingWifiActivity getWifiActivity() {
        return (AdminSettingWifiActivity) getActivity();
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        ((WifiModel) adapter.getItem(position)).isCheckedDelete = !((WifiModel) adapter.getItem(position)).isCheckedDelete;
        adapter.notifyDataSetChanged();
    }

    private class WifiListAdapter extends BaseAdapter {

        private Context context;
        private ListWifiModel items;

        public WifiListAdapter(Context context) {
            this.context = context;
        }

        @Override
        public int getCount() {
            // A null list counts as zero rows, so the ListView can draw before the first response.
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
                convertView = inflater.inflate(R.layout.row_wifi_item, parent, false);

                holder = new ViewHolder(convertView);
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }

            final WifiModel wifi = items.get(position);
            holder.nameText.setText(wifi.getWifiName());

            // Both branches set an image, so a recycled row shows the tick state of its current
            // entry.
            if (wifi.isCheckedDelete) {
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
            return this.items;
        }

        class ViewHolder {
            public TextView nameText;
            public ImageView checkIcon;

            public ViewHolder(View row) {
                nameText = (TextView) row.findViewById(R.id.tvName);
                checkIcon = (ImageView) row.findViewById(R.id.imvCheck);
            }
        }
    }

    /**
     * The host receives the entries to keep, not the ticked ones.
     */
    public interface WifiDeleteListener {
        void onDeleteWifi(ListWifiModel remainingWifis);
    }
}
