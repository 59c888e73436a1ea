/*
 * Builds a GET request that reports a location. TimePunchApi assembles the URL from the context,
 * mode and GPS model and also supplies the headers, and the reply is typed as
 * GPSReportLocationResponse.
 */
package com.talmedex.nfc_app.service.client.gps_new_api;

import android.content.Context;

import com.android.volley.Response;
import com.talmedex.nfc_app.model.GPSModel;
import com.talmedex.nfc_app.service.client.TimePunchApi;
import com.talmedex.nfc_app.service.manager.GsonRequest;

import java.util.Map;

public class GPSReportLocationRequest extends GsonRequest<GPSReportLocationResponse> {

    /**
     * Raw constructor for callers that supply the method, URL, headers and parameters themselves;
     * every argument goes to the superclass unchanged.
     */
    public GPSReportLocationRequest(int method, String url, Class<GPSReportLocationResponse> clazz, Map<String, String> headers, Map<String, String> params, Response.Listener<GPSReportLocationResponse> listener, Response.ErrorListener errorListener) {
        super(method, url, clazz, headers, params, listener, errorListener);
    }

    /**
     * mode and model go only into the URL built by TimePunchApi. Method code 0 and no body
     * parameters.
     */
    public GPSReportLocationRequest(Context context, String mode, GPSModel model, Response.Listener<GPSReportLocationResponse> listener, Response.ErrorListener errorListener) {
        super(Method.GET,
                TimePunchApi.buildGPSReportApi(context, mode, model),
                GPSReportLocationResponse.class,
                TimePunchApi.headerUrlEncodeGW(context),
                null,
                listener,
                errorListener);
    }
}
