package com.talmedex.nfc_app.service.client.beacon_old_api;

/**
 * Reply to a beacon deletion.
 */
public class DeleteBeaconResponse {
    private boolean success;

    public boolean isSuccess() {
        return success;
    }
}
