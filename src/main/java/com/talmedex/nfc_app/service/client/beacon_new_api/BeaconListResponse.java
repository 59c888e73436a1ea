/*
 * Reads the new API's beacon list under rows and hands it out as is, null when absent.
 */
package com.talmedex.nfc_app.service.client.beacon_new_api;

import com.talmedex.nfc_app.model.BeaconModel;

import java.util.List;

/**
 * New-API beacon list reply.
 */
public class BeaconListResponse {
    private List<BeaconModel> rows;

    public List<BeaconModel> getListBeacon() {
        return rows;
    }
}
