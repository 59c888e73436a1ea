package com.talmedex.nfc_app.service.client.wifipunch_new_api;

import com.talmedex.nfc_app.model.ListWifiModel;
import com.talmedex.nfc_app.service.client.IBGetListWifiResponse;
import com.talmedex.nfc_app.service.client.model.WifiModel;

import java.util.List;

/**
 * New-API Wi-Fi access point list reply.
 */
public class WifiPunchResponse implements IBGetListWifiResponse {
    private boolean success;
    private List<WifiModel> rows;

    public boolean isSuccess() {
        return success;
    }

    /**
     * A new list on every call; empty when rows is missing.
     */
    @Override
    public ListWifiModel getRow() {
        ListWifiModel listWifiModel = new ListWifiModel();
        if (rows != null) {
            listWifiModel.getList().addAll(rows);
        }
        return listWifiModel;
    }
}
