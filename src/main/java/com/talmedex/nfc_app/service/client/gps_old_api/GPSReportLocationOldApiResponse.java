package com.talmedex.nfc_app.service.client.gps_old_api;

import com.talmedex.nfc_app.service.client.gps_new_api.GPSReportLocationResponse;

/**
 * Old-API reply to a place report, in the same shape as the new one.
 */
public class GPSReportLocationOldApiResponse extends GPSReportLocationResponse {
}
