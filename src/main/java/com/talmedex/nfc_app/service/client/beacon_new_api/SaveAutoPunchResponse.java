package com.talmedex.nfc_app.service.client.beacon_new_api;

/**
 * Reply to saving an automatic punch switch.
 */
public class SaveAutoPunchResponse {
    private boolean success;

    public boolean isSuccess() {
        return success;
    }
}
