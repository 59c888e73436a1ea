package com.talmedex.nfc_app.service.client.wifipunch_old_api;

import com.talmedex.nfc_app.model.ListWifiModel;
import com.talmedex.nfc_app.service.client.IBGetListWifiResponse;
import com.talmedex.nfc_app.service.client.model.WifiModel;

import java.util.List;

/**
 * Old-API Wi-Fi access point list reply.
 */
public class WifiPunchOldApiResponse implements IBGetListWifiResponse {
    private List<WifiModel> data;

    /**
     * A new list on every call; empty when data is missing.
     */
    @Override
    public ListWifiModel getRow() {
        ListWifiModel listWifiModel = new ListWifiModel();
        if (data != null) {
            listWifiModel.getList().addAll(data);
        }
        return listWifiModel;
    }
}
