/*
 * Lists Wi-Fi names from an IBGetListWifiResponse, one row_wifi_client row per entry in the
 * response's row collection. The adapter is empty until setResponse stores a response and calls
 * notifyDataSetChanged. Each row's name TextView is found once and kept in a WifiViewHolder stored
 * as the row's tag.
 */
package com.talmedex.nfc_app.ui.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.talmedex.nfc_app.R;
import com.talmedex.nfc_app.service.client.IBGetListWifiResponse;

public class WifiListAdapter extends BaseAdapter {
    private Context context;
    /**
     * Null until setResponse is called; position lookups go through getRow() each time, so they
     * see the rows of the latest response.
     */
    private IBGetListWifiResponse response;

    public WifiListAdapter(Context context) {
        this.context = context;
    }

    @Override
    public int getCount() {
        // A null response counts as zero rows; otherwise the count is the size of the response's
        // row collection.
        return response == null ? 0 : response.getRow().getSize();
    }

    @Override
    public Object getItem(int position) {
        // Only asked for positions below getCount, which is zero until a response is set.
        return response.getRow().get(position);
    }

    @Override
    public long getItemId(int position) {
        // The position is the id, so ids change when a new response is set.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        WifiViewHolder viewHolder;
        if (convertView == null) {
            convertView = ((LayoutInflater) context.getSystemService("layout_inflater")).inflate(R.layout.row_wifi_client, parent, false);
            viewHolder = new WifiViewHolder(convertView);
            convertView.setTag(viewHolder);
        } else {
            viewHolder = (WifiViewHolder) convertView.getTag();
        }
        // Only the Wi-Fi name is shown for each entry.
        viewHolder.nameView.setText(response.getRow().get(position).getWifiName());
        return convertView;
    }

    public void setResponse(IBGetListWifiResponse response) {
        // The response is replaced, not merged, and the notify call makes the list redraw with its
        // rows.
        this.response = response;
        notifyDataSetChanged();
    }

    public IBGetListWifiResponse getResponse() {
        return response;
    }

    class WifiViewHolder {
        public TextView nameView;

        public WifiViewHolder(View rootView) {
            nameView = (TextView) rootView.findViewById(R.id.wifi_name_client);
        }
    }
}
