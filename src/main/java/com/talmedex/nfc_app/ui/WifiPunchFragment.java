/*
 * Shows the Wi-Fi list held in an IBGetListWifiResponse, with punch-in and punch-out buttons that
 * pass that same response to the host activity through PunchListener. The host must implement
 * PunchListener, because onAttach casts the activity to it. updateList writes to the views and
 * adapter, so it needs onCreateView and onActivityCreated to have run first.
 */
package com.talmedex.nfc_app.ui;

import android.app.Activity;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.talmedex.nfc_app.R;
import com.talmedex.nfc_app.service.client.IBGetListWifiResponse;
import com.talmedex.nfc_app.ui.adapter.WifiListAdapter;
import com.talmedex.nfc_app.ui.base.BaseProgressFragment;

public class WifiPunchFragment extends BaseProgressFragment {
    private ListView wifiListView;
    private TextView emptyView;
    private LinearLayout buttonLayout;
    private ImageButton btnPunchIn, btnPunchOut;
    private WifiListAdapter wifiAdapter;
    private PunchListener listener;

    public static WifiPunchFragment newInstance(Bundle args) {
        WifiPunchFragment instance = new WifiPunchFragment();
        if (null != args) {
            instance.setArguments(args);
        }
        return instance;
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // Throws ClassCastException if the host activity does not implement PunchListener.
        listener = (PunchListener) activity;
    }

    @Override
    public void onDetach() {
        super.onDetach();
        listener = null;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_wifi_punch, container, false);
        wifiListView = (ListView) rootView.findViewById(R.id.lv_wifi_client);
        emptyView = (TextView) rootView.findViewById(R.id.nodata);
        buttonLayout = (LinearLayout) rootView.findViewById(R.id.layout_button_punch);
        btnPunchIn = (ImageButton) rootView.findViewById(R.id.btn_punch_in);
        btnPunchOut = (ImageButton) rootView.findViewById(R.id.btn_punch_out);
        btnPunchIn.setOnClickListener(clickListener);
        btnPunchOut.setOnClickListener(clickListener);

        return rootView;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        wifiAdapter = new WifiListAdapter(getActivity());
        wifiListView.setAdapter(wifiAdapter);
    }

    /**
     * A button does nothing until updateList has given the adapter a non-null response; after that
     * it forwards exactly that stored response.
     */
    View.OnClickListener clickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            switch (v.getId()) {
                case R.id.btn_punch_in:
                    if (wifiAdapter.getResponse() != null) {
                        listener.onPunchIn(wifiAdapter.getResponse());
                    }
                    break;
                case R.id.btn_punch_out:
                    if (wifiAdapter.getResponse() != null) {
                        listener.onPunchOut(wifiAdapter.getResponse());
                    }
                    break;
            }

        }
    };

    public void updateList(IBGetListWifiResponse response) {
        // A response counts as loaded only when it is non-null and its row size is above zero.
        // Otherwise the list and buttons are hidden and the empty text is shown, yet the adapter
        // still receives the response, even null.
        boolean isLoad = response != null && response.getRow().getSize() > 0;
        wifiListView.setVisibility(isLoad ? View.VISIBLE : View.GONE);
        buttonLayout.setVisibility(isLoad ? View.VISIBLE : View.GONE);
        emptyView.setVisibility(isLoad ? View.GONE : View.VISIBLE);
        wifiAdapter.setResponse(response);
    }

    public interface PunchListener {
        void onPunchIn(IBGetListWifiResponse response);

        void onPunchOut(IBGetListWifiResponse response);
    }

    @Override
    public void clear() {

    }
}
