package com.talmedex.nfc_app.service.client.beacon_new_api;

/**
 * Reply to a beacon registration; only its arrival is read.
 */
public class RegistBeaconResponse {
}
