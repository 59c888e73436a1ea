package com.talmedex.nfc_app.service.client.gps_old_api;

import android.content.Context;

import com.android.volley.Response;
import com.talmedex.nfc_app.model.GPSModel;
import com.talmedex.nfc_app.service.client.TimePunchApi;
import com.talmedex.nfc_app.service.manager.GsonRequest;

import java.util.Map;

/**
 * Reports a GPS location through the old API. The reply is parsed as
 * GPSReportLocationOldApiResponse.
 */
public class GPSReportLocationOldApiRequest extends GsonRequest<GPSReportLocationOldApiResponse> {

    public GPSReportLocationOldApiRequest(int method, String url, Class<GPSReportLocationOldApiResponse> clazz, Map<String, String> headers, Map<String, String> params,
                              Response.Listener<GPSReportLocationOldApiResponse> listener, Response.ErrorListener errorListener) {
        super(method, url, clazz, headers, params, listener, errorListener);
    }

    /**
     * Same shape as the GPS punch request, but built with buildGPSReportApi, so the two differ
     * only in the URL made from mode and the model.
     */
    public GPSReportLocationOldApiRequest(Context context, String mode, GPSModel gpsModel, Response.Listener<GPSReportLocationOldApiResponse> listener, Response.ErrorListener errorListener) {
        super(Method.GET, TimePunchApi.buildGPSReportApi(context, mode, gpsModel), GPSReportLocationOldApiResponse.class, headerUrlEncode(), null, listener, errorListener);
    }
}
