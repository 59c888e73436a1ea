/*
 * Reads the old API's beacon list under data; getListBeacon returns it as is, null when the reply
 * lacks it.
 */
package com.talmedex.nfc_app.service.client.beacon_old_api;

import com.talmedex.nfc_app.model.BeaconModel;

import java.util.List;

/**
 * Old-API beacon list reply.
 */
public class BeaconListOldApiResponse {
    private List<BeaconModel> data;

    public List<BeaconModel> getListBeacon() {
        return data;
    }
}
