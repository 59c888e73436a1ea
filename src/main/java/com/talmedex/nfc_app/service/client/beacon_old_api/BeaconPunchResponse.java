package com.talmedex.nfc_app.service.client.beacon_old_api;

import com.talmedex.nfc_app.service.client.wifipunch_new_api.PunchResponse;

/**
 * Reply to the old beacon punch request, in the punch reply's shape.
 */
public class BeaconPunchResponse extends PunchResponse {
}
