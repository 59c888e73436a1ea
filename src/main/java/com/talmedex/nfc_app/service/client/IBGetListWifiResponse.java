package com.talmedex.nfc_app.service.client;

import com.talmedex.nfc_app.model.ListWifiModel;

/**
 * A Wi-Fi access point list reply, old API or new. getRow() is never null.
 */
public interface IBGetListWifiResponse {
    ListWifiModel getRow();
}
