package com.talmedex.nfc_app.service.client;

import com.talmedex.nfc_app.model.GPSModel;
import com.talmedex.nfc_app.model.ListGPSModel;

import java.util.List;

/**
 * A GPS place list reply, old API or new.
 */
public interface IBGetListGpsResponse {
    ListGPSModel getRows();

    List<GPSModel> getGpsModelList();
}
